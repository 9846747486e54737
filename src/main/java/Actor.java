import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite instance, used three ways: an FX or menu widget kept in a static list and
 * drawn by layer; a level object bound to its record in entry 12 of the stage (the player, coins,
 * pieces, enemies, pickups, the exit, checkpoints); and the static registries read from entry 12.
 * Positions are pixels anchored at the bottom centre; speeds are 1/256 px per tick.
 */
final class Actor {

   // Object classes (record word [0]). Sheets: the player is the hero (entry 0 of /3); the companions entries
   // 0 and 1 of /6: they show only in the stage-clear scene, their objects (flags 0: never in play) only make
   // GameCanvas2.markObjectSheets load those sheets with the stage; the others entry `class` of /4 (the special
   // item entry 12). SIZES: width, height per class.
   static final int PLAYER = 0, COIN = 2, PIECE = 6, ENEMY = 19, HEALTH = 20, EXIT = 21, CHECKPOINT = 22,
         COMPANION_A = 23, COMPANION_B = 24, SPECIAL = 34;
   /**
    * CLASSES and SIZES are parallel: the class at index i is SIZES[2i] wide and SIZES[2i + 1]
    * high, so both must keep the same order (ENEMY, index 3: 24 x 32).
    */
   private static final int[] CLASSES = {PLAYER, COIN, PIECE, ENEMY, HEALTH, EXIT, CHECKPOINT, COMPANION_A, COMPANION_B, SPECIAL};
   private static final int[] SIZES = {20, 40, 16, 16, 16, 16, 24, 32, 16, 16, 24, 48, 12, 48, 28, 40, 28, 40, 16, 16};

   /** Behaviour class (readField 5) of the objects listed in levelRefs: the checkpoints. */
   private static final int REFERENCED = 14;

   /** The action that holds an actor still (any value but 0 free and 30, 31 dying does). */
   private static final int HELD = 13;

   // The player's animations; the end of DYING costs a life. Enemies: 2 = defeated (an FX).
   private static final int STAND = 0, AIR = 1, WALK = 2, ATTACK = 3, HURT = 4, DYING = 5;

   // Key masks: LEFT/4/7, RIGHT/6/9, UP/2, DOWN/8, FIRE/5
   private static final int LEFT = 4240, RIGHT = 8768, UP = 16388, DOWN = 33024, FIRE = 65568;

   // flags: 0x80 visible (level objects), 0x200 the player is scripted, 0x1000 the animation has
   // played through, 0x2000 play once, 0x20000 screen coordinates, 0x40000 kept when finished (its
   // owner releases it), 0x80000 survives clearAll()

   /** The FX and widget list (GameCanvas2 drops it at level unload; rebuilt on demand). */
   static Actor[] activeList;
   static int activeCount;

   /** Zone triggers from entry 12 (records 2002 and 2001): x, y, w, h, ticks to stay, cinematic id. */
   static short[][] spawnTable;
   static int spawnCount;

   /** Named rectangles (records 2000): id, x, y, w, h; loadRect copies one into rect as x, y, w, h. */
   private static short[][] rects;
   private static int rectCount;
   static short[] rect = new short[4];

   /** The Graphics of the paint in progress. */
   static Graphics screenGraphics;

   /** True while a cinematic holds the player (set and cleared by GameCanvas2's script events). */
   static boolean scripted;

   /** The player's movement: 0 stands, 1 walks, 2 rises, 3 falls. */
   static int moveState;

   /** The energy bar's maximum (setting 2 is its value; nothing drains it). */
   static final int MAX_ENERGY = 100;

   /** The ids of the stage's checkpoints (objects of behaviour class 14) and whether each was reached (1). */
   static short[] levelRefs;
   static byte[] levelRefFlags;

   /** Entries of levelRefs filled (GameCanvas2 zeroes it before startLevel fills them). */
   static int levelCounter;

   /** Cleared (-1) by GameCanvas2 with the boss bar at level start; nothing in this game reads them. */
   static int focusSlot = -1;
   static int focusKind = -1;

   /** The actor the boss bar follows (GameCanvas2.focusActor) keeps it: the player has hit it. */
   static boolean focusLocked;

   int x, y, w, h;
   Sprite sprite;
   /** The animation and its step now shown, and the ticks the step has left. */
   int animation, animStep, frameTimer;
   int flags;
   /** Draw layer: FX layer, or 2 for level objects (below 9999: a level object placed by the stage). */
   int layer;
   /** The draw group of a level object (GameCanvas2.drawActorGroup draws each group in its turn): 2. */
   int group;

   // Level objects
   short[] data;                  // the stage's records (GameCanvas2.objectRecords)
   int start, length;             // this object's record in data
   short[] params;                // a copy of the class parameters, words [7..]; enemies count hit points down in [2]
   int type, id, index;           // class, level id, slot in GameCanvas2.actors
   int kind, spriteId;            // also the class (record word [0]): the player's kind 0 is the hero
   int extraData;                 // readField(class, 9), the margin GameCanvas2 passes to testBounds
   short[] alternate;             // a second box for updateNearbyObjects; none of this game's classes has one
   int state;                     // the state a script gave it (op 113 applyState); 0 = as placed
   Actor effectSprite;            // plays effects of its own sheet (play()): the actor itself
   int priority;                  // distance from the view (GameCanvas2.updateNearbyObjects): 0 on screen .. 3 far
   int stateKey;                  // key of the object's state nibble: 0x1000000 | record index
   int action;                    // 0 free, 30 dying, any other value = held (a script, lockAll)
   short[] baseData = new short[4];   // world box: left, top, right, bottom
   int[] motion = new int[4];     // sub-pixel x, y, then speed x, y
   boolean facingLeft, onGround, driven;
   int jumpStep = 7;              // index into GameCanvas2.jumpSpeeds (0..6 rising, 7 apex, on: falling)
   int spawnX, spawnY;            // where reset() puts it (the player: the last checkpoint)
   int phaseTimer;                // ticks of invulnerability (the player blinks) or of an enemy's flinch
   int attackTimer;
   Actor attached;                // an animation that follows this one
   boolean stopped;               // an FX stopAll() froze: drawn, no longer animated

   Actor() {
   }

   /** The player, from its record. */
   Actor(short[] data, int length, int offset) {
      setData(data, length, offset);
      finish();
   }

   /** Back to the spawn point, still, free, at frame 0 of the animation. */
   void reset() {
      setPosition(spawnX, spawnY);
      // Also clears the sub-pixel remainders, so movement from the spawn point starts from whole
      // pixels.
      motion[0] = motion[1] = motion[2] = motion[3] = 0;
      onGround = driven = false;
      jumpStep = 7;
      action = attackTimer = phaseTimer = animStep = state = 0;
      flags &= ~0x1000;
      attached = null;
   }

   /** Binds this actor to the record data[offset .. offset + length): class, id, start point, parameters. */
   void setData(short[] data, int length, int offset) {
      this.data = data;
      start = offset;
      this.length = length;
      type = kind = spriteId = data[offset];
      id = data[offset + 1];
      spawnX = data[offset + 2];
      spawnY = data[offset + 3];
      // Words [0..6] are fixed fields, so a record needs at least 7 words; words [7..] become
      // params.
      params = new short[length - 7];
      for (int i = 0; i < params.length; i++) {
         params[i] = (short) word(7 + i);
      }
      if (type == ENEMY) {
         // Enemies count hit points in params[2], a copy of record word [9]. The record is left
         // untouched, so getHealth() still gives the full value.
         params[2] = (short) getHealth();
      }
   }

   /** Completes the setup after setData: its class's sheet, size and flags, at its start point, its first animation. */
   void finish() {
      w = readField(type, 6);
      h = readField(type, 7);
      extraData = readField(type, 9);
      int sheet = readField(type, 2);
      sprite = sheet < 0 ? null : GameCanvas2.getSprite(sheet, readField(type, 3));
      effectSprite = this;
      // & binds before |: record word [6] is read as unsigned, plus the class flags (0xA0 includes
      // visible, 0x80).
      flags = data[start + 6] & 0xFFFF | readField(type, 8);
      layer = group = 2;
      reset();
      // Record word [5] is the starting animation.
      setAnimation(data[start + 5]);
   }

   /** Record word k. */
   private int word(int k) {
      return data[start + k];
   }

   /** Class parameter i (record word [7 + i]); the player: 0 intro cinematic, 1 and 2 start camera, 3 outro cinematic. */
   short getProperty(int i) {
      return params[i];
   }

   /** Forgets the intro cinematic (it is not in this stage). */
   void resetProperty() {
      params[0] = -1;
   }

   /** The pool slot is freed: drops the record (and the boss bar, if it showed this one). */
   void clear() {
      data = null;
      params = null;
      if (hasBossBar()) {
         GameCanvas2.focusActor = null;
      }
   }

   /** Stands still and idle: stops (stop()) and forgets being moved by a cinematic. */
   void prepare() {
      stop();
      driven = false;
   }

   /** Drops the animation attached to it (attach()). */
   void detach() {
      attached = null;
   }

   /** Stops moving and attacking. */
   void stop() {
      motion[2] = motion[3] = 0;
      // Only a rising jump is cut to the apex; a fall goes on.
      if (jumpStep < 7) {
         jumpStep = 7;
      }
      attackTimer = 0;
   }

   /** The key of the object's state nibble (GameCanvas2.setStateNibble): mask | value, i.e. 0x1000000 | record index. */
   void setStateKey(int mask, int value) {
      stateKey = mask | value;
   }

   /** Held (by a script or lockAll()): GameCanvas2.updateNearbyObjects keeps it even out of view. */
   boolean isLocked() {
      return action != 0;
   }

   /** The boss bar follows this actor (GameCanvas2.focusActor). */
   boolean hasBossBar() {
      return GameCanvas2.focusActor == this;
   }

   /** Whether its removal is saved at once (both nibbles) rather than at the next checkpoint: never in this game. */
   boolean savesRemovalAtOnce() {
      return false;
   }

   /** Script op 105: it acts on its own again. */
   void activate() {
      setAction(0);
   }

   /** Script op 106: it stops and is held where it is. */
   void deactivate() {
      stop();
      setAction(HELD);
   }

   /** Script op 113: a script gives it state s (0 frees it, any other value holds it, as setAction). */
   void applyState(int s) {
      state = s;
      setAction(s);
   }

   /** Script ops 34..36 (an event addressed to this actor, up to three arguments): it takes action a1. */
   void runAction(int a1, int a2, int a3, int argCount) {
      setAction(a1);
   }

   /** The intro cinematic is over: the player is back in play, free and standing. */
   void restore() {
      prepare();
      setAction(0);
      // setAction(0) does nothing while dying, so the pose changes only when he was really freed.
      if (action == 0) {
         setAnimation(STAND);
      }
   }

   /** Script op 104's delay (GameCanvas2.scheduleAction(0, s)) ran out: the player is free again. */
   void triggerScheduledAction() {
      setAction(0);
   }

   /** Lives left (setting 5). */
   int getLives() {
      return GameCanvas2.getSetting(5);
   }

   // ------------------------------------------------------------------------
   // Object classes and level registries
   // ------------------------------------------------------------------------

   /** Property `field` of object class `code`: 2 sheet, 3 sheet group, 5 behaviour class, 6 width, 7 height, 8 flags; -1 sheet = unknown class. */
   static int readField(int code, int field) {
      // An unknown class gives sheet -1 and 0 for every other field.
      int i = CLASSES.length - 1;
      while (i >= 0 && CLASSES[i] != code) {
         i--;
      }
      if (i < 0) {
         return field == 2 ? -1 : 0;
      }
      switch (field) {
      case 2:
         // The sheet is the class number, except for the special item (12) and the companions (0,
         // 1).
         return code == SPECIAL ? 12 : code == COMPANION_A ? 0 : code == COMPANION_B ? 1 : code;
      case 3:
         return code == PLAYER ? 3 : code == COMPANION_A || code == COMPANION_B ? 6 : 4;
      case 5:
         return code == CHECKPOINT ? REFERENCED : 0;
      case 6:
      case 7:
         return SIZES[i * 2 + field - 6];
      case 8:
         return code == COMPANION_A || code == COMPANION_B ? 0 : 0xA0;
      default:
         return 0;
      }
   }

   /** How far the box rect (left, top, right, bottom) is from the view: 0 on screen, 1 within 48 px, 2 within 120 + extra px, else 3 (the class and flags do not matter). */
   static int testBounds(int code, short[] rect, int flags, int extra) {
      // The view is cameraX +- 120 by cameraY +- 130; dx and dy are how far the box lies outside
      // it (negative inside). With camera x 500 and a box right edge at 370, dx = 10, so the
      // result is 1.
      int dx = Math.max(GameCanvas2.cameraX - 120 - rect[2], rect[0] - GameCanvas2.cameraX - 120);
      int dy = Math.max(GameCanvas2.cameraY - 130 - rect[3], rect[1] - GameCanvas2.cameraY - 130);
      int d = Math.max(dx, dy);
      return d <= 0 ? 0 : d <= 48 ? 1 : d <= 120 + extra ? 2 : 3;
   }

   static void applyBounds(short[] src, short[] dst) {
      System.arraycopy(src, 0, dst, 0, 4);
   }

   /** True if the boxes a and b (left, top, right, bottom) overlap. */
   static boolean rectsOverlap(short[] a, short[] b) {
      // The comparisons are strict, so boxes that only touch edges do not overlap.
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   private static short[][] add(short[][] table, int count, short[] row) {
      if (table == null || count == table.length) {
         // A full table grows to count + 8 rows; the first row added gives 8.
         short[][] bigger = new short[count + 8][];
         if (table != null) {
            System.arraycopy(table, 0, bigger, 0, count);
         }
         table = bigger;
      }
      table[count] = row;
      return table;
   }

   static void clearTimedEvents() {
      spawnTable = null;
      spawnCount = 0;
   }

   static void clearGoals() {
      rectCount = 0;
   }

   /** Zone triggers: records 2002 (addEvent) and 2001 (addTimedEvent) share one table; clearTimedEvents empties it. */
   static void clearEvents() {
      clearTimedEvents();
   }

   static void addGoal(int x, int y, int w, int h, int id) {
      // rectCount++ passes the old count, which is the new row's index.
      rects = add(rects, rectCount++, new short[] {(short) id, (short) x, (short) y, (short) w, (short) h});
   }

   static void addEvent(int x, int y, int w, int h, int id) {
      addTimedEvent(x, y, w, h, 0, id);
   }

   static void addTimedEvent(int x, int y, int w, int h, int ticks, int id) {
      spawnTable = add(spawnTable, spawnCount++, new short[] {(short) x, (short) y, (short) w, (short) h, (short) ticks, (short) id});
   }

   static int findRectIndex(int id) {
      for (int i = 0; i < rectCount; i++) {
         if (rects[i][0] == id) {
            return i;
         }
      }
      return -1;
   }

   static void loadRect(int index) {
      if (index >= 0) {
         // A negative index (findRectIndex found nothing) leaves rect as it was.
         System.arraycopy(rects[index], 1, rect, 0, 4);
      }
   }

   /** Continue after a death: clears the player-global state. */
   static void resetAll() {
      scripted = false;
      moveState = 0;
   }

   /** Level start, first step: the player-global state and the boss bar start afresh. */
   static void prepareLevel() {
      resetAll();
      focusLocked = false;
   }

   /** Level start: lists the stage's checkpoints (behaviour class 14) in levelRefs, none reached yet. */
   static void startLevel() {
      short[] data = GameCanvas2.objectRecords;
      short[] starts = GameCanvas2.levelStarts;
      // levelStarts ends with one more offset than there are objects, hence i + 1 < length.
      // levelRefs and levelRefFlags must have room for every checkpoint.
      for (int i = 0; i + 1 < starts.length; i++) {
         if (readField(data[starts[i]], 5) == REFERENCED) {
            levelRefs[levelCounter] = data[starts[i] + 1];
            levelRefFlags[levelCounter++] = 0;
         }
      }
   }

   /** Level start, last step: the player stands at his start point, facing right. */
   static void finishSetup() {
      Actor p = GameCanvas2.player;
      p.reset();
      p.facingLeft = false;
      p.setAnimation(STAND);
   }

   /** The index of level id in levelRefs, or -1. */
   private static int refIndex(int id) {
      for (int i = 0; i < levelCounter; i++) {
         if (levelRefs[i] == id) {
            return i;
         }
      }
      return -1;
   }

   /** A cinematic starts: the player stops where he is and stands (unless dying). */
   static void prepareCutscene() {
      Actor p = GameCanvas2.player;
      p.prepare();
      if (p.action < 30 && p.onGround) {
         p.setAnimation(STAND);
      }
   }

   /** A cinematic ended: the level actors with the flag bits mask (0x20: those in play) it held act on their own again. */
   static void refreshState(int mask) {
      for (int i = 0; i < GameCanvas2.actorCount; i++) {
         Actor a = GameCanvas2.actors[i];
         if ((a.flags & mask) != 0) {
            a.setAction(0);
         }
      }
   }

   /** Stage clear is over: every level actor is held where it is (none acts, none is despawned). */
   static void lockAll() {
      for (int i = 0; i < GameCanvas2.actorCount; i++) {
         GameCanvas2.actors[i].stop();
         GameCanvas2.actors[i].setAction(HELD);
      }
   }

   /** The player hangs from something: nothing in this game can be grappled, so never. */
   static boolean isGrappling() {
      return false;
   }

   /** The stage has enemies (the total GameCanvas2 counted in entry 12): then a hurt player blinks. */
   static boolean hasEnemies() {
      return GameCanvas2.enemyCount > 0;
   }

   /** The running cinematic may be skipped (its event 4 set GameCanvas2.cinematicSkippable): a confirm key turns its dialogue pages. */
   static boolean isSkippable() {
      return GameCanvas2.cinematicSkippable;
   }

   /** Every gameplay tick: a zone trigger whose zone holds the player starts its cinematic once it has held him long enough. */
   static void prepareAll() {
      Actor p = GameCanvas2.player;
      for (int i = 0; i < spawnCount; i++) {
         short[] e = spawnTable[i];
         // e[4] counts down only on ticks when the player is inside the zone (x in [x, x + w),
         // feet y in (y, y + h]) and no cinematic runs. It fires on reaching 0 and is -1
         // afterwards, so each trigger fires once; one with 0 ticks fires on the first such tick.
         if (e[4] >= 0 && !GameCanvas2.isCinematicRunning() && p.x >= e[0] && p.x < e[0] + e[2] && p.y > e[1] && p.y <= e[1] + e[3]
               && e[4]-- == 0) {
            int script = GameCanvas2.findCinematic(e[5]);
            if (script != -1) {
               GameCanvas2.startCinematic(script);
            }
         }
      }
   }

   // ------------------------------------------------------------------------
   // Animation and drawing
   // ------------------------------------------------------------------------

   /** Starts animation anim from its first frame. */
   void setAnimation(int anim) {
      animation = anim;
      animStep = 0;
      // Without a sprite, the step lasts 1 tick.
      frameTimer = sprite == null ? 1 : sprite.getFrameTime(anim, 0);
      flags &= ~0x1000;
   }

   /** One tick of the animation; at its end it marks 0x1000, then loops, or stays on its last frame when played once. */
   void updateAnimation() {
      int n = sprite == null ? 0 : sprite.getFrameCount(animation);
      if (n == 0) {
         flags |= 0x1000;
      } else if (--frameTimer <= 0) {
         if (animStep + 1 < n) {
            animStep++;
         } else {
            flags |= 0x1000;
            if ((flags & 0x2000) == 0) {
               animStep = 0;
            }
         }
         // The new step's time is read even when looping back to 0 or holding the last frame.
         frameTimer = sprite.getFrameTime(animation, animStep);
      }
      if (attached != null) {
         attached.updateAnimation();
         // An attached animation is dropped once it has played through with play-once set
         // (0x3000); a looping one stays.
         if ((attached.flags & 0x3000) == 0x3000) {
            attached = null;
         }
      }
   }

   /** The next frame at once (the loading screen's walker, one step per loaded item). */
   void advanceFrame() {
      int n = sprite == null ? 0 : sprite.getFrameCount(animation);
      if (n > 0) {
         animStep = (animStep + 1) % n;
      }
   }

   boolean isAnimationOver() {
      return (flags & 0x1000) != 0;
   }

   /** Draws the current frame at (x, y): on the screen, or in the world through the view of its layer. */
   void paint(boolean world) {
      Graphics g = screenGraphics;
      if (sprite == null) {
         return;
      }
      int sx = x;
      int sy = y;
      if (world) {
         sx -= GameCanvas2.getScreenX(layer);
         sy -= GameCanvas2.getScreenY(layer, true) - 43;
      }
      sprite.drawAnimFrame(g, animation, animStep, sx, sy, facingLeft ? 1 : 0, 0, 0);
      if (attached != null) {
         attached.setPosition(x, y);
         attached.paint(world);
      }
   }

   /** Draws the current frame in the world (through the view of its layer): paint(true). */
   void drawInWorld() {
      paint(true);
   }

   /** Draws the current frame on the screen at (x, y); flags bit 0 mirrors it. */
   void drawAt(int x, int y, int flags) {
      if (sprite != null) {
         sprite.drawAnimFrame(screenGraphics, animation, animStep, x, y, flags & 1, 0, 0);
      }
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      // w / 2 rounds down, so a 25 px actor's box is 24 px wide, x - 12 .. x + 12.
      baseData[0] = (short) (x - w / 2);
      baseData[1] = (short) (y - h);
      baseData[2] = (short) (x + w / 2);
      baseData[3] = (short) y;
   }

   void setFlipped(boolean left) {
      facingLeft = left;
   }

   // ------------------------------------------------------------------------
   // FX and widgets
   // ------------------------------------------------------------------------

   private static Actor[] list() {
      if (activeList == null) {
         // The list holds at most 64 FX at once.
         activeList = new Actor[64];
         activeCount = 0;
      }
      return activeList;
   }

   static Actor create(Sprite s, int anim, int x, int y, int layer) {
      return create(s, anim, x, y, layer, 0);
   }

   /** A new FX on the list. */
   static Actor create(Sprite s, int anim, int x, int y, int layer, int flags) {
      Actor a = new Actor();
      a.sprite = s;
      a.layer = layer;
      a.flags = flags;
      a.setPosition(x, y);
      a.setAnimation(anim);
      list()[activeCount++] = a;
      return a;
   }

   /** An FX of sheet s at (x, y) for this actor (the 1-UP sign over the player), from step `step` of its animation. */
   Actor spawn(Sprite s, int anim, int step, int x, int y, int layer, int flags) {
      Actor a = create(s, anim, x, y, layer, flags);
      // A step out of range is ignored, and the FX starts at step 0.
      if (s != null && step > 0 && step < s.getFrameCount(anim)) {
         a.animStep = step;
         a.frameTimer = s.getFrameTime(anim, step);
      }
      return a;
   }

   /** Plays animation anim of this actor's sheet as an FX at (x, y) (the player's extra-life effect). */
   void play(int anim, int x, int y, int layer, int flags) {
      create(sprite, anim, x, y, layer, flags);
   }

   /** An animation of this actor's sheet that follows it, not on the list (played once, it ends by itself). */
   void attach(int anim, int layer, int flags) {
      attached = new Actor();
      attached.sprite = sprite;
      attached.layer = layer;
      attached.flags = flags;
      attached.setAnimation(anim);
   }

   static void updateAll() {
      tick(-1);
   }

   /** One gameplay tick of the FX: as updateAll(). */
   static void tickAll() {
      updateAll();
   }

   /** One animation tick for the FX of a layer (-1: all) but stopped ones; a finished one-shot goes unless its owner keeps it (0x40000). */
   static void tick(int layer) {
      Actor[] fx = list();
      // Backwards, because release() moves the last FX into the freed slot, and that FX has
      // already been ticked.
      for (int i = activeCount - 1; i >= 0; i--) {
         Actor a = fx[i];
         if ((layer < 0 || a.layer == layer) && !a.stopped) {
            a.updateAnimation();
            // Released only if finished (0x1000) and play-once (0x2000), without 0x40000.
            if ((a.flags & 0x43000) == 0x3000) {
               a.release();
            }
         }
      }
   }

   /** Draws the FX of a layer: in the world, or (0x20000) on the whole screen, HUD included, whatever the clip. */
   static void drawLayer(int layer) {
      Actor[] fx = list();
      Graphics g = screenGraphics;
      for (int i = 0; i < activeCount; i++) {
         Actor a = fx[i];
         if (a.layer != layer) {
            continue;
         }
         if ((a.flags & 0x20000) == 0) {
            a.paint(true);
         } else {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // The clip is widened to 240 x 304 for this FX only, and the caller's clip is put back
            // after.
            g.setClip(0, 0, 240, 304);
            a.paint(false);
            g.setClip(cx, cy, cw, ch);
         }
      }
   }

   /** Removes every FX but those marked 0x80000. */
   static void clearAll() {
      Actor[] fx = list();
      for (int i = activeCount - 1; i >= 0; i--) {
         if ((fx[i].flags & 0x80000) == 0) {
            fx[i].release();
         }
      }
   }

   /** A fresh FX list: removes every FX, those marked 0x80000 too. */
   static void beginFrame() {
      Actor[] fx = list();
      // Each release() takes the last FX off and lowers activeCount, so the loop ends with an
      // empty list.
      while (activeCount > 0) {
         fx[activeCount - 1].release();
      }
   }

   /** Every FX stops where it is: still drawn, no longer animated. */
   static void stopAll() {
      Actor[] fx = list();
      for (int i = 0; i < activeCount; i++) {
         fx[i].stopped = true;
      }
   }

   /** The stage-clear scene lifts the FX cap (m = Integer.MAX_VALUE): the list has none, nothing to do. */
   static void setLimit(int m) {
   }

   /** As setLimit(m), when that scene ends. */
   static void resetLimit(int m) {
   }

   /** Stage clear: the FX of the layer (the companions, the sparkles) are drawn over the closing iris, as drawLayer(layer). */
   static void setMode(int layer) {
      drawLayer(layer);
   }

   /** Off the FX list (if it is on it); drops the sprite. Released, it counts as finished (0x1000) for an owner waiting on it. */
   void release() {
      // Set first, so an owner polling isAnimationOver() sees it finished.
      flags |= 0x1000;
      Actor[] fx = list();
      for (int i = 0; i < activeCount; i++) {
         if (fx[i] == this) {
            // The last FX fills the gap, so the list order, and with it the draw order within a
            // layer, changes.
            fx[i] = fx[--activeCount];
            fx[activeCount] = null;
            break;
         }
      }
      // Without a sprite it draws nothing, and its animation counts as over at once.
      sprite = null;
   }

   // ------------------------------------------------------------------------
   // Moving: tiles of collision layer 3, 24 px, 6 = solid
   // ------------------------------------------------------------------------

   private static int cell(int px) {
      // Floor division, so negative pixels map to negative cells: -1 and -24 give -1, -25 gives
      // -2.
      return px < 0 ? -1 - (-1 - px) / 24 : px / 24;
   }

   /** True if this actor's box, were it at (px, py), would overlap a solid tile. */
   private boolean blocked(int px, int py) {
      // Rows run from the top edge py - h to the bottom pixel row py - 1; columns run from x - w/2
      // to the last pixel before x + w/2.
      for (int row = cell(py - h); row <= cell(py - 1); row++) {
         for (int col = cell(px - w / 2); col <= cell(px + w / 2 - 1); col++) {
            if (GameCanvas2.getTile(col, row, 1) == 6) {
               return true;
            }
         }
      }
      return false;
   }

   /** Gravity: in the air the vertical speed follows the jump table GameCanvas2.jumpSpeeds. */
   private void fall() {
      // Walking off a ledge starts the fall at the apex (step 7), with no rise.
      if (onGround && !blocked(x, y + 1)) {
         onGround = false;
         jumpStep = 7;
      }
      // Steps past 14 keep the speed of step 14, while jumpStep itself keeps counting.
      motion[3] = onGround ? 0 : GameCanvas2.jumpSpeeds[Math.min(jumpStep++, 14)];
   }

   /** Moves by the speed, a pixel at a time, stopping at solid tiles (landing, or bumping the head). */
   void move() {
      int dx = motion[0] + motion[2];
      int dy = motion[1] + motion[3];
      // Whole pixels move now and the 1/256 fraction carries over. >> and & 255 floor for negative
      // speeds too: -384 moves -2 px and keeps 128.
      motion[0] = dx & 255;
      motion[1] = dy & 255;
      int nx = x + (dx >> 8);
      int ny = y + (dy >> 8);
      int step = nx > x ? 1 : -1;
      // Horizontal first, then vertical, a pixel at a time; a blocked pixel stops that axis for
      // this tick.
      while (x != nx && !blocked(x + step, y)) {
         x += step;
      }
      step = ny > y ? 1 : -1;
      while (y != ny) {
         if (blocked(x, y + step)) {
            // A hit clears the vertical fraction. Landing sets onGround and jump step 0; bumping
            // the head goes to the apex.
            motion[1] = 0;
            if (step > 0) {
               onGround = true;
               jumpStep = 0;
            } else {
               jumpStep = 7;
            }
            break;
         }
         y += step;
      }
      setPosition(x, y);
   }

   /** A cinematic moves this actor this tick: its own update leaves it alone. */
   void setVelocity(int vx, int vy) {
      motion[2] = vx;
      motion[3] = vy;
      driven = true;
   }

   boolean isOnGround() {
      return onGround;
   }

   boolean isSettled() {
      // Under 256 is less than a pixel per tick.
      return onGround && Math.abs(motion[2]) < 256;
   }

   /** The height the camera centres on. */
   int getFocusY() {
      return y - h / 2;
   }

   int getHeight() {
      return h;
   }

   /** DOWN held while standing looks down. */
   boolean shouldLookDown(int cameraY) {
      return onGround && GameCanvas2.wasKeyPressed(DOWN);
   }

   // ------------------------------------------------------------------------
   // Playing: the player, enemies, pickups
   // ------------------------------------------------------------------------

   /** One tick: the animation (the player's runs after his update), then the object's rules. */
   void update() {
      if (this != GameCanvas2.player) {
         updateAnimation();
      }
      if (data == null) {
         return;
      }
      if (phaseTimer > 0) {
         phaseTimer--;
      }
      // driven lasts one tick, so setVelocity() has to be called every tick or the actor's own
      // rules take over again.
      if (driven) {
         driven = false;
      } else if (type == PLAYER) {
         control();
      } else if (type == ENEMY && action == 0 && priority <= 1) {
         patrol();
      } else if (type == CHECKPOINT && animation == 0 && reached()) {
         setAnimation(1);
      }
   }

   /** The player: walk, jump (higher while UP is held), attack; or, dying, fall until the dying animation ends. */
   private void control() {
      if (action == 30) {
         if (y < GameCanvas2.mapHeight) {
            fall();
            move();
         }
         if (isAnimationOver()) {
            // Action 31 makes this branch run only once: one life lost, one state change.
            action = 31;
            GameCanvas2.setSetting(5, GameCanvas2.getSetting(5) - 1, false);
            GameCanvas2.replaceState(18);
         }
         return;
      }
      // The player obeys keys only when nothing holds him: no action, no script, flag 0x200 clear,
      // no cinematic.
      boolean free = action == 0 && !scripted && (flags & 0x200) == 0 && !GameCanvas2.isCinematicRunning();
      int dir = 0;
      if (free) {
         dir = GameCanvas2.wasKeyPressed(LEFT) ? -1 : GameCanvas2.wasKeyPressed(RIGHT) ? 1 : 0;
         if (dir != 0) {
            facingLeft = dir < 0;
         }
         if (onGround && GameCanvas2.isKeyDown(UP)) {
            onGround = false;
            jumpStep = 0;
         }
         if (attackTimer == 0 && GameCanvas2.isKeyDown(FIRE)) {
            attackTimer = 4;
         }
      }
      // A jump rises through the table only while UP stays held; letting go, or losing control,
      // cuts it to the apex.
      if (jumpStep < 7 && !(free && GameCanvas2.wasKeyPressed(UP))) {
         jumpStep = 7;
      }
      if (attackTimer > 0) {
         attackTimer--;
      }
      // 1280 / 256 = 5 px per tick. With no direction key (dir 0) he stops at once.
      motion[2] = dir * 1280;
      fall();
      move();
      moveState = onGround ? (dir != 0 ? 1 : 0) : motion[3] < 0 ? 2 : 3;
      // He dies only when even the top of his box is below the map.
      if (y - h > GameCanvas2.mapHeight) {
         die();
      } else if (free) {
         // Pose priority: attack, hurt, air, walk, stand.
         int a = attackTimer > 0 ? ATTACK : phaseTimer > 0 ? HURT : !onGround ? AIR : dir != 0 ? WALK : STAND;
         if (a != animation) {
            setAnimation(a);
         }
      }
   }

   private void die() {
      stop();
      action = 30;
      setAnimation(DYING);
   }

   /** Loses dmg half hearts unless blinking or invulnerable (setting 6); at none left he dies. */
   private void hurt(int dmg) {
      if (phaseTimer > 0 || GameCanvas2.getSetting(6) != 0) {
         return;
      }
      GameCanvas2.setSetting(3, GameCanvas2.getSetting(3) - dmg, false);
      if (GameCanvas2.getSetting(3) == 0) {
         die();
      } else {
         // 18 ticks of invulnerability, during which he blinks.
         phaseTimer = 18;
      }
   }

   /** Walks to and fro within params[0] px of its start, turning at walls and ledges. */
   private void patrol() {
      int range = params[0];
      if (range > 0) {
         // Turns at the ends of its range. A range of 0 or less leaves the speed as it was.
         if (facingLeft ? x <= spawnX - range : x >= spawnX + range) {
            facingLeft = !facingLeft;
         }
         motion[2] = facingLeft ? -512 : 512;
      }
      int oldX = x;
      fall();
      move();
      int ahead = facingLeft ? x - w / 2 - 1 : x + w / 2;
      // Also turns when blocked (x did not change), or when the tile below the pixel just past its
      // front edge is not solid, so it never walks off a ledge.
      if (range > 0 && (x == oldX || onGround && GameCanvas2.getTile(cell(ahead), cell(y), 1) != 6)) {
         facingLeft = !facingLeft;
      }
   }

   /** After every update: what touching the player does (visible objects only). */
   void lateUpdate() {
      Actor p = GameCanvas2.player;
      // Nothing happens while the player is dying or while this actor is held.
      if (data == null || this == p || p.action >= 30 || action != 0) {
         return;
      }
      // Enemies are handled before the overlap test, since the player's attack reaches beyond his
      // box.
      if (type == ENEMY) {
         fight(p);
         return;
      }
      if (!rectsOverlap(baseData, p.baseData)) {
         return;
      }
      switch (type) {
      case COIN:
         GameCanvas2.levelStats[7]++;
         GameCanvas2.setSetting(0, GameCanvas2.getSetting(0) + 1, true);
         break;
      case PIECE:
         GameCanvas2.levelStats[9]++;
         // params[0] is the piece's bit in setting 1.
         GameCanvas2.setSetting(1, GameCanvas2.getSetting(1) | 1 << params[0], true);
         break;
      case SPECIAL:
         GameCanvas2.levelStats[9]++;
         break;
      case HEALTH:
         restoreHealth(params[0]);
         GameCanvas2.applyPowerUp(3);
         break;
      case EXIT:
         if (GameCanvas2.isCinematicRunning()) {
            return;
         }
         // The player is held (13) while the next screen is chosen.
         p.setAction(13);
         GameCanvas2.chooseNextScreen();
         break;
      case CHECKPOINT:
         if (!reached()) {
            int ref = refIndex(id);
            if (ref >= 0) {
               levelRefFlags[ref] = 1;
            }
            p.spawnX = x;
            p.spawnY = y;
            GameCanvas2.saveCamera();
            GameCanvas2.saveCheckpoint();
         }
         // A checkpoint stays in the level: this returns before the removal below.
         return;
      default:
         return;
      }
      // Coins, pieces, special items and health pickups are taken out of the level at once.
      GameCanvas2.removeActorNow(this);
   }

   /** A checkpoint: the player has reached it (levelRefFlags keeps it while it is despawned). */
   private boolean reached() {
      int ref = refIndex(id);
      return ref >= 0 && levelRefFlags[ref] != 0;
   }

   /**
    * An enemy: an attack reaching it takes a hit point (the last one defeats it), touching it hurts the player.
    * One with more than one hit point takes the boss bar unless the player is fighting another (focusLocked).
    */
   private void fight(Actor p) {
      if (getHealth() > 1 && (GameCanvas2.focusActor == null || !focusLocked)) {
         GameCanvas2.focusActor = this;
         focusLocked = false;
      }
      if (p.attackTimer > 0 && phaseTimer == 0) {
         // Attack box: from the player's centre to 24 px past his front edge, over his full
         // height.
         short[] reach = {(short) (p.facingLeft ? p.x - p.w / 2 - 24 : p.x), (short) (p.y - p.h),
               (short) (p.facingLeft ? p.x : p.x + p.w / 2 + 24), (short) p.y};
         if (rectsOverlap(baseData, reach)) {
            focusLocked |= hasBossBar();
            // 4 ticks pass before the next hit can count.
            phaseTimer = 4;
            if (--params[2] <= 0) {
               GameCanvas2.levelStats[8]++;
               // Plays defeat animation 2 of its own sheet once, on FX layer 2.
               create(sprite, 2, x, y, 2, 0x2000);
               GameCanvas2.removeActorNow(this);
            }
            // An enemy hit this tick does not hurt the player in the same tick.
            return;
         }
      }
      if (rectsOverlap(baseData, p.baseData)) {
         p.hurt(GameCanvas2.scaleBy(params[1], true));
      }
   }

   /** Hit points at full health (an enemy's record word [9]). */
   int getHealth() {
      return word(9);
   }

   static void restoreHealth(int n) {
      // Healing is capped at setting 7 (the most half hearts) and at 99 per call.
      GameCanvas2.setSetting(3, Math.min(GameCanvas2.getSetting(7), GameCanvas2.getSetting(3) + Math.min(n, 99)), false);
   }

   static void restoreEnergy(int n) {
      GameCanvas2.setSetting(2, Math.min(MAX_ENERGY, GameCanvas2.getSetting(2) + Math.min(n, MAX_ENERGY)), false);
   }

   /** 0 frees an actor, any other value holds it; dying is not interrupted. */
   void setAction(int action) {
      // Actions 30 and 31 (dying) stay until reset() clears them.
      if (this.action < 30) {
         this.action = action;
      }
   }

   /** The player is in the middle of an attack. */
   static boolean isBusy() {
      return GameCanvas2.player.attackTimer > 0;
   }

   /** Stage clear: the player stops blinking. */
   void setPhase(int phase) {
      phaseTimer = phase;
   }

   /** Stage clear: falls until he lands, keeping his pose. */
   void tick() {
      fall();
      move();
      updateAnimation();
   }

   /** Stage clear: landed (or past the bottom of the map). */
   boolean isAlive() {
      return onGround || y > GameCanvas2.mapHeight;
   }
}
