/*
 * Runs the whole game on one canvas and one thread. Every screen is a numbered state whose handler
 * receives tick (0), paint (1), enter (2), exit (3), pause (4) and resume (5) events through
 * sendStateEvent, and pushState, popState and replaceState move between states while a short stack
 * remembers each covered state's menu screen and cursor. Loading is a queue of numbered commands
 * that state 9 runs one per tick, reading sprites, text, maps, level objects and cinematic tracks
 * from packed resource archives. During play each tick spawns objects near the camera, runs
 * cinematics, moves the camera and paints the map through a wrapped back buffer; progress is kept
 * in one 188-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameCanvas2 extends Canvas implements Runnable {

   /**
    * The running MIDlet. It is used to make this canvas current on the first resume and to end the
    * application when the run loop leaves.
    */
   static GloftSTTH midlet;
   /**
    * The single instance, set by the constructor so static code can pause it or hand it to the
    * promotion screen.
    */
   static GameCanvas2 gameCanvas;
   private static Sprite[] fonts;
   private static Actor splashActor = new Actor();
   /**
    * Tileset sprite for each map layer slot. setupLevel fills slots 0 to 2 from stageTilesets, and
    * drawTileRect and drawLayers draw layer n with slot n.
    */
   static Sprite[] animations = new Sprite[4];
   /**
    * Every loaded sprite sheet: 56 slots split into groups by spriteGroupStarts. getSprite and
    * mapIndex turn an (index, group) pair into a slot, and loadPendingSprites fills or frees slots
    * according to loadedFlags.
    */
   public static Sprite[] sprites = new Sprite[56];
   private static Sprite titleBackground;
   private static Sprite titleLayer1;
   private static Sprite titleLayer2;
   private static Sprite menuBackground;
   /**
    * A countdown that the play tick lowers by one on each tick while it is positive.
    */
   static int state;
   private static Sprite badgeSprite;
   private static Actor newBadge;
   public static Actor player;
   public static Actor focusActor;
   public static Actor[] actors;
   public static int actorCount;
   /**
    * One byte per level object. The low nibble is its current state and the high nibble its state
    * at the last checkpoint, so commitNibbles and revertNibbles copy one into the other; a low
    * nibble of 1 makes isObjectPresent treat the object as removed.
    */
   public static byte[] objectStates;
   /**
    * The same two-nibble state for 64 flags not tied to a level object; readStateNibble and
    * setStateNibble use this array when bit 24 of the key is clear.
    */
   public static byte[] flagBytes = new byte[64];
   /**
    * Copies of settings and levelStats taken by saveCheckpoint and copied back by
    * restoreCheckpoint when a life is lost.
    */
   public static int[] savedSettings = new int[8];
   public static int[] savedLevelStats = new int[12];
   /**
    * The eight HUD values. They are read with getSetting and written only through setSetting,
    * which clamps each to its min/max pair in settingLimits and sets its bit in hudDirtyMask when
    * the value changes.
    */
   private static int[] settings = new int[8];
   /**
    * Bit n set means setting n changed and its part of the HUD must be redrawn; -1 makes drawHud
    * clear the whole 43-pixel strip first and redraw every part.
    */
   public static int hudDirtyMask;
   /**
    * Bits 1 to 3 record the power-ups applyPowerUp gave this level, and bit 3 also asks
    * updateSpawnPopup for a heart popup. applyLevelSettings and restoreCheckpoint clear it.
    */
   public static int flags = 0;
   /**
    * Text sets read by readTextSet and indexed by getLevelBytes. Sets 0 and 1 load at startup;
    * slot 2 plus the stage index holds the stage's own text.
    */
   static byte[][][] textSets;
   /**
    * Parallel arrays of loading commands and their arguments. queueLoad appends and runQueue
    * consumes them in order; each holds 64 entries, and queueLength and queuePosition are bytes.
    */
   static byte[] queueCommands = new byte[64];
   static int[] queueArguments = new int[64];
   static byte queueLength;
   static byte queuePosition;
   /**
    * Options for the loading screen, tested bit by bit in runQueue: 1 clears the screen black, 4
    * becomes 1 on resume, 256 shows the stage banner and a tip card, 512 waits for a key before
    * the last command, and 65536 shows a walking splash that advances with progress.
    */
   static int loadingFlags;
   private static int scheduledAction;
   /**
    * Ticks until scheduledAction runs, or -1 when nothing is scheduled; updateAction counts it
    * down once per play tick.
    */
   private static int scheduledActionTimer = -1;
   /**
    * Front objects drawn over the player. Per entry there is a hide state (1 hides it), a pixel
    * rectangle, a tile grid size and the grid's tile ids; parseLevelTables fills all four arrays
    * together and resetLevelArrays clears them together.
    */
   private static byte[] frontStates;
   private static short[][] frontGridSizes;
   private static short[][] frontTiles;
   private static short[][] frontRects;
   /**
    * One bit mask per visible tile row. Bit n marks the nth visible column as covered by a front
    * object so drawLayers skips that tile on layer 2; at most 32 rows of 32 columns are tracked.
    */
   private static int[] coveredTiles = new int[32];
   /**
    * Cinematic index chosen by handleEvent category 3 and started later by startPendingCinematic;
    * -1 when none.
    */
   private static int pendingCinematic = -1;
   static int shakeOffsetY;
   static int shakeTimer;
   /**
    * General tick counter shared by the stage clear, splash, notice, title and ending states; each
    * of them resets it on entry.
    */
   static int timer;
   static int bannerFrames;
   /**
    * Copy of jumpSpeeds made when the logo state is entered.
    */
   static int[] indexTable;
   /**
    * Short-lived HUD actors. Slot 2 is the item icon and slot 3 the heart popup, used by the HUD
    * and by the heart-container refill.
    */
   static Actor[] effects = new Actor[4];
   /**
    * Used with setting 3 to decide which heart is drawn partly filled and where the heart popup
    * appears.
    */
   static int ammo;
   static boolean hintsOn;
   static int coinTotal;
   static int enemyCount;
   /**
    * Counts of coins, enemies and pieces placed in the level. countLevelObject adds to them while
    * the level is parsed, and the results screen shows them as maximums.
    */
   static int pieceTotal;
   static int displayedScore;
   /**
    * Indices 0 to 3 hold points for coins, enemies, pieces and time, 4 the restart penalty and 5
    * the total, all filled by computeScore. Index 6 is the best score shown on results, and 7 to
    * 11 are the raw counts of coins, enemies, pieces, play ticks and restarts.
    */
   static int[] levelStats = new int[12];
   /**
    * The value the current results row counts up to. advanceResultsRow takes it from the row
    * before zeroing the row.
    */
   static int resultsTarget;
   static int resultsRow;
   static int difficulty = 0;
   static int lastDirection = 0;
   static int stepCount = 0;
   static boolean snapCamera = false;
   public static boolean paused;
   public static boolean resumePending;
   public static boolean displaySet;
   /**
    * Time of the last run-loop pass, compared with the current time to decide whether a new 83 ms
    * tick has begun.
    */
   static long lastLoopTime;
   /**
    * Grows by 83 on every run-loop pass, ticked or not. It seeds the random generator when objects
    * are initialised and seeds lastValue when loading starts.
    */
   static long lastTime;
   /**
    * Walking-splash progress in 8.8 fixed point: walkerStep is added per queued command and the
    * splash advances one frame for each whole unit crossed.
    */
   static int walkerStep;
   static int walkerProgress;
   static int lastValue;
   static int loadingSceneIndex;
   static boolean loadingSceneShown;
   static boolean queueRunning;
   private static byte[] objectEntryData;
   static short[] rectBuffer;
   static short[] viewRect;
   /**
    * Eight-deep stack of covered states, with the menu screen and cursor each had, so popState can
    * bring both back; stackTop is -1 when the stack is empty.
    */
   private static int[] stateStack;
   private static int[] screenStack;
   private static int[] cursorStack;
   private static int stackTop;
   static int currentState;
   /**
    * Ticks since the current state was entered; every push, pop and replace resets it.
    */
   static int stateTicks;
   /**
    * Set by keyReleased for arrow, fire and soft keys so that the release is applied after the
    * next paint instead of at once.
    */
   public static boolean releasePending;
   public static int pendingReleaseKey;
   /**
    * The Graphics of the paint call in progress. It is only valid while paint runs, so drawing
    * helpers must only be called from paint events.
    */
   static Graphics graphics;
   public static Sprite hudSprite;
   public static Sprite cancelSprite;
   public static Actor stageClearRight;
   public static Actor stageClearLeft;
   /**
    * Phase counter of the stage-clear and ending screens, reset when either is entered.
    */
   public static int scenePhase;
   /**
    * Radius of the closing circle on the stage-clear screen: it starts at 240 and shrinks by 10
    * per tick.
    */
   public static int irisRadius;
   static int resultsRedrawAll;
   public static int cameraX;
   public static int cameraY;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int cameraSpeedX;
   public static int cameraSpeedY;
   public static int lockTimer;
   public static int panSpeedX;
   public static int panSpeedY;
   /**
    * World-pixel rectangle (left, top, right, bottom) the view must stay inside. updateCamera
    * keeps the camera centre 120 pixels from the sides and 130 from top and bottom, half the view
    * size.
    */
   public static int[] cameraBounds;
   public static int lookAheadX;
   public static int lookAheadY;
   public static Actor cameraSecondFocus;
   public static boolean cameraHeld;
   /**
    * Camera behaviour bits read by updateCamera: 2 keeps facing-based look-ahead while airborne, 8
    * picks the rule that resets vertical look-ahead, 0x20 centres on the player at once and 0x40
    * pans at panSpeed. The default is 9.
    */
   public static int cameraFlags;
   /**
    * Divisor applied to the vertical follow distance when the player is less than 130 pixels from
    * the camera; 0 turns it off.
    */
   public static int followDivisorY;
   /**
    * Look-ahead overrides set by setScrollTarget; 60001 means no override.
    */
   public static int forcedLookAheadX;
   public static int forcedLookAheadY;
   /**
    * 99 gives facing-based look-ahead, 66 the same but falls back to 99 once the camera stops, and
    * -1 or 1 force the look-ahead left or right.
    */
   public static int cameraMode;
   /**
    * Camera bounds and position saved at level start and brought back by restoreCamera after a
    * lost life.
    */
   private static int[] savedCameraBounds;
   private static int savedCameraX;
   private static int savedCameraY;
   /**
    * Pause-menu ticks still forced to repaint everything after the menu opens or resumes.
    */
   private static int forcedRepaints;
   private static int titleTextId;
   private static int titleY;
   private static int titleWrapWidth;
   private static int menuX;
   private static int endY;
   private static int itemAnchor;
   private static int menuBoxX;
   private static int boxTop;
   private static int menuBoxWidth;
   private static int menuBoxHeight;
   private static int extraColumns;
   private static int extraRows;
   /**
    * Set by setScreen so that the next full paint of a framed box runs layoutViewport once.
    */
   private static boolean needsInit;
   private static boolean showBoxFrame;
   private static boolean showMenuBox;
   private static boolean showTitleBar;
   private static int titleBarX;
   private static int titleBarY;
   private static int titleBarWidth;
   private static int titleBarHeight;
   private static int titleFont;
   private static int itemFont;
   /**
    * Text ids of the current menu's rows. The negative ids -1 and -2 are the sound and hint
    * toggles, drawn with text 28 and an on/off parameter.
    */
   private static int[] commandTable;
   private static int menuScreen;
   /**
    * Selected row of the current menu. The question screen also reads it as the answer and the
    * slot menu as the slot minus one.
    */
   private static int commandCursor;
   /**
    * 0 for a vertical list, 1 for one item with arrows on both sides; it decides which keys
    * moveCursor listens to.
    */
   private static int menuOrientation;
   private static int itemCount;
   private static int visibleRows;
   private static int selectedPalette;
   private static int itemPalette;
   private static int titlePalette;
   private static int bgColor;
   /**
    * Per-row bits: 1 greyed, 2 hidden (its space goes to the next row), 4 a label that cannot be
    * selected, 8 a value row drawn with arrows while selected. moveCursor and processInput skip
    * rows with 1, 2 or 4.
    */
   private static int[] itemFlags;
   private static Sprite[] itemIcons;
   private static int[] itemIconFrames;
   private static boolean rowsDirty;
   /**
    * Forces the next menu paint to redraw everything; sendStateEvent sets it after every enter
    * event.
    */
   private static boolean fullRepaint;
   /**
    * True while paintPreviousState paints the covered state, so that state's paintScreen leaves
    * its own menu rows alone.
    */
   private static boolean inMenuDraw;
   private static boolean hasArrows;
   private static boolean arrowXPreset;
   private static Actor prevArrow;
   private static int prevArrowX;
   private static int prevArrowY;
   private static Actor nextArrow;
   private static int nextArrowX;
   private static int nextArrowY;
   private static Actor textLeftArrow;
   private static Actor textRightArrow;
   private static int loadingRedrawMask;
   private static Actor menuCursor;
   private static boolean showMenuCursor;
   /**
    * True while the menu cursor plays its confirm animation; menu input is ignored until tickMenu
    * sees the animation end.
    */
   private static boolean cursorConfirming;
   /**
    * Key mask that started a confirm animation. The matching command runs on a later tick, once
    * cursorConfirming is false again.
    */
   private static int pendingCommand;
   public static int stageIndex;
   /**
    * Stage the play loop should move to; the play tick calls startStage when it differs from
    * stageIndex.
    */
   private static int requestedStage;
   /**
    * Save slot of the game in progress, 1 to 3.
    */
   public static int currentSlot;
   static Actor[] visibleActors;
   static int visibleCount;
   public static boolean hasSave;
   /**
    * Camera centre per map layer after parallax, filled by clampCamera.
    */
   static int[][] layerCameraPos;
   /**
    * Current page of dialogue text, or null when no text box is open.
    */
   private static byte[] shownText;
   /**
    * Position in the textScripts row of textScriptId. Entries come in pairs of text id and
    * portrait index.
    */
   private static int textScriptPos;
   private static int textScriptId;
   private static int pageTimer;
   private static int pageDelay;
   private static int textBoxType;
   private static int textFirstLine;
   private static int textLineCount;
   private static int textLinesShown;
   private static boolean textDirty;
   /**
    * Text box styles by box type: index 0 font, 1 palette, 2 x, 3 y, 4 wrap width, 6 maximum lines
    * per page and 7 text anchor. Type 2 is the top box with a portrait and type 3 scrolls up the
    * screen.
    */
   private static int[][] textBoxLayouts;
   /**
    * Letterbox bar height that the transition is moving toward; letterboxHeight is the current
    * height, and letterboxMode 1 fades instead of sliding.
    */
   static int letterboxTarget;
   private static int letterboxHeight;
   private static int letterboxMode;
   private static int fadeFrame;
   /**
    * A 60x38 block of ARGB pixels stamped by drawTiled for the fade; updateFadeBuffer creates it
    * once.
    */
   static int[] colorTable;
   private static int refillStep;
   private static int refillDelay;
   private static int questionAnswer;
   private static boolean questionAnswered;
   private static int questionId;
   /**
    * Help pages in groups of four: text id, sprite index, sprite group and frame, with -1 when the
    * row has no icon. A page with two groups shows two rows.
    */
   static final int[][] helpPages;
   private static boolean creditsRolling;
   private static int textScrollY;
   private static int scrollTextId;
   private static int lastTextLines;
   /**
    * Text ids of the left and right soft keys; setSoftKeyLabel stores slot 0 at index 1 and slot 1
    * at index 0.
    */
   private static int[] softKeyLabels;
   private static int softKeyDirty;
   private static int bannerColor;
   private static int bannerEndColor;
   private static boolean hudVisible;
   /**
    * Off-screen 264x288 image holding 11x12 tiles of layer 0 as a wrapping ring. repaintRects
    * updates it and drawWrapped copies it to the screen.
    */
   public static Image backImage;
   public static Graphics backBuffer;
   private static boolean redrawAllTiles;
   /**
    * Tile range already present in the back buffer, which repaintRects compares against so that
    * only newly visible tiles are drawn.
    */
   private static int cachedLeft;
   private static int cachedTop;
   private static int cachedRight;
   private static int cachedBottom;
   /**
    * Map layers that go through the back buffer; only layer 0.
    */
   static final int[] backBufferLayers;
   static boolean playerMissing;
   /**
    * Start of each object record in objectRecords, plus one extra end entry, so entry i+1 minus
    * entry i is record i's length.
    */
   static short[] levelStarts;
   /**
    * All level object records in one array of shorts: word 0 is the object class, 1 its id, 2 and
    * 3 x and y, 4 the slot presence mask, 5 the animation, 6 flags and 7 onward behaviour
    * parameters.
    */
   static short[] objectRecords;
   /**
    * Pending flag changes per object: the low nibble holds bits to set and the high nibble bits to
    * clear among flag bits 4 to 7. setLevelFlag and clearLevelFlag write it and combineFlags
    * applies it.
    */
   static byte[] dirtyFlags;
   static short[] objectIds;
   /**
    * Per object mask of the map cells its area touches, computed once by buildMask; -1 means not
    * computed yet.
    */
   static long[] objectCellMasks;
   /**
    * Words of the event record being parsed by parseLevelData.
    */
   static short[] eventRecord;
   static byte[] decodeTable;
   static byte[] savedCharMap;
   /**
    * Sheet slots the next load needs. Command 14 loads marked slots, frees unmarked ones and then
    * clears every mark.
    */
   static boolean[] loadedFlags;
   /**
    * Per sheet load options read by loadPendingSprites: bits 0 to 3 are palettes to cache, 16
    * drops the raw data afterwards, 64 caches lazily and 128 is set once the cache is built.
    */
   static short[] spriteFlags;
   /**
    * Per cinematic and per track: the track bytes with two extra bytes holding the offset of its
    * first key. trackPositions holds each track's read offset and trackActorIds its actor id.
    */
   public static byte[][][] cinematicTracks;
   public static short[] cinematicIds;
   /**
    * Per cinematic tick counter: 0 or more while running, -1 before start and -2 after
    * stopCinematic.
    */
   public static short[] cinematicTicks;
   public static int[][] trackPositions;
   public static boolean cinematicsPaused;
   public static boolean skippingCinematic;
   public static boolean cinematicSkippable;
   public static boolean cameraReleased;
   /**
    * Condition paused cinematics wait for: 0 text closed, 1 letterbox settled, 2 camera still, 3
    * player settled, 5 nothing.
    */
   public static int cinematicWait;
   public static int[][] trackActorIds;
   public static int queuedCinematic;
   /**
    * Bit 1 marks a sequence started by beginSequence; bit 2 lets the normal camera follow the
    * player during a cinematic until a camera wait ends.
    */
   public static int cinematicFlags;
   public static boolean playerCinematicActive;
   /**
    * Operand bytes of script commands 100 to 118, indexed by command minus 100.
    */
   static int[] commandSizes;
   /**
    * Name, stream and read position of the open archive. streamPos counts the bytes consumed so
    * seekTo can skip forward without reopening.
    */
   private static String archiveName;
   private static InputStream resourceStream;
   private static int streamPos;
   private static short entryCount;
   /**
    * Offsets of the entries of currentPart plus one end offset. An archive may be split into parts
    * stored as separate resources.
    */
   private static int[] entryOffsets;
   private static short partCount;
   private static short[] partStarts;
   private static int currentPart;
   private static byte[] skipBuffer;
   /**
    * Tile ids per map layer, row by row: bits 0 to 13 are the tile, 0x4000 marks a tile, 0x8000
    * mirrors it and -1 means no tile. Layer 3 is also the collision grid.
    */
   static short[][] layerTiles;
   static short[][] layerSizes;
   /**
    * Size in pixels of the largest layer, set by loadMap.
    */
   static int mapWidth;
   static int mapHeight;
   static int collisionColumns;
   static int collisionRows;
   static short[] collisionTiles;
   static boolean lastTileFlagged;
   /**
    * The saved data: byte 0 sound, 1 hints, 2 difficulty, then three 44-byte slots from byte 3,
    * byte 136 the last slot, 137 unlocked bits, 138 set once the promotion screen was opened, and
    * 139 to 146 one byte per stage with a bit per slot.
    */
   static byte[] saveRecord;
   private static int rngState;
   /**
    * Key bit masks from keyToMask. keysPressed holds keys pressed since the last tick, keysDown
    * and keysDownFrame keys being held, and keysReleased keys released since the last tick.
    */
   private static int keysPressed;
   private static int keysDown;
   private static int keysDownFrame;
   /**
    * Ticks the current set of held keys has stayed unchanged.
    */
   private static int holdFrames;
   private static int keysReleased;
   private static int idleFrames;
   /**
    * Five key sequences. updateComboInput follows the one whose first key is pressed, and
    * completeCombo toggles or sets a bit of cheatFlags once all four keys come in order.
    */
   private static int[][] cheatSequences;
   static int cheatFlags;
   private static int comboStep;
   private static int comboGroup;
   /**
    * The first byte of a sound entry is looked up here, and the index it is found at picks the
    * mime type.
    */
   static byte[] magicBytes;
   static String[] mimeTypes;
   static boolean soundOn;
   static int masterVolume;
   static int soundSlotCount;
   /**
    * Sound entries loaded by cacheSound. cache maps an entry id to its slot and soundSlotIds maps
    * the slot back to the id.
    */
   private static byte[][] soundData;
   private static int[] soundSlotIds;
   private static Hashtable cache;
   /**
    * One playback channel: its player, a pending request (1 create, 2 play, 3 stop, 4 suspend, 5
    * resume), cache slot, priority, state (0 none, 1 ready, 2 playing, 3 suspended), volume and
    * loop count.
    */
   private static Player[] musicPlayers;
   private static int[] channelRequests;
   private static int[] channelSlots;
   private static int[] channelPriorities;
   private static int[] channelStates;
   private static int[] channelVolumes;
   private static int[] channelLoopCounts;
   /**
    * Per effect number: bits 16 to 31 are the stage masks whose loads cache it, bit 12 loops it,
    * bits 8 to 11 are its priority and the low byte its archive entry; -1 means no sound. For
    * 268435714 the mask is 4096, the priority 1 and the entry 2.
    */
   private static int[] levelSoundMap;
   /**
    * Effect number playing in a loop, restarted when the pause menu closes; -1 for none.
    */
   static int loopingEffect;
   /**
    * Scratch rectangle written by computeBounds and centerSprite.
    */
   static int[] boundsBuffer;
   /**
    * Portrait triples of sprite group, sprite index and animation, selected by the second value of
    * each textScripts pair.
    */
   public static final int[] portraits;
   /**
    * Dialogue scripts: pairs of text id and portrait index, ending where the text id is negative.
    */
   public static final int[][] textScripts;
   static final int[] jumpSpeeds;
   /**
    * Vertical screen offsets cycled through while shakeTimer counts down.
    */
   static final int[] shakeOffsets;
   /**
    * Min/max pair per setting id. The max of setting 3 (entry 7) is rewritten whenever setting 7
    * is set, so current health can never exceed the health maximum.
    */
   static final int[] settingLimits;
   static byte[][] patternData;
   static byte[] patternSpeed;
   static byte[] patternLengths;
   static short[][] spawnSchedule;
   static short[][] waveSchedule;
   static short[] jumpOffsets;
   static short[] fallOffsets;
   /**
    * Multipliers indexed by save slot minus one, used by scaleBy.
    */
   static final int[] damageScale;
   static final int[] healthStep;
   static final int[] titleBackgroundIds;
   static final int[] titleLayer2Ids;
   static final int[] titleLayer1Ids;
   static final short[] fileIds;
   static final int[] titleLayer2Pos;
   static final int[] titleLayer1Pos;
   /**
    * First sheet slot of each sprite group. Group numbers start at 2, so group 2 begins at 0, 3 at
    * 15, 4 at 16, 5 at 46 and 6 at 52, and the last group ends at 56.
    */
   static final int[] spriteGroupStarts;
   /**
    * Six values per stage: three pairs of tileset resource and palette for animation slots 0 to 2.
    */
   static final int[] stageTilesets;
   /**
    * Per stage, the animation slot whose tileset draws the front objects.
    */
   static final int[] objectTilesetSlot;
   /**
    * Per stage switch read by isFlagSet; every entry shown is 0.
    */
   static final int[] flagTable;
   /**
    * Eight values per stage: for layers 0 and 1, the x numerator, x denominator, y numerator and y
    * denominator of the parallax factor.
    */
   static final int[] cameraScale;
   static int[] mainMenuItems;
   static int[] pauseMenuItems;
   static int[] stageNameItems;
   static int[] stageNumberItems;
   static int[] helpMenuItems;
   static int[] optionsMenuItems;
   static int[] yesNoItems;
   static int[] difficultyItems;
   /**
    * Tip-card layouts in groups of five: sprite index, sprite group, animation, x and y of each
    * actor.
    */
   static final int[][] spriteFrames;
   /**
    * Text of each tip card as triples of text id, x and y.
    */
   static final int[][] frameSpecs;
   /**
    * Order in which tip cards rotate for stages without a fixed card.
    */
   static final int[] permutation;
   /**
    * Per stage fixed tip card, or -1 to rotate through permutation.
    */
   static final int[] sentinels;

   static {
      lastLoopTime = 0L;
      loadingSceneIndex = -1;
      rectBuffer = new short[4];
      viewRect = new short[4];
      stateStack = new int[8];
      screenStack = new int[8];
      cursorStack = new int[8];
      stackTop = -1;
      currentState = -1;
      releasePending = false;
      pendingReleaseKey = -1;
      resultsRedrawAll = 0;
      lockTimer = -1;
      cameraBounds = new int[]{120, 130, 120, 130};
      cameraFlags = 9;
      followDivisorY = 0;
      forcedLookAheadX = 60001;
      forcedLookAheadY = 60001;
      cameraMode = 99;
      savedCameraBounds = new int[4];
      itemFlags = new int[15];
      itemIcons = new Sprite[15];
      itemIconFrames = new int[15];
      layerCameraPos = new int[4][2];
      textBoxLayouts = new int[][]{{0, 0, 120, 287, 220, 31, 2, 16777219}, {0, 0, 120, 22, 220, 31, 3, 16777219}, {0, 8, 145, 33, 182, 52, 3, 16777219}, {0, 8, 120, 269, 220, 31, 4, 16777233}};
      fadeFrame = 0;
      refillStep = 0;
      helpPages = new int[][]{{65604, -1, -1, -1}, {65605, -1, -1, -1}, {65606, 2, 2, 0, 65607, 1, 2, 22}, {65608, 11, 2, 0, 65609, 12, 2, 1}, {65610, -1, -1, -1}};
      softKeyLabels = new int[2];
      bannerColor = -1;
      bannerEndColor = -1;
      hudVisible = false;
      backBufferLayers = new int[]{0};
      playerMissing = false;
      eventRecord = new short[24];
      loadedFlags = new boolean[56];
      spriteFlags = new short[]{
         0,
         0,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         64,
         17,
         17,
         17,
         0,
         0,
         0,
         0,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         0,
         0,
         0,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         17,
         0,
         0,
         0,
         0,
         0,
         0,
         0,
         17,
         17,
         17,
         17
      };
      cinematicWait = 5;
      queuedCinematic = -1;
      commandSizes = new int[]{4, 4, 4, 4, 4, 2, 2, 2, 2, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2};
      skipBuffer = new byte[256];
      layerTiles = new short[4][];
      layerSizes = new short[4][2];
      cheatSequences = new int[][]{{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
      comboStep = 0;
      comboGroup = -1;
      magicBytes = new byte[]{77, 82};
      mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
      levelSoundMap = new int[]{
         570425600,
         -1,
         268435714,
         268435715,
         -1,
         268435717,
         268435719,
         268435720,
         268435721,
         268435722,
         268435723,
         268435724,
         268435725,
         268435726,
         268435727,
         -1,
         -1,
         25166097,
         393490,
         -1,
         7340308,
         524565,
         -1,
         268435735
      };
      loopingEffect = -1;
      boundsBuffer = new int[4];
      portraits = new int[]{2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 11, 4, 13, 12, 4, 16, 13, 2, 1, 10, 2, 1, 9, 2, 1, 1};
      textScripts = new int[][]{
         {131072, 1, -1, -1},
         {131073, 1, -1, -1},
         {131075, 1, -1, -1},
         {131076, 1, -1, -1},
         {131077, 1, -1, -1},
         {196608, 1, -1, -1},
         {131078, 1, -1, -1},
         {131078, 0, -1, -1},
         {458753, 0, -1, -1},
         {131079, 1, 131080, 0, 131081, 1, 131082, 0, -1, -1},
         {196609, 1, -1, -1},
         {196610, 1, -1, -1},
         {131083, 2, 131084, 0, -1, -1},
         {393216, 1, -1, -1},
         {393217, 2, -1, -1},
         {262144, 4, 262145, 0, 262146, 1, -1, -1},
         {262147, 1, -1, -1},
         {262148, 2, -1, -1},
         {262149, 4, -1, -1},
         {262150, 1, -1, -1},
         {262151, 0, 262152, 2, -1, -1},
         {262153, 4, 262154, 1, -1, -1},
         {524288, 0, 524289, 5, 524290, 0, -1, -1},
         {524291, 0, 524292, 5, -1, -1},
         {786432, 3, 786433, 0, 786434, 3, -1, -1},
         {786435, 0, 786436, 3, 786437, 0, 786438, 3, -1, -1},
         {655362, 1, -1, -1},
         {131074, 1, -1, -1},
         {524296, 1, 524297, 2, -1, -1},
         {393221, 1, 393222, 0, -1, -1},
         {393218, 2, -1, -1},
         {393219, 2, -1, -1},
         {393220, 2, -1, -1},
         {131085, 8, -1, -1},
         {131086, 1, -1, -1},
         {131087, 8, -1, -1},
         {196611, 1, 196612, 0, -1, -1},
         {262155, 8, -1, -1},
         {262155, 0, 262156, 1, 262157, 0, 262158, 2, -1, -1},
         {393223, 8, -1, -1},
         {393224, 7, 393225, 0, -1, -1},
         {655363, 1, 655364, 0, -1, -1},
         {655365, 0, 655366, 1, -1, -1},
         {720896, 6, 720897, 0, 720898, 6, 720899, 0, -1, -1},
         {786439, 1, 786440, 7, -1, -1},
         {131088, 6, -1, -1},
         {262159, 6, 262160, 0, -1, -1},
         {262161, 8, -1, -1},
         {-1, -1, -1, -1},
         {-1, -1, -1, -1, -1, -1},
         {-1, -1, -1, -1},
         {-1, -1, -1, -1},
         {-1, -1, -1, -1},
         {786441, 1, 786442, 0, -1, -1},
         {786443, 7, -1, -1},
         {786444, 2, -1, -1},
         {786445, 8, -1, -1},
         {458754, 1, 458755, 7, 458756, 0, -1, -1},
         {524293, 0, 524294, 1, 524295, 7, -1, -1},
         {-1, -1, -1, -1, -1, -1},
         {720900, 0, 720901, 2, -1, -1},
         {-1, -1, -1, -1, -1, -1},
         {458752, 1, -1, -1},
         {655360, 1, 655361, 2, -1, -1},
         {-1, -1, -1, -1},
         {-1, -1, -1, -1, -1, -1}
      };
      jumpSpeeds = new int[]{-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
      shakeOffsets = new int[]{-3, 3, -3, 3, -2, 2, 0};
      settingLimits = new int[]{0, 99, 0, 7, -10000, 10000, 0, 6, 0, 0, 0, 99, -10000, 10000, 0, 18};
      patternData = new byte[][]{{3, 0, 1, 2, 3, 4}, {3, 0, 1, 2, 3, 4}, {3, 5, 6, 7, 8, 9}};
      patternSpeed = new byte[]{50, 50, 25};
      patternLengths = new byte[]{3, 4, 4};
      spawnSchedule = new short[][]{
         {12, 180, 18, 210, 24, 60, 6, 120, 36, 240, 6, 210, 30, 60, 4, 120, 36, 210, 4, 180, -1},
         {12, 120, 1, 180, 24, 210, 1, 180, 24, 60, 1, 90, 1, 120, 18, 120, 1, 180, 1, 150, 24, 240, 1, 210, 1, 180, 18, 60, 1, 90, 1, 120, 1, 150, 12, 120, 0, 150, 0, 180, -1}
      };
      waveSchedule = new short[][]{
         {12, 0, 1280, 36, 2, 1536, 60, 0, 1792, -1},
         {12, 2, 1280, 36, 1, 1280, 2304, 72, 0, 1536, 96, 3, 1024, 2048, -1},
         {12, 2, 1536, 36, 1, 1280, 2048, 72, 0, 1792, 96, 1, 1280, 2560, 132, 2, 1792, 156, 3, 1280, 2048, -1},
         {12, 0, 1536, 36, 3, 1280, 2560, 60, 0, 1792, 84, 3, 1280, 2048, -1},
         {12, 0, 1536, 34, 3, 1024, 1792, 70, 2, 1536, 91, 3, 1280, 2048, 120, 0, 1792, 144, 3, 1280, 2560, -1},
         {12, 0, 1536, 30, 2, 1792, 48, 0, 2048, -1},
         {12, 0, 1536, 30, 1, 1280, 2048, 48, 0, 1792, 66, 3, 1536, 1792, -1},
         {12, 0, 1792, 24, 1, 1536, 2048, 48, 0, 2048, 66, 3, 1536, 2304, 90, 0, 2048, 114, 3, 1792, 1792, -1},
         {12, 0, 1792, 24, 1, 1536, 2304, 54, 0, 2048, 72, 3, 1536, 2048, -1},
         {12, 0, 1792, 24, 1, 1280, 2304, 48, 2, 1792, 66, 1, 1536, 2048, 84, 0, 1792, 108, 3, 1536, 2560, -1}
      };
      jumpOffsets = new short[]{0, 0, 11, -8, -5, -41, -6, -3, 0, 4, 0, -2};
      fallOffsets = new short[]{0, 0, 6, -8, 3, -31, -6, -3, -3, 4, 0, -2};
      damageScale = new int[]{1, 2, 4};
      healthStep = new int[]{2, 2, 2};
      titleBackgroundIds = new int[]{4};
      titleLayer2Ids = new int[]{6};
      titleLayer1Ids = new int[]{7};
      fileIds = new short[]{18};
      titleLayer2Pos = new int[]{100, 250};
      titleLayer1Pos = new int[]{102, 302};
      spriteGroupStarts = new int[]{0, 15, 16, 46, 52};
      stageTilesets = new int[]{
         4,
         0,
         5,
         0,
         6,
         0,
         4,
         0,
         5,
         0,
         6,
         0,
         3,
         0,
         5,
         0,
         6,
         0,
         0,
         2,
         1,
         0,
         2,
         0,
         0,
         2,
         1,
         0,
         2,
         0,
         0,
         2,
         1,
         0,
         2,
         0,
         0,
         1,
         7,
         0,
         8,
         0,
         0,
         1,
         7,
         0,
         8,
         0
      };
      objectTilesetSlot = new int[]{1, 1, 1, 2, 2, 2, 1, 1};
      flagTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      cameraScale = new int[]{
         1,
         16,
         1,
         16,
         1,
         1,
         1,
         1,
         1,
         16,
         1,
         16,
         1,
         1,
         1,
         1,
         1,
         16,
         1,
         16,
         1,
         1,
         1,
         1,
         1,
         16,
         1,
         16,
         1,
         4,
         1,
         4,
         1,
         16,
         1,
         16,
         1,
         4,
         1,
         8,
         1,
         16,
         1,
         16,
         1,
         4,
         1,
         4,
         1,
         16,
         1,
         16,
         1,
         1,
         1,
         1,
         1,
         16,
         1,
         16,
         1,
         1,
         1,
         1
      };
      mainMenuItems = new int[]{65538, 65537, 65539, 65547, 65540, 65541, 65542, 65543, 65544};
      pauseMenuItems = new int[]{2, 3, 65540, 65542, 65536, 65544};
      stageNameItems = new int[]{65565, 65566, 65567, 65569, 65570, 65571, 65573, 65574};
      stageNumberItems = new int[]{65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561};
      helpMenuItems = new int[]{0, 1, 2, 3, 4};
      optionsMenuItems = new int[]{9, -1, 27, 8, -2, 27};
      yesNoItems = new int[]{13, 16};
      difficultyItems = new int[]{65551, 65552, 65553};
      spriteFrames = new int[][]{
         {
            0,
            3,
            43,
            120,
            182,
            13,
            2,
            28,
            40,
            187,
            13,
            2,
            29,
            200,
            187,
            13,
            2,
            32,
            40,
            149,
            13,
            2,
            33,
            200,
            149,
            13,
            2,
            30,
            120,
            109
         },
         {0, 3, 44, 90, 182, 13, 2, 33, 90, 109, 0, 3, 45, 150, 182, 13, 2, 31, 150, 112},
         {0, 3, 46, 70, 182, 13, 2, 28, 70, 112, 0, 3, 47, 120, 182, 13, 2, 31, 120, 112, 0, 3, 48, 170, 182, 13, 2, 29, 170, 112},
         {0, 3, 49, 120, 182, 13, 2, 34, 120, 109},
         {0, 3, 50, 120, 182, 13, 2, 34, 120, 109},
         {0, 3, 50, 90, 182, 13, 2, 34, 90, 109, 0, 3, 51, 150, 182, 13, 2, 33, 150, 109},
         {0, 3, 44, 70, 182, 13, 2, 35, 120, 149},
         {1, 2, 4, 90, 117, 1, 2, 5, 150, 107, 1, 2, 6, 70, 200, 11, 2, 2, 170, 200}
      };
      frameSpecs = new int[][]{{65613, 120, 209}, {65614, 120, 209}, {65615, 120, 209}, {65616, 120, 209}, {65617, 120, 209}, {65618, 120, 209}, {65619, 120, 209}, {65620, 120, 144, 65621, 120, 219, 65622, 120, 182, 65623, 120, 102}};
      permutation = new int[]{0, 6, 2, 4, 5, 1, 3, 7};
      sentinels = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1};
   }

   /**
    * Starts in the logo state with paused set, so the new thread spins without ticking until
    * showNotify or resume clears it. currentState is still -1, so replaceState sends no exit
    * event, and the logo's enter event loads its sprites on the calling thread before the thread
    * starts.
    */
   GameCanvas2() {
      gameCanvas = this;
      paused = true;
      this.setFullScreenMode(true);
      this.replaceState(1);
      (new Thread(this)).start();
   }

   public final void resume() {
      // Unpausing before repainting makes the first paint after a resume a full redraw.
      this.unpause();
      this.repaint();
   }

   public final void pause() {
      // Pausing twice does nothing; otherwise the channel is suspended at once and the state then
      // gets pause event 4.
      if(!paused) {
         paused = true;
         pauseSoundRequest(0);
         processSoundQueue();
         sendStateEvent(currentState, 4);
      }

   }

   public final void stopPlayback() {
      // Asks for channel 0 to stop; the request runs on the next call to processSoundQueue.
      stopSounds(-1);
   }

   protected final void hideNotify() {
      // Hiding pauses the game only when GameCanvas.isFinished() reports true.
      if(!GameCanvas.isFinished()) {
         return;
      }

      if(gameCanvas != null) {
         gameCanvas.pause();
      }

      paused = true;
   }

   protected final void showNotify() {
      // The game resumes here unless GameCanvas.showCanvas() returns true.
      if(!GameCanvas.showCanvas()) {
         this.unpause();
      }

   }


   private void unpause() {
      // Resetting the loop time first keeps the time spent paused from counting as elapsed ticks.
      lastLoopTime = System.currentTimeMillis();
      if (paused) {
         paused = false;
         // After a pause everything is redrawn: the HUD, text, the loading screen (mask 3) and the
         // whole menu.
         hudDirtyMask = -1;
         if (!displaySet) {
            Display.getDisplay(midlet).setCurrent(this);
         }

         displaySet = true;
         resetTextScroll();
         fullRepaint = true;
         loadingRedrawMask = 3;
         // The question, pause and options menus rebuild their screen, because setScreen state
         // such as arrows and cursor actors may be gone.
         if (currentState == 19 || currentState == 16 || currentState == 25) {
            setScreen(menuScreen);
         }

         resumeSounds();
         sendStateEvent(currentState, 5);
      }

      // Keys are always cleared, so a key pressed while hidden does not act on resume.
      resetKeys();
   }


   public final void run() {
      // The loop ends once a handler switches to state 12, then the MIDlet is destroyed.
      lastLoopTime = System.currentTimeMillis();

      while (currentState != 12) {
         Thread.yield();
         // While paused the thread only yields, keeping the loop alive without ticking or
         // painting.
         if (paused) {
            continue;
         }

         if (resumePending) {
            resetTextScroll();
            resumeSounds();
            sendStateEvent(currentState, 5);
            resumePending = false;
         }

         long now = System.currentTimeMillis();
         // Ticks are 83 ms buckets of wall time. With lastLoopTime 1000 (bucket 12) and now 1070
         // (bucket 12) no tick runs; at 1100 (bucket 13) one does.
         long elapsedTicks = Math.min(4L, now / 83L - lastLoopTime / 83L);
         // Whatever time has passed, at most one tick runs per pass, so a slow device slows the
         // game instead of skipping ticks.
         long steps = Math.min(elapsedTicks, 1L);
         lastLoopTime = now;

         for (int step = 0; step < steps; ++step) {
            sendStateEvent(currentState, 0);
            ++stateTicks;
         }

         // Sound requests, key edges and painting happen only after a tick, so keys pressed during
         // the tick stay visible to it.
         if (steps > 0L) {
            processSoundQueue();
            updateKeyState();
            this.repaint();
            this.serviceRepaints();
         }

         // This grows on every pass, ticked or not, so it varies with loop speed and serves as a
         // seed.
         lastTime += 83L;
      }

      midlet.destroyApp(true);
   }


   public static final void collectGarbage() {
      // Yields up to ten times after the collection, stopping early once free memory reads lower
      // than before the call.
      long freeBefore = Runtime.getRuntime().freeMemory();
      System.gc();

      for (int attempt = 0; attempt < 10; ++attempt) {
         Thread.yield();
         if (Runtime.getRuntime().freeMemory() < freeBefore) {
            break;
         }
      }

   }


   // Appends a loading command and its argument to the queue.
   static final void queueLoad(int command, int argument) {
      // The argument is stored apart from the byte-sized command, so it can carry packed fields
      // such as the slot, palette and resource id of commands 3 and 17.
      queueCommands[queueLength] = (byte) command;
      queueArguments[queueLength] = argument;
      ++queueLength;
   }


   static final boolean isWaitingForKey() {
      // True while the last command is still pending and flag 512 is set: the queue then holds
      // that command until a key is pressed.
      if ((loadingFlags & 512) != 0 && queuePosition + 1 == queueLength) {
         return true;
      } else {
         return false;
      }
   }


   // Phase 0 runs the next queued command, 1 paints the loading screen,
   // 2 starts loading, 3 clears the queue and 5 resumes.
   static final void runQueue(int phase) {
      // Phase 0 is the loading tick. queuePosition only advances here, and state 9's enter event
      // has the queue prepared by the caller.
      if (phase == 0) {
         if (!queueRunning) {
            return;
         }

         // A collection before the first command frees memory the previous screen left behind.
         if (queuePosition == 0) {
            System.gc();
         }

         byte command = queueCommands[queuePosition];
         int argument = queueArguments[queuePosition];
         loadingRedrawMask |= 2;
         // Example for the walking splash: 12 frames and 24 commands give walkerStep 128, so the
         // splash advances one frame every second command.
         if ((loadingFlags & 65536) != 0) {
            int previousStep = walkerProgress >> 8;
            walkerProgress += walkerStep;

            for (int remaining = (walkerProgress >> 8) - previousStep; remaining > 0; --remaining) {
               splashActor.advanceFrame();
            }

            if (loadingSceneShown) {
               Actor.updateAll();
            }
         }

         // The final command is held back until a key is pressed when loading waits for a key.
         if (isWaitingForKey() && !anyKeyDown()) {
            return;
         }

         // Exceptions from a command are swallowed, so a failing command still counts as done and
         // the queue moves on.
         try {
            switch (command) {
            case 0:
               initBackBuffer();
               break;
            case 1:
               loadFileById(argument);
               break;
            case 2:
               // Rebuilds the cache of font 0 with palette 8.
               fonts[0].lazyCache = false;
               fonts[0].clear();
               fonts[0].buildCache(8, 0, -1, -1);
               break;
            case 3:
               // Argument layout: slot in bits 24 and up, palette in bits 16 to 23, resource id in
               // the low 16 bits.
               applyAnimation(argument >> 24, argument >> 16 & 255);
               break;
            case 4:
               initSprites();
               break;
            case 5:
               spawnPlayer();
               break;
            case 6:
               // The seed depends on loop timing, so object randomness differs between runs.
               rngState = (int) lastTime;
               initObjects();
               break;
            case 7:
               System.out.println("LOAD IGP");
               break;
            case 8:
               loadLevelData(stageIndex);
               break;
            case 9:
               // Level start: the camera is reset and snapped before saveCamera, and
               // saveCheckpoint runs after resetState has loaded the slot's settings, so a lost
               // life returns to this exact start.
               resetCamera();
               shakeTimer = 0;
               enterDefaultMode();
               updateCamera(false);
               saveCamera();
               resetHud(-1, -1);
               letterboxHeight = 152;
               letterboxTarget = 0;
               resetState();
               redrawAllTiles = true;
               saveCheckpoint();
               Actor.prepareLevel();
               startIntroAndCamera();
               Actor.levelCounter = 0;
               Actor.startLevel();
               getSprite(1, 2).setRange(0, 7);
               Actor.finishSetup();
               break;
            case 10:
               // Object records sit in entry 12 of the open stage archive. markObjectSheets marks
               // the sheets they use before command 14 loads sprites, and the raw bytes are
               // dropped once parsed.
               objectEntryData = readEntry(12);
               markObjectSheets();
               parseLevelData();
               objectEntryData = null;
               break;
            case 11:
               byte[] levelBytes = readEntry(13);
               parseCinematics(levelBytes);
               break;
            case 12:
               byte[] tableBytes;
               if ((tableBytes = readEntry(14)) != null) {
                  parseLevelTables(tableBytes);
               }
               break;
            case 13:
               loadLevelSounds(argument);
               break;
            case 14:
               unloadUnused();
               loadPendingSprites();
               precacheModule();
               clearLoadedFlags();
               break;
            case 15:
               loadCoreSprites();
               break;
            case 16:
               loadMap(stageIndex);
               break;
            case 17:
               // Same packing as command 3; a slot that already holds a tileset is not reloaded.
               int slot = argument >> 24;
               int resourceId = argument & 0xffff;
               int palette = argument >> 16 & 255;
               if (animations[slot] == null) {
                  loadAnimSprite(resourceId, slot, palette);
               }
               break;
            case 18:
               loadSave();
               break;
            case 20:
               stopSounds(-1);
               loopingEffect = -1;
               playEffect(0);
               break;
            case 21:
               endLoading();
               break;
            case 22:
               initSoundCache(24);
               break;
            case 23:
               loadInitialLevels();
               break;
            case 24:
               replaceState(argument);
               break;
            case 25:
               closePack();
               break;
            default:
               break;
            }
         } catch (Exception ex) {
         }

         // Advances even after a failed command; when only the last command remains and a key is
         // awaited, the whole loading screen is redrawn.
         ++queuePosition;
         if (isWaitingForKey()) {
            loadingRedrawMask = 3;
         }
      } else if (phase == 1) {
         // Paint phase. Bit 1 of loadingRedrawMask redraws the upper 232 rows and bit 2 the lower
         // 72 rows, which together cover the 304-row screen.
         queueRunning = true;
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         if ((loadingFlags & 1) != 0) {
            if ((loadingRedrawMask & 1) != 0) {
               fillRectColor(0, 0, 0, SCREEN_WIDTH, 232);
            }

            if ((loadingRedrawMask & 2) != 0) {
               fillRectColor(0, 0, 232, SCREEN_WIDTH, 72);
            }
         } else if ((loadingFlags & 2) != 0 && (loadingFlags & 1) != 0) {
            drawGradient(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, -16777216, -16777216, false, false);
         }

         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         // The stage banner shows the stage number text (65554 plus the stage) and, as parameter
         // 1, the name text chosen through Lookup.table.
         if ((loadingFlags & 256) != 0 && (loadingRedrawMask & 1) != 0) {
            int stage = stageIndex;
            drawBox(0, 0, SCREEN_WIDTH, 30, -13148160, -4466345);
            int stageTextId = 65554 + stage;
            Sprite.setTextParam(stageTextId, 0);
            int nameTextId = 65565 + Lookup.table[stage];
            Sprite.setTextParam(nameTextId, 1);
            fonts[0].setPalette(4);
            fonts[0].drawTextWrapped(graphics, getLevelBytes(26), 120, 15, 16777219, SCREEN_WIDTH, 0, -1);
            if (loadingSceneShown) {
               drawTipCard();
            }
         }

         if ((loadingRedrawMask & 2) != 0) {
            if (isWaitingForKey()) {
               drawBlinkingText(6, 120, 284, 3, 0, 0, 3);
            } else if ((loadingFlags & 65536) != 0) {
               // Beside the walker a box is drawn from frames 1 and 2 of its sprite, placed after
               // the walker's width plus 7 pixels, with text 65625 wrapped inside it 14 pixels
               // narrower than the box.
               splashActor.paint(false);
               computeBounds(splashActor.sprite, 1, 0);
               int topHeight = boundsBuffer[3];
               computeBounds(splashActor.sprite, 0, 0);
               int frameX = splashActor.x + boundsBuffer[2] + 7;
               computeBounds(splashActor.sprite, 2, 0);
               int frameY = 299 - boundsBuffer[3];
               splashActor.sprite.drawAnimFrame(graphics, 1, 0, frameX, frameY - topHeight, 0, 0, 0);
               splashActor.sprite.drawAnimFrame(graphics, 2, 0, frameX, frameY, 0, 0, 0);
               int textX = frameX + (boundsBuffer[2] >> 1);
               int textY = frameY + (boundsBuffer[3] >> 1);
               fonts[0].setPalette(6);
               fonts[0].drawTextWrapped(graphics, getLevelBytes(65625), textX, textY, 16777219, boundsBuffer[2] - 14, 0, -1);
            } else if (loadingFlags != 4) {
               // Startup loading (flags exactly 4) shows no bar; otherwise the bar reads
               // queuePosition out of queueLength minus one.
               drawProgressBar(20, 289, 200, 5, queueLength - 1, queuePosition, 16711680, 16777215);
            }
         }

         loadingRedrawMask = 0;
      } else if (phase == 2) {
         // Enter phase: the queue is stopped until the first paint sets queueRunning, so no
         // command runs before the loading screen has been drawn once.
         queueRunning = false;
         Actor.clearAll();
         queuePosition = 0;
         if ((loadingFlags & 65536) != 0) {
            try {
               openArchive("/1");
               splashActor.sprite = loadSprite(3, true, false, 0);
               closeArchive();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            splashActor.setAnimation(0);
            splashActor.setPosition(5, 309);
            int frameCount = splashActor.sprite.getFrameCount(splashActor.animation);
            // The splash needs its frame count over the whole queue, so the queue must be filled
            // before state 9 is entered.
            walkerStep = (frameCount << 8) / queueLength;
            walkerProgress = 0;
         }

         lastValue = (int) lastTime;
         lastValue = Math.abs(lastValue);
         loadingRedrawMask = 3;
         loadingSceneShown = false;
         if ((loadingFlags & 256) != 0) {
            loadingSceneShown = true;
            createTipCard();
         }
      } else if (phase == 3) {
         // Exit phase: clears the queue and the splash so the next load starts empty.
         Actor.clearAll();
         queueLength = 0;
         if ((loadingFlags & 0x10000) != 0) {
            splashActor.reset();
         }

         loadingRedrawMask = 0;
      } else if (phase == 5) {
         // On resume, flag 4 gains bit 1 so the next paint clears the screen before drawing.
         if ((loadingFlags & 4) != 0) {
            loadingFlags |= 1;
         }

         loadingRedrawMask = 3;
      }

   }


   // Queue command 21: ends the loading queue, as leaving the loading state does.
   static final void endLoading() {
      runQueue(3);
   }


   static final void loadCoreSprites() {
      if (titleBackground == null) {
         // Each sprite is loaded only when missing, so queueing command 15 again is harmless. The
         // id tables are indexed by difficulty and each holds a single entry.
         titleBackground = loadSprite(titleBackgroundIds[difficulty], true, false, 0);
      }

      if (titleLayer1Ids[difficulty] != -1 && titleLayer1 == null) {
         titleLayer1 = loadSprite(titleLayer1Ids[difficulty], true, false, 0);
      }

      if (titleLayer2Ids[difficulty] != -1 && titleLayer2 == null) {
         titleLayer2 = loadSprite(titleLayer2Ids[difficulty], true, false, 0);
      }

      if (menuBackground == null) {
         menuBackground = loadSprite(12, false, true, 0);
      }

      if (badgeSprite == null) {
         badgeSprite = loadSprite(13, true, false, 0);
      }

   }


   static final void drawBlinkingText(int blinkPeriod, int x, int y, int anchor, int textId, int fontIndex, int palette) {
      // Visible for the first half of every two periods: with a period of 6 the text shows on
      // ticks 0 to 5 and hides on 6 to 11.
      if (stateTicks % (blinkPeriod << 1) < blinkPeriod) {
         fonts[fontIndex].setPalette(palette);
         fonts[fontIndex].drawString(graphics, getLevelBytes(textId), x, y, anchor);
      }

   }


   static final void drawProgressBar(int x, int y, int width, int height, int max, int value, int fillColor, int borderColor) {
      if (value > max) {
         value = max;
      } else if (value < 0) {
         value = 0;
      }

      // Fill width in 8.8 fixed point: width 200, max 10, value 4 gives 51200 / 10 = 5120, times 4
      // = 20480, shifted down to 80 pixels.
      int fillWidth = (width << 8) / max * value >> 8;
      graphics.setClip(x, y, width + 2, height + 2);
      graphics.setColor(fillColor);
      graphics.fillRoundRect(x + 1, y, fillWidth, height, 2, 2);
      graphics.setColor(borderColor);
      graphics.drawRoundRect(x, y, width, height, 2, 2);
   }


   // Linear interpolation between two RGB colors, step out of steps.
   static final int blendColor(int from, int to, int step, int steps) {
      int fromRed = from >> 16 & 255;
      int fromGreen = from >> 8 & 255;
      int fromBlue = from & 255;
      int toRed = to >> 16 & 255;
      int toGreen = to >> 8 & 255;
      int toBlue = to & 255;
      // Each channel moves in 12-bit fixed point: red from 255 to 0 at step 125 of 250 gives 255
      // plus (-1044480 * 125 / 250 >> 12) = 255 - 128 = 127.
      return (fromRed + ((toRed - fromRed << 12) * step / steps >> 12)) << 16
            | (fromGreen + ((toGreen - fromGreen << 12) * step / steps >> 12)) << 8
            | fromBlue + ((toBlue - fromBlue << 12) * step / steps >> 12);
   }


   static final void drawMeter(int x, int y, int width, int height, int max, int value) {
      // Colors by role: 0 frame, 1 fill outline, 2 fill, 3 fill highlight line, 4 divider, 5 and 6
      // the empty part.
      int[] colors = new int[]{0, 13916676, 16564740, 16580108, 5526108, 5526108, 7632484};
      if (value <= 3) {
         // A triangle wave from 0 up to 250 and back over 500 ms; when value is 3 or less it
         // blends the fill colors toward red so the bar pulses.
         int pulse = (int) (System.currentTimeMillis() % 500L);
         if (pulse > 250) {
            pulse = 500 - pulse;
         }

         for (int index = 2; index <= 3; ++index) {
            colors[index] = blendColor(colors[index], 16711680, pulse, 250);
         }
      }

      graphics.setClip(x, y, width + 1, height + 1);
      graphics.setColor(colors[0]);
      graphics.fillRect(x, y, width, height);
      x += 2;
      y += 2;
      width -= 4;
      height -= 4;
      if (value < 0) {
         value = 0;
      }

      // Same 8.8 fixed-point width as drawProgressBar, taken inside the 2-pixel frame.
      int fillWidth = (width << 8) / max * value >> 8;
      graphics.setColor(colors[1]);
      graphics.fillRect(x, y, fillWidth + 1, height);
      graphics.setColor(colors[2]);
      graphics.fillRect(x + 1, y + 1, fillWidth - 1 + 1, height - 2);
      graphics.setColor(colors[3]);
      graphics.fillRect(x + 1, y + 1, fillWidth - 1 + 1, 1);
      int restX = x + fillWidth;
      int restWidth = width - fillWidth;
      // The empty part, with a 2-pixel divider in front of it, is drawn only when the bar is not
      // full.
      if (max != value) {
         --restX;
         ++restWidth;
         graphics.setColor(colors[4]);
         graphics.fillRect(restX, y, 2, height);
         restX += 2;
         restWidth -= 2;
         graphics.setColor(colors[5]);
         graphics.fillRect(restX, y, restWidth, 2);
         y += 2;
         height -= 2;
         graphics.setColor(colors[6]);
         graphics.fillRect(restX, y, restWidth, height);
      }

   }


   static final void createTipCard() {
      int frameSet;
      // Stages with -1 rotate through permutation by one card per load; other stages always show
      // their fixed card.
      if (sentinels[stageIndex] == -1) {
         if (++loadingSceneIndex >= permutation.length) {
            loadingSceneIndex = 0;
         }

         frameSet = permutation[loadingSceneIndex];
      } else {
         frameSet = sentinels[stageIndex];
      }

      int[] frames = spriteFrames[frameSet];
      int length = frames.length;

      // Each group of five creates one actor on layer 2, which drawTipCard later draws with
      // Actor.drawLayer(2).
      for (int index = 0; index < length; index += 5) {
         Actor.create(getSprite(frames[index + 0], frames[index + 1]), frames[index + 2], frames[index + 3], frames[index + 4], 2, 131072);
      }

   }


   static final void drawTipCard() {
      Actor.drawLayer(2);
      // Recomputes the card without advancing the rotation, so it must follow createTipCard for
      // the same load.
      int frameSet = sentinels[stageIndex] == -1 ? permutation[loadingSceneIndex] : sentinels[stageIndex];
      int[] specs = frameSpecs[frameSet];
      int length = specs.length;

      for (int index = 0; index < length; index += 3) {
         fonts[0].setPalette(4);
         fonts[0].drawTextWrapped(graphics, getLevelBytes(specs[index + 0]), specs[index + 1], specs[index + 2], 16777219, 220, 0, -1);
      }

   }


   static final void loadCommonSprites() {
      // Only marks sheets; they load when command 14 runs, which also frees every sheet not marked
      // since the last load.
      markLoaded(0, 2);
      markLoaded(0, 3);
      markLoaded(1, 2);
      markLoaded(11, 2);
      markLoaded(2, 2);
      markLoaded(13, 2);
      markLoaded(12, 2);
      markLoaded(2, 5);
   }


   static final void enterMainMenu() {
      // 131076 sets bit 4 and bit 131072 of loadingFlags. When the title art is missing, the load
      // plays effect 0 and ends in state 6; otherwise the menu opens at once.
      loadingFlags = 131076;
      if (queueMenuArtIfMissing()) {
         queueLoad(20, -1);
         queueLoad(24, 6);
         replaceState(9);
      } else {
         replaceState(6);
      }

   }


   static final boolean queueMenuArtIfMissing() {
      if (titleBackground == null) {
         // Title art comes from archive 1: the archive is opened, the sprites loaded, the archive
         // closed, and the sounds whose mask has bit 8192 are cached, which includes effect 0.
         queueLoad(1, 1);
         queueLoad(15, -1);
         queueLoad(25, -1);
         queueLoad(13, 8192);
         return true;
      } else {
         return false;
      }
   }


   static final void queueCommonLoad() {
      loadCommonSprites();
      loadingFlags = 131076;
      // Order matters: the sound cache is created before sounds are cached, the back buffer before
      // any screen draws into it, and sheets load before objects are set up.
      queueLoad(22, -1);
      queueLoad(13, 4096);
      queueLoad(0, -1);
      queueLoad(14, -1);
      queueLoad(7, -1);
      queueLoad(6, -1);
      queueMenuArtIfMissing();
      // Question 5 is the question the state 0 handler shows once this load hands over to the
      // states after it.
      questionId = 5;
      queueLoad(24, 4);
   }


   static final void queueStartupLoad() {
      // The text sets must load before the fonts, because buildDecodeTable reads text 61 from set
      // 0; sheet 0 is marked before command 14, and the save is read before the title states run.
      loadingFlags = 4;
      queueLoad(23, -1);
      queueLoad(4, -1);
      markLoaded(0, 2);
      queueLoad(14, -1);
      queueLoad(18, -1);
      queueLoad(24, 2);
   }


   static final void setupLevel(int stage) {
      Sprite overlay;
      // Before the level loads, the sheet menus may have used is released or switched to another
      // mode, and the common sheets plus sheets 10 and 14 of group 2 are marked for command 14.
      if (isFlagSet(stage) && (overlay = getSprite(0, 3)) != null) {
         overlay.clear();
      }

      Sprite menuSprite;
      if ((menuSprite = getSprite(10, 2)) != null) {
         menuSprite.setMode(15, -1);
      }

      System.gc();
      loadCommonSprites();
      markLoaded(10, 2);
      markLoaded(14, 2);
      // 66305 combines the walking splash, waiting for a key, the stage banner with tip card, and
      // clearing the screen.
      loadingFlags = 66305;
      // The stage archive (7 plus the stage) stays open for the map and entries 12 to 14; archive
      // 26 then supplies the tilesets.
      queueLoad(1, 7 + stage);
      queueLoad(16, -1);
      queueLoad(10, -1);
      queueLoad(11, -1);
      queueLoad(12, -1);
      queueLoad(25, -1);
      queueLoad(1, 26);
      // Example for stage 1: stageTilesets entries 6 to 11 are 4,0,5,0,6,0, so slots 0 to 2 load
      // resources 4, 5 and 6 with palette 0, and slot 1's argument is 1 << 24 | 5.
      int pairIndex = stage * 6;

      for (int slot = 0; slot < 3; ++slot) {
         int resourceId = stageTilesets[pairIndex + 0];
         int palette = stageTilesets[pairIndex + 1];
         pairIndex += 2;
         if (resourceId >= 0) {
            queueLoad(17, slot << 24 | (palette & 255) << 16 | resourceId & 0xffff);
         }
      }

      queueLoad(25, -1);
      int animIndex = stage * 6;

      // Applying a palette needs both the tileset from command 17 and the layer tiles from command
      // 16, hence this second pass over the same table.
      for (int slot = 0; slot < 3; ++slot) {
         int resourceId = stageTilesets[animIndex + 0];
         int palette = stageTilesets[animIndex + 1];
         animIndex += 2;
         if (resourceId >= 0) {
            queueLoad(3, slot << 24 | (palette & 255) << 16 | resourceId & 0xffff);
         }
      }

      // Sounds go before sprites and text; the player (5) needs the parsed objects, and level
      // start (9) needs the player.
      queueLoad(13, bitFor(stage));
      queueLoad(14, -1);
      queueLoad(8, -1);
      queueLoad(5, -1);
      queueLoad(9, -1);
      // -1 makes setScreen return early if the pause logic asks it to restore a menu during play.
      menuScreen = -1;
      queueLoad(24, 10);
   }


   private static int readShort(byte[] data, int offset) {
      // Big-endian, unlike the stream readShort below, which reads little-endian.
      return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
   }


   private static int readByte(byte[] data, int offset) {
      return data[offset] & 255;
   }


   private static void resetLevelArrays() {
      frontStates = null;
      frontRects = null;
      frontGridSizes = null;
      frontTiles = null;
   }


   // Layout: entry count, then per entry tile x/y (shorts), width/height (bytes),
   // grid columns/rows (bytes) and columns * rows tile shorts.
   private static void parseLevelTables(byte[] data) throws Exception {
      // Each rectangle keeps pixel positions of its first and last tile: tileX 3 and width 2 give
      // left 72 and right 96.
      int offset = 1;
      byte count = data[0];
      frontStates = new byte[count];
      frontRects = new short[count][4];
      frontGridSizes = new short[count][2];
      frontTiles = new short[count][];

      for (int entry = 0; entry < count; ++entry) {
         frontStates[entry] = 0;
         int tileX = readShort(data, offset);
         int tileY = readShort(data, offset + 2);
         frontRects[entry][0] = (short) (tileX * 24);
         frontRects[entry][1] = (short) (tileY * 24);
         frontRects[entry][2] = (short) ((tileX + readByte(data, offset + 4) - 1) * 24);
         frontRects[entry][3] = (short) ((tileY + readByte(data, offset + 5) - 1) * 24);
         offset += 6;
         int columns = readByte(data, offset);
         int rows = readByte(data, offset + 1);
         offset += 2;
         frontGridSizes[entry][0] = (short) columns;
         frontGridSizes[entry][1] = (short) rows;
         frontTiles[entry] = new short[columns * rows];
         int cell = 0;

         for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
               int tile = readShort(data, offset);
               offset += 2;
               frontTiles[entry][cell++] = (short) (tile & 0xffff);
            }
         }
      }

   }


   private static void loadAnimSprite(int resourceId, int slot, int palette) {
      // Raw data is kept (the third argument) because applyAnimation later caches modules from it.
      animations[slot] = loadSprite(resourceId, false, true, 0);
      animations[slot].setPalette(palette);
   }


   private static void applyAnimation(int slot, int palette) {
      animations[slot].setPalette(palette);
      // Only modules the layer actually uses are cached; bits 14 and 15 of a tile are flags, so
      // they are masked off to get the module.
      int length = layerTiles[slot].length;

      for (int index = 0; index < length; ++index) {
         short module;
         if ((module = layerTiles[slot][index]) != -1) {
            animations[slot].cacheModule(palette, module & 16383);
         }
      }

      animations[slot].finishCache();
   }


   private static void releaseAnimations() {
      for (int slot = 0; slot < 3; ++slot) {
         if (animations[slot] != null) {
            animations[slot] = null;
         }
      }

   }


   private static void resetAll() {
      // Full reset for a new stage: game state, front objects, the current stage's sounds and
      // tilesets are all released, then memory is collected.
      resetGameState();
      resetLevelArrays();
      unloadByMask(bitFor(stageIndex));
      releaseAnimations();
      collectGarbage();
   }


   private static void resetGameState() {
      // Setting 2 drops to 0 and text, cinematics, sound, object state, actors and the map are all
      // cleared; the stage's tilesets and sounds stay loaded, which lets reloadStage restart the
      // same stage.
      setSetting(2, 0, false);
      loopingEffect = -1;
      closeText();
      stopAllCinematics();
      stopSounds(-1);
      clearStateNibbles();
      clearActors(true);
      dirtyFlags = null;
      levelStarts = null;
      objectRecords = null;
      Actor.activeList = null;
      Actor.spawnTable = null;
      Actor.spawnCount = 0;
      objectIds = null;
      objectCellMasks = null;
      cameraSecondFocus = null;
      clearCinematics();
      freeMap();
      collectGarbage();
   }


   public static final void restartGame() {
      // Records the current slot as the last one used, then starts at stage 0.
      setLastSlot(currentSlot);
      startStage(0);
   }


   private static void startStage(int stage) {
      // Leaving the menus frees the title art and its sounds (mask 8192) before the level loads.
      if (titleBackground != null) {
         unloadByMask(8192);
         titleBackground = null;
         titleLayer1 = null;
         titleLayer2 = null;
         System.gc();
      }

      // Setting requestedStage equal to the new stage keeps the play tick from starting another
      // stage.
      requestedStage = stage;
      resetAll();
      redrawAllTiles = true;
      stageIndex = stage;
      setupLevel(stageIndex);
      replaceState(9);
   }


   private static void reloadStage() {
      resetGameState();
      setupLevel(stageIndex);
      replaceState(9);
   }


   static final void setLevelFlag(int id, int mask, boolean save) {
      Actor actor;
      if ((actor = findActorById(id)) != null) {
         actor.flags |= mask;
      }

      if (id < 9999) {
         // Example: mask 0x30 gives setBits 3, so the record's low nibble gains bits 0 and 1 and
         // the same bits leave its high nibble; combineFlags then sets flag bits 4 and 5 when the
         // object next spawns.
         int index = findRecordIndex(id);
         int setBits = mask >> 4 & 15;
         int clearBits = setBits << 4;
         dirtyFlags[index] |= setBits;
         dirtyFlags[index] &= ~clearBits;
      }

   }


   static final void clearLevelFlag(int id, int mask) {
      Actor actor;
      if ((actor = findActorById(id)) != null) {
         actor.flags &= ~mask;
      }

      // The mirror of setLevelFlag: bits go into the clear nibble and leave the set nibble, so the
      // later call wins.
      if (id < 9999) {
         int index = findRecordIndex(id);
         int clearBits = mask >> 4 & 15;
         int setBits = clearBits << 4;
         dirtyFlags[index] &= ~clearBits;
         dirtyFlags[index] |= setBits;
      }

   }


   static final Actor getActor(int id) {
      // Ids of 0 or less give null. An actor not yet spawned is created from its record and marked
      // 0x80000, which keeps updateNearbyObjects from removing it when it leaves the view.
      if (id <= 0) {
         return null;
      } else {
         Actor actor;
         if ((actor = findActorById(id)) == null) {
            int index;
            if ((index = findRecordIndex(id)) != -1) {
               actor = addObject(id, levelStarts[index], levelStarts[index + 1] - levelStarts[index]);
            }

            if (actor != null) {
               actor.flags |= 524288;
            }
         }

         return actor;
      }
   }


    // Spawns actors for level objects that come near the view and removes those that left it.
    private static void updateNearbyObjects() {
        int stateFlags = 0;
        int extraData = 0;
        // Runs every play tick. An actor that exists gives its own bounds and flags; otherwise the
        // record gives them, and the priority from Actor.testBounds decides whether it spawns (2
        // or less) or is removed (above 2).
        int objectCount = levelStarts.length - 1;
        long screenMask = GameCanvas2.getViewMask();
        int activeSpriteFlag = GameCanvas2.runningCinematicTick();
        for (int i = 0; i < objectCount; ++i) {
            int start = levelStarts[i];
            short id = objectRecords[start + 1];
            boolean layoutVisible = true;
            int objectClass;
            Actor actor = GameCanvas2.findActorById(id);
            if (actor != null) {
                Actor.applyBounds(actor.type == 6 && actor.alternate != null ? actor.alternate : actor.baseData, rectBuffer);
                objectClass = actor.spriteId;
                stateFlags = actor.flags;
                extraData = actor.extraData;
            } else {
                // Objects whose cached cell mask misses the view are skipped, except on a
                // cinematic's tick 0, when every object is checked.
                if (objectCellMasks[i] != -1L && (screenMask & objectCellMasks[i]) == 0L && activeSpriteFlag != 0) continue;
                objectClass = objectRecords[start + 0];
                short animation = objectRecords[start + 5];
                if (objectClass != 0) {
                    short presenceMask = objectRecords[start + 4];
                    layoutVisible = GameCanvas2.isObjectPresent(objectStates, i, presenceMask);
                    if (layoutVisible) {
                        int width = Actor.readField(objectClass, 6);
                        int height = Actor.readField(objectClass, 7);
                        if (width < 0 || height < 0) {
                            Sprite sprite = GameCanvas2.getSprite(Actor.readField(objectClass, 2), Actor.readField(objectClass, 3));
                            GameCanvas2.computeBounds(sprite, animation, 0);
                            width = boundsBuffer[2];
                            height = boundsBuffer[3];
                        }
                        int x = objectRecords[start + 2];
                        int y = objectRecords[start + 3];
                        // The default area is centred on x with its bottom edge at y, using the
                        // class size or, when the class gives none, the size of its animation.
                        GameCanvas2.rectBuffer[0] = (short)(x - (width >> 1));
                        GameCanvas2.rectBuffer[1] = (short)(y - height);
                        GameCanvas2.rectBuffer[2] = (short)(x + (width >> 1));
                        GameCanvas2.rectBuffer[3] = (short)y;
                        int behaviour = Actor.readField(objectClass, 5);
                        // Behaviour 10 uses an area from record words 7 and 8 with its top-left at
                        // x, y.
                        if (behaviour == 10) {
                            int areaWidth = objectRecords[start + 7 + 0];
                            int areaHeight = objectRecords[start + 7 + 1];
                            GameCanvas2.rectBuffer[0] = (short)x;
                            GameCanvas2.rectBuffer[1] = (short)y;
                            GameCanvas2.rectBuffer[2] = (short)(x + areaWidth);
                            GameCanvas2.rectBuffer[3] = (short)(y + areaHeight);
                        } else if (behaviour == 6) {
                            if (objectClass != 11) {
                                int areaOffsetX = objectRecords[start + 7 + 3];
                                int areaOffsetY = objectRecords[start + 7 + 4];
                                int areaWidth = objectRecords[start + 7 + 1];
                                int areaHeight = objectRecords[start + 7 + 2];
                                GameCanvas2.rectBuffer[0] = (short)(x + areaOffsetX);
                                GameCanvas2.rectBuffer[1] = (short)(y + areaOffsetY);
                                GameCanvas2.rectBuffer[2] = (short)(GameCanvas2.rectBuffer[0] + areaWidth);
                                GameCanvas2.rectBuffer[3] = (short)(GameCanvas2.rectBuffer[1] + areaHeight);
                            }
                        } else if (behaviour == 4) {
                            // Behaviour 4 snaps a block of columns by rows to the grid. With size
                            // 24x24, x 100, y 60 and 2 columns by 1 row, the rect is 96,48 to
                            // 144,72.
                            int columns = objectRecords[start + 7 + 3];
                            int rows = objectRecords[start + 7 + 4];
                            int blockWidth = columns * width;
                            int blockHeight = rows * height;
                            int blockLeft = x / width * width;
                            int blockTop = (y - (height >> 1)) / height * height;
                            int blockCenterX = blockLeft + (blockWidth >> 1);
                            int blockBottom = blockTop + blockHeight;
                            GameCanvas2.rectBuffer[0] = (short)(blockCenterX - (blockWidth >> 1));
                            GameCanvas2.rectBuffer[1] = (short)(blockBottom - blockHeight);
                            GameCanvas2.rectBuffer[2] = (short)(blockCenterX + (blockWidth >> 1));
                            GameCanvas2.rectBuffer[3] = (short)blockBottom;
                        }
                        int objectFlags = objectRecords[start + 6] & 0xFFFF;
                        // The record's flags merged with the class flags, with pending dirtyFlags
                        // changes applied.
                        objectFlags = GameCanvas2.combineFlags(i, objectFlags | Actor.readField(objectClass, 8));
                        stateFlags = objectFlags;
                        extraData = Actor.readField(objectClass, 9);
                    }
                }
                // The cell mask is computed only once per object, from the first area built for
                // it.
                if (objectCellMasks[i] == -1L) {
                    objectCellMasks[i] = GameCanvas2.buildMask(GameCanvas2.rectBuffer);
                }
            }
            if (objectClass != 0 && layoutVisible) {
                int priority = 3;
                if ((stateFlags & 0x20) != 0) {
                    priority = Actor.testBounds(objectClass, GameCanvas2.rectBuffer, stateFlags, extraData);
                    // Without flag 0x20 the priority stays 3 and the object never spawns. Flags
                    // 0x20010 raise any result of 1 or more to 1.
                    if (priority >= 1 && (stateFlags & 0x20010) != 0) {
                        priority = 1;
                    }
                }
                if (priority > 2) {
                    // An object named in a running cinematic spawns even when out of range, with a
                    // priority of at most 2.
                    if (GameCanvas2.isCinematicRunning() && GameCanvas2.isCinematicActor(id)) {
                        priority = Actor.testBounds(objectClass, GameCanvas2.rectBuffer, stateFlags, extraData);
                        if (priority > 2) {
                            priority = 2;
                        }
                    }
                }
                // New actors remember their object index as state key bit 24 plus the index, so
                // their state nibble goes to objectStates.
                if (priority <= 2) {
                    if (actor == null) {
                        actor = GameCanvas2.addObject(id, start, levelStarts[i + 1] - levelStarts[i]);
                        actor.setStateKey(0x1000000, i);
                        actor.flags = stateFlags;
                    }
                    actor.priority = priority;
                } else if (actor != null) {
                    int index = actor.index;
                    // Actors spawned on demand (0x80000) and locked actors stay, only taking the
                    // new priority.
                    if ((actors[index].flags & 0x80000) == 0 && !actors[index].isLocked()) {
                        GameCanvas2.removeObject(index);
                    } else {
                        actor.priority = priority;
                    }
                }
            }
        }
    }


    private static void clearDirtyFlags() {
        int objectCount = levelStarts.length - 1;
        for (int i = 0; i < objectCount; ++i) {
            dirtyFlags[i] = 0;
        }
    }


    private static int combineFlags(int index, int objectFlags) {
        // Example: dirtyFlags 0x21 with flags 0x40 gives 0x40 | 0x10, then clears 0x20, so 0x50.
        int setBits = dirtyFlags[index] & 0xF;
        int clearBits = dirtyFlags[index] >> 4 & 0xF;
        return (objectFlags |= setBits << 4) & ~(clearBits << 4);
    }


    static final void applyDirtyFlags() {
        int n = levelStarts.length - 1;
        for (int i = 0; i < n; ++i) {
            int flagsIndex = levelStarts[i] + 6;
            // Makes pending changes permanent in the records so a restart from the checkpoint
            // keeps them, then clears the pending nibbles.
            objectRecords[flagsIndex] = (short)(GameCanvas2.combineFlags(i, objectRecords[flagsIndex]) & 0xFFFF);
            dirtyFlags[i] = 0;
        }
    }


    private static Actor addObject(int id, int offset, int length) {
        return GameCanvas2.addObjectData(objectRecords, length, offset, id);
    }


    private static Actor addObjectData(short[] data, int length, int offset, int id) {
        // Reuses the pooled actor at the end of the active range, so at most 64 actors exist at
        // once.
        actors[actorCount].reset();
        actors[actorCount].setData(data, length, offset);
        actors[actorCount].finish();
        actors[actorCount].index = actorCount;
        ++actorCount;
        return actors[actorCount - 1];
    }


    // Swaps the removed actor with the last active one and shrinks the active count.
    private static void removeObject(int index) {
        // Example: with 5 active actors, removing index 1 moves the actor from slot 4 into slot 1
        // and renumbers it, and the removed actor is parked in slot 4 for reuse.
        Actor actor = actors[actorCount - 1];
        actors[actorCount - 1] = actors[index];
        actors[index].flags &= 0xFFF7FFFF;
        actors[index].clear();
        actors[index].prepare();
        actors[index].detach();
        actors[index] = actor;
        actors[index].index = index;
        --actorCount;
    }


    private static int findRecordIndex(int id) {
        int index = -1;
        // Linear scan; -1 when no record has the id.
        for (int i = 0; i < objectIds.length; ++i) {
            if (objectIds[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }


    private static void initObjects() {
        // The 64 pooled actors are created once and reused on every later level.
        if (actors == null) {
            actors = new Actor[64];
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = new Actor();
            }
        }
        actorCount = 0;
    }


    static final long getViewMask() {
        // The area kept alive reaches 360 pixels left and right and 261 up and down from the
        // camera centre.
        viewRect[0] = (short)(cameraX - 360);
        viewRect[1] = (short)(cameraY - 261);
        viewRect[2] = (short)(cameraX + 360);
        viewRect[3] = (short)(cameraY + 261);
        return GameCanvas2.buildMask(viewRect);
    }


    // Clamps the rectangle to the map and returns a bit mask of the 480x391 cells it touches.
    static final long buildMask(short[] rect) {
        int row;
        int firstColumn;
        int lastColumn;
        if (rect[0] < 0) {
            rect[0] = 0;
        }
        if (rect[1] < 0) {
            rect[1] = 0;
        }
        if (rect[2] > mapWidth) {
            rect[2] = (short)mapWidth;
        }
        if (rect[3] > mapHeight) {
            rect[3] = (short)mapHeight;
        }
        long mask = 0L;
        // Cells are 480x391 pixels; bit row * columns + column is set. Example with mapWidth 1440
        // (3 columns): x 500 to 1000 on row 0 sets bits 1 and 2, mask 6. The rect is clamped in
        // place.
        lastColumn = rect[2] / 480;
        firstColumn = rect[0] / 480;
        row = 0;
        int lastRow = 0;
        // Stages with isFlagSet treat the whole height as row 0.
        if (!GameCanvas2.isFlagSet(stageIndex)) {
            row = rect[1] / 391;
            lastRow = rect[3] / 391;
        }
        int columns = (mapWidth - 1) / 480 + 1;
        long rowBit = 1L << row * columns;
        while (row <= lastRow) {
            for (int i = firstColumn; i <= lastColumn; ++i) {
                mask |= rowBit << i;
            }
            rowBit <<= columns;
            ++row;
        }
        return mask;
    }


    public static final void sendStateEvent(int stateId, int event) {
        // Event codes: 0 tick, 1 paint, 2 enter, 3 exit, 4 pause, 5 resume. State 9 is the loading
        // queue and state 12 has no handler because the run loop stops on it.
        switch (stateId) {
            case 0: {
                GameCanvas2.handleSoundQuestionEvent(event);
                break;
            }
            case 1: {
                GameCanvas2.handleLogoEvent(event);
                break;
            }
            case 2: {
                GameCanvas2.handleIntroEvent(event);
                break;
            }
            case 3: {
                GameCanvas2.handleTitleEvent(event);
                break;
            }
            case 4: {
                GameCanvas2.handleNoticeEvent(event);
                break;
            }
            case 5: {
                GameCanvas2.handleSplashEvent(event);
                break;
            }
            case 6: {
                GameCanvas2.handleMenuEvent(event);
                break;
            }
            case 7: {
                GameCanvas2.handleHighScoresEvent(event);
                break;
            }
            case 8: {
                System.out.println("STATE IGP");
                GameCanvas2.handlePromotionEvent(event);
                break;
            }
            case 9: {
                try {
                    GameCanvas2.runQueue(event);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case 10: {
                GameCanvas2.handlePlayEvent(event);
                break;
            }
            case 13: {
                GameCanvas2.handleHardUnlockedEvent(event);
                break;
            }
            case 14: {
                GameCanvas2.handleEndingEvent(event);
                break;
            }
            case 15: {
                GameCanvas2.handleGameOverEvent(event);
                break;
            }
            case 16: {
                GameCanvas2.handlePauseMenuEvent(event);
                break;
            }
            case 17: {
                GameCanvas2.handleStageClearEvent(event);
                break;
            }
            case 18: {
                GameCanvas2.handleLifeLostEvent(event);
                break;
            }
            case 19: {
                GameCanvas2.handleQuestionEvent(event);
                break;
            }
            case 20: {
                GameCanvas2.handleHelpAndCreditsEvent(event);
                break;
            }
            case 21: {
                GameCanvas2.handleStageSelectEvent(event);
                break;
            }
            case 22: {
                GameCanvas2.handleSlotSelectEvent(event);
                break;
            }
            case 23: {
                GameCanvas2.handleHeartContainerEvent(event);
                break;
            }
            case 24: {
                GameCanvas2.runResults(event);
                break;
            }
            case 25: {
                GameCanvas2.handleOptionsEvent(event);
            }
        }
        // Every enter event ends with a full-repaint request, whatever the handler did.
        if (event == 2) {
            fullRepaint = true;
        }
    }


    public static final int getPreviousState(int stateId) {
        // Returns the state under the given one on the stack, or -1 when it is not on the stack.
        // For the current state this is the top entry.
        if (currentState == stateId) {
            return stateStack[stackTop];
        }
        for (int i = 1; i <= stackTop; ++i) {
            if (stateStack[i] != stateId) continue;
            return stateStack[i - 1];
        }
        return -1;
    }


    public static final void pushState(int stateId) {
        // The covered state keeps its menu screen and cursor, and it gets no exit event: it is
        // only covered.
        ++stackTop;
        stateStack[stackTop] = currentState;
        screenStack[stackTop] = menuScreen;
        cursorStack[stackTop] = commandCursor;
        currentState = stateId;
        stateTicks = 0;
        GameCanvas2.sendStateEvent(currentState, 2);
    }


    public static final void popState() {
        // The leaving state gets its exit event before the covered state comes back; the covered
        // state gets no enter event.
        GameCanvas2.sendStateEvent(currentState, 3);
        currentState = stateStack[stackTop];
        menuScreen = screenStack[stackTop];
        int savedCursor = cursorStack[stackTop];
        --stackTop;
        stateTicks = 0;
        // setScreen resets the cursor, so the saved cursor is put back after it.
        GameCanvas2.setScreen(menuScreen);
        commandCursor = savedCursor;
        fullRepaint = true;
    }


    public static final void replaceState(int stateId) {
        // The old state exits before the new one enters, so handlers can release and rebuild
        // shared actors in order.
        if (currentState >= 0) {
            GameCanvas2.sendStateEvent(currentState, 3);
        }
        currentState = stateId;
        stateTicks = 0;
        GameCanvas2.sendStateEvent(currentState, 2);
    }


    public final void paint(Graphics g) {
        // Handlers draw through the static graphics only during this call; it is cleared
        // afterwards.
        graphics = g;
        Actor.screenGraphics = g;
        GameCanvas2.sendStateEvent(currentState, 1);
        graphics = null;
        Actor.screenGraphics = null;
        // Releases held back by keyReleased take effect here, after a paint, so a tap is seen by
        // at least one tick.
        if (releasePending) {
            releaseKey(pendingReleaseKey);
        }
    }


    private static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }


    private static void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
    }


    private static void playOutroOrShowResults() {
        int index;
        // Player property 3 names an outro cinematic; if it exists the screen is blacked out and
        // play resumes to run it, otherwise results show.
        if ((index = GameCanvas2.findCinematic(player.getProperty(3))) != -1) {
            GameCanvas2.setFade(304);
            GameCanvas2.startCinematic(index);
            GameCanvas2.replaceState(10);
        } else {
            GameCanvas2.replaceState(24);
        }
    }


    private static void handleStageClearEvent(int event) {
        if (event == 0) {
            // The camera is forced to centre on the player (flags 48 include 0x20) while the scene
            // plays.
            setCameraFlags(48);
            updateCamera(false);
            Actor.clearAll();
            if (!player.isAlive()) {
                player.tick();
                return;
            }
            switch (scenePhase) {
                case 0: {
                    // Phase 0: the circle closes by 10 each tick, from 240 to 0 in 24 ticks, then
                    // phase 1 begins.
                    if (irisRadius == -1 && timer > 0) {
                        --timer;
                    } else {
                        irisRadius -= 10;
                        if (irisRadius <= 0) {
                            timer = 0;
                            scenePhase = 1;
                        }
                    }
                    break;
                }
                case 1: {
                    // Phase 1 accepts a key after 36 ticks and moves on by itself at 84.
                    if (GameCanvas2.anyKeyDown() && timer >= 36 || timer >= 84) {
                        playOutroOrShowResults();
                    }
                    ++timer;
                    spawnParticles();
                }
            }
        } else if (event == 1) {
            clampCamera();
            GameCanvas2.repaintRegion(GameCanvas2.getScreenX(0), GameCanvas2.getScreenY(0, true));
            if (scenePhase != 1) {
                GameCanvas2.drawHud();
                drawWorld();
            }
            GameCanvas2.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (player.isAlive()) {
                // Screen position of a world point is its coordinate minus the camera centre plus
                // half the view, 120 across and 130 down.
                GameCanvas2.drawRoundFrame(graphics, player.x + 10 - (cameraX - 120), player.y - 40 - (cameraY - 130), irisRadius, 0, null);
            }
            Actor.setMode(2);
            player.priority = 0;
            player.flags |= 0x80;
            player.drawInWorld();
            if (scenePhase == 1) {
                fonts[0].setPalette(0);
                fonts[0].drawString(graphics, getLevelBytes(39), 120, 25, 17);
                fonts[0].drawString(graphics, getLevelBytes(40), 120, 255, 17);
            }
        } else if (event == 2) {
            try {
                Actor.beginFrame();
                player.prepare();
                setCameraFlags(48);
                cameraSecondFocus = player;
                // Two actors placed 120 pixels either side of the player; the exit event releases
                // both.
                stageClearRight = Actor.create(getSprite(0, 6), 3, player.x + 120, player.y, 2, 524288);
                stageClearLeft = Actor.create(getSprite(1, 6), 1, player.x - 120, player.y, 2, 524288);
                Actor.setLimit(Integer.MAX_VALUE);
                player.setPhase(0);
                player.setAnimation(41);
                player.attach(30, 2, 24576);
                playEffect(7);
                irisRadius = 240;
                timer = 0;
                scenePhase = 0;
            }
            catch (Exception exception) {}
        } else if (event == 3) {
            // Exit restores the actor limit raised on enter.
            Actor.lockAll();
            Actor.beginFrame();
            stageClearRight.release();
            stageClearRight = null;
            stageClearLeft.release();
            stageClearLeft = null;
            Actor.resetLimit(Integer.MAX_VALUE);
        }
    }


    public static final void chooseNextScreen() {
        // Results show at once when the stage's switch or cheat bit 4 is on; otherwise stages 0 to
        // 6 go to the stage-clear scene and the last stage to the ending.
        if (GameCanvas2.isFlagSet(stageIndex) || (cheatFlags & 4) != 0) {
            GameCanvas2.replaceState(24);
        } else if (stageIndex + 1 < 8) {
            GameCanvas2.replaceState(17);
        } else {
            GameCanvas2.replaceState(14);
        }
    }


    public static final void spawnParticles() {
        // On even ticks 0 to 3 sparkles appear at random screen positions.
        if (timer % 2 == 0) {
            int count = GameCanvas2.nextRandom(4);
            for (int i = 0; i < count; ++i) {
                int x = GameCanvas2.nextRandom(SCREEN_WIDTH);
                int y = GameCanvas2.nextRandom(SCREEN_HEIGHT);
                Actor.create(getSprite(10, 2), 35, x, y, 2, 139264);
            }
        }
    }


    private static void runResults(int event) {
        if (event == 0) {
            // Any key saves at once: the next stage is unlocked and recorded for the slot, then
            // play goes on, or after the last stage the state pops back to the ending that pushed
            // it.
            if (GameCanvas2.anyKeyDown()) {
                GameCanvas2.setStageFlag(stageIndex + 1, currentSlot);
                GameCanvas2.setSlotLevel(stageIndex + 1, currentSlot);
                GameCanvas2.setLastSlot(currentSlot);
                GameCanvas2.saveProgress();
                GameCanvas2.writeSave();
                GameCanvas2.resetStats();
                if (stageIndex + 1 < 8) {
                    GameCanvas2.startStage(stageIndex + 1);
                } else {
                    commandCursor = 0;
                    GameCanvas2.popState();
                }
            } else if (resultsRow < 6) {
                // Rows 0 to 5 count up by 1000 a tick until they equal their final value, then the
                // next row starts.
                if (levelStats[resultsRow] == resultsTarget) {
                    GameCanvas2.advanceResultsRow();
                } else {
                    levelStats[resultsRow] += 1000;
                    if (levelStats[resultsRow] >= resultsTarget) {
                        levelStats[resultsRow] = resultsTarget;
                    }
                }
            }
        } else if (event == 1) {
            Sprite sprite = fonts[0];
            sprite.setPalette(3);
            int lineHeight = sprite.lineHeight;
            int leading = sprite.lineHeight - sprite.getHeight();
            // A full redraw also repaints every row already finished; otherwise only the row being
            // counted is redrawn.
            if (resultsRedrawAll == 1) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GameCanvas2.drawBackground();
                GameCanvas2.drawBox(0, 0, SCREEN_WIDTH, 28, -13148160, -4466345);
                sprite.setPalette(4);
                sprite.drawString(graphics, getLevelBytes(39), 120, 14, 3);
                GameCanvas2.drawBottomBar();
            }
            if (resultsRow == 5 || (5 <= resultsRow && resultsRedrawAll == 1)) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(-131166);
                graphics.fillRect(25, 238, 192, 4);
                graphics.setColor(-16721408);
                graphics.drawLine(26, 239, 214, 239);
                graphics.setClip(0, 250 - leading, SCREEN_WIDTH, lineHeight);
                GameCanvas2.drawBackground();
                sprite.setPalette(3);
                sprite.drawString(graphics, getLevelBytes(37), 26, 250, 20);
                Sprite.setNumberParam(levelStats[5], 0);
                sprite.drawString(graphics, getLevelBytes(32), 231, 250, 24);
            }
            if (resultsRow == 4 || (4 <= resultsRow && resultsRedrawAll == 1)) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                sprite.setPalette(2);
                sprite.drawString(graphics, getLevelBytes(34), 26, 222, 20);
                Sprite.setNumberParam(levelStats[11], 0);
                Sprite.setNumberParam(500, 1);
                sprite.drawString(graphics, getLevelBytes(35), 96, 222, 20);
                Sprite.setNumberParam(levelStats[4], 0);
                sprite.drawString(graphics, getLevelBytes(36), 231, 222, 24);
            }
            if (resultsRow == 3 || (3 <= resultsRow && resultsRedrawAll == 1)) {
                // Play ticks divided by 12 give seconds, since a tick lasts 83 ms.
                int seconds = levelStats[10] / 12;
                GameCanvas2.drawResultsRow(GameCanvas2.getSprite(1, 2), 18, 33, 169, seconds, 300, 100, levelStats[3], true);
            }
            if (resultsRow == 0 || (0 <= resultsRow && resultsRedrawAll == 1)) {
                GameCanvas2.drawResultsRow(GameCanvas2.getSprite(2, 2), 0, 33, 40, levelStats[7], coinTotal, 100, levelStats[0], false);
            }
            if (resultsRow == 1 || (1 <= resultsRow && resultsRedrawAll == 1)) {
                GameCanvas2.drawResultsRow(GameCanvas2.getSprite(11, 2), 0, 33, 83, levelStats[8], enemyCount, 300, levelStats[1], false);
            }
            if (resultsRow == 2 || (2 <= resultsRow && resultsRedrawAll == 1)) {
                GameCanvas2.drawResultsRow(GameCanvas2.getSprite(1, 2), 11, 33, 126, levelStats[9], pieceTotal, 500, levelStats[2], false);
            }
            if (resultsRow == 6 || (6 <= resultsRow && resultsRedrawAll == 1)) {
                graphics.setClip(0, 264 - leading, SCREEN_WIDTH, lineHeight);
                GameCanvas2.drawBackground();
                sprite.setPalette(2);
                sprite.drawString(graphics, getLevelBytes(38), 26, 264, 20);
                int bestScore = GameCanvas2.getStageScore(stageIndex, currentSlot);
                // When the new total beats the stored best, the shown best climbs 1000 per paint
                // until it equals the total; otherwise the stored best is shown.
                if (resultsRow != 6 || bestScore >= levelStats[5]) {
                    levelStats[6] = bestScore;
                } else {
                    levelStats[6] = levelStats[6] + 1000;
                    if (levelStats[6] > levelStats[5]) {
                        levelStats[6] = levelStats[5];
                    }
                }
                Sprite.setNumberParam(levelStats[6], 0);
                sprite.drawString(graphics, getLevelBytes(32), 231, 264, 24);
            }
            resultsRedrawAll = 0;
        } else if (event == 2) {
            GameCanvas2.resetKeys();
            // Scores are computed once on entry, and advanceResultsRow from -1 starts row 0
            // counting from 0.
            resultsRedrawAll = 1;
            displayedScore = GameCanvas2.computeScore();
            resultsRow = -1;
            GameCanvas2.advanceResultsRow();
            GameCanvas2.resetHud(-1, 17);
        } else if (event == 5) {
            resultsRedrawAll = 1;
        }
    }


    public static final void drawBackground() {
        menuBackground.drawFrame(graphics, 0, 124, 146, 0, 0, 0);
    }


    public static final void drawResultsRow(Sprite sprite, int frame, int x, int y, int value, int maxValue, int pointsEach, int points, boolean showAsTime) {
        GameCanvas2.computeBounds(sprite, 0, 0);
        // The icon is centred on x and its bottom sits 30 pixels below y; the clip covers the icon
        // and a 43-pixel row.
        int iconX = x - (boundsBuffer[0] + (boundsBuffer[2] >> 1));
        int iconY = y + 30 - (boundsBuffer[1] + boundsBuffer[3]);
        int clipTop = iconY - boundsBuffer[3];
        clipTop = clipTop < y ? clipTop : y;
        int clipHeight = boundsBuffer[3] > 43 ? boundsBuffer[3] : 43;
        graphics.setClip(0, clipTop, SCREEN_WIDTH, clipHeight);
        GameCanvas2.drawBackground();
        sprite.drawFrame(graphics, frame, iconX, iconY, 0, 0, 0);
        Sprite font = fonts[0];
        font.setPalette(5);
        if (showAsTime) {
            // Time is shown as minutes and two second digits. 125 seconds gives 2, 0, 5, and the
            // limit 300 gives 5, 0, 0.
            int minutes = value / 60;
            int seconds = value % 60;
            int limitMinutes = maxValue / 60;
            int limitTens = maxValue % 60 / 10;
            int limitOnes = maxValue % 60 % 10;
            int secondsTens = seconds / 10;
            int secondsOnes = seconds % 10;
            Sprite.setNumberParam(limitMinutes, 0);
            Sprite.setNumberParam(limitTens, 1);
            Sprite.setNumberParam(limitOnes, 2);
            Sprite.setNumberParam(minutes, 3);
            Sprite.setNumberParam(secondsTens, 4);
            Sprite.setNumberParam(secondsOnes, 5);
            font.drawString(graphics, getLevelBytes(33), x + 24, y, 20);
        } else {
            Sprite.setNumberParam(value, 0);
            Sprite.setNumberParam(maxValue, 1);
            font.drawString(graphics, getLevelBytes(30), x + 24, y, 20);
        }
        Sprite.setNumberParam(pointsEach, 0);
        font.setPalette(2);
        font.drawString(graphics, getLevelBytes(31), x + 24, y + 17, 20);
        Sprite.setNumberParam(points, 0);
        font.setPalette(3);
        font.drawString(graphics, getLevelBytes(32), x + 198, y + 17, 24);
    }


    public static final void resetStats() {
        // Only the raw counts reset; the points rows are recomputed by computeScore.
        levelStats[7] = 0;
        levelStats[8] = 0;
        levelStats[9] = 0;
        levelStats[10] = 0;
        levelStats[11] = 0;
    }


    public static final int computeScore() {
        // Example: 1800 ticks are 150 seconds, worth (300 - 150) * 100 = 15000. Coins give 100
        // each, enemies 300, pieces 500, and each restart takes away 500, with the total never
        // below 0.
        int n = levelStats[10] / 12;
        levelStats[3] = 0;
        if (n < 300) {
            levelStats[3] = (300 - n) * 100;
        }
        levelStats[0] = levelStats[7] * 100;
        levelStats[1] = levelStats[8] * 300;
        levelStats[2] = levelStats[9] * 500;
        levelStats[4] = levelStats[11] * 500;
        levelStats[5] = levelStats[3] + levelStats[0] + levelStats[1] + levelStats[2] - levelStats[4];
        if (levelStats[5] < 0) {
            levelStats[5] = 0;
        }
        return levelStats[5];
    }


    public static final void advanceResultsRow() {
        // Takes the row's final value as the target and zeroes the row so it counts up. Row 6 and
        // above keep their values.
        ++resultsRow;
        if (resultsRow < 6) {
            resultsTarget = levelStats[resultsRow];
            levelStats[resultsRow] = 0;
        }
    }


    public static final void countLevelObject(int objectClass) {
        switch (objectClass) {
            case Actor.COIN: {
                ++coinTotal;
                break;
            }
            case Actor.PIECE: 
            case Actor.SPECIAL: {
                ++pieceTotal;
                break;
            }
            case Actor.ENEMY: {
                ++enemyCount;
            }
        }
    }


    public static final void saveCamera() {
        // Taken once at level start so a lost life can return the camera there.
        System.arraycopy(cameraBounds, 0, savedCameraBounds, 0, 4);
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }


    public static final void restoreCamera() {
        System.arraycopy(savedCameraBounds, 0, cameraBounds, 0, 4);
        cameraX = savedCameraX;
        cameraY = savedCameraY;
        // Stages with the switch set keep the restored position without following the player.
        if (!GameCanvas2.isFlagSet(stageIndex)) {
            updateCamera(false);
        }
    }


    // 60000 leaves the corresponding value unchanged.
    public static final void setScrollTarget(int offsetX, int offsetY) {
        if (offsetX != 60000) {
            forcedLookAheadX = offsetX;
        }
        if (offsetY != 60000) {
            forcedLookAheadY = offsetY;
        }
    }


    public static final void setCameraFlags(int n) {
        cameraFlags = n;
    }


    public static final void resetViewport() {
        // Bounds equal to the current 240x261 view, so the camera cannot move.
        setCameraBounds(cameraX - 120, cameraY - 130, cameraX - 120 + SCREEN_WIDTH, cameraY - 130 + 261);
    }


    public static final void setCameraBounds(int left, int top, int right, int bottom) {
        cameraBounds[0] = left;
        cameraBounds[1] = top;
        cameraBounds[2] = right;
        cameraBounds[3] = bottom;
    }


    private static void resetCamera() {
        // Clears all motion and overrides, then makes the whole map the bounds; loadMap must have
        // run so mapWidth and mapHeight are known.
        cameraX = cameraY = cameraSpeedX = cameraSpeedY = lookAheadX = lookAheadY = 0;
        cameraHeld = false;
        updateCamera(false);
        cameraMode = 99;

        // 60001 marks an unset override
        setScrollTarget(60001, 60001);

        setCameraBounds(0, 0, mapWidth, mapHeight);
    }


    public static final void setPanSpeed(int x, int y) {
        clearLockTimer();

        panSpeedX = x;
        panSpeedY = y;
    }


    public static final boolean isCameraMoving() {
        return cameraSpeedX != 0 || cameraSpeedY != 0;
    }


    public static final boolean isLockedOnTarget() {
        return (cameraFlags & 0x40) != 0 && lockTimer == -1;
    }


    public static final void clearLockTimer() {
        lockTimer = -1;
    }


    /**
     * With smooth false the camera jumps to its target; otherwise it moves half the distance per
     * tick, at most 48 pixels, and pan mode (0x40) replaces that with a fixed pan speed. The
     * result is always clamped inside cameraBounds.
     */
    public static final void updateCamera(boolean smooth) {
        int dx = 0;
        int dy = 0;

        cameraSpeedX = cameraSpeedY = 0;
        int initCx = cameraX;
        int initCy = cameraY;

        if (!cameraHeld) {
            // A second focus flagged 0x20 and close enough (priority 1 or less) pulls the camera
            // toward the midpoint, at most 109 pixels across and 151 down from the player.
            if (cameraSecondFocus != null && cameraSecondFocus.priority <= 1 && (cameraSecondFocus.flags & 0x20) != 0) {
                cameraOffsetX = (cameraSecondFocus.x - player.x) / 2;
                cameraOffsetX = clamp(cameraOffsetX, -109, 109);

                cameraOffsetY = (cameraSecondFocus.y - player.y) / 2;
                cameraOffsetY = clamp(cameraOffsetY, -151, 151);
            } else {
                int speedX = player.motion[2];
                int speedY = player.motion[3];
                boolean onGround = player.isOnGround();
                boolean grappling = Actor.isGrappling();

                dx = 0;
                boolean left = false, right = false, center = false, zero = false;

                // In facing mode the look-ahead follows the facing when flag 2 is set, on the
                // ground or while grappling; in the air it follows the horizontal speed.
                if (cameraMode == 99 || cameraMode == 66) {
                    if (cameraMode == 66 || (cameraFlags & 2) != 0 || onGround || grappling) {
                        left = player.facingLeft;
                        right = !player.facingLeft;
                    } else {
                        left = !onGround && speedX < 0;
                        right = !onGround && speedX > 0;
                        center = onGround;
                    }
                } else {
                    left = cameraMode == -1;
                    right = cameraMode == 1;
                }

                // Vertical look-ahead is also considered while jumping up with the key held, while
                // falling, or in the resting case picked by flag 8.
                boolean jumpingUp = !onGround && wasKeyPressed(16388) && speedY < 0 && holdFrames > 0;
                boolean falling = !onGround && speedY > 0;
                // With flag 8 the resting case is standing still or on the ground; without it,
                // moving only sideways or on the ground.
                zero = (cameraFlags & 0x8) != 0 ? (speedX == 0 && speedY == 0 || onGround) : ((speedX != 0 && speedY == 0) || onGround);

                if (left || right || center || forcedLookAheadX != 60001) {
                    int targetX = 0;

                    // Above 4096 in horizontal speed the look-ahead grows from 31 to 51 pixels.
                    boolean fast = Math.abs(speedX) > 4096;
                    if (forcedLookAheadX != 60001) {
                        boolean flip = cameraMode == 99 ? player.facingLeft : (cameraMode == -1);
                        targetX = flip ? -forcedLookAheadX : forcedLookAheadX;
                    } else {
                        if (right) targetX = fast ? 31 + 20 : 31;
                        else if (left) targetX = fast ? -31 - 20 : -31;
                        else if (center) targetX = 0;
                    }

                    // The look-ahead eases by half the gap, at most 12 pixels a tick, and snaps
                    // once the half-step is under 12. From 0 toward 31: 12, then (31 - 12) / 2 =
                    // 9, so it snaps to 31.
                    int tmp = (targetX - lookAheadX) / 2;
                    if (Math.abs(tmp) < 12) {
                        lookAheadX = targetX;
                    } else {
                        tmp = clamp(tmp, -12, 12);
                        lookAheadX += tmp;
                    }
                }

                boolean lookDown = player.shouldLookDown(cameraY);
                if (jumpingUp || falling || zero || lookDown || forcedLookAheadY != 60001) {
                    int targetY = 0;

                    if (forcedLookAheadY != 60001)       targetY = forcedLookAheadY;
                    else if (lookDown)                 targetY = 50;
                    else if (jumpingUp)                    targetY = 0;
                    else if (falling)                    targetY = 0;
                    else if (zero)                 targetY = 0;

                    int tmp = (targetY - lookAheadY) / 2;
                    if (Math.abs(tmp) < 12) {
                        lookAheadY = targetY;
                    } else {
                        tmp = clamp(tmp, -12, 12);
                        lookAheadY += tmp;
                    }
                }

                cameraOffsetX = lookAheadX;
                cameraOffsetY = lookAheadY;
                dx = player.x - cameraX;
                dy = player.getFocusY() - cameraY;

                int absDy = Math.abs(dy);
                // With divisor 4 the camera follows a 40-pixel vertical gap by only 10 pixels.
                if (dy != 0 && absDy < 130 && followDivisorY != 0) {
                    dy = (dy << 8) / followDivisorY;
                    dy >>= 8;
                }
            }

            int targetX;
            int targetY;

            // Flag 0x20 ignores look-ahead and aims at the player's middle.
            if ((cameraFlags & 0x20) != 0) {
                targetX = player.x;
                targetY = player.y - (player.getHeight() >> 1);
            } else {
                targetX = cameraX + dx + cameraOffsetX;
                targetY = cameraY + dy + cameraOffsetY;
            }

            if (!smooth) {
                cameraX = targetX;
                cameraY = targetY;
                cameraSpeedX = cameraSpeedY = 0;
            } else {
                // Example: a gap of 150 pixels becomes 75, limited to 48.
                cameraSpeedX = clampVelocity(targetX - cameraX);
                cameraSpeedY = clampVelocity(targetY - cameraY);

                cameraX += cameraSpeedX;
                cameraY += cameraSpeedY;

                // In pan mode lockTimer, when running, holds the camera still; once it reaches -1
                // the camera moves exactly panSpeed from where it started this call.
                if ((cameraFlags & 0x40) != 0) {
                    if (lockTimer > 0) {
                        lockTimer--;
                        if (lockTimer == 0) lockTimer = -1;
                    }

                    if (lockTimer < 0) {
                        // Undoes this tick's follow movement so the net change is the pan speed
                        // alone.
                        cameraX += panSpeedX - (cameraX - initCx);
                        cameraY += panSpeedY - (cameraY - initCy);

                        cameraSpeedX = panSpeedX;
                        cameraSpeedY = panSpeedY;
                    } else {
                        cameraX = initCx;
                        cameraY = initCy;
                        cameraSpeedX = cameraSpeedY = 0;
                    }
                }
            }

            cameraOffsetY = cameraOffsetX = 0;
        }

        // The centre keeps half a view from each bound: 120 across and 130 down.
        cameraX = clamp(cameraX, cameraBounds[0] + 120, cameraBounds[2] - 120);
        cameraY = clamp(cameraY, cameraBounds[1] + 130, cameraBounds[3] - 130);

        // Mode 66 lasts only until the camera stops moving sideways.
        if (cameraSpeedX == 0 && cameraMode == 66) cameraMode = 99;
    }


    private static void setCameraClamped(int x, int y) {
        cameraX = clamp(x, cameraBounds[0] + 120, cameraBounds[2] - 120);
        cameraY = clamp(y, cameraBounds[1] + 130, cameraBounds[3] - 130);
    }


    private static int clampVelocity(int v) {
        // Half the gap, limited to 48 pixels a tick either way.
        return clamp(v / 2, -48, 48);
    }


    private static void openPauseMenu() {
        commandCursor = 0;
        replaceState(16);
    }


    private static void handlePauseMenuEvent(int event) {
        switch (event) {
            case 0:
                // The first two ticks after entering or resuming force a full redraw, so the scene
                // behind the menu is painted before only the rows update.
                if (forcedRepaints > 0) {
                    fullRepaint = true;
                    forcedRepaints--;
                }

                tickMenu();
                processInput();
                break;

            case 1: {
                boolean firstPaint = fullRepaint;

                if (firstPaint) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    hudDirtyMask = -1;

                    drawHud();
                    repaintRegion(getScreenX(0), getScreenY(0, true));

                    drawWorld();
                    drawFade();

                    if (textBoxType != 3) {
                        drawTextWindow();
                    }
                }

                paintScreen();
                break;
            }

            case 2:
                // The menu freezes cinematics and stops sound; exiting restarts the looping
                // effect.
                forcedRepaints = 2;

                setScreen(1);
                pauseCinematics();

                stopSounds(-1);
                break;

            case 3:
                resetKeys();
                releaseActors();

                // Cinematics resume only when they are not waiting on a condition.
                resumeCinematicsIfDone();
                resetTextScroll();

                if (loopingEffect != -1) playEffect(loopingEffect);

                break;

            case 5:
                // Resuming from a system pause rebuilds screen 1 but keeps the selected row.
                forcedRepaints = 2;

                stopSounds(-1);
                int savedCursor = commandCursor;

                setScreen(1);
                commandCursor = savedCursor;
                break;
        }
    }


    private static void layoutMenu() {
        int bannerLines = 0;
        menuX = 120;
        titleWrapWidth = 150;

        if (titleTextId != -1) {
            byte[] bytes = getLevelBytes(titleTextId);
            // The title wraps at 150 pixels and its line count adds to the box height.
            bannerLines = fonts[0].wrapText(bytes, 0, fonts[0].getTextLength(bytes) - 1, titleWrapWidth, Sprite.lineBreaks);
        }

        int bannerHalfHeight = (19 * bannerLines) >> 1;

        // Rows are 19 pixels high. Pause menu: 6 rows, no title, give 6 * 19 + 37 = 151, so boxTop
        // is 152 - 75 = 77, titleY 93 and the first row at 98.
        menuBoxHeight = (itemCount + bannerLines) * 19 + 5 + 32;
        boxTop = (SCREEN_HEIGHT >> 1) - (menuBoxHeight >> 1);
        titleY = boxTop + bannerHalfHeight + 16;
        endY = titleY + bannerHalfHeight + 5;
    }


    private static void handleMenuEvent(int event) {
        switch (event) {
            case 0: {
                int mask = cheatFlags;

                tickMenu();
                processInput();

                // Cheat bits 3 and 4 only act in the tick they appear: bit 3 opens every stage of
                // the last slot, bit 4 every stage of all three slots; each is cleared and saved.
                if (cheatFlags != mask && (cheatFlags & (1 << 3)) != 0) {
                    cheatFlags &= ~(1 << 3);

                    int slot = getLastSlot();
                    for (int ii = 0; ii < 8; ii++) {
                        setStageFlag(ii, slot);
                    }

                    setSlotLevel(7, slot);
                    writeSave();
                }

                if (cheatFlags != mask && (cheatFlags & (1 << 4)) != 0) {
                    cheatFlags &= ~(1 << 4);

                    for (int i = 0; i < 8; i++) {
                        for (int j = 1; j <= 3; j++) {
                            setStageFlag(i, j);
                        }
                    }

                    for (int i = 1; i <= 3; i++) {
                        setSlotLevel(7, i);
                    }

                    writeSave();
                }
                break;
            }

            case 1:
                // Without a full repaint only a small area near x 216 is restored, where the badge
                // is drawn; it starts one row higher when row 0 is hidden.
                if (fullRepaint) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawBackBuffer(graphics, 0, 0);
                } else if (isPromotionReady()) {
                    int y = 70 * 2;

                    if ((itemFlags[0] & (1 << 1)) != 0) {
                        y -= 19;
                    }

                    graphics.setClip(216, y - 7, 21, 7);
                    drawBackBuffer(graphics, 0, 0);
                }

                if (isPromotionReady() && newBadge != null && currentState == 6) {
                    newBadge.paint(false);
                }

                paintScreen();
                break;

            case 2:
                drawSprite(menuBackground, 0, 124, 118);

                resetKeys();
                setScreen(0);
                fonts[0].clear();
                fonts[0].lazyCache = true;

                // The badge appears only until the promotion screen has been opened once (byte
                // 138).
                if (saveRecord[138] == 0 && isPromotionReady()) {
                    int y = 70 * 2;
                    if ((itemFlags[0] & (1 << 1)) != 0) {
                        y -= 19;
                    }

                    newBadge = Actor.create(badgeSprite, 0, 226, y, 2);
                }

                break;

            case 3:
                stopSounds(0);
                releaseActors();

                if (newBadge != null && isPromotionReady()) {
                    newBadge.release();
                    newBadge = null;
                }

                break;
        }
    }


    public static final void handleOptionsEvent(int event) {
        switch (event) {
            case 0:
                // The back key pops back at once unless a confirm animation is running.
                if (!cursorConfirming && isKeyDown(1 << 18)) {
                    popState();
                } else {
                    tickMenu();
                    processInput();
                }
                break;

            case 1:
                if (fullRepaint || rowsDirty || creditsRolling) {
                    if (currentState == 6) {
                        drawBackBuffer(graphics, 0, 0);
                    } else {
                        drawBackBuffer(graphics, 0, 0);
                    }
                }

                paintScreen();
                break;

            case 5:
                break;

            case 2:
                setScreen(3);
                drawSprite(menuBackground, 0, 124, 118);
                break;

            case 3:
                hudDirtyMask = -1;

                releaseActors();
                resetTextScroll();

                storeOptions();

                stopSounds(-1);
                redrawAllTiles = true;
                break;
        }
    }


    private static void handleStageSelectEvent(int event) {
        switch (event) {
            case 0:
                tickMenu();

                // The first press starts the cursor's confirm animation and stores the key; the
                // stage starts on a later tick, after tickMenu sees the animation end.
                if (!cursorConfirming && (isKeyDown((1 << 18) | (1 << 16) | (1 << 5)) || pendingCommand == ((1 << 18) | (1 << 16) | (1 << 5)))) {
                    if (startCursorConfirm()) {
                        pendingCommand = ((1 << 18) | (1 << 16) | (1 << 5));
                        break;
                    }

                    pendingCommand = 0;
                    if (showMenuCursor) menuCursor.setAnimation(4);

                    // Rows follow stage order, so the cursor is the stage index.
                    stageIndex = commandCursor;

                    popState();
                    startStage(stageIndex);
                } else if (!cursorConfirming && (isKeyDown(1 << 17))) {
                    replaceState(22);
                }

                break;

            case 1:
                if (fullRepaint || rowsDirty || creditsRolling) {
                    menuBackground.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                }

                paintScreen();
                break;

            case 2:
                setScreen(2);
                selectFirstAvailable();
                break;

            case 3:
                releaseActors();
                break;
        }
    }


    public static final void selectFirstAvailable() {
        commandCursor = 0;

        // Locked stages are hidden and the cursor lands on the highest open stage: with stages 0
        // to 2 open it starts on 2.
        for (int i = 7; i >= 0; i--) {
            if (!isStageFlagSet(i, currentSlot)) {
                itemFlags[i] |= 1 << 1;
            } else {
                if (commandCursor == 0) {
                    commandCursor = i;
                }
            }
        }
    }


    private static void handleSlotSelectEvent(int event) {
        switch (event) {
            case 0:
                tickMenu();

                if (!cursorConfirming && isKeyDown(1 << 17)) {
                    popState();
                } else if (!cursorConfirming && (isKeyDown((1 << 18) | (1 << 16) | (1 << 5)) || pendingCommand == ((1 << 18) | (1 << 16) | (1 << 5)))) {
                    if (startCursorConfirm()) {
                        pendingCommand = ((1 << 18) | (1 << 16) | (1 << 5));
                        break;
                    }

                    pendingCommand = 0;
                    if (showMenuCursor) menuCursor.setAnimation(4);

                    // The main menu's row, saved on the stack, tells whether this slot choice came
                    // from the stage-select item.
                    boolean jumpDirect = mainMenuItems[cursorStack[stackTop]] == 65539;
                    currentSlot = commandCursor + 1;
                    // Dropping to the bottom stack entry means later pops return to the main menu.
                    stackTop = 0;

                    if (jumpDirect) {
                        replaceState(21);
                        break;
                    }

                    // A slot with a saved stage asks question 7 first; an empty slot starts at
                    // stage 0 at once.
                    int savedStage = getSlotLevel(currentSlot);
                    if (savedStage != -1) {
                        questionId = 7;
                        pushState(19);
                    } else {
                        restartGame();
                    }
                }
                break;

            case 1:
                if (fullRepaint) {
                    menuBackground.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                }

                paintScreen();
                break;

            case 2:
                setScreen(6);
                break;

            case 3:
                currentSlot = commandCursor + 1;
                releaseActors();
                break;
        }
    }


    private static void handleLogoEvent(int event) {
        switch (event) {
            case 0:
                // The splash walks 8 pixels a tick and the logo is clipped to the area left of it,
                // so the walk reveals the logo; after 36 ticks startup loading begins.
                splashActor.x += 8;
                splashActor.update();

                if (stateTicks > 36) {
                    queueStartupLoad();
                    replaceState(9);
                    break;
                }
                break;

            case 1:
                fillScreen(0);
                graphics.setClip(0, 0, splashActor.x, SCREEN_HEIGHT);
                sprites[0].drawAnimFrame(graphics, 0, 0, 120, 152, 0, 0, 0);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                splashActor.drawAt(splashActor.x, splashActor.y, 0);
                break;

            case 2:
                // The jump table is copied here, before anything else uses it.
                indexTable = new int[jumpSpeeds.length];
                for (int i = 0; i < indexTable.length; i++) {
                    indexTable[i] = jumpSpeeds[i];
                }

                try {
                    openArchive("/1");

                    sprites[0] = loadSprite(0, true, false, 0);
                    closeArchive();

                    openArchive("/3");

                    splashActor.sprite = loadSprite(0, true, false, 0);
                    closeArchive();

                    splashActor.sprite.buildCache(0, 2);
                    splashActor.sprite.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                splashActor.setAnimation(2);
                computeBounds(splashActor.sprite, 2, 0);
                // The splash starts at the left edge, vertically centred on the logo.
                splashActor.x = boundsBuffer[2] >> 1;
                splashActor.y = 152 + (boundsBuffer[3] >> 1);
                break;

            case 3:
                sprites[0] = null;
                splashActor.release();
                break;
        }
    }


    private static void handleIntroEvent(int event) {
        switch (event) {
            case 0:
                splashActor.update();

                // Common loading starts only once the intro animation has finished.
                if (splashActor.isAnimationOver()) {
                    queueCommonLoad();
                    replaceState(9);
                }
                break;

            case 1:
                fillScreen(32 << 16 | 24 << 8 | 24);
                splashActor.paint(false);
                break;

            case 2:
                try {
                    openArchive("/1");

                    splashActor.sprite = loadSprite(1, true, false, 0);
                    closeArchive();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                splashActor.setAnimation(0);
                splashActor.setPosition(120, 152);
                break;

            case 3:
                splashActor.release();
                break;
        }
    }


    private static void handleSplashEvent(int event) {
        switch (event) {
            case 0:
                splashActor.update();

                // Shown for 30 ticks, then the sound question state (0) takes over.
                if (--timer < 0) {
                    replaceState(0);
                }
                break;

            case 1:
                if (fullRepaint) fillScreen(0);

                fonts[0].setPalette(8);
                fonts[0].drawTextWrapped(graphics, getLevelBytes(65630), 120, 25, 16777233, 220, 0, -1);

                splashActor.paint(false);
                break;

            case 2:
                try {
                    openArchive("/1");

                    splashActor.sprite = loadSprite(2, true, false, 0);
                    closeArchive();
                } catch (Exception e) {}

                splashActor.setAnimation(0);
                splashActor.setPosition(120, SCREEN_HEIGHT - 30);

                timer = 30;
                break;

            case 3:
                splashActor.release();
                break;
        }
    }


    private static void handleNoticeEvent(int event) {
        switch (event) {
            case 0:
                // Shown for 30 ticks, then the splash state (5).
                if (--timer < 0) {
                    replaceState(5);
                }
                break;

            case 1:
                if (fullRepaint) fillScreen(0);

                fonts[0].setPalette(8);
                fonts[0].drawTextWrapped(graphics, getLevelBytes(65624), 120, 152, 16777219, 220, 0, -1);
                break;

            case 2:
                timer = 30;
                break;

            case 3:
                break;
        }
    }


    private static void tickMenu() {
        // The cursor moves first; the confirm animation's end clears cursorConfirming before
        // processInput runs in the same tick.
        moveCursor();

        if (showMenuCursor) {
            if (menuCursor != null && menuCursor.animation == 5 && menuCursor.isAnimationOver()) {
                cursorConfirming = false;
            }
        }

        Actor.updateAll();
    }


    private static void setToggleText(int fontIndex, int command) {
        // Text parameter 0 shows the toggle's on or off text, 11 or 12.
        if (command == -1) {
            Sprite.setTextParam(soundOn ? 11 : 12, 0);
        } else if (command == -2) {
            Sprite.setTextParam(hintsOn ? 11 : 12, 0);
        }
    }


    private static void paintScreen() {
        paintOverlay();

        // Rows are drawn only on changes, and never while another menu paints this state
        // underneath itself.
        if ((rowsDirty || fullRepaint || creditsRolling) && !inMenuDraw) {
            int baseX = menuX;
            int baseY = endY;

            if (menuOrientation == 1) { // horizontal selector: only the current item
                // A disabled item in the one-item layout is stepped past once.
                if ((itemFlags[commandCursor] & 2) != 0
                 || (itemFlags[commandCursor] & 1) != 0
                 || (itemFlags[commandCursor] & 4) != 0) {

                    commandCursor = commandCursor + 1;
                }

                byte[] itemText = getLevelBytes(commandTable[commandCursor]);
                savedCharMap = fonts[0].charMap;
                setToggleText(itemFont, commandTable[commandCursor]);
                fonts[itemFont].setPalette(itemPalette);
                fonts[itemFont].drawString(graphics, itemText, baseX, baseY, 3);

                if (titleTextId != -1) {
                    if (showTitleBar) {
                        graphics.setColor(-13148160);
                        graphics.fillRect(titleBarX, titleBarY, titleBarWidth, titleBarHeight);
                        graphics.setColor(-4466345);
                        graphics.drawLine(titleBarX, titleBarY - 1, titleBarX + titleBarWidth, titleBarY - 1);
                        graphics.drawLine(titleBarX, titleBarY + titleBarHeight, titleBarX + titleBarWidth, titleBarY + titleBarHeight);
                    }

                    fonts[titleFont].setPalette(titlePalette);
                    fonts[titleFont].drawTextWrapped(graphics, getLevelBytes(titleTextId),
                        120, titleY, 16777219, titleWrapWidth, 0, -1);
                }

                fonts[0].charMap = savedCharMap;
            } else { // vertical list
                graphics.setClip(menuBoxX, boxTop, menuBoxWidth, menuBoxHeight);

                if (titleTextId != -1) {
                    if (showTitleBar) {
                        graphics.setColor(-13148160);
                        graphics.fillRect(titleBarX, titleBarY, titleBarWidth, titleBarHeight);
                        graphics.setColor(-4466345);
                        graphics.drawLine(titleBarX, titleBarY - 1, titleBarX + titleBarWidth, titleBarY - 1);
                        graphics.drawLine(titleBarX, titleBarY + titleBarHeight, titleBarX + titleBarWidth, titleBarY + titleBarHeight);
                    }

                    fonts[titleFont].setPalette(titlePalette);
                    fonts[titleFont].drawTextWrapped(graphics, getLevelBytes(titleTextId),
                        120, titleY, 16777219, titleWrapWidth, 0, -1);
                }

                if (menuScreen != 5) {
                    int removed = 0;
                    // Scroll window: with 5 visible rows, 6 items and cursor 6 it starts at 2 and
                    // ends at 6, so the cursor row is the fifth shown.
                    int windowStart = clamp(commandCursor + 1 - visibleRows, 0, itemCount);
                    int windowEnd = clamp(windowStart + visibleRows, 0, itemCount);
                    int i = windowStart;

                    while (i < windowEnd) {
                        // Hidden rows count in removed so later rows move up into their space.
                        if ((itemFlags[i] & 2) != 0) {
                            removed++;
                        } else {
                            if ((itemFlags[i] & 1) != 0) {
                                fonts[itemFont].setPalette(7);
                            } else if ((itemFlags[i] & 4) != 0) {
                                fonts[itemFont].setPalette(5);
                            } else if (commandCursor == i) {
                                fonts[itemFont].setPalette(selectedPalette);
                                if (menuCursor != null) {
                                    // The cursor actor sits 19 pixels from the left edge, 5 pixels
                                    // below the row's top.
                                    menuCursor.setPosition(19, 5 + 19 * (i - removed - windowStart) + baseY);
                                }
                            } else if (menuScreen == 0 && commandTable[i] == 65547) {
                                fonts[itemFont].setPalette(6);
                            } else {
                                fonts[itemFont].setPalette(itemPalette);
                            }

                            byte[] cmdBytes;
                            if (commandTable[i] >= 0) {
                                cmdBytes = getLevelBytes(commandTable[i]);
                            } else {
                                cmdBytes = getLevelBytes(28);
                            }

                            savedCharMap = fonts[0].charMap;
                            setToggleText(itemFont, commandTable[i]);
                            int rowY = baseY + 19 * (i - removed - windowStart);
                            // A selected value row gets arrows on both sides, with the arrow
                            // actors rebuilt when they move.
                            if ((itemFlags[i] & 8) != 0 && commandCursor == i) {
                                drawTextWithArrows(graphics, cmdBytes, fonts[itemFont],
                                    baseX, rowY, itemAnchor, getSprite(0, 2), 0, 1);
                            } else {
                                fonts[itemFont].drawString(graphics, cmdBytes, baseX, rowY, itemAnchor);
                            }

                            if (itemIcons[i] != null) {
                                itemIcons[i].drawAnimFrame(graphics, itemIconFrames[i], 0, baseX + 40, rowY, 0, 0, 0);
                            }

                            // The high-score screen adds each stage's best score, right-aligned at
                            // 230.
                            if (menuScreen == 7) {
                                byte[] numberText = getLevelBytes(22);
                                int score = getStageScore(i, currentSlot);
                                fonts[itemFont].setPalette(3);
                                Sprite.setNumberParam(score, 0);
                                fonts[itemFont].drawString(graphics, numberText,
                                    230, 19 * (i - removed - windowStart) + baseY, 8);
                                fonts[itemFont].setPalette(2);
                            }

                            fonts[0].charMap = savedCharMap;
                        }
                        i++;
                    }

                    if (menuScreen == 7) {
                        graphics.setColor(-16720384);
                        graphics.drawLine(0, 259, SCREEN_WIDTH, 259);
                        fonts[itemFont].setPalette(2);
                        byte[] numberText = getLevelBytes(22);
                        fonts[itemFont].drawString(graphics, getLevelBytes(37), baseX, 264, 0);
                        fonts[itemFont].setPalette(3);
                        Sprite.setNumberParam(displayedScore, 0);
                        fonts[itemFont].drawString(graphics, numberText, 230, 264, 8);
                        fonts[itemFont].setPalette(2);
                        drawTextWithArrows(graphics, getLevelBytes(65551 + (currentSlot - 1)),
                            fonts[itemFont], 120, 37, 1, getSprite(0, 2), 0, 1);
                    }
                } else if (creditsRolling) {
                    // The credits scroll from endY by textScrollY, and the line count is kept so
                    // the scroll knows when the text is gone.
                    byte[] creditsText = getLevelBytes(scrollTextId);
                    if (scrollTextId == 65612) {
                        Sprite.setTextParam(-1, 0);
                    }

                    fonts[itemFont].setPalette(itemPalette);
                    lastTextLines = fonts[itemFont].drawTextWrapped(graphics, creditsText,
                        120, textScrollY + endY, 16777233, 214, 0, -1);
                } else {
                    drawMenuRows(commandTable[commandCursor]);
                }
            }

            drawBottomBar();
            fullRepaint = false;
            rowsDirty = false;
        }

        if (hasArrows) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            prevArrow.paint(false);
            nextArrow.paint(false);
        }

        if (textLeftArrow != null) {
            graphics.setClip(textLeftArrow.x - 12 + 5, textLeftArrow.y, 12, 12);
            textLeftArrow.paint(false);
        }

        if (textRightArrow != null) {
            graphics.setClip(textRightArrow.x, textRightArrow.y, 12, 12);
            textRightArrow.paint(false);
        }

        if (showMenuCursor) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            menuCursor.paint(false);
        }
    }


    private static void paintOverlay() {
        // A box with zero width or height draws nothing at all, neither arrows nor cursor.
        if (showMenuBox) {
            if (menuBoxWidth == 0 || menuBoxHeight == 0) {
                return;
            }

            if (fullRepaint) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                if (showBoxFrame) {
                    // The box is snapped to whole 16-pixel cells once, before the first framed
                    // paint.
                    if (needsInit) {
                        needsInit = false;
                        layoutViewport();
                    }

                    Sprite layer = getSprite(0, 2);
                    int left = menuBoxX - 16;
                    int top = boxTop - 16;
                    int width = menuBoxWidth;
                    int height = menuBoxHeight;
                    int right = left + width + 16;
                    int bottom = top + height + 16;

                    // Modules 0 to 3 are the corners, 4 and 5 the top and bottom edges, 6 and 7
                    // the sides, one per 16-pixel step.
                    layer.drawModule(graphics, 0, left, top, 0, 0, 0);
                    layer.drawModule(graphics, 1, right, top, 0, 0, 0);
                    layer.drawModule(graphics, 3, left, bottom, 0, 0, 0);
                    layer.drawModule(graphics, 2, right, bottom, 0, 0, 0);

                    int offsetX = 16;
                    for (int col = 1; col <= extraColumns; col = col + 1) {
                        layer.drawModule(graphics, 4, left + offsetX, top, 0, 0, 0);
                        layer.drawModule(graphics, 5, left + offsetX, bottom, 0, 0, 0);
                        offsetX += 16;
                    }

                    int offsetY = 16;
                    for (int row = 1; row <= extraRows; row = row + 1) {
                        layer.drawModule(graphics, 6, left, top + offsetY, 0, 0, 0);
                        layer.drawModule(graphics, 7, right, top + offsetY, 0, 0, 0);
                        offsetY += 16;
                    }
                }
            }

            if (fullRepaint || rowsDirty || creditsRolling) {
                drawBox(menuBoxX, boxTop, menuBoxWidth, menuBoxHeight, -13148160, -4466345);
            }
        }

        if (hasArrows) {
            if (!rowsDirty && !fullRepaint) {
                if (menuOrientation == 1) {
                    graphics.setColor(bgColor);
                    graphics.setClip(prevArrowX - 12 + 1, prevArrowY, 12, 12);
                    graphics.fillRect(prevArrowX - 12 + 1, prevArrowY, 12, 12);
                    graphics.setClip(nextArrowX, nextArrowY, 12, 12);
                    graphics.fillRect(nextArrowX, nextArrowY, 12, 12);
                } else {
                    graphics.setClip(prevArrowX, prevArrowY, 12, 12);
                    drawBackBuffer(graphics, 0, 0);
                    graphics.setClip(nextArrowX, nextArrowY, 12, 12);
                    drawBackBuffer(graphics, 0, 0);
                }
            }
        }

        if (textLeftArrow != null && !rowsDirty && !fullRepaint) {
            graphics.setColor(bgColor);
            graphics.setClip(textLeftArrow.x - 12 + 5, textLeftArrow.y, 12, 12);
            drawBackBuffer(graphics, 0, 0);
        }

        if (textRightArrow != null && !rowsDirty && !fullRepaint) {
            graphics.setColor(bgColor);
            graphics.setClip(textRightArrow.x, textRightArrow.y, 12, 12);
            drawBackBuffer(graphics, 0, 0);
        }

        // The back buffer is copied under the cursor to erase it. During the confirm animation the
        // row strip is cleared too and a full repaint is forced, so the row text is drawn again.
        if (showMenuCursor) {
            if (menuCursor.animation == 4) {
                setClipRect(menuCursor.x - 20, menuCursor.y - 14, 40, 28);
                drawBackBuffer(graphics, 0, 0);
            } else {
                setClipRect(menuCursor.x - 20, menuCursor.y - 14, 40, 28);
                drawBackBuffer(graphics, 0, 0);
                setClipRect(menuCursor.x + 20, menuCursor.y - 11, 240, 22);
                drawBackBuffer(graphics, 0, 0);
                fullRepaint = true;
            }
        }
    }


    /**
     * The 1-pixel border lies outside the filled area.
     */
    private static void drawBox(int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(borderColor);
        graphics.drawLine(x - 1, y - 1, x + w, y - 1);
        graphics.drawLine(x, y + h, x + w, y + h);
        graphics.drawLine(x - 1, y, x - 1, y + h);
        graphics.drawLine(x + w, y, x + w, y + h);
    }


    private static void moveCursor() {
        // No movement while confirming or on an empty menu.
        if (cursorConfirming) {
            return;
        }

        int count = itemCount;
        if (count <= 0) {
            return;
        }

        int upKey;
        int downKey;
        // Key masks are combinations from keyToMask: 16388 joins codes 1 and 50, 33024 codes 2 and
        // 56.
        if (menuOrientation == 0) {
            upKey = 16388;
            downKey = 33024;
        } else {
            upKey = 4240;
            downKey = 8768;
        }

        int backward = 0;
        if (isKeyDown(upKey)) {
            // The high-score screen moves by pages of visibleRows and jumps between its last row
            // and row visibleRows minus 1.
            if (menuScreen == 7) {
                if (commandCursor == visibleRows - 1) {
                    commandCursor = itemCount - 1;
                } else if (commandCursor - visibleRows > visibleRows - 1) {
                    commandCursor -= visibleRows;
                } else {
                    commandCursor = visibleRows - 1;
                }
            } else {
                // Adding count minus 1 then taking the remainder moves one row back with
                // wraparound: from row 0 of 6 to row 5.
                commandCursor += count - 1;
            }
            backward = 1;
            rowsDirty = true;
        } else if (isKeyDown(downKey)) {
            if (menuScreen == 7) {
                if (commandCursor == itemCount - 1) {
                    commandCursor = visibleRows - 1;
                } else if (commandCursor + visibleRows >= itemCount) {
                    commandCursor = itemCount - 1;
                } else {
                    commandCursor += visibleRows;
                }
            } else {
                commandCursor++;
            }
            rowsDirty = true;
        }

        // From here disabled rows are skipped in the direction moved; after a full circle with no
        // selectable row the search stops.
        commandCursor %= count;
        int start = commandCursor;

        // skip rows that cannot be selected, stopping after one full turn
        while ((itemFlags[commandCursor] & 2) != 0
            || (itemFlags[commandCursor] & 1) != 0
            || (itemFlags[commandCursor] & 4) != 0) {
            if (backward != 0) {
                commandCursor = commandCursor + (count - 1);
            } else {
                commandCursor++;
            }

            commandCursor %= count;
            if (commandCursor == start) {
                return;
            }
        }
    }


    private static void setScreen(int screen) {
        if (screen < 0) {
            return;
        }

        int hudTop = -1;
        int hudBottom = -1;

        // Every screen starts from clean row flags and icons; visibleRows -1 later means all rows.
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 0;
        }

        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
            itemIconFrames[i] = -1;
        }

        visibleRows = -1;
        Sprite layer;
        switch (screen) {
            // Question screen: the answers are yesNoItems, the title is the question text, and the
            // cursor starts on the second answer.
            case 4:
                titleTextId = questionId;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 2;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                hasArrows = false;
                arrowXPreset = false;
                showBoxFrame = false;
                showMenuBox = true;
                itemAnchor = 17;
                menuBoxX = 0;
                menuBoxWidth = SCREEN_WIDTH;
                commandCursor = 1;
                commandTable = yesNoItems;
                itemCount = commandTable.length;
                layoutText();
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                titleFont = 0;
                itemFont = 0;
                showMenuCursor = false;
                break;
            case 6:
                commandTable = difficultyItems;
                titleTextId = 65550;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                hudTop = 18;
                hudBottom = 17;
                titleY = 15;
                menuX = 120;
                endY = 95;
                itemAnchor = 17;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                commandCursor = getLastSlot() - 1;
                hasArrows = false;
                arrowXPreset = false;
                showBoxFrame = false;
                showMenuBox = false;
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                titleFont = 0;
                itemFont = 0;
                showMenuCursor = true;
                // The third row stays hidden until stage 0 is open in slot 3, which the unlock
                // screen sets.
                if (!isStageFlagSet(0, 3)) {
                    itemFlags[2] |= 2;
                }

                layer = getSprite(1, 2);
                for (int slot = 1; slot <= 3; slot++) {
                    if (isUnlocked(slot)) {
                        setMenuSheet(slot - 1, layer, 8);
                    }
                }
                break;
            case 3:
                commandTable = optionsMenuItems;
                titleTextId = 65540;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                titleY = 15;
                menuX = 120;
                endY = 75;
                itemAnchor = 17;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                hasArrows = false;
                arrowXPreset = false;
                visibleRows = 5;
                showBoxFrame = false;
                showMenuBox = false;
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                fullRepaint = true;
                titleFont = 0;
                itemFont = 0;
                commandCursor = 1;
                // Labels get bit 4 and the row after each gets bit 8. With {9,-1,27,8,-2,27}, rows
                // 0, 2, 3 and 5 are labels, so only rows 1 and 4, the two toggles, can be
                // selected.
                for (int i = 0; i < commandTable.length; i++) {
                    if (commandTable[i] == 9
                        || commandTable[i] == 8
                        || commandTable[i] == 10
                        || commandTable[i] == 27) {
                        itemFlags[i] |= 4;
                        itemFlags[i + 1] |= 8;
                    }
                }
                showMenuCursor = true;
                break;
            case 2:
                // Difficulty -1 lists stages by number instead of name.
                if (difficulty == -1) {
                    commandTable = stageNumberItems;
                } else {
                    commandTable = stageNameItems;
                }
                titleTextId = 65545;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                hudTop = 18;
                hudBottom = 17;
                titleY = 15;
                menuX = 120;
                endY = 65;
                itemAnchor = 17;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                hasArrows = false;
                arrowXPreset = false;
                visibleRows = 11;
                showBoxFrame = false;
                showMenuBox = false;
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                fullRepaint = true;
                titleFont = 0;
                itemFont = 0;
                showMenuCursor = true;
                break;
            case 7:
                hudTop = -1;
                hudBottom = -1;
                if (difficulty == -1) {
                    commandTable = stageNumberItems;
                } else {
                    commandTable = stageNameItems;
                }
                titleTextId = 65541;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 2;
                titlePalette = 4;
                bgColor = -13148160;
                // The soft-key layout depends on whether the ending opened this screen.
                if (getPreviousState(currentState) == 14) {
                    hudBottom = 19;
                } else {
                    hudTop = 18;
                }
                titleY = 15;
                menuX = 10;
                endY = 75;
                itemAnchor = 20;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                hasArrows = false;
                arrowXPreset = true;
                visibleRows = 8;
                showBoxFrame = false;
                showMenuBox = false;
                prevArrowX = 114;
                nextArrowX = 114;
                commandCursor = visibleRows - 1;
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                titleFont = 0;
                itemFont = 0;
                showMenuCursor = false;
                break;
            case 5:
                menuOrientation = 0;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                hasArrows = false;
                arrowXPreset = false;
                showBoxFrame = false;
                showMenuBox = false;
                itemAnchor = 17;
                // Help pages and scrolling credits share screen 5, laid out by whether credits are
                // rolling.
                if (!creditsRolling) {
                    commandCursor = 0;
                    hudTop = 18;
                    endY = 65;
                    titleY = 15;
                    showTitleBar = true;
                    itemPalette = 2;
                } else {
                    hudBottom = -1;
                    hudTop = -1;
                    endY = 288;
                    showTitleBar = false;
                    titleTextId = -1;
                    itemPalette = 8;
                    if (scrollTextId == 65612) {
                        if (getPreviousState(currentState) == 14) {
                            hudBottom = 19;
                        } else {
                            hudTop = 18;
                        }
                    } else {
                        hudTop = 18;
                    }
                }

                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                titleFont = 0;
                itemFont = 0;
                showMenuCursor = false;
                break;
            case 0:
                commandTable = mainMenuItems;
                titleTextId = 65536;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                titleY = 15;
                menuX = 120;
                endY = 75;
                itemAnchor = 17;
                menuBoxX = 0;
                boxTop = 0;
                menuBoxWidth = SCREEN_WIDTH;
                menuBoxHeight = SCREEN_HEIGHT;
                hasArrows = false;
                arrowXPreset = false;
                showBoxFrame = false;
                showMenuBox = false;
                visibleRows = 11;
                commandCursor = 0;
                showTitleBar = true;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                titleFont = 0;
                itemFont = 0;
                // With no stage past 0 open, row 0 is hidden and the cursor starts on row 1.
                if (findLastOpenStage() == -1) {
                    itemFlags[0] |= 2;
                    commandCursor = 1;
                }
                // The promotion row is hidden while it is not available.
                if (!isPromotionReady()) {
                    for (int i = 0; i < commandTable.length; i++) {
                        if (commandTable[i] == 65547) {
                            itemFlags[i] |= 2;
                        }
                    }
                }
                showMenuCursor = true;
                break;
            case 1:
                commandTable = pauseMenuItems;
                itemCount = commandTable.length;
                titleTextId = -1;
                menuOrientation = 0;
                itemPalette = 2;
                selectedPalette = 3;
                titlePalette = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                menuX = 120;
                menuBoxX = 40;
                menuBoxWidth = 160;
                hasArrows = false;
                arrowXPreset = false;
                showBoxFrame = false;
                showMenuBox = true;
                showTitleBar = false;
                titleBarX = 0;
                titleBarY = 0;
                titleBarWidth = SCREEN_WIDTH;
                titleBarHeight = 30;
                titleFont = 0;
                itemFont = 0;
                commandCursor = 0;
                showMenuCursor = false;
                layoutMenu();
                break;
        }

        menuScreen = screen;
        itemCount = commandTable.length;

        // Screens that set no visible row count show every row.
        if (visibleRows == -1) {
            visibleRows = itemCount;
        }

        needsInit = true;
        resetHud(hudTop, hudBottom);

        // Arrow actors are created only for screens that want them, after the old ones are
        // released.
        if (hasArrows) {
            int iconA;
            int iconB;
            if (menuOrientation == 0) {
                iconA = 2;
                iconB = 3;
                if (!arrowXPreset) {
                    prevArrowX = menuX - 6;
                    nextArrowX = prevArrowX;
                }
                prevArrowY = endY - 5 - 9;
                nextArrowY = endY + visibleRows * 19 + 5 - 9;
            } else {
                iconA = 0;
                iconB = 1;
                prevArrowX = menuX - 45;
                prevArrowY = endY - 6;
                nextArrowX = menuX + 45;
                nextArrowY = prevArrowY;
            }

            releaseActors();
            layer = getSprite(0, 2);
            prevArrow = Actor.create(layer, iconA, prevArrowX, prevArrowY, 0);
            nextArrow = Actor.create(layer, iconB, nextArrowX, nextArrowY, 0);
        }

        // The cursor actor is rebuilt on each screen so it starts in animation 4 at a new spot.
        if (showMenuCursor) {
            if (menuCursor != null) {
                menuCursor.release();
                menuCursor = null;
            }

            menuCursor = Actor.create(getSprite(2, 5), 4, 0, 0, 0);
        }
    }


    private static void processInput()
    {
        // Combo keys are checked on every menu tick, before the confirm guard.
        updateComboInput();
        if (cursorConfirming)
            return;
        // 327712 joins the masks of codes 6, 5 and 53.
        if (isKeyDown(327712) || pendingCommand == 327712)
        {
            pendingCommand = 0;
            // disabled entries ignore the confirm key
            if ((itemFlags[commandCursor] & 2) != 0 || (itemFlags[commandCursor] & 1) != 0 || (itemFlags[commandCursor] & 4) != 0)
                return;
            // A screen with a cursor runs the command on a later tick: this tick only starts the
            // animation and stores the key in pendingCommand.
            if (startCursorConfirm())
            {
                pendingCommand = 327712;
                return;
            }
            if (showMenuCursor)
                menuCursor.setAnimation(4);
            // Row commands by text id: questions 6, 21 and 4 confirm a quit to the menu, a stage
            // restart and leaving the game; 65538 resumes the last slot's stage; 65539 and 65537
            // open slot choice; 2 resumes play.
            switch (commandTable[commandCursor])
            {
                case 65536:
                    questionId = 6;
                    pushState(19);
                    break;

                case 65539:
                    pushState(22);
                    break;

                case 65540:
                    commandTable = optionsMenuItems;
                    pushState(25);
                    break;

                case 65541:
                    titleTextId = 65541;
                    if (difficulty == -1)
                        commandTable = stageNumberItems;
                    else
                        commandTable = stageNameItems;
                    currentSlot = 1;
                    pushState(7);
                    break;

                case 65542:
                    titleTextId = 65599;
                    commandTable = helpMenuItems;
                    pushState(20);
                    break;

                case 65543:
                    showCredits();
                    break;

                case -1:
                    fullRepaint = true;
                    toggleSound();
                    break;

                case 2:
                    replaceState(10);
                    break;

                case 3:
                    questionId = 21;
                    pushState(19);
                    break;

                case 65544:
                    questionId = 4;
                    pushState(19);
                    break;

                case 65537:
                    pushState(22);
                    break;

                case 65547:
                    pushState(8);
                    stopSounds(-1);
                    break;

                case -2:
                    fullRepaint = true;
                    toggleHints();
                    break;

                // The last slot's saved stage is used when there is one, otherwise the highest
                // open stage.
                case 65538:
                    currentSlot = getLastSlot();
                    if (getSlotLevel(currentSlot) >= 0)
                    {
                        startStage(getSlotLevel(currentSlot));
                        break;
                    }
                    startStage(findLastOpenStage());
                    break;

                default:
                    break;
            }
            return;
        }
        // Left and right act only on the toggle rows, with the same confirm-animation delay.
        if (isKeyDown(4240) || isKeyDown(8768) || pendingCommand == 4240 || pendingCommand == 8768)
        {
            if ((commandTable[commandCursor] == -1 || commandTable[commandCursor] == -2 || commandTable[commandCursor] == -3) && startCursorConfirm())
            {
                if (isKeyDown(4240))
                    pendingCommand = 4240;
                else
                    pendingCommand = 8768;
                return;
            }
            if (showMenuCursor)
                menuCursor.setAnimation(4);
            switch (commandTable[commandCursor])
            {
                default:
                    break;

                case -1:
                    fullRepaint = true;
                    toggleSound();
                    break;

                case -2:
                    fullRepaint = true;
                    toggleHints();
                    break;
            }
            pendingCommand = 0;
        }
    }


    private static void layoutViewport()
    {
        int i;
        int k;
        // Full-screen boxes lose 16 pixels on top and sides and the bottom bar's height, then are
        // trimmed to whole cells. Font height 14: 304 - 16 - 24 = 264, trimmed by 280 % 16 = 8 to
        // 256.
        if (menuBoxHeight == SCREEN_HEIGHT)
        {
            k = fonts[0].getHeight() + 5 + 5;
            boxTop += 16;
            menuBoxX += 16;
            menuBoxWidth -= 32;
            menuBoxHeight -= 16;
            menuBoxHeight -= k;
            i = (SCREEN_HEIGHT - k) % 16;
            if (i != 0)
                menuBoxHeight -= i;
        } else
        {
            // snap the box to whole 16 pixel cells, keeping it centred
            k = 16 - menuBoxWidth % 16;
            // Other boxes shrink to whole cells and shift to stay centred: width 150 loses 6
            // pixels and moves 3 right.
            i = 16 - menuBoxHeight % 16;
            if (k != 16)
            {
                k -= 16;
                menuBoxWidth += k;
                menuBoxX -= k >> 1;
            }
            if (i != 16)
            {
                i -= 16;
                menuBoxHeight += i;
                boxTop -= i >> 1;
            }
        }
        // Cells across and down for the frame loops in paintOverlay.
        extraColumns = menuBoxWidth / 16;
        extraRows = menuBoxHeight / 16;
    }


    private static void paintPreviousState()
    {
        // The covered state paints as the background, with its menu rows held back.
        inMenuDraw = true;
        sendStateEvent(stateStack[stackTop], 1);
        inMenuDraw = false;
    }


    private static void releaseActors()
    {
        if (prevArrow != null)
        {
            prevArrow.release();
            prevArrow = null;
            nextArrow.release();
            nextArrow = null;
        }
        if (textLeftArrow != null)
        {
            textLeftArrow.release();
            textLeftArrow = null;
        }
        if (textRightArrow != null)
        {
            textRightArrow.release();
            textRightArrow = null;
        }
        if (menuCursor != null)
        {
            menuCursor.release();
            menuCursor = null;
        }
    }


    public static final boolean startCursorConfirm() {
        // Returns true only when this call starts the confirm animation. It returns false when the
        // animation is already playing or there is no cursor, and the caller then runs the command
        // now.
        if(showMenuCursor) {
            if(menuCursor.animation != 5) {
                menuCursor.setAnimation(5);
                cursorConfirming = true;
                return true;
            } else {
                // confirm animation already playing
                return false;
            }
        }
        return showMenuCursor;
    }


    public static final void showCredits() {
        creditsRolling = true;
        scrollTextId = 65612;
        pushState(20);
    }


    public static final void setMenuSheet(int row, Sprite sprite, int frame) {
        itemIcons[row] = sprite;
        itemIconFrames[row] = frame;
    }


    public static final void drawTextWithArrows(Graphics graphics, byte text[], Sprite sprite, int x, int y, int anchor, Sprite arrowSprite, int leftFrame, int rightFrame){
        // The arrows sit 15 pixels beyond half the text width. They are recreated only when
        // sprite, frame or position change; otherwise the same actors stay.
        int arrowOffset = (sprite.getTextWidth(text) >> 1) + 15;
        int arrowY = y;
        if((anchor & 2) != 0)
            arrowY -= sprite.getHeight() >> 1;
        // arrows on both sides of the text are recreated only when they move or change
        if(textLeftArrow == null || textLeftArrow.sprite != arrowSprite || textLeftArrow.animation != leftFrame || textLeftArrow.x != x - arrowOffset || textLeftArrow.y != arrowY)
        {
            if(textLeftArrow != null)
            {
                textLeftArrow.release();
                textLeftArrow = null;
            }
            if(textLeftArrow == null){
                textLeftArrow = Actor.create(arrowSprite, leftFrame, x - arrowOffset, arrowY, 2, 0);
            }
        }
        if(textRightArrow == null || textRightArrow.sprite != arrowSprite || textRightArrow.animation != rightFrame || textRightArrow.x != x + arrowOffset || textRightArrow.y != arrowY){
            if(textRightArrow != null){
                textRightArrow.release();
                textRightArrow = null;
            }
            if(textRightArrow == null){
                textRightArrow = Actor.create(arrowSprite, rightFrame, x + arrowOffset, arrowY, 2, 0);
            }
        }
        sprite.drawString(graphics, text, x, y, anchor);
    }


    private static void handleHighScoresEvent(int event){
        if(event == 0){
            // Confirm leaves when the ending opened this screen, back when the main menu did.
            if(getPreviousState(currentState) == 14 && isKeyDown(327712) || getPreviousState(currentState) == 6 && isKeyDown(131072)){
                popState();
                return;
            } else {
                if (isKeyDown(8768) || isKeyDown(65568)){
                    if(currentSlot < 3){
                        currentSlot++;
                    } else {
                        currentSlot = 1;
                    }
                    // Right or confirm moves to the next slot and left to the previous, wrapping 1
                    // to 3; the total is summed again for the new slot.
                    recalcTotalScore();
                    rowsDirty = true;
                } else if(isKeyDown(4240)) {
                    if (currentSlot > 1){
                        currentSlot--;
                    } else {
                        currentSlot = 3;
                    }
                    recalcTotalScore();
                    rowsDirty = true;
                } else {
                    tickMenu();
                    return;
                }
            }
        } else if (event == 1) {
            if (fullRepaint || rowsDirty)
                drawBackBuffer(graphics, 0, 0);
            paintScreen();
        } else if (event == 2) {
            setScreen(7);
            recalcTotalScore();
            drawSprite(menuBackground, 0, 124, 118);
        } else if (event == 3) {
            releaseActors();
            redrawAllTiles = true;
        }
    }


    private static void recalcTotalScore() {
        displayedScore = 0;
        for(int i = 0; i < 8; i++) {
            displayedScore += getStageScore(i, currentSlot);
        }
    }


    private static void handlePromotionEvent(int event){
        switch (event) {
        case 0:
            // Once GameCanvas.isFinished reports true, the application ends if GameCanvas.isLoaded
            // also does, and otherwise this state pops.
            if (GameCanvas.isFinished()){
                if(GameCanvas.isLoaded()){
                    midlet.destroyApp(true);
                    break;
                }
                popState();
            }
            break;
        case 2:
            GameCanvas.loadingText = "Loading...";
            GameCanvas.launchRunnable(midlet, gameCanvas);
            // Marks the promotion as opened so the menu badge is no longer created, then saves.
            saveRecord[138] = 1;
            writeSave();
            if (newBadge != null && isPromotionReady()){
                newBadge.release();
                newBadge = null;
            }
        default:
            return;
        case 3:
            break;
        }
    }


    private static boolean isPromotionReady(){
        return GameCanvas.initialize(midlet);
    }


    private static void resetState()
    {
        // The HUD redraws fully, the counts reset, the slot's settings load and nothing is
        // scheduled.
        hudDirtyMask = -1;
        resetStats();
        applyLevelSettings();
        scheduledActionTimer = -1;
    }


    private static void startIntroAndCamera()
    {
        // Player property 0 names an intro cinematic; properties 1 and 2 give a start camera
        // position, used when neither is -1.
        short introId = player.getProperty(0);
        int script;
        script = findCinematic(introId);
        if (script != -1)
        {
            startCinematic(script);
            playerCinematicActive = true;
        } else
        {
            player.resetProperty();
        }
        short startX = player.getProperty(1);
        short startY = player.getProperty(2);
        if (startX != -1 && startY != -1)
            setCameraClamped(startX, startY);
    }


    private static void updateObjectsAndPlayer()
    {
        // Order: all actors prepare, visible actors finish their update, then the player moves and
        // animates.
        Actor.prepareAll();
        updateVisibleActors();
        player.update();
        player.updateAnimation();
        player.lateUpdate();
    }


    private static void handlePlayEvent(int event)
    {
        // Taken before the tick, so a cinematic started during this tick is handled on the next
        // one.
        boolean cinematicRunning = isCinematicRunning();
        if (event == 0)
        {
            if (state > 0)
                state--;
            // While a cinematic can be skipped, the key of mask 131072 skips it and the soft-key
            // label changes.
            if(cinematicSkippable && !skippingCinematic) {
                if(isKeyDown(131072)){
                    skippingCinematic = true;
                } else if (isKeyDown(262144)){
                    openPauseMenu();
                    return;
                }
                resetHud(15, -1);
                setBanner(-1, -1);
            } else {
                resetHud(-1, -1);
                setBanner(-1, -1);
                if(isKeyDown(262144)){
                    openPauseMenu();
                    return;
                }
            }
            hudVisible = true;
            clampCamera();
            if (snapCamera)
            {
                updateCamera(false);
                snapCamera = false;
            }
            // Objects spawn before the visible list is built, so a new actor is drawn in the same
            // tick.
            updateNearbyObjects();
            collectVisibleActors();
            if (isScreenChanging())
                stepTransition();
            // While text waits for a key, the rest of the tick stops: no cinematics, actors or
            // camera.
            if (updateText())
                return;
            // Cheat bit 4 finishes the stage and bit 2 grants a life, each once.
            if ((cheatFlags & 4) != 0 && !isCinematicRunning()){
                chooseNextScreen();
                cheatFlags &= ~4;
                return;
            }
            if ((cheatFlags & 2) != 0){
                cheatFlags &= ~2;
                setSetting(5, getSetting(5) + 1, false);
            }
            // Skipping runs every remaining cinematic step at once; a queued cinematic then
            // starts, and only when none is left does the skip end and the text close.
            if (cinematicRunning)
            {
                if (skippingCinematic)
                {
                    // The loop ends when the cinematics finish or pause on a wait.
                    while (isBusy()){
                        updateCinematics();
                    }
                    if (!startQueuedCinematic()){
                        skippingCinematic = false;
                        closeText();
                    }
                } else {
                    updateCinematics();
                    startQueuedCinematic();
                }
            } else
            {
                updateAction();
                levelStats[10]++;
            }
            // The shake cycles through shakeOffsets backwards as the timer falls.
            if (shakeTimer > 0)
            {
                shakeTimer--;
                shakeOffsetY = shakeOffsets[shakeTimer % shakeOffsets.length];
            } else
            {
                shakeOffsetY = 0;
            }
            // A scrolling text box (type 3) freezes actors and the camera.
            if (shownText == null || textBoxType != 3)
            {
                Actor.tickAll();
                updateObjectsAndPlayer();
                if (!snapCamera)
                    updateCamera(true);
            }
            // A stage change asked for by a cinematic runs at the end of the tick.
            if (requestedStage != stageIndex)
            {
                startStage(requestedStage);
                return;
            }
        }
        else if (event == 1){
            // Paint order: HUD, world, energy bar, the target's health bar, fade bars, text and
            // bottom bar.
            clampCamera();
            drawHud();
            if (shownText == null || textBoxType != 3)
            {
                repaintRegion(getScreenX(0), getScreenY(0, true));
                drawWorld();
            }
            if (getSetting(2) > 0)
                drawEnergyBar();
            // The health bar shows only without a pending transition, for a focus actor on a
            // switched stage or flagged 0x20 and not in action 30, and only in the play state.
            if (!hasPendingTransition() && focusActor != null && (isFlagSet(stageIndex) || (focusActor.flags & 0x20) != 0 && focusActor.action != 30) && currentState == 10){
                int health = focusActor.params[2];
                // health bar of the current target
                drawMeter(79, 280, 158, 12, focusActor.getHealth(), health);
                setClipForMap(graphics);
                Sprite sprite;
                int frame;
                sprite = focusActor.sprite;
                if (focusActor.type == 43)
                    frame = 13;
                else
                if (focusActor.type == 66){
                    frame = 19;
                } else {
                    frame = 14;
                }
                sprite.drawAnimFrame(graphics, frame, 0, 20, 292, 0, 0, 0);
            }
            cameraSpeedX = 0;
            cameraSpeedY = 0;
            drawFade();
            drawTextWindow();
            drawBottomBar();
            return;
        }
        else if (event == 4){
            stopSounds(-1);
            processSoundQueue();
            return;
        } else if (event == 5){
            openPauseMenu();
            return;
        } else if (event == 2){
            setBanner(-1, -1);
        }
    }


    static final void clampCamera(){
        // Parallax example: stage 0, layer 0 uses 1/16 across, so camera x 1720 gives layer x 120
        // + 1600 / 16 = 220.
        cameraX = clamp(cameraX, 120, mapWidth - 120);
        cameraY = clamp(cameraY, 130, mapHeight - 130);
        // the first two layers scroll with their own parallax factors
        for (int i = 0; i < 4; i++)
        {
            int layerX = cameraX;
            int layerY = cameraY;
            if (i < 2){
                int base = stageIndex * 8 + (i << 2);
                int numX = cameraScale[base + 0];
                int denX = cameraScale[base + 1];
                layerX = 120 + ((cameraX - 120) * numX) / denX;
                layerX = clamp(layerX, 120, mapWidth - 120);
            }
            if (i < 2){
                int base = stageIndex * 8 + (i << 2);
                int numY = cameraScale[base + 2];
                int denY = cameraScale[base + 3];
                layerY = 130 + ((cameraY - 130) * numY) / denY;
                layerY = clamp(layerY, 130, mapHeight - 130);
            }
            layerCameraPos[i][0] = layerX;
            layerCameraPos[i][1] = layerY;
        }
    }


    static final int layerCameraX(int i){
        if (i >= 4 || i < 0){
            return cameraX;
        }
        return layerCameraPos[i][0];
    }


    static final int layerCameraY(int i){
        if (i >= 4 || i < 0){
            return cameraY;
        }
        return layerCameraPos[i][1];
    }


    static final void collectVisibleActors(){
        if (visibleActors == null)
            visibleActors = new Actor[64];
        visibleCount = 0;
        for (int i = 0; i < actorCount; i++)
        {
            boolean visible = false;
            Actor actor = actors[i];
            actor.update();
            // Actors from level records (layer below 9999) use the priority set by
            // updateNearbyObjects; the others must be flagged 0x20 and near enough, or take part
            // in a running cinematic.
            if (actor.layer < 9999)
            {
                visible = actor.priority <= 1;
            } else
            {
                actor.updateAnimation();
                if ((actor.flags & 0x20) != 0 && (actor.priority <= 1 || (actor.flags & 0x20010) != 0))
                    visible = true;
                else
                if (isCinematicRunning() && isInCinematic(actor))
                    visible = true;
            }
            if (visible)
                visibleActors[visibleCount++] = actor;
        }
    }


    static final void updateVisibleActors(){
        for (int i = 0; i < visibleCount; i++)
            visibleActors[i].lateUpdate();
    }


    static final void drawActorGroup(int group){
        for (int i = 0; i < visibleCount; i++)
        {
            Actor actor = visibleActors[i];
            // Only actors flagged 0x80 draw, and a negative group draws all of them.
            if ((actor.flags & 0x80) != 0 && (group < 0 || group == actor.group))
                visibleActors[i].drawInWorld();
        }
    }


    private static void handleLifeLostEvent(int event){
        switch (event){
        case 0:
            // The bars close first (target 152, half the screen); then the level restarts from the
            // checkpoint while lives remain, else the game is over.
            if (!isScreenChanging()){
                if (player.getLives() > 0){
                    resetGame();
                    replaceState(10);
                } else {
                    replaceState(15);
                }
            }
            stepTransition();
            return;
        case 1:
            drawFade();
            return;
        case 2:
            letterboxTarget = 152;
            return;
        case 3:
            resetKeys();
            return;
        default:
            return;
        }
    }


    public static final void resetGame()
    {
        // Object and flag state go back to the checkpoint nibbles, settings and counts are
        // restored, and actors are cleared so nearby objects respawn from their records.
        Actor.resetAll();
        scheduledActionTimer = -1;
        revertNibbles(objectStates, objectStates.length);
        revertNibbles(flagBytes, flagBytes.length);
        restoreCheckpoint();
        Actor.clearAll();
        Actor.activeCount = 0;
        clearDirtyFlags();
        if (frontStates != null)
        {
            for (int i = 0; i < frontStates.length; i++)
                frontStates[i] = 0;
        }
        restoreCamera();
        player.reset();
        clearAll();
        letterboxTarget = 0;
        resetHud(-1, -1);
    }


    private static void drawTextBox()
    {
        // Type 3 draws the whole text at the scroll offset; the others draw one page.
        int layout[] = textBoxLayouts[textBoxType];
        Sprite font = fonts[layout[0]];
        int lines;
        int y;
        if (textBoxType == 3)
        {
            lines = textLineCount;
            y = endY + textScrollY;
        } else
        {
            int remaining = textLineCount - textFirstLine;
            // A page never leaves a single line for the next one: with 3 lines per page and 4
            // left, this page shows 2 and the next 2.
            lines = layout[6] < remaining ? layout[6] : remaining;
            if (remaining - lines == 1)
                lines--;
            y = layout[3];
        }
        font.setPalette(layout[1]);
        int x = layout[2];
        if (textBoxType == 3)
            graphics.setClip(0, 35, SCREEN_WIDTH, 234);
        textLinesShown = font.drawTextWrapped(graphics, shownText, x, y, layout[7], layout[4], textFirstLine, lines);
    }


    private static void drawTextWindow()
    {
        if (shownText == null)
            return;
        // The top box is redrawn only when its text changed.
        if (!textDirty && textBoxType == 2)
            return;
        textDirty = false;
        if (textBoxType == 2)
        {
            graphics.setClip(0, 0, SCREEN_WIDTH, 64);
            drawGradient(graphics, 0, 0, SCREEN_WIDTH, 64, 0, 0, false, false);
            graphics.setColor(9291327);
            graphics.drawLine(0, 5, SCREEN_WIDTH, 5);
            graphics.setColor(9291327);
            graphics.drawLine(0, 61, SCREEN_WIDTH, 61);
            // each portrait entry holds sprite group, sprite index and animation
            int entry = textScripts[textScriptId][textScriptPos + 1] * 3;
            int sheet = portraits[entry + 0];
            int index = portraits[entry + 1];
            int anim = portraits[entry + 2];
            Sprite portrait;
            if (sheet >= 0 && index >= 0 && anim >= 0 && (portrait = getSprite(index, sheet)) != null)
                portrait.drawAnimFrame(graphics, anim, 0, 27, 60, 0, 0, 0);
        }
        drawTextBox();
    }


    private static boolean updateText()
    {
        if (shownText == null)
            return false;
        // The confirm key skips a page whenever actors allow it.
        if (isKeyDown(327712) && Actor.isSkippable())
        {
            nextTextPage();
            pageTimer = pageDelay;
            resetKeys();
        }
        if (textBoxType == 3)
        {
            // Scrolling text moves up 4 pixels a tick and advances once the drawn lines have
            // passed the top at y 35.
            textScrollY -= 4;
            int lineH = fonts[textBoxLayouts[3][0]].lineHeight;
            if (endY + textScrollY <= textLinesShown * -lineH + 35)
            {
                nextTextPage();
                pageTimer = pageDelay;
            }
        } else if (pageTimer > 0)
        {
            // Timed pages advance when the timer reaches 0, then the timer restarts.
            pageTimer--;
            if (pageTimer == 0)
            {
                nextTextPage();
                pageTimer = pageDelay;
            }
        } else if (isKeyDown(327712))
        {
            nextTextPage();
            resetKeys();
        }
        // Reaching the script's negative end entry closes the text.
        if (textScripts[textScriptId][textScriptPos] <= -1 || shownText == null)
            closeText();
        // True only for untimed text still shown, which makes the play tick wait.
        if (shownText != null && pageTimer <= 0)
            return true;
        return false;
    }


    public static final void resetTextScroll()
    {
        // Scrolling text starts again from the bottom, and every box redraws.
        if (textBoxType == 3)
            endY = 269;
        textDirty = true;
    }


    public static final void showText(int script, int delay, int boxType)
    {
        textScriptId = script;
        pageTimer = delay;
        pageDelay = delay;
        textBoxType = boxType;
        // -2 so that nextTextPage's step of 2 lands on the first pair.
        textScriptPos = -2;
        textFirstLine = 0;
        textLineCount = 0;
        textLinesShown = 0;
        // Scrolling text blacks the screen with full-height bars while it runs.
        if (boxType == 3)
        {
            endY = 269;
            textScrollY = 0;
            setFade(304);
        }
        nextTextPage();
    }


    public static final boolean isTextShown()
    {
        if (shownText != null)
            return true;
        return false;
    }


    public static final boolean isTopTextShown()
    {
        if (isTextShown() && textBoxType == 2)
            return true;
        return false;
    }


    public static final void closeText()
    {
        // Closing the top box redraws the HUD under it; closing scroll text opens the bars, fading
        // for script 33.
        if (textBoxType == 2)
        {
            hudDirtyMask = -1;
        } else if (textBoxType == 3)
        {
            if (textScriptId == 33)
                letterboxMode = 1;
            letterboxTarget = 0;
        }
        shownText = null;
        textBoxType = -1;
    }


    public static final void nextTextPage()
    {
        textDirty = true;
        // Pages within the same text come first; only after the last page does the script move to
        // its next pair.
        if (textFirstLine + textLinesShown < textLineCount)
        {
            textFirstLine += textLinesShown;
            return;
        }
        // script entries are pairs of text id and portrait id
        textScriptPos += 2;
        shownText = null;
        if (textScripts[textScriptId][textScriptPos + 0] >= 0)
            shownText = getLevelBytes(textScripts[textScriptId][textScriptPos + 0]);
        if (shownText != null)
        {
            int layout[] = textBoxLayouts[textBoxType];
            Sprite font = fonts[layout[0]];
            textLineCount = font.wrapText(shownText, 0, font.getTextLength(shownText) - 1, layout[4], Sprite.lineBreaks);
            textFirstLine = 0;
            textLinesShown = 0;
        }
    }


    public static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, boolean mirrored,
            boolean horizontal)
    {
        // Equal colors give one solid fill.
        if (fromColor == toColor)
        {
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            return;
        }
        int start;
        int end;
        int turn;
        int length;
        if (horizontal)
        {
            start = x;
            end = x + width;
            // Not mirrored, the direction never turns; mirrored, the step reverses after the
            // midpoint.
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else
        {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor & 0xff;
        // per line colour steps in 7 bit fixed point
        int redStep = ((toColor >> 16 & 0xff) - red << 7) / length;
        int greenStep = ((toColor >> 8 & 0xff) - green << 7) / length;
        int blueStep = ((toColor & 0xff) - blue << 7) / length;
        int redAcc = red << 7;
        int greenAcc = green << 7;
        int blueAcc = blue << 7;
        for (int pos = start; pos < end; pos++)
        {
            if (pos > turn)
            {
                turn = end;
                redStep = -redStep;
                greenStep = -greenStep;
                blueStep = -blueStep;
            }
            graphics.setColor(0xff000000 | redAcc >> 7 << 16 | greenAcc >> 7 << 8 | blueAcc >> 7);
            if (horizontal)
                graphics.fillRect(pos, y, 1, height);
            else
                graphics.fillRect(x, pos, width, 1);
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
        }
    }


    private static boolean isScreenChanging()
    {
        // A transition is running while the bars have not reached their target.
        if (letterboxHeight != letterboxTarget)
            return true;
        return false;
    }


    private static void setFade(int level)
    {
        letterboxHeight = level;
        letterboxTarget = level;
    }


    public static final boolean hasPendingTransition()
    {
        if (letterboxHeight != 0)
            return true;
        return false;
    }


    private static void stepTransition()
    {
        if (letterboxTarget == letterboxHeight)
            return;
        // Mode 1 fades over 12 frames, then jumps to the target height.
        if (letterboxMode == 1)
        {
            updateFadeBuffer(fadeFrame, 12, -16777216);
            fadeFrame++;
            if (fadeFrame > 12)
            {
                letterboxMode = 0;
                letterboxHeight = letterboxTarget;
                fadeFrame = 0;
            }
            if (letterboxTarget <= 43)
            {
                hudDirtyMask = -1;
                return;
            }
        } else if (letterboxMode == 0)
        {
            int diff;
            // Mode 0 slides 10 pixels a tick and snaps within 10: from 0 to 152 it takes 15 ticks
            // to reach 150, then one more.
            if ((diff = letterboxTarget - letterboxHeight) > -10 && diff < 10)
                letterboxHeight = letterboxTarget;
            else
                letterboxHeight += diff > 0 ? 10 : -10;
            if (diff < 0)
                hudDirtyMask = -1;
        }
    }



    private static void drawFade() {
        // Bars of height 0 draw nothing.
        if (letterboxHeight <= 0) return;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (letterboxMode == 1) {
            if (fadeFrame == 0) {
                graphics.setColor(0);

                graphics.fillRect(0, 0, SCREEN_WIDTH, letterboxHeight);
                graphics.fillRect(0, SCREEN_HEIGHT - letterboxHeight, SCREEN_WIDTH, letterboxHeight);
            }
            // In fade mode the band between the target and current heights gets the tiled alpha
            // block; the target part stays solid black.
            int top = letterboxTarget;
            int topEnd = letterboxHeight;
            int bottomY = SCREEN_HEIGHT - letterboxHeight;
            int bottomEnd = SCREEN_HEIGHT - letterboxTarget;
            drawTiled(0, top, SCREEN_WIDTH, topEnd - top);
            drawTiled(0, bottomY, SCREEN_WIDTH, bottomEnd - bottomY);

            if (letterboxTarget != 0) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, letterboxTarget);
                graphics.fillRect(0, SCREEN_HEIGHT - letterboxTarget, SCREEN_WIDTH, letterboxTarget);
            }
        } else if (letterboxMode == 0) {
            // Under the top text box the upper bar is not drawn.
            graphics.setColor(0);
            if (!isTopTextShown()) graphics.fillRect(0, 0, SCREEN_WIDTH, letterboxHeight);

            graphics.fillRect(0, SCREEN_HEIGHT - letterboxHeight, SCREEN_WIDTH, letterboxHeight);
        }
    }


    static final void updateFadeBuffer(int step, int total, int color) {

        if (colorTable == null) {
            colorTable = new int[1140 << 1];
        }
        if (step == 0) {
            fillArray(colorTable, color);
        }
        // Alpha falls from 255 at step 0 to 0 at the final step; step 6 of 12 gives 128.
        int alpha = 255 - (255 * step / total);
        setAlphaChannel(colorTable, alpha);
    }


    static final void drawTiled(int x, int y, int width, int height) {

        if (colorTable == null) {
            return;
        }
        graphics.setClip(x, y, width, height);

        // the 60x38 buffer is stamped over the area
        int col_x = x, curH, curW, sy, copyW;
        // The 60x38 block is stamped over the area, with the right and bottom parts cut to fit.
        for (curW = width; curW > 0; curW -= 60, col_x += 60) {
            curH = height;
            sy = y;
            while (curH > 0) {
                copyW = curW < 60 ? curW : 60;
                int h = curH < 38 ? curH : 38;
                graphics.drawRGB(colorTable, 0, 60, col_x, sy, copyW, h, true);
                curH -= 38;
                sy += 38;
            }
        }
    }



    static final void fillArray(int[] array, int color) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = color;
        }
    }


    static final void setAlphaChannel(int[] pixels, int alpha) {

        int length = pixels.length;

        for (int i = 0; i < length; i++) {
            int pixel = pixels[i];

            // The low 24 bits keep the color and the new alpha goes in the top byte.
            int originalColor = pixel & ((1 << 24) - 1);
            int newAlpha = alpha & ((1 << 8) - 1);

            pixels[i] = originalColor | (newAlpha << 24);
        }
    }


    private static void drawHud() {
        // The top text box covers the HUD, so nothing is drawn under it.
        if (isTopTextShown()) return;
        graphics.setClip(0, 0, SCREEN_WIDTH, 43);
        // Only a full invalidation clears the whole strip; otherwise each part clears its own
        // area.
        if (hudDirtyMask == -1) clearRegion(0, 0, SCREEN_WIDTH, 43);

        updateSpawnPopup();
        if (isDirty(0)) drawCoins();
        if (isDirty(3) || isDirty(7)) drawHealth();
        if (isDirty(5)) drawLives();
        if (isDirty(1)) drawItems();

        hudDirtyMask = 0;
    }


    private static void drawCoins() {
        int coinCount = getSetting(0);
        // Coins show as two digits from text 24, with the icon text 29 in front.
        clearRegion(196, 13, 34, 30);
        fonts[1].drawString(graphics, getLevelBytes(29), 196, 18, 0);
        Sprite.setNumberParam(coinCount / 10, 0);
        Sprite.setNumberParam(coinCount % 10, 1);
        fonts[1].drawString(graphics, getLevelBytes(24), 207, 13, 0);
    }


    private static void drawHealth() {
        // Each heart icon is 2 points of setting 7: full, half (frame 23) or empty (frame 3) by
        // setting 3. At maximum 10 and current 7, hearts 1 to 3 are full, heart 4 half and heart 5
        // empty.
        int count = getSetting(7);
        clearRegion(57, 1, 78, 24);
        int index = 0;
        int slot = 0;

        Sprite icons = getSprite(1, 2);
        int limit = getSetting(3) - (ammo * 2);

        while (index < count) {
            int frame;
            if (index < limit) {
                if (index + 1 < limit) {
                    frame = 2;
                } else {
                    frame = 23;
                }
            } else {
                frame = 3;
            }
            int x, y;
            // Six hearts per row; the second row moves 6 pixels right and 12 down.
            if (slot < 6) {
                x = 57 + (slot * 13);
                y = 1;
            } else {
                x = 63 + ((slot - 6) * 13);
                y = 13;
            }

            icons.drawFrame(graphics, frame, x, y, 0, 0, 0);

            index += 2;
            slot++;
        }
    }


    private static void drawLives() {
        clearRegion(68, 26, 13, 12);
        // Lives show through text 22 with setting 5 as parameter 0.
        fonts[1].drawString(graphics, getLevelBytes(29), 68, 28, 0);
        Sprite.setNumberParam(getSetting(5), 0);
        clearRegion(82, 25, 25, 20);
        fonts[1].drawString(graphics, getLevelBytes(22), 82, 25, 0);
    }


    private static void drawItems() {
        int itemFlags = getSetting(1);
        // All three item bits together show one combined icon; otherwise each piece shows as owned
        // or missing.
        if ((itemFlags & 1) != 0 && (itemFlags & 2) != 0 &&
                (itemFlags & 4) != 0) {
            clearRegion(136, 1, 32, 39);
            Sprite icons = getSprite(1, 2);

            icons.drawFrame(graphics, 10, 144, 1, 0, 0, 0);
        } else {
            clearRegion(136, 1, 32, 39);
            Sprite icons = getSprite(1, 2);
            if ((itemFlags & 1) != 0) {
                icons.drawFrame(graphics, 4, 144, 1, 0, 0, 0);
            } else {
                icons.drawFrame(graphics, 7, 144, 1, 0, 0, 0);
            }
            if ((itemFlags & 2) != 0) {
                icons.drawFrame(graphics, 5, 136, 16, 0, 0, 0);
            } else {
                icons.drawFrame(graphics, 8, 136, 16, 0, 0, 0);
            }
            if ((itemFlags & 4) != 0) {
                icons.drawFrame(graphics, 6, 145, 26, 0, 0, 0);
            } else {
                icons.drawFrame(graphics, 9, 145, 26, 0, 0, 0);
            }
        }
    }


    private static void drawBanner() {
        fonts[0].setPalette(3);
        fonts[0].drawString(graphics, getLevelBytes(60), 120, 299, 33);
    }


    private static void updateSpawnPopup() {
        Actor popup = null;

        // Example: setting 3 is 7, ammo 0: ammo becomes 1, index 7 - 2 = 5, heart slot 2, so the
        // popup appears at x 89, y 14.
        if ((flags & 8) != 0 ||
                (ammo > 0 && effects[3] == null)) {
            ammo = getSetting(3) % 2 - ammo;
            int index;
            if (ammo != 0) {
                index = getSetting(3) - ammo * 2;
            } else {
                index = getSetting(3) - 1;
            }
            int x, y;
            if (index / 2 < 6) {
                x = 57 + (index / 2 * 13) + 6;
                y = 1;
            } else {
                x = 63 + ((index - 12) / 2 * 13) + 6;
                y = 13;
            }

            effects[3] = Actor.create(getSprite(10, 2), 19, x, y + 13,
                    2, 401408);
            flags &= ~8;

        }

        // While the popup plays, the health area is redrawn under it every tick; when it ends the
        // actor is released.
        if ((popup = effects[3]) != null) {
            if (popup.isAnimationOver() || (popup.flags & 0x1000) != 0) {
                clearBehindActor(popup);
                hudDirtyMask = hudDirtyMask | (1 << 3);
                effects[3].release();
                effects[3] = null;
            } else {
                hudDirtyMask = hudDirtyMask | (1 << 3);
                clearBehindActor(popup);
            }
        }
    }


    private static void clearBehindActor(Actor actor) {
        // Clears the area of the actor's current frame, centred on x with its bottom at y.
        computeBounds(actor.sprite, actor.animation, actor.animStep);
        clearRegion(actor.x - (boundsBuffer[2] >> 1),
                actor.y - boundsBuffer[3], boundsBuffer[2], boundsBuffer[3]);
    }


    private static void clearRegion(int x, int y, int width, int height) {
        // The HUD background is redrawn only inside the clip from two frames of sheet 1 of group
        // 2.
        graphics.setClip(x, y, width, height);
        getSprite(1, 2).drawFrame(graphics, 0, 20, 0, 0, 0, 0);
        getSprite(1, 2).drawFrame(graphics, 1, 0, 0, 0, 0, 0);
    }


    private static void drawEnergyBar() {
        drawProgressBar(60, 45, 120, 11, getSetting(2), Actor.MAX_ENERGY, -16711936, -1);
    }


    private static void applyLevelSettings() {
        // Setting 7 goes before setting 3 so the cap for current health is updated before setting
        // 3 is clamped to it.
        setSetting(7, getSlotHealth(currentSlot), false);
        setSetting(5, getSlotLives(currentSlot), false);
        setSetting(1, getStagePieces(stageIndex, currentSlot), false);
        setSetting(3, getSetting(7), false);
        setSetting(0, getSlotCoins(currentSlot), false);
        flags = 0;
    }


    static final void applyPowerUp(int kind) {
        switch (kind) {
            // Kind 1 adds a life, kind 2 raises the health maximum by the slot's step, and each
            // sets its bit in flags; kind 2 plays effect 12, any other kind effect 8.
            case 1:
                setSetting(5, getSetting(5) + 1, false);
                flags |= 1 << kind;
                break;
            case 2:
                setSetting(7, getSetting(7) + scaleBy(1, false), false);
                flags |= 1 << kind;
                break;
            case 3:
                flags |= 1 << kind;
                break;
            default:
                break;
        }

        if (kind == 2) {
            playEffect(12);
        } else {
            playEffect(8);
        }
    }


    static final void setSetting(int id, int value, boolean fromPickup) {
        // The limit pair for setting id n starts at entry 2n.
        int pair = id << 1;

        // Reaching 100 coins from a pickup gives a life and resets the coins to 0.
        if (fromPickup && id == 0 && value == 100) {
            player.spawn(getSprite(2, 2), 1, 0, player.x, player.y, 2,
                    40960);
            player.effectSprite.play(31, player.x, player.y, 2,
                    40960);

            applyPowerUp(1);
            value = 0;
        }

        // clamp to the setting's min/max pair
        int clamped = clamp(value, settingLimits[pair++],
                settingLimits[pair]);
        // Setting 7 is the health maximum, stored as the max of setting 3.
        if (id == 7) {
            settingLimits[7] = clamped;
        }
        if (clamped != settings[id]) {
            hudDirtyMask = hudDirtyMask | (1 << id);
            settings[id] = clamped;
        }
        // Collecting the third item (value 7) raises the health maximum and opens the
        // heart-container screen.
        if (fromPickup && id == 1 && clamped == 7) {
            applyPowerUp(2);
            menuScreen = -1;
            pushState(23);
        }
    }


    static final int getSetting(int index) {
        return settings[index];
    }


    static final boolean isDirty(int index) {
        return (hudDirtyMask & (1 << index)) != 0;
    }


    static final void decrementCounter() {
        // Stops at 0; a cheat may leave it at -1.
        if (settings[6] > 0) {
            settings[6]--;
        }
    }


    static final int scaleBy(int value, boolean forDamage) {
        // Example: slot 3 multiplies damage by 4.
        if (forDamage) {
            return value * damageScale[currentSlot - 1];
        } else {
            return value * healthStep[currentSlot - 1];
        }
    }


    private static void handleHeartContainerEvent(int event) {
        switch (event) {
            case 0:
                if (isKeyDown(262144)) {
                    openPauseMenu();
                    return;
                }

                // Only layer 14 animates while the refill plays.
                Actor.tick(14);
                // Every 3 ticks one more heart fills, with a popup over it, and current health
                // rises to that heart if lower. With maximum 18 there are 9 steps.
                if (--refillDelay <= 0) {
                    if (++refillStep >= getSetting(7) / 2) {
                        if (effects[3] != null &&
                                (effects[3].isAnimationOver() ||
                                        (effects[3].flags & 0x1000) != 0)) {
                            effects[3].release();
                            effects[3] = null;
                        }
                    } else {
                        int x, y;
                        if (refillStep < 6) {
                            x = 57 + (refillStep * 13) + 6;
                            y = 14;
                        } else {
                            x = 63 + ((refillStep - 6) * 13) + 6;
                            y = 26;
                        }

                        effects[3] = Actor.create(getSprite(10, 2), 19, x, y, 14,
                                401408);

                        if (getSetting(3) <= refillStep * 2) {
                            setSetting(3, refillStep * 2 + scaleBy(1, false),
                                    false);
                        }
                        refillDelay = 3;
                    }
                }

                if (effects[2] != null && (effects[2].isAnimationOver() ||
                        (effects[2].flags & 1 << 12) != 0)) {
                    effects[2].release();
                    effects[2] = null;
                }

                // The screen closes once both popups are gone.
                if (effects[2] == null && effects[3] == null) {
                    popState();
                }
                return;

            case 1:
                // The HUD is drawn in full every paint here; the item icon is skipped while its
                // actor is shown.
                clearRegion(0, 0, SCREEN_WIDTH, 43);
                drawCoins();
                drawHealth();
                drawLives();
                if (effects[2] == null) {
                    drawItems();
                }
                Actor.drawLayer(14);
                return;

            case 2:
                refillStep = 0;
                effects[2] = Actor.create(getSprite(1, 2), 0, 148, 38,
                        14, 401408);
                effects[3] = Actor.create(getSprite(10, 2), 19, 63, 14,
                        14, 401408);
                refillDelay = 3;
                return;

            case 3:
                hudDirtyMask = -1;
                if (effects[3] != null) {
                    effects[3].release();
                    effects[3] = null;
                }
                if (effects[2] != null) {
                    effects[2].release();
                    effects[2] = null;
                }
                // Leaving fills current health to the new maximum.
                setSetting(3, getSetting(7), false);
                return;

            case 5:
                openPauseMenu();
                return;
        }
    }


    private static void handleGameOverEvent(int event) {
        switch (event) {
            case 0:
                // After 60 ticks or a key, the question pushed on top asks to retry; its exit sets
                // questionAnswered, read on the next tick.
                if (!questionAnswered) {
                    if (stateTicks >= 60 || anyKeyDown()) {
                        Actor.stopAll();
                        fullRepaint = true;
                        pushState(19);
                    }
                    Actor.tick(11);

                } else {
                    // The first answer reloads the stage; the other returns to the main menu.
                    questionAnswered = false;
                    if (questionAnswer == 0) {
                        reloadStage();
                    } else {
                        commandCursor = 0;
                        resetAll();
                        enterMainMenu();
                    }
                }
                return;

            case 1:
                fillScreen(0);
                if (!inMenuDraw && !questionAnswered) {
                    byte[] bytes = getLevelBytes(65626);
                    fonts[0].setPalette(3);
                    fonts[0].drawString(graphics, bytes, 120, 76, 17);
                    // The picture depends on the player kind; kind 0 adds an animated actor on
                    // layer 11.
                    if (player.kind == 0) {
                        player.sprite.drawAnimFrame(graphics, 52, 0, 120, 228, 0, 0, 0);
                        Actor.drawLayer(11);
                    } else {
                        player.sprite.drawAnimFrame(graphics, 7, 0, 120, 228, 0, 0, 0);
                    }
                }
                return;
            case 2:
                // Lives reset to 2 in the last slot, and question 21 is the one asked.
                resetLives();
                questionId = 21;
                questionAnswered = false;
                if (player.kind == 0) {
                    Sprite icons = getSprite(10, 2);
                    Actor.create(icons, 10, 120, 228, 11, 1 << 17);
                }
                return;
        }
    }


    public static final void handleHardUnlockedEvent(int event) {
        switch (event) {
            case 0:
                // Any key closes the screen.
                if (GameCanvas2.anyKeyDown()) {
                    GameCanvas2.popState();
                    return;
                }
                break;
            case 1:
                fillScreen(0);

                fonts[0].setPalette(8);
                fonts[0].drawString(graphics, getLevelBytes(42), 120, 40, 3);
                hudSprite.drawFrame(graphics, 11, 20, 50, 0, 0, 0);
                cancelSprite.drawFrame(graphics, 2, 220, 56, 1, 0, 0);
                fonts[0].setPalette(8);
                fonts[0].drawTextWrapped(graphics, getLevelBytes(44), 120, 147, 16777219, 230, 0, -1);
                fonts[0].setPalette(8);
                fonts[0].drawTextWrapped(graphics, getLevelBytes(43), 120, 187, 16777219, 230, 0, -1);
                GameCanvas2.drawBlinkingText(6, 120, 299, 33, 0, 0, 3);
                return;
            case 2:
                try {
                    GameCanvas2.openArchive("/6");
                    hudSprite = GameCanvas2.loadSprite(0, false, true, 0);
                    cancelSprite = GameCanvas2.loadSprite(1, false, true, 0);
                    GameCanvas2.closeArchive();
                } catch (Exception exception) {
                    // empty catch block
                }
                // Opens stage 0 in slot 3, which unhides the third difficulty row.
                GameCanvas2.setStageFlag(0, 3);
                // Hints are turned off and saved when they were on.
                if (GameCanvas2.hintsOn) {
                    GameCanvas2.toggleHints();
                    GameCanvas2.storeOptions();
                    return;
                }
                break;
            case 3:
                hudSprite = null;
                cancelSprite = null;
        }
    }


    public static final void handleEndingEvent(int event) {
        // The counter grows on every event, paints included.
        timer++;
        switch (event) {
            case 0:
                switch (scenePhase) {
                    case 0:
                        // Phase 0 waits for a key after 24 counts or goes on alone after 60. The
                        // unlock screen appears once, after finishing with last slot 2.
                        if (anyKeyDown() && timer > 24 || timer > 60) {
                            scenePhase += 1;
                            if (GameCanvas2.getLastSlot() != 2 || GameCanvas2.isStageFlagSet(0, 3)) {
                                scenePhase+=1;
                                break;
                            }
                            GameCanvas2.pushState(13);
                            return;
                        }
                        break;
                    case 1:
                        scenePhase += 1;
                        break;
                    case 2:
                        scenePhase += 1;
                        // Each later phase pushes one screen and continues when it pops back:
                        // results, high scores, then credits.
                        pushState(24);
                        break;
                    case 3:
                        scenePhase += 1;
                        pushState(7);
                        break;
                    case 4:
                        fonts[0].lazyCache = true;
                        scenePhase += 1;
                        showCredits();
                        break;
                    case 5:
                        scenePhase += 1;
                        break;
                    case 6:
                        resetHud(-1,  17);
                        // The promotion screen is offered for a key press only when available.
                        if (isPromotionReady()) {
                            if (anyKeyDown()) {
                                pushState(8);
                                scenePhase += 1;
                            }
                        } else {
                            scenePhase += 1;
                        }
                        break;
                    case 7:
                        enterMainMenu();
                        break;
                }

                return;
            case 1:
                switch (scenePhase) {
                    case 0:
                        fillScreen(0);
                        fonts[0].setPalette(8);
                        fonts[0].drawString(graphics, GameCanvas2.getLevelBytes(41), 120, 152, 3);
                        return;
                    case 5:
                        menuBackground.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                        return;
                    case 6:
                        if (!GameCanvas2.isPromotionReady()) return;
                        menuBackground.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                        fonts[0].setPalette(2);
                        fonts[0].drawTextWrapped(graphics, GameCanvas2.getLevelBytes(65631), 120, 152, 16777219, 240, 0, -1);
                        GameCanvas2.drawBottomBar();
                        return;

                }
                return;
            case 2:
                stopSounds(-1);
                // bitFor(8) is 512, so the sounds of mask 512 are cached, among them effect 0.
                loadLevelSounds(bitFor(stageIndex + 1));
                playEffect(0);
                scenePhase = 0;
                timer = 0;
                // Marks the finished slot, shown by an icon in the difficulty menu.
                setUnlocked(getLastSlot());
        }
    }


    private static void handleQuestionEvent(int event) {
        switch (event) {
            case 0:
                // Confirm takes the cursor as the answer, pops first, so a state change in
                // applyAnswer replaces the state that asked.
                if (isKeyDown(327712)) {
                    questionAnswer = commandCursor;
                    popState();
                    applyAnswer();
                    return;
                }
                tickMenu();
                return;
            case 1:
                if (fullRepaint) {
                    paintPreviousState();
                }
                paintScreen();
                return;
            case 2:
                setScreen(4);
                return;
            case 3:
                // Exiting marks the question answered for the state underneath to read.
                questionAnswered = true;
                releaseActors();
                return;
            case 5:
                // Resuming resets the cursor to the second answer.
                commandCursor = 1;
                return;
        }
    }


    private static void applyAnswer() {
        // Only the first answer acts; any other just restarts the asking state's tick count.
        if (questionAnswer != 0) {
            stateTicks = 0;

        } else {
            switch (questionId) {
                case 4:
                    // Question 4 ends the run loop, 6 returns to the main menu, 7 clears the slot
                    // and starts it again, and 21 restarts the stage.
                    replaceState(12);
                    break;
                case 6:
                    commandCursor = 0;
                    resetAll();
                    enterMainMenu();
                    break;
                case 7:
                    clearSlot(currentSlot);
                    writeSave();
                    restartGame();
                    break;
                case 21:
                    reloadStage();
                    break;
            }
        }
    }


    private static void layoutText() {
        // Same layout as layoutMenu but wrapping at 230, with 10 pixels of padding and centred on
        // row 152.
        menuX = 120;
        titleWrapWidth = 230;
        byte[] bytes = getLevelBytes(titleTextId);
        int lines = fonts[0].wrapText(bytes, 0,
                fonts[0].getTextLength(bytes) - 1,
                titleWrapWidth, Sprite.lineBreaks);
        int halfHeight = 19 * lines >> 1;
        menuBoxHeight = (itemCount + lines) * 19 + 10 + 32;
        boxTop = 152 - (menuBoxHeight >> 1);
        titleY = boxTop + halfHeight + 16;
        endY = titleY + halfHeight + 10;
    }


    public static final void handleTitleEvent(int event) {
        switch (event) {
            case 0:
                // Any key opens the main menu.
                if (anyKeyDown()) {
                    enterMainMenu();
                    return;
                }
                break;
            case 1:
                titleBackground.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                if (titleLayer1 != null) {
                    titleLayer1.drawFrame(graphics, 0,
                            titleLayer1Pos[difficulty << 1],
                            titleLayer1Pos[(difficulty << 1) + 1], 0, 0, 0);
                }
                if (titleLayer2 != null) {
                    titleLayer2.drawFrame(graphics, 0,
                            titleLayer2Pos[difficulty << 1],
                            titleLayer2Pos[(difficulty << 1) + 1], 0, 0, 0);
                }
                drawBlinkingText(6, 120, 214, 3, 0, 0, 3);
                return;
            case 2:
                // Entering plays effect 0, then falls through to return.
                timer = 0;
                playEffect(0);
            case 3:
                return;
        }
    }


    private static void handleSoundQuestionEvent(int event) {
        switch (event) {
            case 0:
                // The first tick pushes the question; after the pop the answer turns sound on
                // (first answer) or off, and the title follows.
                if (!questionAnswered) {
                    pushState(19);
                    return;
                } else {
                    questionAnswered = false;
                    if (questionAnswer == 0) {
                        enableSound();
                    } else {
                        disableSound();
                    }
                    replaceState(3);
                    return;
                }

            case 1:
                if (fullRepaint) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
        }
    }


    private static void enableSound() {
        // A short effect confirms sound is on.
        soundOn = true;
        playEffect(8);
    }


    private static void disableSound() {
        // Sound stops before the switch turns off, since the stop request still needs to reach the
        // player.
        stopSounds(-1);
        soundOn = false;
    }


    private static void toggleSound() {
        if (soundOn) {
            disableSound();
        } else {
            enableSound();
        }
    }


    private static void toggleHints() {
        hintsOn = !hintsOn;
    }


    private static void handleHelpAndCreditsEvent(int event) {
        switch (event) {
            case 0:
                // Credits scroll 4 pixels a tick and pop when the exit key for where they came
                // from is pressed, or when all lines have passed.
                if (creditsRolling) {
                    int lineHeight = fonts[itemFont].lineHeight;

                    if ((getPreviousState(currentState) == 14 && isKeyDown(327712)) ||
                            (getPreviousState(currentState) == 6 && isKeyDown(65536 * 2)) ||
                            endY + textScrollY <= lastTextLines * -lineHeight) {
                        popState();
                    }
                    textScrollY -= 4;
                    fullRepaint = true;
                    return;
                } else {
                    // Left and right page through help, keeping titleTextId at 65599 plus the page
                    // and wrapping at both ends.
                    if (isKeyDown(4240)) {
                        commandCursor--;
                        titleTextId--;
                        fullRepaint = true;
                        if (commandCursor == -1) {
                            commandCursor = itemCount - 1;
                            titleTextId = 65599 + itemCount - 1;
                        }
                    } else if (isKeyDown(8768) || isKeyDown(65568)) {
                        commandCursor++;
                        titleTextId++;
                        fullRepaint = true;
                        if (commandCursor == itemCount) {
                            // The key of mask 65568 leaves after the last page instead of
                            // wrapping.
                            if (isKeyDown(65568)) {
                                popState();
                                return;
                            } else {
                                commandCursor = 0;
                                titleTextId = 65599;
                            }
                        }
                    } else if (isKeyDown(131072)) {
                        popState();
                    } else {
                        Actor.updateAll();
                    }
                }

                return;

            case 1:
                if (fullRepaint) {
                    drawBackBuffer(graphics, 0, 0);
                }
                paintScreen();

                return;

            case 2:
                setScreen(5);
                textScrollY = 0;
                drawSprite(menuBackground, 0, 124, 118);
                return;

            case 3:
                creditsRolling = false;
                resetTextScroll();
                releaseActors();
                redrawAllTiles = true;
        }
    }


    public static final void drawMenuRows(int rowSet) {
        // rowSet is the help page number stored in helpMenuItems.
        int[] rows = helpPages[rowSet];
        int offset = 0;

        fonts[itemFont].setPalette(itemPalette);
        // Rows are 65 pixels apart starting at y 65; rows with an icon start at x 52 to leave room
        // for it.
        for (int idx = 0; idx < rows.length; idx += 1 << 2) {
            Sprite icons;
            int x, frame, anchor;

            byte[] bytes = getLevelBytes(rows[0 + idx]);
            if (rows[1 + idx] != -1) {
                icons = getSprite(rows[1 + idx], rows[2 + idx]);
                frame = rows[3 + idx];
                x = 52;
                anchor = 16777236;
            } else {
                icons = null;
                frame = -1;
                x = 120;
                anchor = 16777233;
            }
            drawText(bytes, icons, frame, x, 65 + offset, anchor);

            offset += 65;
        }

        // The page counter text gets the page number and the page count.
        Sprite.setNumberParam(commandCursor + 1, 0);
        Sprite.setNumberParam(itemCount, 1);
        fonts[itemFont].setPalette(2);
        drawTextWithArrows(graphics, getLevelBytes(65611),
                fonts[itemFont], 120, 261, 3, getSprite(0, 2),
                0, 1);
    }


	//-----------------------------------------------------------------------//
	//	CONSTANTES															 //
	//-----------------------------------------------------------------------//

	// tamaño de la zona de juego
	private static final int SCREEN_WIDTH = 240;

	/**
	 * Below the 43-pixel HUD strip the map shows 261 rows, the height used for view sizes
	 * elsewhere.
	 */
	private static final int SCREEN_HEIGHT = 304;


	public static final void drawText(byte[] text, Sprite sprite, int frame, int x, int y, int anchor) {
		// Text beside an icon wraps at the width left of x, and text without one at nearly the
		// whole width.
		lastTextLines = fonts[itemFont].drawTextWrapped(graphics, text, x, (y + textScrollY), 0x1000000 | anchor, (sprite != null ? SCREEN_WIDTH - x : SCREEN_WIDTH) - 3, 0, -1);
		if (sprite != null) {
			// The icon is centred 27 pixels left of the text, halfway down the wrapped lines.
			x -= 27;
			centerSprite(sprite, -1, frame, x, y + ((lastTextLines * fonts[itemFont].lineHeight) >> 1));
			sprite.drawFrame(graphics, frame, boundsBuffer[0], boundsBuffer[1], 0, 0, 0);
		}
	}


	public static final void centerSprite(Sprite sprite, int anim, int frame, int x, int y) {
		computeBounds(sprite, anim, frame);
		// Turns a centre point into the frame's draw position, left in boundsBuffer[0] and [1].
		int left = x - boundsBuffer[0] - (boundsBuffer[2] >> 1);
		int top = y - boundsBuffer[1] - (boundsBuffer[3] >> 1);
		boundsBuffer[0] = left;
		boundsBuffer[1] = top;
	}


	private static void setSoftKeyLabel(int slot, int textId) {
		// Slot 0 is the right key and is stored at index 1; each change sets a dirty bit.
		int index = slot == 0 ? 1 : 0;
		if (softKeyLabels[index] != textId) {
			softKeyLabels[index] = textId;
			softKeyDirty |= 1 << index;
		}
	}


	private static void resetHud(int rightLabel, int leftLabel) {
		// Also sets the default bar gradient and hides the HUD icon until play shows it.
		setSoftKeyLabel(0, rightLabel);
		setSoftKeyLabel(1, leftLabel);
		hudVisible = false;
		bannerColor = 0xFF376000;
		bannerEndColor = 0;
	}


	private static void setBanner(int fromColor, int toColor) {
		bannerColor = fromColor;
		bannerEndColor = toColor;
	}


	private static void drawBottomBar() {
		// The bar is a font line plus 10 pixels, at the bottom of the screen.
		int top = fonts[0].lineHeight + 5 + 5;
		int y = SCREEN_HEIGHT - top;
		graphics.setClip(0, y, SCREEN_WIDTH, top);
		// -1 is the same as 0xFFFFFFFF and means no gradient.
		if (bannerColor != 0xFFFFFFFF && bannerColor != -1) {
			drawGradient(graphics, 0, y, SCREEN_WIDTH, top, bannerColor, bannerEndColor, false, false);
		}
		if (hudVisible) {
			getSprite(1, 2).drawAnimFrame(graphics, 7, 0, 15, SCREEN_HEIGHT, 0, 0, 0);
		}
		fonts[0].setPalette(0);
		if (softKeyLabels[0] > 0) {
			byte[] text = getLevelBytes(softKeyLabels[0]);
			fonts[0].drawString(graphics, text, 2, 299, 36);
		}
		if (softKeyLabels[1] > 0) {
			byte[] text = getLevelBytes(softKeyLabels[1]);
			fonts[0].drawString(graphics, text, SCREEN_WIDTH - 2, 299, 40);
		}
	}


	private static void initBackBuffer() {
		// 264x288 holds 11 by 12 tiles of 24 pixels, one more than the view in each direction, so
		// the view fits with wrap.
		if (backImage == null) {
			backImage = Image.createImage(264, 288);
		}
		if (backBuffer == null) {
			backBuffer = backImage.getGraphics();
		}
		redrawAllTiles = true;
	}


	private static void drawSprite(Sprite sprite, int index, int x, int y) {
		sprite.drawFrame(backBuffer, index, x, y, 0, 0, 0);
	}


	private static void drawBackBuffer(Graphics graphics, int x, int y) {
		// Drawn with anchor 20, top left.
		graphics.drawImage(backImage, x, y, 20);
	}


	private static void repaintRegion(int x, int y) {
		repaintRects(backBufferLayers, x, y);
	}


	private static void repaintRects(int[] ids, int x, int y) {
		int tileLeft;
		// Tile range under the view: x 120 gives columns 5 to 14.
		int leftTile = tileLeft = x / 24;
		int tileRight;
		int rightTile = tileRight = (x + SCREEN_WIDTH - 1) / 24;
		int tileTop = y / 24;
		int tileBottom = (y + 261 - 1) / 24;
		for (int n = 0; n < ids.length; n++) {
			int id = ids[n];
			// Only newly exposed columns are drawn. Moving from columns 5 to 14 to columns 6 to 15
			// draws column 15, and the row pass then covers 6 to 14 only.
			if (!redrawAllTiles && (tileLeft != cachedLeft || tileRight != cachedRight)) {
				if (tileRight >= cachedLeft && tileLeft <= cachedRight) {
					if (tileLeft < cachedLeft) {
						leftTile = cachedLeft;
						drawTileRect(id, tileLeft, tileTop, cachedLeft - 1, tileBottom);
					} else if (tileRight > cachedRight) {
						rightTile = cachedRight;
						drawTileRect(id, cachedRight + 1, tileTop, tileRight, tileBottom);
					}
				} else {
					redrawAllTiles = true;
				}
			}
			// The same for rows; without any overlap the whole view is drawn.
			if (!redrawAllTiles && (tileTop != cachedTop || tileBottom != cachedBottom)) {
				if (tileBottom >= cachedTop && tileTop <= cachedBottom) {
					if (tileTop < cachedTop) {
						drawTileRect(id, leftTile, tileTop, rightTile, cachedTop - 1);
					} else if (tileBottom > cachedBottom) {
						drawTileRect(id, leftTile, cachedBottom + 1, rightTile, tileBottom);
					}
				} else {
					redrawAllTiles = true;
				}
			}
			if (redrawAllTiles) {
				drawTileRect(id, tileLeft, tileTop, tileRight, tileBottom);
			}
		}
		// The buffer now holds the current range.
		redrawAllTiles = false;
		cachedLeft = tileLeft;
		cachedTop = tileTop;
		cachedRight = tileRight;
		cachedBottom = tileBottom;
		drawWrapped(x, y);
	}


	static final void drawTileRect(int id, int left, int top, int right, int bottom) {
		short[] tiles;
		if ((tiles = layerTiles[id]) == null) {
			return;
		}
		Sprite sprite = animations[id];
		short w = layerSizes[id][0];
		short h = layerSizes[id][1];
		// A range beyond the layer's size wraps the tile index around the layer.
		int wrap = right < w && bottom < h ? 0 : 1;
		int index = left + top * w;
		int skip = w - (right - left);
		for (int row = top; row <= bottom; row++) {
			// Buffer cells wrap on 11 columns and 12 rows, so column 12 lands in cell 1.
			int ty = row % 12;
			for (int col = left; col <= right; col++) {
				int tx = col % 11;
				if (wrap != 0) {
					index = col % w + (row % h) * w;
				}
				drawTileFrame(backBuffer, sprite, tx * 24, ty * 24, tiles[index] == -1 ? -1 : (tiles[index] & 0x3FFF), (tiles[index] & 0x8000));
				index++;
			}
			index += skip - 1;
		}
	}


	static final void drawLayers(int first, int last) {
		// Order: group 0, then per layer its tiles, actor layer and group; then layers 10 and 13,
		// the player, 11, front objects and 12.
		setClipForMap(graphics);
		drawActorGroup(0);
		for (int id = first; id <= last; id++) {
			if (layerTiles[id] != null) {
				// Layer 2 skips tiles marked covered by a front object.
				int hideFlag = id == 2 ? 1 : 0;
				int scrollX = getScreenX(id);
				int scrollYPos = getScreenY(id, true);
				int left = scrollX / 24;
				int top = scrollYPos / 24;
				int right = (scrollX + SCREEN_WIDTH - 1) / 24;
				// Tiles are drawn 43 pixels lower to leave the HUD strip.
				int bottom = (scrollYPos + SCREEN_HEIGHT - 43 - 1) / 24;
				short w = layerSizes[id][0];
				short[] tiles = layerTiles[id];
				Sprite sprite = animations[id];
				int index = left + top * w;
				int skip = w - (right - left);
				int startX = left * 24 - scrollX;
				int y = top * 24 - scrollYPos;
				for (int row = top; row <= bottom; row++) {
					int px = startX;
					for (int col = left; col <= right; col++) {
						// tiles covered by front objects are skipped on layer 2
						if (hideFlag == 0 || (coveredTiles[row - top] & (1 << (col - left))) == 0) {
							drawTileFrame(graphics, sprite, px, (y + 43), tiles[index] == -1 ? -1 : (tiles[index] & 0x3FFF), (tiles[index] & 0x8000));
						}
						px += 24;
						index++;
					}
					y += 24;
					index += skip - 1;
				}
			}
			Actor.drawLayer(id);
			drawActorGroup(id);
		}
		Actor.drawLayer(10);
		drawActorGroup(10);
		Actor.drawLayer(13);
		// While Actor.hasEnemies() is true and the player is not in a cinematic, the player is
		// drawn on only two of every three counts, so it blinks.
		if (Actor.hasEnemies() && !isInCinematic(player)) {
			if ((player.kind == 0 ? player.phaseTimer : getSetting(6)) % 3 < 2) {
				player.drawInWorld();
			}
		} else {
			player.drawInWorld();
		}
		drawActorGroup(11);
		Actor.drawLayer(11);
		drawFrontObjects();
		drawActorGroup(12);
		Actor.drawLayer(12);
	}


	static final void drawWorld() {
		// Covered tiles are marked before drawing, so the tiles under front objects are not drawn
		// twice.
		clearCoveredTiles();
		markCoveredTiles();
		drawLayers(1, 2);
		if (bannerFrames > 0) {
			drawBanner();
			bannerFrames--;
		}
	}


	static final int getScreenX(int layer) {
		return layerCameraX(layer) - (SCREEN_WIDTH >> 1);
	}


	static final int getScreenY(int layer, boolean clampIt) {
		// The view top is the camera centre minus 130.
		int y = layerCameraY(layer) - 130;
		int parallax = 0;
		if (layer < 2) {
			int b = stageIndex * 8 + layer * 4;
			int xMul = cameraScale[b + 0];
			int xDiv = cameraScale[b + 1];
			int d = cameraScale[b + 0];
			int yDiv = cameraScale[b + 3];
			parallax = (xMul == 1) && (d == 1) && (xDiv == 1) && (yDiv == 1) ? 0 : 1;
		}
		// Layers without parallax clamp to the map, with the shake applied: for mapHeight 600 the
		// top can reach 600 - 304 + 43 = 339.
		if (clampIt && parallax == 0) {
			y = clamp(y - shakeOffsetY, 0, mapHeight - SCREEN_HEIGHT + 43);
		}
		return y;
	}


	private static void drawWrapped(int x, int y) {
		// The view is mapped into the ring buffer. When it crosses the buffer's right or bottom
		// edge it is drawn in two or four pieces, one per wrapped part.
		int left = x % 264;
		int top = y % 288;
		int right = (x + SCREEN_WIDTH) % 264;
		int bottom = (y + SCREEN_HEIGHT - 43) % 288;
		if (right > left) {
			if (bottom > top) {
				drawSegment(left, top, SCREEN_WIDTH, SCREEN_HEIGHT - 43, 0, 43);
				return;
			}
			drawSegment(left, top, SCREEN_WIDTH, (SCREEN_HEIGHT - 43) - bottom, 0, 43);
			drawSegment(left, 0, SCREEN_WIDTH, bottom, 0, (SCREEN_HEIGHT) - bottom);
			return;
		}
		if (bottom > top) {
			drawSegment(left, top, SCREEN_WIDTH - right, SCREEN_HEIGHT - 43, 0, 43);
			drawSegment(0, top, right, SCREEN_HEIGHT - 43, SCREEN_WIDTH - right, 43);
			return;
		}
		drawSegment(left, top, SCREEN_WIDTH - right, (SCREEN_HEIGHT - 43) - bottom, 0, 43);
		drawSegment(left, 0, SCREEN_WIDTH - right, bottom, 0, (SCREEN_HEIGHT) - bottom);
		drawSegment(0, top, right, (SCREEN_HEIGHT - 43) - bottom, SCREEN_WIDTH - right, 43);
		drawSegment(0, 0, right, bottom, SCREEN_WIDTH - right, (SCREEN_HEIGHT) - bottom);
	}


	private static void drawSegment(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		setClipForMap(graphics);
		// Draws the whole buffer shifted so source point (srcX, srcY) lands on (dstX, dstY),
		// clipped to the map area.
		graphics.drawImage(backImage, dstX - srcX, dstY - srcY, 0);
	}


	private static void clearCoveredTiles() {
		for (int i = 0; i < 32; i++) {
			coveredTiles[i] = 0;
		}
	}


	private static void setCoveredBit(int bit, int row) {
		// Positions beyond the 32x32 mask are ignored.
		if (bit >= 32 || row >= 32 || bit < 0 || row < 0) {
			return;
		}
		coveredTiles[row] |= 1 << bit;
	}


	private static void markRect(int patternState, short[] rect) {
		// A front object's state becomes the given value when its rect overlaps; state 1 hides it.
		int count = frontRects.length;
		for (int i = 0; i < count; i++) {
			if (Actor.rectsOverlap(rect, frontRects[i])) {
				frontStates[i] = (byte) patternState;
			}
		}
	}


	// pass 0 marks the covered tiles, any other pass draws the objects
	private static void drawObjects(int pass) {
		if (frontRects == null) {
			return;
		}
		if (isFlagSet(stageIndex)) {
			return;
		}
		// Front objects use layer 2's scroll.
		int left = getScreenX(2);
		int top = getScreenY(2, true);
		int tileLeft = left / 24;
		int tileTop = top / 24;
		int tileRight = (left + SCREEN_WIDTH - 1) / 24;
		int tileBottom = (top + SCREEN_HEIGHT - 43 - 1) / 24;
		int count = frontRects.length;
		int spriteNo = objectTilesetSlot[stageIndex];
		Sprite sprite = animations[spriteNo];
		setClipForMap(graphics);
		for (int n = 0; n < count; n++) {
			short[] rect = frontRects[n];
			// Hidden objects and objects outside the visible tiles are skipped.
			if (frontStates[n] == 1) {
				continue;
			}
			int rl = rect[0] / 24;
			int rt = rect[1] / 24;
			int rr = rect[2] / 24;
			int rb = rect[3] / 24;
			if (rl > tileRight || rr < tileLeft || rt > tileBottom || rb < tileTop) {
				continue;
			}
			int dx = rect[0] - left;
			int dy = rect[1] - top + 43;
			short cw = frontGridSizes[n][0];
			short ch = frontGridSizes[n][1];
			// The grid pattern repeats across the rect, aligned to its first tile.
			int ox = rl % cw;
			int oy = rt % ch;
			short[] cells = frontTiles[n];
			for (int col = rl; col <= rr; col++) {
				int yy = dy;
				int cellCol = (col - ox) % cw;
				if (dx <= SCREEN_WIDTH && dx + 24 >= 0) {
					for (int row = rt; row <= rb; row++) {
						// Pass 0 only sets coveredTiles bits; later passes draw the pattern's
						// tiles.
						if (pass == 0) {
							setCoveredBit(col - tileLeft, row - tileTop);
						} else {
							short cell = cells[cellCol + ((row - oy) % ch) * cw];
							drawTileFrame(graphics, sprite, dx, yy, cell & 0x3FFF, cell & 0x8000);
							yy += 24;
						}
					}
				}
				dx += 24;
			}
		}
	}


	private static void markCoveredTiles() {
		drawObjects(0);
	}


	private static void drawFrontObjects() {
		drawObjects(1);
	}


	public static final void fillTiles(int id, int value, short[] rect) {
		// Edges round to the nearest tile, right and bottom excluded: rect 0,0,48,24 sets columns
		// 0 and 1 of row 0.
		int left = (rect[0] + 12) / 24;
		int top = (rect[1] + 12) / 24;
		int right = (rect[2] + 12) / 24;
		int bottom = (rect[3] + 12) / 24;
		short w = layerSizes[id][0];
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				setTile(id, value, col + row * w);
			}
		}
	}


	private static void setTile(int id, int value, int index) {
		layerTiles[id][index] = (short) value;
	}


	private static void drawTileFrame(Graphics g, Sprite sprite, int x, int y, int tile, int flip) {
		// -1 means no tile.
		if (tile == -1) {
			return;
		}
		int t = tile;
		// Frame-based tilesets mirror with transform 1 and move 24 pixels right, since the
		// mirrored frame draws to the left of x.
		if (sprite.table != null) {
			int f;
			if (flip != 0) {
				f = 1;
				x += 24;
			} else {
				f = 0;
			}
			sprite.drawFrame(g, t, x, y, f, 0, 0);
			return;
		}
		int f = 0;
		if (flip != 0) {
			f = 1;
		}
		sprite.drawModule(g, t, x, y, f, 0, 0);
	}


	public static final void setClipForMap(Graphics g) {
		int top = 43;
		// The top text box covers rows up to 64, so the map shows below it.
		int height = SCREEN_HEIGHT - 43;
		if (isTopTextShown()) {
			top = 64;
			height = 240;
		}
		g.setClip(0, top, SCREEN_WIDTH, height);
	}


	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}


	public static final Actor createActor(short[] params, int id) {
		// The second argument goes in as the record length and -1 as the id; 0x80000 keeps the
		// actor out of updateNearbyObjects' removal.
		Actor actor = addObjectData(params, id, 0, -1);
		actor.flags |= 0x80000;
		return actor;
	}


	public static final void removeActor(Actor actor, boolean release) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == actor) {
				// Writes state 1 (removed) to the actor's nibble, in the checkpoint half too when
				// the actor asks for that, so isObjectPresent keeps the object from respawning.
				setStateNibble(actors[i].stateKey, 1, actors[i].savesRemovalAtOnce());
				// Removing the actor that owns the boss bar drops the bar's focus.
				if (actor.hasBossBar()) {
					focusActor = null;
				}
				actor.stop();
				if (release) {
					actor.release();
					(actor).flags &= -129;
				}
				removeObject(actors[i].index);
				return;
			}
		}
	}


	public static final void removeActorNow(Actor actor) {
		removeActor(actor, true);
	}


	public static final boolean hasActorOfKind(short[] params) {
		for (int i = 0; i < visibleCount; i++) {
			Actor actor;
			// True when a visible kind 8 actor flagged 0x20 overlaps the rect.
			if ((actor = visibleActors[i]) != null && actor.kind == 8 && (actor.flags & 0x20) != 0 && Actor.rectsOverlap(actor.params, params)) {
				return true;
			}
		}
		return false;
	}


	public static final Actor findActorById(int id) {
		// The player is checked first and is not part of the pool.
		if (player != null && player.id == id) {
			return player;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}


	public static final void clearActors(boolean clearPlayer) {
		// Removing index 0 until empty releases every pooled actor; the player only when asked.
		while (actorCount > 0) {
			removeObject(0);
		}
		if (clearPlayer && player != null) {
			player.stop();
			player.release();
			player = null;
		}
		actorCount = 0;
		if (visibleActors != null) {
			for (int i = 0; i < visibleActors.length; i++) {
				visibleActors[i] = null;
			}
		}
		visibleCount = 0;
		focusActor = null;
	}


	public static final Sprite getSprite(int index, int group) {
		// Example: getSprite(10, 2) is slot 10, getSprite(2, 5) slot 48.
		return sprites[index + spriteGroupStarts[group - 2]];
	}


	private static void markObjectSheets() {
		byte size;
		// Records are a size byte, a little-endian code, then size minus 1 shorts; i covers the
		// code and those shorts in one step.
		for (int i = 0; i < objectEntryData.length; i += size * 2) {
			size = objectEntryData[i++];
			short code;
			int sheet;
			// Codes 2000 to 2002 are events, not objects; other codes mark the sheet their class
			// draws with.
			if ((code = (short) ((objectEntryData[i] & 0xFF) + (objectEntryData[i + 1] << 8))) != 2001 && code != 2000 && code != 2002 && (sheet = Actor.readField(code, 2)) >= 0) {
				markLoaded(sheet, Actor.readField(code, 3));
			}
		}
	}


	private static void parseLevelData() {
		Actor.clearTimedEvents();
		Actor.clearGoals();
		Actor.clearEvents();
		coinTotal = 0;
		enemyCount = 0;
		pieceTotal = 0;
		displayedScore = 0;
		int pos = 0;
		int objectCount = 0;
		int wordCount = 0;
		int refCount = 0;
		// first pass: handle event records and count object records
		while (pos < objectEntryData.length) {
			// First pass: event records go straight to Actor, and object records are only counted
			// and sized.
			byte size = objectEntryData[pos++];
			short code = (short) ((objectEntryData[pos++] & 0xFF) + (objectEntryData[pos++] << 8));
			eventRecord[0] = code;
			// Event code 2001 is a timed event, 2000 a goal and 2002 an event, each with its id as
			// the first word after the code.
			if (code == 2001 || code == 2000 || code == 2002) {
				for (int k = 1; k < size; k++) {
					eventRecord[k] = (short) ((objectEntryData[pos++] & 0xFF) + (objectEntryData[pos++] << 8));
				}
				if (code == 2001) {
					Actor.addTimedEvent(eventRecord[2], eventRecord[3], eventRecord[4], eventRecord[5], eventRecord[6], eventRecord[1]);
				} else {
					if (code == 2000) {
						Actor.addGoal(eventRecord[2], eventRecord[3], eventRecord[4], eventRecord[5], eventRecord[1]);
					} else {
						if (code == 2002) {
							Actor.addEvent(eventRecord[2], eventRecord[3], eventRecord[4], eventRecord[5], eventRecord[1]);
						}
					}
				}
			} else {
				objectCount++;
				wordCount += size;
				pos += (size - 1) << 1;
				countLevelObject(code);
				// Behaviour 14 objects need a reference slot in Actor.levelRefs.
				if (Actor.readField(code, 5) == 14) {
					refCount++;
				}
			}
		}
		if (refCount > 0) {
			Actor.levelRefs = new short[refCount];
			Actor.levelRefFlags = new byte[refCount];
		}
		dirtyFlags = new byte[objectCount];
		levelStarts = new short[objectCount + 1];
		objectRecords = new short[wordCount];
		objectStates = new byte[objectCount];
		objectIds = new short[objectCount];
		objectCellMasks = new long[objectCount];
		// -1 marks every cell mask as not yet computed.
		for (int k = 0; k < objectCount; k++) {
			objectCellMasks[k] = 0xFFFFFFFFFFFFFFFFL;
		}
		int copyPos = 0;
		int objectIndex = 0;
		int wordIndex = 0;
		// second pass: copy the object records
		while (copyPos < objectEntryData.length) {
			byte size = objectEntryData[copyPos++];
			short code;
			if ((code = (short) ((objectEntryData[copyPos++] & 0xFF) + (objectEntryData[copyPos++] << 8))) == 2001 || code == 2000 || code == 2002) {
				copyPos += (size - 1) << 1;
			} else {
				// Second pass: object records are copied word by word, and their ids taken from
				// word 1.
				levelStarts[objectIndex] = (short) wordIndex;
				objectRecords[wordIndex++] = code;
				for (int k = 1; k < size; k++) {
					objectRecords[wordIndex++] = (short) ((objectEntryData[copyPos++] & 0xFF) + (objectEntryData[copyPos++] << 8));
				}
				objectIds[objectIndex] = objectRecords[levelStarts[objectIndex] + 1];
				objectIndex++;
			}
		}
		// The end entry lets the last record's length be computed too.
		levelStarts[objectIndex] = (short) wordIndex;
	}


	private static void resetActorState() {
		focusActor = null;
		Actor.focusSlot = -1;
	}


	private static void spawnPlayer() {
		resetActorState();
		Actor.focusKind = -1;
		Actor.focusLocked = false;
		// The player is created only on the first level load; later loads keep the existing one.
		playerMissing = player == null;
		int count = levelStarts.length - 1;
		for (int i = 0; i < count; i++) {
			short start = levelStarts[i];
			int size = levelStarts[i + 1] - levelStarts[i];
			// Class 0 records describe the player.
			if (objectRecords[start + 0] == 0 && playerMissing) {
				player = new Actor(objectRecords, size, start);
			}
		}
	}


	public static final boolean isObjectPresent(byte[] data, int index, int flags) {
		// Bit n of the presence mask is slot n + 1; mask 5 keeps the object in slots 1 and 3, and
		// a negative mask in all slots.
		if (flags >= 0 && (flags & 1 << currentSlot - 1) == 0) {
			return false;
		}
		if ((data[index] & 0xF) != 1) {
			return true;
		}
		return false;
	}


	public static final void clearAll() {
		clearActors(false);
	}


	public static final void restoreCheckpoint() {
		// Health maximum and items come back from the checkpoint, and health refills to the
		// maximum.
		setSetting(7, savedSettings[7], false);
		setSetting(1, savedSettings[1], false);
		setSetting(3, getSetting(7), false);
		flags = 0;
		// Each restart from the checkpoint adds one restart, costing 500 points in computeScore.
		savedLevelStats[11]++;
		System.arraycopy(savedLevelStats, 0, levelStats, 0, savedLevelStats.length);
	}


	public static final void saveCheckpoint() {
		// Saving settings, counts and both nibble arrays together keeps a checkpoint consistent.
		System.arraycopy(settings, 0, savedSettings, 0, savedSettings.length);
		System.arraycopy(levelStats, 0, savedLevelStats, 0, savedLevelStats.length);
		commitNibbles(objectStates, objectStates.length);
		commitNibbles(flagBytes, flagBytes.length);
	}


	public static final void clearStateNibbles() {
		// Object states belong to one level and are rebuilt when its data is parsed.
		objectStates = null;
		for (int i = 0; i < flagBytes.length; i++) {
			flagBytes[i] = 0;
		}
	}


	// copies the low nibble into the high nibble
	public static final void commitNibbles(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			int v = data[i] & 0xF;
			data[i] = (byte) (v << 4 | v);
		}
	}


	// copies the high nibble into the low nibble
	public static final void revertNibbles(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			int v = (data[i] & 0xF0) >> 4;
			data[i] = (byte) (v << 4 | v);
		}
	}


	public static final int readStateNibble(int value, int mask) {
		// The low 24 bits index the array and bit 24 picks objectStates: key 0x1000005 with mask
		// 15 reads the low nibble of object 5. Mask 240 is shifted down.
		int index = value & 0xFFFFFF;
		int pixel;
		if ((value & 0x1000000) != 0) {
			pixel = objectStates[index] & mask;
		} else {
			pixel = flagBytes[index] & mask;
		}
		if (mask == 240) {
			pixel >>= 4;
		}
		return pixel;
	}


    // Writes the low nibble of a flag byte, and the high nibble too when set is true.
    // Bit 24 of the index selects the save data instead of the flag bytes.
    public static final void setStateNibble(int index, int value, boolean set) {
        // Key 0 means no state, so nothing is written.
        if (index == 0) {
            return;
        }
        int offset = index & 0xFFFFFF;
        byte[] target = (index & 0x1000000) != 0 ? objectStates : flagBytes;
        target[offset] = (byte)((set ? (value << 4) & 0xF0 : target[offset] & 0xF0) | (value & 0xF));
    }


    private static void initSprites() {
        try {
            fonts = new Sprite[2];
            // The decode table needs text set 0 loaded.
            buildDecodeTable();

            openArchive("/0");
            fonts[0] = loadSprite(0, true, true, 8);
            fonts[1] = loadSprite(1, false, true, 0);
            closeArchive();

            fonts[0].spacing = 1;
            fonts[1].spacing = 0;
            // Font 1 draws digits only: codes 48 to 57 give frames 0 to 9 and code 88 frame 10.
            initDigitTable(fonts[1], 88);
            fonts[1].charMap[88] = 10;

            // Font 0 maps character codes through the decode table built from text 61.
            fonts[0].charMap = decodeTable;
            fonts[0].prepare();
            fonts[1].prepare();
            fonts[0].charGap = -1;
            fonts[0].lineHeight += 2;
        } catch (Exception ex) {
        }
    }


    // Maps the characters '0'..'9' to frames 0..9.
    private static void initDigitTable(Sprite sprite, int count) {
        sprite.charMap = new byte[count + 1];
        for (int code = 48; code <= 57; code++) {
            sprite.charMap[code] = (byte)(code - 48);
        }
    }


    static final void buildDecodeTable() {
        byte[] table;
        if (decodeTable == null) {
            decodeTable = new byte[255];
        }
        int length = (table = getLevelBytes(61)).length;
        // Every code not in text 61 maps to 0.
        for (int i = 0; i < 255; i++) {
            decodeTable[i] = 0;
        }
        // Inverse table: a byte value found at position i of text 61 maps to i.
        for (int i = 0; i < length; i++) {
            byte b = table[i];
            decodeTable[b & 0xFF] = (byte) i;
        }
    }


    private static Sprite loadSprite(int index, boolean withFrames, boolean keep, int palette) {
        try {
            // Reads the entry from the archive now open, so the caller must open the right one
            // first.
            Sprite sprite = new Sprite();
            sprite.load(readEntry(index), 0, palette);
            // With keep false, raw data is freed after the cache is built.
            if (withFrames) {
                sprite.buildCache(palette, 0, -1, -1);
                if (!keep) {
                    sprite.freeData();
                }
            }
            return sprite;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public static final void markLoaded(int index, int group) {
        loadedFlags[mapIndex(index, group)] = true;
    }


    public static final void clearLoadedFlags() {
        for (int i = 0; i < loadedFlags.length; i++) {
            loadedFlags[i] = false;
        }
    }


    public static final void unloadUnused() {
        // Sheets no longer marked are freed and lose their cached bit, so they rebuild when loaded
        // again.
        for (int i = 0; i < sprites.length; i++) {
            if (!loadedFlags[i] && sprites[i] != null) {
                sprites[i].freeData();
                sprites[i] = null;
                clearSheetFlags(i, 128);
            }
        }
        System.gc();
    }


    public static final void loadPendingSprites() {
        int index = 0;

        // Group g's sheets come from archive 2 + g, entry index minus the group's first slot; the
        // archive opens only when one of its sheets is needed.
        for (int group = 0; group < spriteGroupStarts.length; group++) {
            int groupLoaded = 0;
            int groupEnd;
            if (group < spriteGroupStarts.length - 1) {
                groupEnd = spriteGroupStarts[group + 1];
            } else {
                groupEnd = 56;
            }

            for (; index < groupEnd; index++) {
                if (loadedFlags[index] && sprites[index] == null) {
                    try {
                        if (groupLoaded == 0) {
                            loadFileById(2 + group);
                            groupLoaded = 1;
                        }

                        byte[] spriteBytes = readEntry(index - spriteGroupStarts[group]);
                        sprites[index] = new Sprite();
                        sprites[index].load(spriteBytes, 0);

                        int flags;
                        // Flag 17 caches palette 0 and then frees the raw data; 64 caches on
                        // demand.
                        if ((flags = getSheetFlags(index)) != 0 && (flags & 128) == 0) {
                            for (int bit = 0; bit < 4; bit++) {
                                if ((flags & 1 << bit) != 0) {
                                    sprites[index].buildCache(bit, 0, -1, -1);
                                    setSheetFlags(index, 128);
                                }
                            }

                            if ((flags & 16) != 0) {
                                sprites[index].freeData();
                            } else if ((flags & 64) != 0) {
                                sprites[index].lazyCache = true;
                            }
                        } else if (index == mapIndex(1, 2)) {
                            sprites[index].buildCache(0, 20, 20, -1);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                } else if (!loadedFlags[index] && sprites[index] != null) {
                    // Unmarked sheets that are still loaded are freed here as well.
                    sprites[index].freeData();
                    sprites[index] = null;
                    clearSheetFlags(index, 128);
                }
            }

            // Each group's archive is closed before the next group's is opened.
            closePack();
        }
    }


    public static final void precacheModule() {
        // Sheet 2 of group 4 requires a module set on sheet 10 of group 2.
        if (loadedFlags[mapIndex(2, 4)]) {
            getSprite(10, 2).setModule(0, 8);
        }
    }


    public static final void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }

        player.update();
        // State 0 sets modules on the player's sprite after its update.
        if (player.state == 0) {
            player.sprite.setModule(0, 2);
            player.sprite.setModule(0, 6);
        }
    }


    public static final void loadFileById(int id) {
        // Archive names are a slash and the id; a failure to open is silently ignored.
        String path = new String("/" + id);
        try {
            openArchive(path);
        } catch (Exception e) {
        }
    }


    public static final void closePack() {
        try {
            closeArchive();
        } catch (Exception e) {
        }
    }


    public static final int mapIndex(int index, int group) {
        return index + spriteGroupStarts[group - 2];
    }


    public static final int getSheetFlags(int index) {
        return spriteFlags[index];
    }


    public static final void setSheetFlags(int index, int bits) {
        spriteFlags[index] |= bits;
    }


    public static final void clearSheetFlags(int index, int bits) {
        spriteFlags[index] &= ~bits;
    }


    private static void loadLevelData(int index) {
        // Stage text sets are read from fileIds[difficulty] into slot 2 plus the stage.
        int slot = 2 + index;
        textSets[slot] = readTextSet(slot, difficulty);
    }


    static final void loadInitialLevels() {
        if (textSets == null) {
            textSets = new byte[10][][];
        }

        // Sets 0 and 1 are shared text used by every stage.
        for (int i = 0; i < 2; i++) {
            textSets[i] = readTextSet(i, difficulty);
        }
    }


    // Splits a file into chunks: a little-endian count, then the end offset of each chunk, then the data.
    static final byte[][] readTextSet(int index, int set) {
        byte[][] result = null;
        try {
            loadFileById(fileIds[set]);
            byte[] data = readEntry(index);
            int pos = 0;
            // Count and offsets are little-endian. Count 2 with ends 5 and 9 gives chunks of 5 and
            // 4 bytes.
            int count = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;
            result = new byte[count][];
            int prevEnd = 0;
            for (int i = 0; i < count; i++) {
                int end = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;
                result[i] = new byte[end - prevEnd];
                prevEnd = end;
            }
            for (int i = 0; i < count; i++) {
                System.arraycopy(data, pos, result[i], 0, result[i].length);
                pos += result[i].length;
            }
            closePack();
        } catch (Exception e) {
        }
        return result;
    }


    static final byte[] getLevelBytes(int code) {
        // Example: 65604 is set 1, item 68. Sets 2 and up are remapped through Lookup.offsets plus
        // 2; missing text gives null.
        int set = code >> 16 & 0xFFFF;
        int item = code & 0xFFFF;
        if (set >= 2) {
            set = Lookup.offsets[set - 2] + 2;
        }
        try {
            return textSets[set][item];
        } catch (Exception e) {
            return null;
        }
    }


    public static final void parseCinematics(byte[] data) {
        cinematicFlags = 0;
        queuedCinematic = -1;
        int pos = 0;
        // Byte 0 is the cinematic count.
        pos++;
        short count;
        cinematicTracks = new byte[count = data[0]][][];
        cinematicIds = new short[count];
        trackPositions = new int[count][];
        trackActorIds = new int[count][];
        for (int i = 0; i < count; ++i) {
            cinematicIds[i] = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            // Per cinematic: a little-endian id, a track count and two skipped bytes.
            byte segCount = data[pos++];
            pos += 2;
            cinematicTracks[i] = new byte[segCount][];
            trackPositions[i] = new int[segCount];
            trackActorIds[i] = new int[segCount];
            for (int j = 0; j < segCount; ++j) {
                int start = pos;
                // Per track: a head byte (1 camera, 2 actor) and a skipped byte; actor tracks then
                // give the actor id.
                byte head = data[pos++];
                pos++;
                switch (head) {
                    case 2:
                        trackActorIds[i][j] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                        pos += 2;
                        break;
                    default:
                        break;
                }
                // Keys are a 16-bit frame, an op count and the ops.
                short keyCount = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                int opsStart = pos;
                for (int k = 0; k < keyCount; ++k) {
                    pos += 2;
                    byte opCount = data[pos++];
                    for (int l = 0; l < opCount; ++l) {
                        byte op;
                        // Ops 100 and above are script commands with sizes from commandSizes.
                        if ((op = data[pos++]) >= 100) {
                            pos += getCommandSize(op);
                        } else {
                            // Skip the operands; ops 34..39 carry one to three 16-bit arguments, ops 34..36 an actor id before them.
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 13:
                                    pos++;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Example: op 35 has two arguments plus an actor id, (1 + 1)
                                    // << 1 + 2 = 6 bytes.
                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    pos += (op - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The copy keeps the track from its head byte, so ops are read relative to the
                // track.
                int length = pos - start;
                cinematicTracks[i][j] = new byte[length + 2];
                trackPositions[i][j] = opsStart - start;
                System.arraycopy(data, start, cinematicTracks[i][j], 0, length);
                // The start offset of the ops is kept in the last two bytes.
                cinematicTracks[i][j][length] = (byte)(trackPositions[i][j] & 0xFF);
                cinematicTracks[i][j][length + 1] = (byte)(trackPositions[i][j] >> 8 & 0xFF);
            }
        }
        cinematicTicks = new short[count];
        resetCinematics();
    }


    public static final void rewindCinematic(int index) {
        byte[][] segments = cinematicTracks[index];
        // Resets each track's read position from the stored trailing bytes so the cinematic plays
        // from its first key again.
        for (int j = 0; j < segments.length; j++) {
            byte[] seg = segments[j];
            trackPositions[index][j] = (seg[seg.length - 2] & 0xFF) + (seg[seg.length - 1] << 8 & 0xFF);
        }
    }


    public static final void resetCinematics() {
        cinematicsPaused = false;
        // All cinematics stop and every track returns to its first key.
        for (int i = 0; i < cinematicTicks.length; i++) {
            cinematicTicks[i] = -1;
        }
        for (int i = 0; i < cinematicIds.length; i++) {
            byte[][] segments = cinematicTracks[i];
            for (int j = 0; j < segments.length; j++) {
                byte[] seg = segments[j];
                trackPositions[i][j] = (seg[seg.length - 2] & 0xFF) + (seg[seg.length - 1] << 8 & 0xFF);
            }
        }
    }


    public static final void clearCinematics() {
        cinematicTracks = null;
        cinematicIds = null;
        cinematicTicks = null;
        trackPositions = null;
        trackActorIds = null;
    }


    public static final void startCinematic(int index) {
        // Tick 0 makes the cinematic run on the next call to updateCinematics.
        cinematicTicks[index] = 0;
    }


    public static final boolean startQueuedCinematic() {
        // A queued cinematic starts only after the running ones have stopped.
        if (!isCinematicRunning() && queuedCinematic >= 0) {
            rewindCinematic(queuedCinematic);
            startCinematic(queuedCinematic);
            queuedCinematic = -1;
            return true;
        }
        return false;
    }


    public static final void stopCinematic(int index) {
        // -2 marks a finished cinematic; it counts as not running.
        cinematicTicks[index] = -2;
        // Clean-up runs only when no cinematic is queued: the camera is given back and the
        // player's state restored.
        if (queuedCinematic == -1) {
            if ((cinematicFlags & 1) != 0) {
                endSequence();
            }
            if (cameraHeld && !cameraReleased) {
                updateCamera(false);
            }
            cameraHeld = false;
            cameraReleased = false;
            if (isFlagSet(stageIndex)) {
                hudDirtyMask = -1;
            }
            cinematicSkippable = false;
            cinematicFlags = 0;
            if (playerCinematicActive) {
                player.restore();
                playerCinematicActive = false;
            }
        }
    }


    public static final void pauseCinematics() {
        cinematicsPaused = true;
    }


    public static final void resumeCinematicsIfDone() {
        // Resumes only when nothing is awaited; otherwise finishWait resumes later.
        if (cinematicWait == 5) {
            cinematicsPaused = false;
        }
    }


    public static final int findCinematic(int id) {
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicIds[i] == id) {
                return i;
            }
        }
        return -1;
    }


    public static final int runningCinematicTick() {
        // Tick of the first running cinematic, or -1 when none runs.
        if (cinematicTicks != null) {
            for (int i = 0; i < cinematicTicks.length; i++) {
                if (cinematicTicks[i] >= 0) {
                    return cinematicTicks[i];
                }
            }
        }
        return -1;
    }


    public static final boolean isCinematicRunning() {
        if (cinematicTicks != null) {
            for (int i = 0; i < cinematicTicks.length; i++) {
                if (cinematicTicks[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }


    public static final boolean isBusy() {
        // Paused cinematics do not count as busy, which ends the skip loop in the play tick.
        return cinematicsPaused ? false : isCinematicRunning();
    }


    public static final boolean isCinematicActor(int id) {
        // True when a running cinematic has a track for this actor id.
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicTicks[i] >= 0) {
                for (int j = 0; j < cinematicTracks[i].length; j++) {
                    if (trackActorIds[i][j] == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public static final boolean isInCinematic(Actor actor) {
        return isCinematicActor(actor.id);
    }


    public static final void finishWait() {
        cinematicWait = 5;
        resumeCinematicsIfDone();
    }


    public static final void stopAllCinematics() {
        if (cinematicTracks == null) {
            return;
        }

        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicTicks[i] >= 0) {
                stopCinematic(i);
            }
        }
    }


    public static final void updateCinematics() {
        // With flag bit 2 the camera follows the player as usual, even on a held camera.
        if ((cinematicFlags & 2) != 0) {
            boolean savedSound = cameraHeld;
            cameraHeld = false;
            updateCamera(true);
            cameraHeld = savedSound;
        }

        // Wait conditions end the pause once met; waiting for the player to settle also halves its
        // speed each tick.
        if (cinematicWait != 5) {
            if (cinematicWait == 0) {
                if (!isTextShown()) {
                    finishWait();
                }
            } else if (cinematicWait == 1) {
                if (!isScreenChanging()) {
                    finishWait();
                }
            } else if (cinematicWait == 2) {
                if (!isCameraMoving()) {
                    finishWait();
                    cinematicFlags &= ~2;
                }
            } else if (cinematicWait == 3) {
                player.motion[2] = player.motion[2] / 2;
                if (player.isSettled()) {
                    finishWait();
                } else {
                    cameraHeld = false;
                }
            }
        }

        // Cinematics do nothing more while paused.
        if (cinematicsPaused) {
            return;
        }

        Actor target = null;

        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicTicks[i] >= 0) {
                int allDone = 1;
                byte[][] segments = cinematicTracks[i];
                // now is this tick's number, starting at 0.
                short now = cinematicTicks[i]++;

                for (int j = 0; j < segments.length; j++) {
                    Actor segActor = null;
                    byte[] seg = segments[j];
                    // Tracks whose read position reached the trailing bytes are done.
                    if (trackPositions[i][j] < seg.length - 2) {
                        byte head = seg[0];
                        // Camera tracks take the camera; actor tracks look up their actor each
                        // tick.
                        switch (head) {
                            case 1:
                                cameraHeld = true;
                                break;
                            case 2:
                                segActor = findActorById(trackActorIds[i][j]);
                                break;
                        }

                        int pathPos = trackPositions[i][j];
                        int tx = 0;
                        int ty = 0;
                        short lastFrame = -1;
                        // The next key gives the frame its ops act on.
                        short frameAt = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                        pathPos += 2;
                        byte opCount = seg[pathPos++];
                        byte lastOp = 0;
                        for (int k = 0; k < opCount; k++) {
                            // Commands run through executeCommand only on their exact frame, but
                            // their operands are skipped every time.
                            if ((lastOp = seg[pathPos++]) >= 100) {
                                pathPos += executeCommand(lastOp, seg, pathPos, now, frameAt);
                                continue;
                            }

                            int pending = 0;
                            switch (lastOp) {
                                default:
                                    continue;
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    int argX = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    int argY = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    // -1 in a coordinate keeps the actor's or camera's current
                                    // value.
                                    if (argX == -1) {
                                        if (segActor != null) {
                                            argX = segActor.x;
                                        } else {
                                            argX = cameraX;
                                        }
                                    }
                                    if (argY == -1) {
                                        if (segActor != null) {
                                            argY = segActor.y;
                                        } else {
                                            argY = cameraY;
                                        }
                                    }
                                    // Until the key's frame, its position is the target being
                                    // moved toward.
                                    if (now <= frameAt) {
                                        tx = argX;
                                        ty = argY;
                                        // Op 11 turns a top-left view position into the camera
                                        // centre.
                                        if (lastOp == 11) {
                                            tx += 120;
                                            ty += 130;
                                        }
                                        lastFrame = frameAt;
                                    }
                                    continue;
                                }
                                case 13: {
                                    // Op 13 aims at another track's actor plus an offset, and
                                    // snaps instead of gliding.
                                    short idx = (short)(seg[pathPos++] & 0xFF);
                                    short dx = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    short dy = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    if (now <= frameAt) {
                                        Actor other = findActorById(trackActorIds[i][idx]);
                                        tx = other.x + dx;
                                        ty = other.y + dy;
                                        lastFrame = frameAt;
                                    }
                                    continue;
                                }
                                // Animation, flip and show ops act once the key's frame has come.
                                case 22:
                                case 32:
                                case 42:
                                    if (frameAt <= now) {
                                        segActor.setAnimation(seg[pathPos]);
                                    }
                                    pathPos++;
                                    continue;
                                case 23:
                                case 43:
                                    if (frameAt <= now) {
                                        int bits;
                                        // Bit 65536 flips the actor; bit 8388608 hides it by
                                        // clearing draw flag 0x80.
                                        if (((bits = ((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8) + ((seg[pathPos + 2] & 0xFF) << 16) + ((seg[pathPos + 3] & 0xFF) << 24))) & 65536) != 0) {
                                            segActor.setFlipped(true);
                                        } else if ((bits & 8388608) != 0) {
                                            segActor.flags &= -129;
                                        }
                                    }
                                    pathPos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (frameAt <= now) {
                                        int bits;
                                        if (((bits = ((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8) + ((seg[pathPos + 2] & 0xFF) << 16) + ((seg[pathPos + 3] & 0xFF) << 24))) & 65536) != 0) {
                                            segActor.setFlipped(false);
                                        } else if ((bits & 8388608) != 0) {
                                            segActor.flags |= 128;
                                        }
                                    }
                                    pathPos += 4;
                                    continue;
                                // Ops 34 to 36 first read an actor id and then fall through to the
                                // argument reading of 37 to 39.
                                case 34:
                                case 35:
                                case 36: {
                                    int actorId = (seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8);
                                    pathPos += 2;
                                    target = findActorById(actorId);
                                    pending = 1;
                                }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                            }
                            // Argument counts: 34 and 37 take 1, 35 and 38 take 2, 36 and 39 take
                            // 3.
                            int argCount = (lastOp - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;

                            if (argCount >= 1) {
                                arg1 = (seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8);
                                pathPos += 2;
                            }
                            if (argCount >= 2) {
                                arg2 = (seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8);
                                pathPos += 2;
                            }
                            if (argCount >= 3) {
                                arg3 = (seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8);
                                pathPos += 2;
                            }
                            // Actor ops call the actor's action; plain ops go to handleEvent with
                            // the argument count as its category. Both fire only on the key's
                            // exact frame.
                            if (target != null) {
                                if (frameAt == now) {
                                    target.runAction(arg1, arg2, arg3, argCount);
                                }
                                target = null;
                            } else if (pending == 0 && frameAt == now) {
                                handleEvent(arg1, arg2, arg3, argCount);
                            }
                        }

                        // The read position moves past a key once its frame has come, so a future
                        // key is read again every tick.
                        if (frameAt == now) {
                            trackPositions[i][j] = pathPos;
                        } else if (frameAt < now) {
                            trackPositions[i][j] = pathPos;
                        }

                        // One unfinished track keeps the cinematic running.
                        if (trackPositions[i][j] < seg.length - 2) {
                            allDone = 0;
                        }

                        // Moves divide the remaining distance by the frames left: camera at 0,
                        // target 100 at frame 4 and now 0 give 20 per tick, reaching 100 on frame
                        // 4.
                        if (lastFrame >= 0) {
                            if (head == 1 && (cinematicFlags & 2) == 0) {
                                if (lastOp == 13) {
                                    cameraX = clamp(tx, 120, mapWidth - 120);
                                    cameraY = clamp(ty, 130, mapHeight - 130);
                                } else {
                                    // Move the camera a share of the remaining distance each frame.
                                    int stepX = (tx - cameraX) / (lastFrame - now + 1);
                                    int stepY = (ty - cameraY) / (lastFrame - now + 1);
                                    cameraX = clamp(cameraX + stepX, 120, mapWidth - 120);
                                    cameraY = clamp(cameraY + stepY, 130, mapHeight - 130);
                                }
                            } else if (segActor != null) {
                                // Actor moves become an 8.8 velocity for one move, and the player
                                // turns to face its direction.
                                int stepX = (tx - segActor.x) / (lastFrame - now + 1);
                                segActor.setVelocity(stepX << 8, (ty - segActor.y) / (lastFrame - now + 1) << 8);
                                segActor.move();
                                if (segActor == player) {
                                    if (stepX < 0) {
                                        segActor.setFlipped(true);
                                    } else if (stepX > 0) {
                                        segActor.setFlipped(false);
                                    }
                                }
                            }
                        }
                    }
                }

                // Stops when every track is finished.
                if (allDone != 0) {
                    stopCinematic(i);
                }
            }
        }
    }


  static final void enterDefaultMode() {
    // No pan, default camera flags and player flag 0x200 cleared.
    setPanSpeed(0, 0);
    setCameraFlags(9);
    player.flags &= ~0x200;
  }


  static final void exitScriptedMode() {
    Actor.scripted = false;
    player.setAction(0);
    enterDefaultMode();
    player.flags &= ~0x200;
    Actor.refreshState(32);
  }


  static final void beginSequence() {
    // The player's action depends on what Actor reports; then cinematics wait for it to settle and
    // it stops.
    if (Actor.isBusy()) {
      player.setAction(13);
    } else if (Actor.moveState != 2 && Actor.moveState != 3) {
      player.setAction(0);
    }
    waitFor(3);
    player.stop();
    cinematicFlags |= 1;
  }


  static final void endSequence() {
    cinematicFlags &= ~1;
  }


  static final void handleEvent(int id, int value, int extra, int category) {
    // Category 1, single-argument events: cinematic start, letterbox open or close, camera
    // release, skip control, refills, scripted end, camera snap, sequence start and results.
    if (category == 1) {
      switch (id) {
        case 0:
          startPendingCinematic();
          break;
        case 1:
          letterboxTarget = 50;
          break;
        case 2:
          cinematicSkippable = false;
          letterboxTarget = 0;
          break;
        case 3:
          enterDefaultMode();
          cameraReleased = true;
          break;
        case 4:
          cinematicSkippable = true;
          break;
        case 5:
          cinematicSkippable = false;
          break;
        case 6:
          Actor.restoreHealth(Integer.MAX_VALUE);
          break;
        case 7:
          Actor.restoreEnergy(Integer.MAX_VALUE);
          break;
        case 8:
          exitScriptedMode();
          break;
        case 9:
          {
            boolean savedSuppress = cameraHeld;
            cameraHeld = false;
            updateCamera(false);
            cameraHeld = savedSuppress;
            break;
          }
        case 10:
          beginSequence();
          break;
        case 11:
          replaceState(24);
          break;
        default:
          break;
      }
      return;
    }
    // Category 2: full bars, closing text, or a stage change taken at the end of the play tick.
    if (category == 2) {
      switch (id) {
        case 0:
          letterboxTarget = 152;
          break;
        case 1:
          closeText();
          letterboxTarget = 0;
          break;
        case 2:
          if (value >= 0 && value < 8) {
            requestedStage = value;
            break;
          }
          return;
        default:
          break;
      }
      return;
    }
    // Category 3: scripted camera panning (flags 74 include 0x40) or choosing the cinematic for
    // category 1's id 0.
    if (category == 3) {
      switch (id) {
        case 0:
          setPanSpeed((short) value, (short) extra);
          setCameraFlags(74);
          player.flags |= 0x200;
          return;
        case 1:
          Actor.scripted = true;
          Actor.prepareCutscene();
          setPanSpeed(8, 0);
          setCameraFlags(74);
          player.flags |= 0x200;
          return;
        case 2:
          // The cinematic is found now but starts later, with category 1's id 0.
          pendingCinematic = findCinematic(value);
          break;
        default:
          break;
      }
    }
  }


  static final void startPendingCinematic() {
    // Starting stops the sound and forgets the looping effect.
    if (pendingCinematic != -1) {
      stopSounds(-1);
      loopingEffect = -1;
      startCinematic(pendingCinematic);
    }
  }


  static final void waitFor(int condition) {
    // Cinematics pause until updateCinematics sees the condition met.
    pauseCinematics();
    cinematicWait = condition;
  }


  static final int getCommandSize(int command) {
    // Commands start at 100.
    return commandSizes[command - 100];
  }


  // Runs one script command; arguments are little-endian 16-bit values starting at pos.
  static final int executeCommand(int command, byte[] data, int pos, int step, int runStep) {
    int size = getCommandSize(command);
    // Off the command's frame nothing runs, and the size lets the caller skip it.
    if (step != runStep) {
      return size;
    }
    switch (command) {
      case 100:
        {
          int rectId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int layer = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int rectIndex;
          if ((rectIndex = Actor.findRectIndex(rectId)) != -1) {
            Actor.loadRect(rectIndex);
            // Actor rects are x, y, width and height; these lines turn them into right and bottom
            // edges.
            Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
            Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
            fillTiles(layer, -1, Actor.rect);
          }
          break;
        }
      case 101:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          setLevelFlag(actorId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8), false);
          break;
        }
      case 102:
        {
          int scriptId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int duration = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          if (!skippingCinematic) {
            // Durations in ms become ticks, rounded: 2000 ms gives (24000 + 500) / 1000 = 24.
            showText(scriptId, (duration * 12 + 500) / 1000, 2);
          }
          break;
        }
      case 103:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          clearLevelFlag(actorId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 104:
        {
          int action = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          scheduleAction(action, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 105:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          Actor found;
          (found = getActor(actorId)).activate();
          found.flags |= 0x20000;
          break;
        }
      case 106:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          Actor found;
          (found = getActor(actorId)).deactivate();
          found.flags &= ~0x20000;
          break;
        }
      case 107:
        {
          // Starts once the running cinematic ends.
          queuedCinematic = findCinematic((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 108:
        {
          playEffect((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 109:
        stopSounds(-1);
        loopingEffect = -1;
        break;
      case 110:
        {
          player.setAction((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 111:
        {
          int rectIndex;
          if ((rectIndex = Actor.findRectIndex((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8))) != -1) {
            Actor.loadRect(rectIndex);
            Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
            Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
            // Without a matching rect the whole map becomes the camera bounds.
            setCameraBounds(Actor.rect[0], Actor.rect[1], Actor.rect[2], Actor.rect[3]);
            break;
          }
          setCameraBounds(0, 0, mapWidth, mapHeight);
          break;
        }
      case 112:
        {
          int rectId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int layer = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          Actor.loadRect(Actor.findRectIndex(rectId));
          Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
          Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
          // Command 112's second value is the state set on overlapping front objects; 1 hides
          // them.
          markRect(layer, Actor.rect);
          break;
        }
      case 113:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int state = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          Actor found;
          if ((found = getActor(actorId)) != null) {
            found.applyState(state);
          }
          break;
        }
      case 115:
        {
          int scriptId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int duration = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int boxType = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          if (!skippingCinematic) {
            showText(scriptId, (duration * 12 + 500) / 1000, boxType);
          }
          break;
        }
      case 116:
        {
          int state = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          waitFor(state);
          break;
        }
      case 117:
        {
          int paramId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          setScrollTarget(paramId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 118:
        {
          int mode;
          // Mode 0 snaps the camera to the player now; other modes let the camera follow, and mode
          // 2 waits for it to stop.
          if ((mode = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)) == 0) {
            boolean savedSuppress = cameraHeld;
            cameraHeld = false;
            updateCamera(false);
            cameraHeld = savedSuppress;
            break;
          }
          cinematicFlags |= 2;
          if (mode == 2) {
            waitFor(2);
          }
          break;
        }
      default:
        break;
    }
    return size;
  }


  // Opens a packed resource: header holds the entry count, the part count and each part's first entry.
  static final void openArchive(String name) throws Exception {
    // Opening the archive already open does nothing.
    if (archiveName != null && name.compareTo(archiveName) == 0) {
      return;
    }
    if (resourceStream != null) {
      closeArchive();
    }
    archiveName = name;
    resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
    streamPos = 0;
    // Header values are little-endian.
    entryCount = (short) readShort();
    partCount = (short) readShort();
    partStarts = new short[partCount];
    for (int part = 0; part < partCount; part++) {
      partStarts[part] = (short) readShort();
    }
    currentPart = 0;
    // The index of part 0 follows the header at once.
    readPartIndex();
  }


  private static void readPartIndex() throws Exception {
    int count;
    // The last part ends at the entry count.
    if (currentPart == partCount - 1) {
      count = entryCount - partStarts[currentPart];
    } else {
      count = partStarts[currentPart + 1] - partStarts[currentPart];
    }
    // One offset more than entries, so each entry's length is the gap to the next.
    entryOffsets = new int[count + 1];
    for (int index = 0; index < count + 1; index++) {
      entryOffsets[index] = readInt();
    }
  }


  static final void closeArchive() throws Exception {
    if (resourceStream != null) {
      resourceStream.close();
      resourceStream = null;
    }
    streamPos = 0;
    System.gc();
  }


  static final int seekEntry(int entry) throws Exception {
    int part;
    // Finds the highest part starting at or before the entry: with starts {0, 40}, entry 45 is in
    // part 1 at local index 5, in resource name plus ".1".
    for (part = partCount - 1; part >= 0 && partStarts[part] > entry; part--) {}
    if (currentPart != part) {
      currentPart = part;
      closeArchive();
      // Part 0 has the header before its index, 4 bytes plus 2 per part.
      if (currentPart == 0) {
        resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
        seekTo(4 + (partCount << 1));
      } else {
        resourceStream = archiveName.getClass()
            .getResourceAsStream(new StringBuffer().append(archiveName).append(".").append(currentPart).toString());
      }
      readPartIndex();
    } else if (resourceStream == null) {
      if (currentPart == 0) {
        resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
      } else {
        resourceStream = archiveName.getClass()
            .getResourceAsStream(new StringBuffer().append(archiveName).append(".").append(currentPart).toString());
      }
    }
    int local = entry - partStarts[currentPart];
    int start = entryOffsets[local];
    // Each entry starts with a skipped byte: offsets 100 and 150 give 49 bytes from 101.
    int length = entryOffsets[local + 1] - entryOffsets[local] - 1;
    seekTo(start);
    readByte();
    return length;
  }


  static final byte[] readEntry(int entry) throws Exception {
    int length;
    // A negative length means an empty entry and gives null.
    if ((length = seekEntry(entry)) < 0) {
      return null;
    }
    byte[] bytes;
    readFully(bytes = new byte[length], 0, bytes.length);
    return bytes;
  }


  static final void seekTo(int position) throws Exception {
    if (streamPos == position) {
      return;
    }
    // Resource streams only go forward, so going back reopens the part and skips from its start.
    if (streamPos > position) {
      closeArchive();
      if (currentPart == 0) {
        resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
      } else {
        resourceStream = archiveName.getClass()
            .getResourceAsStream(new StringBuffer().append(archiveName).append(".").append(currentPart).toString());
      }
    } else {
      position -= streamPos;
    }
    skipBytes(position);
  }


  static final void skipBytes(int count) throws Exception {
    if (count == 0) {
      return;
    }
    if (skipBuffer == null) {
      skipBuffer = new byte[256];
    }
    // Skips in 256-byte reads.
    for (; count > 256; count -= 256) {
      readFully(skipBuffer, 0, 256);
    }
    if (count > 0) {
      readFully(skipBuffer, 0, count);
    }
  }


  static final int readByte() throws Exception {
    int read;
    // The position moves only when a byte was read.
    if ((read = resourceStream.read()) >= 0) {
      streamPos++;
    }
    return read;
  }


  static final int readShort() throws Exception {
    // Little-endian, unlike the array readShort.
    return readByte() & 0xff | (readByte() & 0xff) << 8;
  }


  static final int readInt() throws Exception {
    return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
  }


  static final int readFully(byte[] buffer, int start, int length) throws Exception {
    int position = start;
    int remaining = length;
    // Reads repeat until the buffer is full.
    while (remaining > 0) {
      int read = resourceStream.read(buffer, position, remaining);
      remaining -= read;
      position += read;
    }
    streamPos += length;
    return length;
  }


  // A layer is stored as three entries: tile indices, size plus palette, and per-tile flags.
  private static void loadLayer(int entry, int layer) throws Exception {
    // A missing layer keeps size 0 and no tiles.
    layerSizes[layer][0] = 0;
    layerSizes[layer][1] = 0;
    byte[] tileIndices;
    if ((tileIndices = readEntry(entry)) == null) {
      layerTiles[layer] = null;
      return;
    }
    seekEntry(entry + 1);
    short width = layerSizes[layer][0] = (short) readShort();
    short height = layerSizes[layer][1] = (short) readShort();
    byte[] palette;
    readFully(palette = new byte[readByte() * 2], 0, palette.length);
    byte[] tileFlags = readEntry(entry + 2);
    layerTiles[layer] = new short[width * height];
    for (int tile = 0; tile < layerTiles[layer].length; tile++) {
      // Each tile byte indexes a little-endian palette: byte 3 reads palette bytes 6 and 7.
      int paletteIndex = (tileIndices[tile] & 0xff) << 1;
      layerTiles[layer][tile] = (short) ((palette[paletteIndex] & 0xff) + ((palette[paletteIndex + 1] & 0xff) << 8));
      if (tileFlags[tile] != 0) {
        layerTiles[layer][tile] |= 0x8000;
      }
    }
  }


  private static void loadMap(int stage) throws Exception {
    System.gc();
    mapWidth = 0;
    mapHeight = 0;
    // Layer n uses entries 3n to 3n + 2; the map size is the largest layer's size.
    for (int layer = 0; layer < 4; layer++) {
      loadLayer(layer * 3, layer);
      int widthPixels = layerSizes[layer][0] * 24;
      int heightPixels = layerSizes[layer][1] * 24;
      if (mapWidth < widthPixels) {
        mapWidth = widthPixels;
      }
      if (mapHeight < heightPixels) {
        mapHeight = heightPixels;
      }
      // Stages with the switch drop layer 3's tiles after measuring it.
      if (isFlagSet(stage) && layer == 3) {
        layerTiles[layer] = null;
      }
    }
    // Layer 3 is the collision grid.
    collisionColumns = layerSizes[3][0];
    collisionRows = layerSizes[3][1];
    collisionTiles = layerTiles[3];
  }


  private static void freeMap() {
    for (int layer = 0; layer < 4; layer++) {
      layerTiles[layer] = null;
    }
    collisionTiles = null;
  }


  public static final int getTile(int col, int row, int mask) {
    // Outside the columns is solid (6); above the map is empty.
    if (col >= 0 && col < collisionColumns) {
      if (row < 0) {
        return -1;
      }
      if (row >= collisionRows) {
        // Up to 72 rows below the map count as empty, beyond that solid.
        if (row - collisionRows > 72) {
          return 6;
        }
        return -1;
      }
      // Marked tiles count as solid when mask bit 1 is set; empty tiles count as solid with bit 2.
      if (isMarkedTile(col, row) && (mask & 1) != 0) {
        return 6;
      }
      short tile;
      if ((tile = collisionTiles[col + row * collisionColumns]) == -1) {
        if ((mask & 2) != 0) {
          return 6;
        }
        return -1;
      }
      // The mirror bit is kept in lastTileFlagged and the result is the low 14 bits.
      lastTileFlagged = (tile & 0x8000) != 0;
      return tile & 0x3fff;
    }
    return 6;
  }


  public static final boolean isMarkedTile(int col, int row) {
    if (col >= 0 && col < collisionColumns && row < collisionRows && row >= 0) {
      short tile;
      // Only positive tiles can be marked, so a mirrored tile is never marked.
      if ((tile = collisionTiles[col + row * collisionColumns]) > 0 && (tile & 0x4000) != 0) {
        return true;
      }
      return false;
    }
    return false;
  }


  public static final boolean writeSave() {
    RecordStore store = null;
    try {
      // The save lives in record 1; an empty store gets it added.
      if ((store = RecordStore.openRecordStore("Shrek3", true)).getNumRecords() <= 0) {
        store.addRecord(saveRecord, 0, 188);
      } else {
        store.setRecord(1, saveRecord, 0, 188);
      }
      store.closeRecordStore();
      System.gc();
      return true;
    } catch (Exception ignored) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception alreadyClosed) {}
      }
      return false;
    }
  }


  public static final void loadSave() {
    try {
      RecordStore store;
      // An empty store is filled with defaults and read back; if writing fails the defaults are
      // used.
      if ((store = RecordStore.openRecordStore("Shrek3", true)).getNumRecords() <= 0) {
        store.closeRecordStore();
        System.gc();
        resetSave();
        if (writeSave()) {
          loadSave();
        } else {
          applyOptions();
        }
        return;
      }
      // The record is read into a new array each load.
      saveRecord = new byte[188];
      store.getRecord(1, saveRecord, 0);
      store.closeRecordStore();
      System.gc();
    } catch (Exception ignored) {
      if (saveRecord == null) {
        resetSave();
      }
    }
    applyOptions();
  }


  public static final void storeOptions() {
    // Only the option bytes change; progress is saved as it stands.
    saveRecord[0] = (byte) (soundOn ? 1 : 0);
    saveRecord[1] = (byte) (hintsOn ? 1 : 0);
    saveRecord[2] = (byte) difficulty;
    writeSave();
  }


  public static final void applyOptions() {
    soundOn = saveRecord[0] != 0;
    hintsOn = saveRecord[1] != 0;
    difficulty = saveRecord[2];
  }


  public static final void resetSave() {
    // Defaults: every slot gets starting values, hints are on, slot 2 is last and stage 0 opens in
    // slots 1 and 2.
    saveRecord = new byte[188];
    for (int index = 0; index < saveRecord.length; index++) {
      saveRecord[index] = 0;
    }
    for (int slot = 1; slot <= 3; slot++) {
      resetSlotProgress(slot);
    }
    saveRecord[136] = 2;
    saveRecord[1] = 1;
    saveRecord[137] = 0;
    for (int slot = 1; slot <= 2; slot++) {
      setStageFlag(0, slot);
    }
  }


  public static final void resetSlotProgress(int slot) {
    // A fresh slot has 6 health, 2 lives, no saved stage and no finished mark.
    setSlotHealth(6, slot);
    setSlotLives(2, slot);
    setSlotLevel(-1, slot);
    clearUnlocked(slot);
  }


  public static final void clearSlot(int slot) {
    // Clears the slot's 44 bytes and stage bits, then opens stage 0 again.
    int start = 3 + slotOffset(slot);
    int end = 3 + slotOffset(slot) + 44;
    for (int index = start; index < end; index++) {
      saveRecord[index] = 0;
    }
    for (int stage = 0; stage < 8; stage++) {
      clearStageFlag(stage, slot);
    }
    setStageFlag(0, slot);
    resetSlotProgress(slot);
  }


  public static final void resetLives() {
    setSlotLives(2, getLastSlot());
  }


  public static final void saveProgress() {
    // Coins and items always save; health and lives only when the stage's switch is off. The score
    // saves only when it beats the best.
    setSlotCoins(getSetting(0), currentSlot);
    if (!isFlagSet(stageIndex)) {
      setSlotHealth(getSetting(7), currentSlot);
      setSlotLives(getSetting(5), currentSlot);
    }
    setStagePieces(getSetting(1), stageIndex, currentSlot);
    int score;
    if ((score = computeScore()) > getStageScore(stageIndex, currentSlot)) {
      setStageScore(stageIndex, currentSlot, score);
    }
    writeSave();
  }


  // Each of the save slots takes 44 bytes, starting at byte 3.
  public static final int slotOffset(int slot) {
    return (slot - 1) * 44;
  }


  public static final int getSlotCoins(int slot) {
    return saveRecord[3 + slotOffset(slot)];
  }


  public static final void setSlotCoins(int value, int slot) {
    saveRecord[3 + slotOffset(slot)] = (byte) value;
  }


  public static final int getSlotHealth(int slot) {
    return saveRecord[4 + slotOffset(slot)];
  }


  public static final void setSlotHealth(int value, int slot) {
    saveRecord[4 + slotOffset(slot)] = (byte) value;
  }


  public static final int getSlotLives(int slot) {
    return saveRecord[5 + slotOffset(slot)];
  }


  public static final void setSlotLives(int value, int slot) {
    saveRecord[5 + slotOffset(slot)] = (byte) value;
  }


  public static final int getStagePieces(int stage, int slot) {
    // Slot layout from byte 3: coins, health, lives, saved stage, then 5 bytes per stage, a pieces
    // byte and a 4-byte score; 4 + 8 * 5 = 44.
    return saveRecord[7 + stage * 5 + 0 + slotOffset(slot)];
  }


  public static final void setStagePieces(int value, int stage, int slot) {
    saveRecord[7 + stage * 5 + 0 + slotOffset(slot)] = (byte) value;
  }


  public static final int getStageScore(int stage, int slot) {
    return readSaveInt(7 + stage * 5 + 1 + slotOffset(slot));
  }


  public static final void setStageScore(int stage, int slot, int score) {
    writeSaveInt(7 + stage * 5 + 1 + slotOffset(slot), score);
  }


  public static final int readSaveInt(int index) {
    // Big-endian, unlike the archive's little-endian values.
    return (saveRecord[index] & 0xff) << 24 | (saveRecord[index + 1] & 0xff) << 16 | (saveRecord[index + 2] & 0xff) << 8 | saveRecord[index + 3] & 0xff;
  }


  public static final void writeSaveInt(int index, int value) {
    // The top byte is kept by masking out the lower three.
    saveRecord[index] = (byte) ((value & ~0xffffff) >> 24);
    saveRecord[index + 1] = (byte) ((value & 0xff0000) >> 16);
    saveRecord[index + 2] = (byte) ((value & 0xff00) >> 8);
    saveRecord[index + 3] = (byte) (value & 0xff);
  }


  public static final boolean isStageFlagSet(int stage, int slot) {
    // Example: stage 4 in slot 2 is bit 4 of byte 143.
    if ((saveRecord[139 + stage] & 1 << slot) != 0) {
      return true;
    }
    return false;
  }


  public static final void setUnlocked(int slot) {
    // Byte 137 keeps a bit per slot that finished the game.
    saveRecord[137] |= 1 << slot;
  }


  public static final void clearUnlocked(int slot) {
    saveRecord[137] &= ~(1 << slot);
  }


  public static final boolean isUnlocked(int slot) {
    if ((saveRecord[137] & 1 << slot) != 0) {
      return true;
    }
    return false;
  }


  public static final void clearStageFlag(int stage, int slot) {
    saveRecord[139 + stage] &= ~(1 << slot);
  }


    public static final int findLastOpenStage() {
        // Reads the last slot and scans stages 7 down to 1.
        byte slot = GameCanvas2.saveRecord[136];

        // Stage 0 never counts, so -1 means only stage 0 is open.
        for (int i = 7; i > 0; --i) {
            if (GameCanvas2.isStageFlagSet(i, slot)) {
                if (i == 7) {
                    return i;
                }
                return i;
            }
        }

        return -1;
    }


    public static final void setStageFlag(int i, int j) {
        GameCanvas2.saveRecord[139 + i] |= 1 << j;
    }


    public static final void setLastSlot(int i) {
        GameCanvas2.saveRecord[136] = (byte) i;
    }


    public static final int getLastSlot() {
        return GameCanvas2.saveRecord[136];
    }


    public static final int getSlotLevel(int slot) {
        return GameCanvas2.saveRecord[6 + slotOffset(slot)];
    }


    public static final void setSlotLevel(int level, int slot) {
        // Values of 8 or more are stored as 7.
        if (level >= 8) {
            level = 7;
        }

        GameCanvas2.saveRecord[6 + slotOffset(slot)] = (byte) level;
    }


    static final int isqrt(int value) {
        int root = 0;


        // Bit by bit integer square root, built two bits of the value at a time; 100 gives 10.
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int trial = root + bit;

            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
        }

        return root;
    }


    // Linear congruential generator; returns a value in [0, i)
    public static final int nextRandom(int i) {
        if (i != 0) {
            // Example: state 0 becomes 177149, and nextRandom(10) returns 9.
            GameCanvas2.rngState = (GameCanvas2.rngState * 59051 + 177149) % 14348907;
            i = GameCanvas2.rngState % i;
            if (i < 0) {
                i = -i;
            }
        }

        return i;
    }


    private static int keyToMask(int code) {
        // Negative codes fold to positive before the lookup.
        if (code < 0) {
            code = -code;
        }

        // Codes 48 to 57 are the MIDP number keys KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 is
        // KEY_STAR; unknown codes map to 0.
        switch (code) {
            case 1:
                return 16384;

            case 2:
                return 32768;

            case 3:
                return 4096;

            case 4:
                return 8192;

            case 5:
                return 65536;

            case 6:
                return 262144;

            case 7:
                return 131072;

            case 35:
                return 1024;

            case 42:
                return 2048;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;

            default:
                return 0;
        }
    }


    private static void updateComboInput() {
        int i;

        if (anyKeyDown()) {
            // The first key of any sequence starts following it.
            if (GameCanvas2.comboGroup == -1) {
                for (i = 0; i < GameCanvas2.cheatSequences.length; ++i) {
                    if (isKeyDown(GameCanvas2.cheatSequences[i][0])) {
                        GameCanvas2.comboGroup = i;
                        ++GameCanvas2.comboStep;
                        break;
                    }
                }
            } else {
                // A key that is not the next one resets the sequence.
                if (!isKeyDown(GameCanvas2.cheatSequences[GameCanvas2.comboGroup][GameCanvas2.comboStep])) {
                    GameCanvas2.comboStep = 0;
                    GameCanvas2.comboGroup = -1;
                    return;
                }

                ++GameCanvas2.comboStep;
                // All four keys in order complete it.
                if (GameCanvas2.cheatSequences[GameCanvas2.comboGroup].length == GameCanvas2.comboStep) {
                    completeCombo();
                }
            }

        }
    }


    private static void completeCombo() {
        int code = GameCanvas2.comboGroup;

        switch (code) {
            // Group 0 toggles bit 0 and writes settings[6] directly, skipping setSetting's clamp
            // and dirty bit.
            case 0:
                GameCanvas2.cheatFlags ^= 1;
                if ((GameCanvas2.cheatFlags & 1) != 0) {
                    // -1 stays there, since decrementCounter only lowers values above 0.
                    settings[6] = -1;
                } else {
                    settings[6] = 0;
                }
                break;

            default:
                GameCanvas2.cheatFlags |= 1 << code;
        }

        GameCanvas2.comboStep = 0;
        GameCanvas2.comboGroup = -1;
    }


    public static final void updateKeyState() {
        // A new press resets the idle count.
        if (GameCanvas2.keysPressed != 0) {
            GameCanvas2.idleFrames = 0;
        }

        ++GameCanvas2.idleFrames;
        // Changing the held keys restarts holdFrames at 0 on this tick.
        if (GameCanvas2.keysDownFrame != GameCanvas2.keysDown) {
            GameCanvas2.holdFrames = -1;
        }

        if (GameCanvas2.keysDownFrame != 0) {
            ++GameCanvas2.holdFrames;
        }

        GameCanvas2.keysDownFrame = GameCanvas2.keysDown;
        // Press and release edges last for one tick only.
        GameCanvas2.keysReleased = 0;
        GameCanvas2.keysPressed = 0;
    }


    protected final void keyPressed(int keyCode) {
        // A press shows up in all three masks until the release.
        GameCanvas2.keysPressed |= keyToMask(keyCode);
        GameCanvas2.keysDownFrame |= GameCanvas2.keysPressed;
        GameCanvas2.keysDown |= GameCanvas2.keysPressed;
    }


    protected final void releaseKey(int keyCode) {
        // Removes the key from every mask.
        GameCanvas2.releasePending = false;
        GameCanvas2.keysReleased |= keyToMask(keyCode);
        GameCanvas2.keysDown &= ~GameCanvas2.keysReleased;
        GameCanvas2.keysDownFrame &= ~GameCanvas2.keysReleased;
        GameCanvas2.keysPressed &= ~GameCanvas2.keysReleased;
    }


    // Arrow, fire and soft keys are released at the next paint or at the next release of such a key, so a short tap still counts for one tick
    protected final void keyReleased(int keyCode) {
        if (keyToMask(keyCode) != 16384 && keyToMask(keyCode) != 32768 && keyToMask(keyCode) != 4096 && keyToMask(keyCode) != 8192 && keyToMask(keyCode) != 65536 && keyToMask(keyCode) != 131072 && keyToMask(keyCode) != 262144) {
            GameCanvas2.keysReleased |= keyToMask(keyCode);
            GameCanvas2.keysDown &= ~GameCanvas2.keysReleased;
            GameCanvas2.keysDownFrame &= ~GameCanvas2.keysReleased;
            GameCanvas2.keysPressed &= ~GameCanvas2.keysReleased;
            return;
        }
        if (GameCanvas2.releasePending) {
            this.releaseKey(GameCanvas2.pendingReleaseKey);
        }

        GameCanvas2.pendingReleaseKey = keyCode;
        GameCanvas2.releasePending = true;
    }


    public static final boolean wasKeyPressed(int mask) {
        // True while the key is held.
        if ((GameCanvas2.keysDownFrame & mask) != 0) {
            return true;
        }

        return false;
    }


    public static final boolean isKeyDown(int mask) {
        // True only on the tick the key went down, since updateKeyState clears keysPressed after
        // each tick.
        if ((GameCanvas2.keysPressed & mask) != 0) {
            return true;
        }

        return false;
    }


    public static final boolean isKeyReleased(int mask) {
        if ((GameCanvas2.keysReleased & mask) != 0) {
            return true;
        }

        return false;
    }


    public static final boolean anyKeyDown() {
        // True when any key went down since the last tick.
        if (GameCanvas2.keysPressed != 0) {
            return true;
        }

        return false;
    }


    public static final void resetKeys() {
        // Clears every mask, so a key still held is not seen again until it is pressed anew.
        GameCanvas2.keysReleased = 0;
        GameCanvas2.keysPressed = 0;
        GameCanvas2.keysDownFrame = 0;
        GameCanvas2.keysDown = 0;
    }


    static final void scheduleAction(int action, int delay) {
        scheduledAction = action;
        // The delay is in seconds of 12 ticks each.
        scheduledActionTimer = delay * 12;
    }


    static final void updateAction() {
        // Runs once when the countdown passes zero; action 0 goes to the player.
        if (scheduledActionTimer >= 0 && --scheduledActionTimer < 0) {
            switch (scheduledAction) {
                case 0:
                    GameCanvas2.player.triggerScheduledAction();
                    break;
            }

            scheduledActionTimer = -1;
        }

    }


    static final String getMimeType(byte magic) throws Exception {
        int i;

        // Index of the first byte in magicBytes; no match gives an empty type.
        for (i = 0; i < GameCanvas2.magicBytes.length && GameCanvas2.magicBytes[i] != magic; ++i) {
            ;
        }

        if (i < GameCanvas2.magicBytes.length) {
            return GameCanvas2.mimeTypes[i];
        }

        return "";
    }


    static final void initSoundCache(int maxSounds) throws Exception {
        // One playback channel; the slot count limits the sounds cached at once.
        GameCanvas2.musicPlayers = new Player[1];
        GameCanvas2.channelRequests = new int[1];
        GameCanvas2.channelSlots = new int[1];
        GameCanvas2.channelPriorities = new int[1];
        GameCanvas2.channelStates = new int[1];
        GameCanvas2.channelVolumes = new int[1];
        GameCanvas2.channelLoopCounts = new int[1];
        GameCanvas2.soundSlotCount = maxSounds;
        GameCanvas2.cache = new Hashtable(GameCanvas2.soundSlotCount);
        GameCanvas2.soundData = new byte[GameCanvas2.soundSlotCount][];
        GameCanvas2.soundSlotIds = new int[GameCanvas2.soundSlotCount];
        GameCanvas2.masterVolume = 100;
        GameCanvas2.soundOn = true;
    }


    static final void cacheSound(int index) throws Exception {
        // Already cached ids are left alone; the first free slot is taken.
        if (GameCanvas2.cache.get(new Integer(index)) == null) {
            if (index < 0) {
                return;
            }

            int i;

            // Reads from the open archive, which loadLevelSounds opens first.
            for (i = 0; GameCanvas2.soundData[i] != null; ++i) {
                ;
            }

            GameCanvas2.soundData[i] = readEntry(index);
            GameCanvas2.soundSlotIds[i] = index;
            GameCanvas2.cache.put(new Integer(index), new Integer(i));
        }
    }


    static final void releaseSound(int index) throws Exception {
        if (index < 0) {
            return;
        }
        Integer key = new Integer(index);
        // Channels using the slot drop it before its data is freed.
        int slot = findCacheIndex(index);
        for (int ch = 0; ch < 1; ch++) {
            if (GameCanvas2.channelSlots[ch] == slot) {
                GameCanvas2.channelSlots[ch] = -1;
            }
        }
        GameCanvas2.cache.remove(key);
        GameCanvas2.soundData[slot] = null;
        System.gc();
    }


    private static int findCacheIndex(int index) throws Exception {
        Integer key = new Integer(index);
        Integer val = (Integer) GameCanvas2.cache.get(key);

        return val.intValue();
    }


    static final void startSound(int channel, int soundIndex, int loopCount, int volume, int priority) throws Exception {
        if (soundIndex < 0) {
            return;
        }

        int slot = findCacheIndex(soundIndex);
        // The same prefetched sound is reused without rebuilding the player.
        boolean reuse = GameCanvas2.channelSlots[channel] == slot && GameCanvas2.channelStates[channel] == 1;

        if (!reuse) {
            // A lower number wins: a sound playing at priority 1 blocks a new one at 2.
            if ( GameCanvas2.channelStates[channel] == 2 && GameCanvas2.channelPriorities[channel] < priority) {
                return;
            }
            releasePlayer(channel);
        }

        // Only the request is set here; processSoundQueue runs it on the game thread.
        GameCanvas2.channelRequests[channel] = 2;
        GameCanvas2.channelSlots[channel] = slot;
        GameCanvas2.channelPriorities[channel] = priority;
        GameCanvas2.channelLoopCounts[channel] = loopCount;
        GameCanvas2.channelVolumes[channel] = volume;

        if (!reuse) { 
            GameCanvas2.channelStates[channel] = 0;
        }
    }


    static final void stopSoundRequest(int channel) throws Exception {
        // Priority 16 lets any sound take the channel afterwards.
        GameCanvas2.channelPriorities[channel] = 16;
        GameCanvas2.channelRequests[channel] = 3;
    }


    static final void pauseSoundRequest(int channel) {
        if (GameCanvas2.channelStates == null) {
            return;
        }
        // Only a playing or suspended channel can be suspended.
        if (GameCanvas2.channelStates[channel] != 2 && GameCanvas2.channelStates[channel] != 3) {
            return;
        }
        GameCanvas2.channelRequests[channel] = 4;
    }


    static final void resumeSoundRequest(int channel) {
        if (GameCanvas2.channelStates == null) {
            return;
        }
        // Only a suspended channel can be resumed.
        if (GameCanvas2.channelStates[channel] != 3) {
            return;
        }
        if (GameCanvas2.channelStates[channel] == 3) {
            GameCanvas2.channelRequests[channel] = 5;
        }
    }


    private static void createPlayer(int channel) throws Exception {
        // Without sound no player is made.
        if (!GameCanvas2.soundOn) {
            return;
        }
        int slot = GameCanvas2.channelSlots[channel];
        // The type comes from the sound's first byte.
        GameCanvas2.musicPlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas2.soundData[slot]), getMimeType(GameCanvas2.soundData[slot][0]));

        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        // Realised and prefetched, the channel is ready to start.
        GameCanvas2.musicPlayers[channel].realize();
        GameCanvas2.musicPlayers[channel].prefetch();
        GameCanvas2.channelStates[channel] = 1;
    }


    private static void playSound(int channel) throws Exception {
        if (!GameCanvas2.soundOn) {
            return;
        }
        int slot = GameCanvas2.channelSlots[channel];
        boolean needInit = GameCanvas2.channelSlots[channel] != slot || GameCanvas2.channelStates[channel] != 1;

        if (needInit) {
            createPlayer(channel);
        }
        if (GameCanvas2.channelStates[channel] != 1 || GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        // Loop count 0 means endless (-1). The volume scales by the master volume: 100 and 100
        // give level 100.
        if (GameCanvas2.channelLoopCounts[channel] == 0) {
            GameCanvas2.musicPlayers[channel].setLoopCount(-1);
        } else {
            GameCanvas2.musicPlayers[channel].setLoopCount(GameCanvas2.channelLoopCounts[channel]);
        }
        ((VolumeControl) GameCanvas2.musicPlayers[channel].getControl("VolumeControl")).setLevel(GameCanvas2.channelVolumes[channel] * GameCanvas2.masterVolume * 100 / 10000);
        GameCanvas2.musicPlayers[channel].start();
        GameCanvas2.channelStates[channel] = 2;
    }


    static final void stopSound(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].stop();
        // Stopped but kept ready for a restart.
        GameCanvas2.channelStates[channel] = 1;
    }


    static final void suspendSound(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].stop();
        // Suspended keeps the player for resume.
        GameCanvas2.channelStates[channel] = 3;
    }


    static final void resumeSoundPlayer(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].start();
    }


    static final void processSoundQueue() {
        // Nothing runs before the sound cache exists.
        if (GameCanvas2.channelRequests == null) {
            return;
        }
        for (int n = 0; n < 1; ++n) {
            try {
                // Each request runs once; failures are ignored and the request cleared.
                if (GameCanvas2.channelRequests[n] != 0) {
                    switch (GameCanvas2.channelRequests[n]) {
                        case 1:
                            createPlayer(n);
                            break;

                        case 2:
                            playSound(n);
                            break;

                        case 3:
                            stopSound(n);
                            break;

                        case 4:
                            suspendSound(n);
                            break;

                        case 5:
                            resumeSoundPlayer(n);
                            break;
                    }

                    GameCanvas2.channelRequests[n] = 0;
                }
            } catch (Exception exception) {
                ;
            }
        }
    }


    private static void releasePlayer(int channel) throws Exception {
        // Frees the player fully before another is made.
        if (GameCanvas2.musicPlayers[channel] != null) {
            GameCanvas2.musicPlayers[channel].stop();
            GameCanvas2.musicPlayers[channel].deallocate();
            GameCanvas2.musicPlayers[channel].close();
            GameCanvas2.musicPlayers[channel] = null;
            System.gc();
        }
        GameCanvas2.channelStates[channel] = 0;
        GameCanvas2.channelRequests[channel] = 0;
    }


    static final int bitFor(int stage) {
        // Stage 0 gives 2 and stage 7 gives 256; the ending uses 512.
        return 1 << stage + 1;
    }


    static final void loadLevelSounds(int flags) {
        try {
            openArchive("/27");
            // Caches every effect whose mask shares a bit with the flags.
            for (int i = 0; i < GameCanvas2.levelSoundMap.length; ++i) {
                if (GameCanvas2.levelSoundMap[i] != -1) {
                    int stageMask = GameCanvas2.levelSoundMap[i] >> 16 & 0xffff;
                    int id = GameCanvas2.levelSoundMap[i] & 255;

                    if ((stageMask & flags) != 0) {
                        cacheSound(id);
                    }
                }
            }

            closeArchive();
        } catch (Exception e) { 
            return;
        }
    }


    static final void unloadByMask(int flags) {
        for (int i = 0; i < GameCanvas2.levelSoundMap.length; ++i) {

            // Effect 0 is kept when unloading mask 512.
            if (GameCanvas2.levelSoundMap[i] != -1 && (i != 0 || flags != 512)) {
                int stageMask = GameCanvas2.levelSoundMap[i] >> 16 & 0xffff;
                int id = GameCanvas2.levelSoundMap[i] & 255;

                if ((stageMask & flags) != 0) {
                    if (GameCanvas2.loopingEffect == i) {
                        GameCanvas2.loopingEffect = -1;
                    }

                    try {
                        releaseSound(id);
                    } catch (Exception exception1) {
                        ;
                    }
                }
            }
        }
    }


    static final void playEffect(int effect) {
        if (effect < 0 || effect >= GameCanvas2.levelSoundMap.length || GameCanvas2.levelSoundMap[effect] == -1) {
            return;
        }

        // Bit 12 loops the effect forever; the looping effect is remembered for resume.
        int loopCount = (GameCanvas2.levelSoundMap[effect] & 4096) != 0 ? 0 : 1;
        int priority = GameCanvas2.levelSoundMap[effect] >> 8 & 15;
        int volume = 100;
        int soundIndex = GameCanvas2.levelSoundMap[effect] & 255;

        try {
            if (loopCount == 0) {
                GameCanvas2.loopingEffect = effect;
            }

            startSound(0, soundIndex, loopCount, volume, priority);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }


    static final void resumeSounds() {
        // Resumes channel 0 at once.
        resumeSoundRequest(0);
        processSoundQueue();
    }


    static final void stopSounds(int n) {
        try {
            // Whatever the argument, channel 0 is asked to stop.
            stopSoundRequest(0);
        } catch (Exception exception) {
        }
    }


    static final void startShake(int ticks) {
        shakeTimer = ticks;
    }


    static final boolean isFlagSet(int i) {
        if (GameCanvas2.flagTable[i] == 1) {
            return true;
        }

        return false;
    }


    static final void computeBounds(Sprite sprite, int anim, int frame) {
        // Negative animation means a plain frame.
        if (anim >= 0) {
            sprite.getAnimFrameRect(boundsBuffer, anim, frame, 0, 0, 0, 0, 0);
        } else {
            sprite.getFrameRect(boundsBuffer, frame, 0, 0, 0, 0, 0);
        }

        // Frame rects come in 8.8 fixed point; shifting by 8 gives pixels.
        for (int i = 0; i < 4; ++i) {
            boundsBuffer[i] >>= 8;
        }

        // Turns right and bottom into width and height.
        boundsBuffer[2] -= boundsBuffer[0];
        boundsBuffer[3] -= boundsBuffer[1];
    }


    static final int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }


    /**
     * Returns the half-width of a circle's chord at vertical offset y.
     */
    static final byte circleHalfWidth(int y, int radius) {
        // The byte cast wraps values above 127; callers mask with 0xFF, so 240 comes back as 240.
        return (byte) isqrt(radius * radius - y * y);
    }


    static final int getScreenWidth() {
        return SCREEN_WIDTH;
    }


    static final int getScreenHeight() {
        return SCREEN_HEIGHT;
    }


    static final void drawRoundFrame(Graphics g, int cx, int cy, int r, int color, int[] clip) {
        // Everything outside the circle of radius r around cx, cy is filled with the color; the
        // clip defaults to the screen.
        final int left = cx - r;
        final int right = cx + r;
        final int top = cy - r;
        final int bot = cy + r;

        int clipX = 0;
        int clipY = 0;
        int clipW = getScreenWidth();
        int clipH = getScreenHeight();
        if (clip != null) {
            clipX = clip[0];
            clipY = clip[1];
            clipW = clip[2];
            clipH = clip[3];
        }

        g.setColor(color);

        // Four rects fill above, below, left and right of the circle's square.
        g.fillRect(clipX, clipY, clipW, top - clipY + 1);

        g.fillRect(clipX, bot, clipW, (clipY + clipH) - bot);

        g.fillRect(clipX, top, left - clipX, bot - top);

        g.fillRect(right, top, (clipX + clipW) - right, bot - top);

        // Each row fills the square's corners outside the chord: r 5 at row 3 gives half width 4.
        for (int i = 0; i < r; ++i) {
            int chord = circleHalfWidth(i, r) & 0xFF;

            int ly = cy + i;
            g.drawLine(left, ly, cx - chord, ly);
            g.drawLine(cx + chord, ly, right, ly);

            ly = cy - i;
            g.drawLine(left, ly, cx - chord, ly);
            g.drawLine(cx + chord, ly, right, ly);
        }
    }
}
