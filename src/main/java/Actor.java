import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player and the level actors (bound to a level-object record), the
 * FX / menu widgets kept in a static list, and the static level registries and
 * player-global state. See notes/actor.md.
 * Compile-level skeleton: the bodies are still to be written.
 */
final class Actor {

   // ------------------------------------------------------------------------
   // Static state
   // ------------------------------------------------------------------------

   /** Registry of live FX / widget instances (set to null at level unload; allocate lazily). */
   static Actor[] activeList;

   /** Number of entries in activeList. */
   static int activeCount;

   /** Spawn list scoped to the level (reset to null at level unload). */
   static short[][] spawnTable;

   /** Number of entries in spawnTable. */
   static int spawnCount;

   /** Per-level counter (e.g. frames for timed events), reset to 0 at level start. */
   static int levelCounter;

   /** Ids of the level's class-14 objects (allocated by the level parser, filled by Actor). */
   static short[] levelRefs;

   /** One state byte per entry of levelRefs. */
   static byte[] levelRefFlags;

   /** Player-global focus: pool slot of the held / grabbed / targeted object (-1 = none). */
   static int focusSlot;

   /** Player-global focus: kind of the focused object (-1 = none). */
   static int focusKind;

   /** Player-global focus: true while the focus is locked. */
   static boolean focusLocked;

   /** The Graphics all Actor drawing uses, set by GameCanvas2.paint (null outside paint). */
   static Graphics screenGraphics;

   /** True while the player is in scripted (cutscene) mode. */
   static boolean scripted;

   /** Player movement state (2 and 3 = jumping / falling: not forced to idle). */
   static int moveState;

   /** Scratch copy (x, y, w, h) of the named rectangle last loaded by loadRect(); callers edit it in place. */
   static short[] rect = new short[4];

   /** Value shown by the setting-2 energy bar in drawLabel (P7:362: drawBar(x, y, w, h, getSetting(2), Actor.font, ...)); meaning unsure. */
   static int font;

   // ------------------------------------------------------------------------
   // Instance fields
   // ------------------------------------------------------------------------

   /** Position in pixels (bottom-centre anchor): world coordinates for level actors, screen for widgets. */
   int x;

   /** Position in pixels (bottom of the object); see x. */
   int y;

   /** The sheet this actor animates. */
   Sprite sprite;

   /** Current animation index. */
   int animation;

   /** Current frame within the animation (the frame argument of computeBounds). */
   int offsetY;

   /** Flag bits (0x10 always active, 0x20 spawnable, 0x80 visible, 0x200 scripted, 0x1000 anim finished, 0x20000 activated, 0x80000 pinned; see actor.md section 3). */
   int flags;

   /** Character / variant category (player: 0 = main character; 8 = rectangle actor in effects2). */
   int kind;

   /** Behaviour class or object code (6 = has alternate bounds; 43 / 66 select the boss portrait). */
   int type;

   /** Unique level id (record word [1]); scripts look actors up by it. */
   int id;

   /** Slot of this actor in GameCanvas2.actors[] (maintained by GameCanvas2). */
   int index;

   /** Map cell this actor occupies (for objects that change the tile map). */
   int gridIndex;

   /** Distance class from testBounds: 0 on screen, 1 near, 2 dormant, 3 out of range. */
   int priority;

   /** Origin marker: >= 9999 means a dynamically created actor (then visibility depends on flags). */
   int layer;

   /** Draw layer of a level actor (0, 1, 2, 10, 11 or 12). */
   int group;

   /** Current action of the state machine (0 idle control, 13 forced at sequence start, 30 dying). */
   int action;

   /** Player state (0 in the never-called updateActors). */
   int state;

   /** Post-hit invulnerability counter; the player is drawn only when phaseTimer % 3 < 2. */
   int phaseTimer;

   /** Object type code (record word [0]). */
   int spriteId;

   /** Per-type value passed as the 4th argument of testBounds (readField(code, 9)). */
   int extraData;

   /** Per-actor parameters (kind 8: world rectangle x1,y1,x2,y2; boss: [2] = a health-bar value). */
   short[] params;

   /** Second, larger world extent (type 6, e.g. a platform's travel range), or null. */
   short[] alternate;

   /** Source array of the actor's current world bounds. */
   short[] baseData;

   /** Kinematic state: [2] = vx, [3] = vy in 1/256 px per frame. */
   int[] motion = new int[4];

   /** True when the actor faces left. */
   boolean facingLeft;

   /** The player's own effect object; play() spawns an animation of its sheet. */
   Actor effectSprite;

   // ------------------------------------------------------------------------
   // Construction and binding to level data
   // ------------------------------------------------------------------------

   /** Creates an empty actor (no sprite, no record); must survive update/draw/release/reset as is. */
   Actor() {
   }

   /** Builds the player from its level record data[offset .. offset+length) (as reset(); setData(); finish()). */
   Actor(short[] data, int length, int offset) {
   }

   /** Puts the runtime state back to its defaults (player after a death: respawn at the spawn / checkpoint). */
   void reset() {
   }

   /** Binds the actor to the level record data[offset .. offset+length) (code, id, x, y, flags, ...). */
   void setData(short[] data, int length, int offset) {
   }

   /** Completes initialisation after setData (sprite from readField(code, 2/3), first animation, bounds). */
   void finish() {
   }

   /** Stores mask | value as the persistent-state key (0x1000000 | i selects saveData[i]); write nibble 1 when collected. */
   void addFlag(int mask, int value) {
   }

   /** True if the actor must not be despawned when out of range (carried, attached, fighting). */
   boolean isLocked() {
      return false;
   }

   /** Tear-down when a pool slot is freed: drops state and references. */
   void clear() {
   }

   /** Resets for reuse or idle (on the player before the victory pose: stop motion and attacks). */
   void prepare() {
   }

   /** Unlinks the actor from any carrier, platform or attached FX (counterpart of attach). */
   void detach() {
   }

   /** Stops movement: velocity 0, current move cancelled. */
   void stop() {
   }

   /** True when this actor is the one GameCanvas2.focusActor points to. */
   boolean isSolid() {
      return false;
   }

   /** Whether removing this actor also writes its high state nibble (setPaletteNibble's set flag, with gridIndex). */
   boolean tileIndex() {
      return false;
   }

   /** Returns parameter word i of the record (word [7+i]); player: 0 intro script, 1/2 start camera, 3 outro script. */
   short getProperty(int i) {
      return 0;
   }

   /** Clears property 0 (sets it to -1). */
   void resetProperty() {
   }

   // ------------------------------------------------------------------------
   // Static object-type table, bounds and level registries
   // ------------------------------------------------------------------------

   /** Returns field `field` of the property table of object type `code` (2 sheet, 3 group, 5 class, 6/7 size, 8 flags, 9 extra). */
   static int readField(int code, int field) {
      return 0;
   }

   /** Returns the distance class (0 on screen, 1 near, 2 spawn margin, 3 far) of world rectangle rect relative to the camera. */
   static int testBounds(int code, short[] rect, int flags, int extra) {
      return 3;
   }

   /** Fills dst with the current world rectangle (x1, y1, x2, y2) taken from src. */
   static void applyBounds(short[] src, short[] dst) {
   }

   /** True if the rectangles a and b (x1, y1, x2, y2) overlap. */
   static boolean rectsOverlap(short[] a, short[] b) {
      return false;
   }

   /** Empties the timed-event registry before a level is parsed. */
   static void clearTimedEvents() {
   }

   /** Empties the goal registry before a level is parsed. */
   static void clearGoals() {
   }

   /** Empties the event registry before a level is parsed. */
   static void clearEvents() {
   }

   /** Registers a timed event (record code 2001: words 2..6, key = word 1). */
   static void addTimedEvent(int a, int b, int c, int d, int e, int key) {
   }

   /** Registers a goal / named rectangle (record code 2000: words 2..5, key = word 1). */
   static void addGoal(int a, int b, int c, int d, int key) {
   }

   /** Registers an event (record code 2002: words 2..5, key = word 1). */
   static void addEvent(int a, int b, int c, int d, int key) {
   }

   /** Returns the index of the named rectangle id, or -1. */
   static int findRectIndex(int id) {
      return -1;
   }

   /** Copies rectangle `index` into the scratch array rect as (x, y, w, h); index -1 must be harmless. */
   static void loadRect(int index) {
   }

   /** Level-start hook, before the intro script (reset player-global state, place the player). */
   static void prepareLevel() {
   }

   /** Level-start hook (fill levelRefs, arm timed events). */
   static void startLevel() {
   }

   /** Last level-start hook. */
   static void finishSetup() {
   }

   /** Resets the player-global statics (moveState, scripted, focus, timers) on continue. */
   static void resetAll() {
   }

   // ------------------------------------------------------------------------
   // Per-frame update
   // ------------------------------------------------------------------------

   /** Main per-frame step: animation for widgets; logic, input, physics and collision for level actors. */
   void update() {
   }

   /** Advances the current animation by one tick using the sprite's frame durations. */
   void updateAnimation() {
   }

   /** Post-update step (interactions with the player, pickups, hits). */
   void lateUpdate() {
   }

   /** Keeps the player animating during the level-complete sequence until isAlive(). */
   void tick() {
   }

   /** Steps the animation by exactly one frame (loading-screen character). */
   void advanceFrame() {
   }

   /** Gameplay per-frame hook: updates all FX, counts down timed events, checks event zones. */
   static void tickAll() {
   }

   /** Gameplay per-frame hook run before tickAll (reset per-frame interaction data). */
   static void prepareAll() {
   }

   // ------------------------------------------------------------------------
   // Drawing
   // ------------------------------------------------------------------------

   /** Draws this actor in world space on screenGraphics (current frame, flipped when facing left, camera applied). */
   void drawInWorld() {
   }

   /** Draws the current frame; world = true applies the camera, false = screen coordinates (all calls pass false). */
   void paint(boolean world) {
   }

   /** Draws the current frame at screen position (x, y) with draw flags. */
   void drawAt(int x, int y, int flags) {
   }

   /** Draws every FX instance whose layer == layer. */
   static void drawLayer(int layer) {
   }

   /** Called as setMode(2) on the level-complete screen before the player is drawn (draw layer 2, or a draw mode). */
   static void setMode(int mode) {
   }

   // ------------------------------------------------------------------------
   // Animation, position, orientation
   // ------------------------------------------------------------------------

   /** Starts animation anim from frame 0 and clears "finished". */
   void setAnimation(int anim) {
   }

   /** True once a non-looping animation has played its last frame (flag 0x1000 is set at that moment too). */
   boolean isAnimationOver() {
      return false;
   }

   /** Level-complete sequence: true when the victory animation has finished / the player has landed. */
   boolean isAlive() {
      return false;
   }

   /** Sets x and y. */
   void setPosition(int x, int y) {
   }

   /** Sets facingLeft. */
   void setFlipped(boolean left) {
   }

   // ------------------------------------------------------------------------
   // FX and widgets
   // ------------------------------------------------------------------------

   /** Same as create(s, anim, x, y, layer, 0). */
   static Actor create(Sprite s, int anim, int x, int y, int layer) {
      return null;
   }

   /** Takes a free FX instance, sets sprite, animation, position, layer and flags (0x2000 once, 0x20000 screen space, 0x80000 persistent), registers and returns it. */
   static Actor create(Sprite s, int anim, int x, int y, int layer, int flags) {
      return null;
   }

   /** Creates an FX owned by or placed at this actor (p3 unknown, 0). */
   Actor spawn(Sprite s, int anim, int p3, int x, int y, int layer, int flags) {
      return null;
   }

   /** Starts an FX (anim, layer, flags) that follows this actor; detach() undoes it. */
   void attach(int anim, int layer, int flags) {
   }

   /** Spawns animation anim of this object's sheet at (x, y) on layer with flags. */
   void play(int anim, int x, int y, int layer, int flags) {
   }

   /** Advances every registered FX / widget; auto-releases finished one-shots. */
   static void updateAll() {
   }

   /** Same as updateAll(), limited to one layer. */
   static void tick(int layer) {
   }

   /** Removes all transient FX; instances with flag 0x80000 survive. */
   static void clearAll() {
   }

   /** Stops or removes all FX (leaving the game-over screen). */
   static void stopAll() {
   }

   /** Bracket of the level-complete sequence (called at both ends): clears transient FX / per-frame state. */
   static void beginFrame() {
   }

   /** Called at the exit of the level-complete sequence. */
   static void lockAll() {
   }

   /** Sets bits of a static mask (e.g. freeze level actors) for the level-complete sequence. */
   static void setLimit(int mask) {
   }

   /** Clears bits of the static mask set by setLimit. */
   static void resetLimit(int mask) {
   }

   /** Unregisters from the FX list and drops the sprite; idempotent, safe on never-registered actors. */
   void release() {
   }

   // ------------------------------------------------------------------------
   // Player state, movement, script interface
   // ------------------------------------------------------------------------

   /** Sets vx, vy (8.8 fixed point). */
   void setVelocity(int vx, int vy) {
   }

   /** Integrates the velocity into the position (exact, no gravity or input). */
   void move() {
   }

   /** True when the velocity is about 0 and the actor stands on the ground. */
   boolean isSettled() {
      return false;
   }

   /** True while standing on solid ground. */
   boolean isOnGround() {
      return false;
   }

   /** True while the player hangs or climbs. */
   static boolean isGrappling() {
      return false;
   }

   /** The camera's vertical target for the player. */
   int getFocusY() {
      return 0;
   }

   /** The actor's collision height. */
   int getHeight() {
      return 0;
   }

   /** True when the camera should shift 50 px down (ducking, player low on screen). */
   boolean shouldLookDown(int cameraY) {
      return false;
   }

   /** Resets phaseTimer (stops the blinking). */
   void setPhase(int phase) {
   }

   /** Gate of the blink-while-invulnerable rule in drawLayers. */
   static boolean hasEnemies() {
      return false;
   }

   /** Sets the current action of the state machine. */
   void setAction(int action) {
   }

   /** Script command 113 "set actor state". */
   void applyState(int state) {
   }

   /** Runs a script-defined command with argc valid arguments (the others are -1). */
   void runAction(int a1, int a2, int a3, int argc) {
   }

   /** Wakes up an object (script command 105). */
   void activate() {
   }

   /** Puts an object to sleep (script command 106). */
   void deactivate() {
   }

   /** Runs whatever the player scheduled with GameCanvas2.startAction(0, delay). */
   void triggerScheduledAction() {
   }

   /** Restores the player's state saved before the cutscene. */
   void restore() {
   }

   /** Remaining lives (GameCanvas2.getSetting(5)). */
   int getLives() {
      return 0;
   }

   /** Boss hit points (or maximum; keep consistent with params[2]). */
   int getHealth() {
      return 0;
   }

   /** True while the player is in an uninterruptible action. */
   static boolean isBusy() {
      return false;
   }

   /** Leaves scripted mode, refreshing the state bits in mask. */
   static void refreshState(int mask) {
   }

   /** Refills health (setting 3, up to setting 7) by up to n. */
   static void restoreHealth(int n) {
   }

   /** Refills energy (setting 2) by up to n. */
   static void restoreEnergy(int n) {
   }

   /** Enters scripted (cutscene) mode. */
   static void prepareCutscene() {
   }

   /** Whether the confirm key may advance the current text or script page. */
   static boolean isSkippable() {
      return false;
   }
}
