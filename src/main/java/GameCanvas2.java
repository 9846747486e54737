import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas2 extends Canvas implements Runnable {

   static GloftSTTH midlet;
   static GameCanvas2 gameCanvas;
   private static Sprite[] sprites2;
   private static Actor buffer = new Actor();
   static Sprite[] animations = new Sprite[4];
   public static Sprite[] sprites = new Sprite[56];
   private static Sprite background;
   private static Sprite lastSprite;
   private static Sprite cursorSprite;
   private static Sprite background2;
   static int state;
   private static Sprite buttonSprite;
   private static Actor pendingActor;
   public static Actor player;
   public static Actor focusActor;
   public static Actor[] actors;
   public static int actorCount;
   public static byte[] saveData;
   public static byte[] flagBytes = new byte[64];
   public static int[] keyStates2 = new int[8];
   public static int[] slotCounts = new int[12];
   private static int[] defaultStats = new int[8];
   public static int currentSlot;
   public static int flags = 0;
   static byte[][][] levelData;
   static byte[] animFrames = new byte[64];
   static int[] frameDelays = new int[64];
   static byte mapLevel;
   static byte baseOffset;
   static int dataLength;
   private static int lastState;
   private static int lastKey = -1;
   private static byte[] keyBuffer;
   private static short[][] mapTiles;
   private static short[][] collisionMap;
   private static short[][] collisionGrid;
   private static int[] keyStates = new int[32];
   private static int lastAction = -1;
   static int scrollBase;
   static int scrollY;
   static int timer;
   static int level;
   static int[] indexTable;
   static Actor[] effects = new Actor[4];
   static int ammo;
   static boolean paused;
   static int coins2;
   static int enemyCount;
   static int combo;
   static int cursorCol;
   static int[] slotOffsets = new int[12];
   static int cameraX2;
   static int cameraY2;
   static int difficulty = 0;
   static int lastDirection = 0;
   static int stepCount = 0;
   static boolean loaded = false;
   public static boolean active;
   public static boolean soundEnabled;
   public static boolean vibrationOn;
   static long randomSeed;
   static long lastTime;
   static int dropCount;
   static int comboCount2;
   static int lastValue;
   static int lastScreen;
   static boolean dirty;
   static boolean canMove;
   private static byte[] levelData2;
   static short[] rectBuffer;
   static short[] shortTable;
   private static int[] lookup;
   private static int[] colOffsets;
   private static int[] menuCodes;
   private static int delay;
   static int counter2;
   static int lastSelected;
   public static boolean fullscreen;
   public static int heldKey;
   static Graphics graphics;
   public static Sprite hudSprite;
   public static Sprite cancelSprite;
   public static Actor hudScreen;
   public static Actor heroActor;
   public static int cameraTargetX;
   public static int cameraTargetY;
   static int bossPhase;
   public static int cameraX;
   public static int cameraY;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int hitCount;
   public static int dragX;
   public static int comboCount;
   public static int loadProgress;
   public static int stage;
   public static int[] cameraBuffer;
   public static int minX;
   public static int liftOffset;
   public static Actor backButton;
   public static boolean soundOn;
   public static int cameraFlags;
   public static int clipX;
   public static int clipY;
   public static int dragY;
   public static int cameraMode;
   private static int[] cameraSaved;
   private static int animTimer;
   private static int keyRepeatDelay;
   private static int keyHoldTime;
   private static int bannerId;
   private static int heldKeys;
   private static int iconPosX;
   private static int keyLatch;
   private static int endY;
   private static int keyTimer;
   private static int clipX3;
   private static int boxTop;
   private static int clipWidth;
   private static int boxHeight2;
   private static int extraColumns;
   private static int extraRows;
   private static boolean needsInit;
   private static boolean showCursorBox;
   private static boolean clipEnabled;
   private static boolean hasMusic;
   private static int boxX;
   private static int boxY;
   private static int blinkTimer;
   private static int boxHeight;
   private static int auxSpriteIndex;
   private static int spriteIndex;
   private static int[] commandTable;
   private static int ammoLeft;
   private static int commandCursor;
   private static int bonusTimer;
   private static int itemCount;
   private static int commandCount;
   private static int commandRepeat;
   private static int commandStep;
   private static int attackCount;
   private static int bgColor;
   private static int[] itemFlags;
   private static Sprite[] enemies;
   private static int[] itemIconFrames;
   private static boolean isBoss;
   private static boolean actionQueued;
   private static boolean inMenuDraw;
   private static boolean hasArrows;
   private static boolean hideArrows;
   private static Actor curTarget;
   private static int helpPage;
   private static int hudTimer;
   private static Actor hudRightActor;
   private static int optionIndex;
   private static int fadeSteps;
   private static Actor loadingScreen;
   private static Actor creditsScreen;
   private static int creditsScroll;
   private static Actor centerButton;
   private static boolean dialogOpen;
   private static boolean dialogClosing;
   private static int pendingCommand;
   public static int stageIndex;
   private static int actionPhase;
   public static int currentStage;
   static Actor[] effects2;
   static int dialogId;
   public static boolean hasSave;
   static int[][] actorPoints;
   private static byte[] dataBuffer;
   private static int mapColumn;
   private static int livesOffset;
   private static int lineWidth;
   private static int itemOffset;
   private static int screenType;
   private static int charCount;
   private static int bgX;
   private static int bgY;
   private static boolean isTransition;
   private static int[][] buttonLayout;
   static int lives;
   private static int currentScreen;
   private static int bgCount;
   private static int fadeStyle;
   static int[] colorTable;
   private static int spawnCounter;
   private static int bonusTimer2;
   private static int bonusCount;
   private static boolean isSwapping;
   private static int actionCode;
   static final int[][] cheatCodes;
   private static boolean inBattle;
   private static int bgScroll;
   private static int bufferOffsetX;
   private static int cheatLevel;
   private static int[] highScores;
   private static int dirtyMask;
   private static int bannerColor;
   private static int bannerAlpha;
   private static boolean hudVisible;
   public static Image backImage;
   public static Graphics backBuffer;
   private static boolean exitRequested;
   private static int cachedLeft;
   private static int cachedTop;
   private static int cachedRight;
   private static int cachedBottom;
   static final int[] defaultValues;
   static boolean isDemo;
   static short[] levelStarts;
   static short[] effectIds;
   static byte[] dirtyFlags;
   static short[] keyTable;
   static long[] levelFlags;
   static short[] channelVolumes;
   static byte[] decodeTable;
   static byte[] sampleBuffer;
   static boolean[] loadedFlags;
   static short[] flags2;
   public static byte[][][] levels;
   public static short[] enemyTypes;
   public static short[] itemTypes;
   public static int[][] pathTable;
   public static boolean inputLocked;
   public static boolean isLocked;
   public static boolean canceled;
   public static boolean inputConsumed;
   public static int bonusX;
   public static int[][] spawnPoints;
   public static int activeSprite;
   public static int bonusZ;
   public static boolean exitRequested2;
   static int[] keyMap;
   private static String label;
   private static InputStream resourceStream;
   private static int bufferPos;
   private static short fadeStep;
   private static int[] frameIndices;
   private static short volume;
   private static short[] waveData;
   private static int comboIndex;
   private static byte[] lookupTable;
   static short[][] animData;
   static short[][] pathData;
   static int boundsW;
   static int mapHeight;
   static int clipX2;
   static int clipY2;
   static short[] actionTable;
   static boolean checkpointReached;
   static byte[] spriteData;
   private static int gridX;
   private static int gridY;
   private static int gridWidth;
   private static int gridHeight;
   private static int cellX;
   private static int cellY;
   private static int cellSize;
   private static int[][] cellTable;
   static int actionFlags;
   private static int comboStep;
   private static int comboGroup;
   static byte[] magicBytes;
   static String[] mimeTypes;
   static boolean isLoadingFile;
   static int fileSize;
   static int ammoCount;
   private static byte[][] fileChunks;
   private static int[] bitmasks;
   private static Hashtable cache;
   private static Player[] musicPlayers;
   private static int[] noteDurations;
   private static int[] noteVolumes;
   private static int[] noteOffsets;
   private static int[] notePitches;
   private static int[] noteTicks;
   private static int[] noteChannels;
   private static int[] levelSoundMap;
   static int coins;
   static int[] boundsBuffer;
   public static final int[] animationDurations;
   public static final int[][] animationSequences;
   static final int[] frameDelays2;
   static final int[] directionOffsets;
   static final int[] difficultyTable;
   static byte[][] patternData;
   static byte[] patternSpeed;
   static byte[] patternLengths;
   static short[][] spawnSchedule;
   static short[][] waveSchedule;
   static short[] jumpOffsets;
   static short[] fallOffsets;
   static final int[] cellX2;
   static final int[] speedTable;
   static final int[] channelIds;
   static final int[] trackIds;
   static final int[] loopIds;
   static final short[] fileIds;
   static final int[] menuRanges;
   static final int[] menuOffsets;
   static final int[] menuHeights;
   static final int[] menuPairs;
   static final int[] menuWidths;
   static final int[] flagTable;
   static final int[] cameraScale;
   static int[] keyCodes;
   static int[] keyMasks;
   static int[] menuItemsLong;
   static int[] digitKeyCodes;
   static int[] directionKeys;
   static int[] actionKeys;
   static int[] mappingIds;
   static int[] menuItemsShort;
   static final int[][] spriteFrames;
   static final int[][] frameSpecs;
   static final int[] permutation;
   static final int[] sentinels;

   static {
      boolean[] boolsA = new boolean[]{false, false, true, false, false};
      boolean[] boolsB = new boolean[]{
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false
      };
      randomSeed = 0L;
      lastScreen = -1;
      rectBuffer = new short[4];
      shortTable = new short[4];
      lookup = new int[8];
      colOffsets = new int[8];
      menuCodes = new int[8];
      delay = -1;
      counter2 = -1;
      fullscreen = false;
      heldKey = -1;
      bossPhase = 0;
      comboCount = -1;
      cameraBuffer = new int[]{120, 130, 120, 130};
      cameraFlags = 9;
      clipX = 0;
      clipY = 60001;
      dragY = 60001;
      cameraMode = 99;
      cameraSaved = new int[4];
      itemFlags = new int[15];
      enemies = new Sprite[15];
      itemIconFrames = new int[15];
      actorPoints = new int[4][2];
      buttonLayout = new int[][]{{0, 0, 120, 287, 220, 31, 2, 16777219}, {0, 0, 120, 22, 220, 31, 3, 16777219}, {0, 8, 145, 33, 182, 52, 3, 16777219}, {0, 8, 120, 269, 220, 31, 4, 16777233}};
      fadeStyle = 0;
      spawnCounter = 0;
      cheatCodes = new int[][]{{65604, -1, -1, -1}, {65605, -1, -1, -1}, {65606, 2, 2, 0, 65607, 1, 2, 22}, {65608, 11, 2, 0, 65609, 12, 2, 1}, {65610, -1, -1, -1}};
      highScores = new int[2];
      bannerColor = -1;
      bannerAlpha = -1;
      hudVisible = false;
      defaultValues = new int[]{0};
      isDemo = false;
      channelVolumes = new short[24];
      loadedFlags = new boolean[56];
      flags2 = new short[]{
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
      bonusX = 5;
      activeSprite = -1;
      keyMap = new int[]{4, 4, 4, 4, 4, 2, 2, 2, 2, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2};
      lookupTable = new byte[256];
      animData = new short[4][];
      pathData = new short[4][2];
      int[] table = new int[]{
         0,
         286,
         572,
         857,
         1143,
         1428,
         1713,
         1997,
         2280,
         2563,
         2845,
         3126,
         3406,
         3686,
         3964,
         4240,
         4516,
         4790,
         5063,
         5334,
         5604,
         5872,
         6138,
         6402,
         6664,
         6924,
         7182,
         7438,
         7692,
         7943,
         8192,
         8438,
         8682,
         8923,
         9162,
         9397,
         9630,
         9860,
         10087,
         10311,
         10531,
         10749,
         10963,
         11174,
         11381,
         11585,
         11786,
         11982,
         12176,
         12365,
         12551,
         12733,
         12911,
         13085,
         13255,
         13421,
         13583,
         13741,
         13894,
         14044,
         14189,
         14330,
         14466,
         14598,
         14726,
         14849,
         14968,
         15082,
         15191,
         15296,
         15396,
         15491,
         15582,
         15668,
         15749,
         15826,
         15897,
         15964,
         16026,
         16083,
         16135,
         16182,
         16225,
         16262,
         16294,
         16322,
         16344,
         16362,
         16374,
         16382,
         16384
      };
      cellTable = new int[][]{{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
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
      coins = -1;
      boundsBuffer = new int[4];
      short[] thresholds = new short[]{
         219, 190, 175, 150, 130, 110, 90, 80, 70, 60, 50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0
      };
      animationDurations = new int[]{2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 11, 4, 13, 12, 4, 16, 13, 2, 1, 10, 2, 1, 9, 2, 1, 1};
      animationSequences = new int[][]{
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
      frameDelays2 = new int[]{-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
      directionOffsets = new int[]{-3, 3, -3, 3, -2, 2, 0};
      difficultyTable = new int[]{0, 99, 0, 7, -10000, 10000, 0, 6, 0, 0, 0, 99, -10000, 10000, 0, 18};
      byte[][] patternsA = new byte[][]{{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 6, 7, 8, 9}};
      patternData = new byte[][]{{3, 0, 1, 2, 3, 4}, {3, 0, 1, 2, 3, 4}, {3, 5, 6, 7, 8, 9}};
      byte[] patternsB = new byte[]{0, 0, 1};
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
      cellX2 = new int[]{1, 2, 4};
      speedTable = new int[]{2, 2, 2};
      (new int[1])[0] = 52;
      channelIds = new int[]{4};
      trackIds = new int[]{6};
      loopIds = new int[]{7};
      fileIds = new short[]{18};
      menuRanges = new int[]{100, 250};
      menuOffsets = new int[]{102, 302};
      menuHeights = new int[]{0, 15, 16, 46, 52};
      menuPairs = new int[]{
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
      menuWidths = new int[]{1, 1, 1, 2, 2, 2, 1, 1};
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
      keyCodes = new int[]{65538, 65537, 65539, 65547, 65540, 65541, 65542, 65543, 65544};
      keyMasks = new int[]{2, 3, 65540, 65542, 65536, 65544};
      menuItemsLong = new int[]{65565, 65566, 65567, 65569, 65570, 65571, 65573, 65574};
      digitKeyCodes = new int[]{65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561};
      directionKeys = new int[]{0, 1, 2, 3, 4};
      actionKeys = new int[]{9, -1, 27, 8, -2, 27};
      mappingIds = new int[]{13, 16};
      menuItemsShort = new int[]{65551, 65552, 65553};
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

   GameCanvas2() {
      gameCanvas = this;
      active = true;
      this.setFullScreenMode(true);
      this.replaceState(1);
      (new Thread(this)).start();
   }

   public final void redraw() {
      this.updateDisplay();
      this.repaint();
   }

   public final void resume() {
      if(!active) {
         active = true;
         pauseSoundRequest(0);
         processSoundQueue();
         dispatchState(counter2, 4);
      }

   }

   public final void reset() {
      primeDefault(-1);
   }

   protected final void hideNotify() {
      if(!GameCanvas.isFinished()) {
         return;
      }

      if(gameCanvas != null) {
         gameCanvas.resume();
      }

      active = true;
   }

   protected final void showNotify() {
      if(!GameCanvas.showCanvas()) {
         this.updateDisplay();
      }

   }

}
