import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {
   static GloftSTTH midlet;
   static GameCanvas2 gameCanvas;
   private static Sprite[] sprites2;
   private static Actor buffer = new Actor();
   static Sprite[] animations = new Sprite[4];
   private static Sprite background;
   private static Sprite lastSprite;
   private static Sprite cursorSprite;
   private static Sprite background2;
   static int state;
   private static Sprite buttonSprite;
   public static Actor focusActor;
   public static byte[] flagBytes = new byte[64];
   public static int[] keyStates2 = new int[8];
   private static int[] defaultStats = new int[8];
   public static int currentSlot;
   static byte[] animFrames = new byte[64];
   static int[] frameDelays = new int[64];
   static byte mapLevel;
   static byte baseOffset;
   static int dataLength;
   private static int lastState;
   private static byte[] keyBuffer;
   private static short[][] mapTiles;
   private static short[][] collisionMap;
   private static short[][] collisionGrid;
   private static int[] keyStates = new int[32];
   static int scrollY;
   static int timer;
   static int level;
   static int ammo;
   static boolean paused;
   static int enemyCount;
   static int cursorCol;
   static int difficulty = 0;
   static int lastDirection = 0;
   static int counter = 0;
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
   private static int[] lookup;
   private static int[] colOffsets;
   private static int[] menuCodes;
   static int counter2;
   static int lastSelected;
   static Graphics graphics;
   public static Sprite hudSprite;
   public static int cameraTargetX;
   public static int cameraX;
   public static int cameraY;
   public static int comboCount;
   public static Actor backButton;
   public static int clipX;
   public static int clipY;
   public static int pendingCount;
   public static int cameraMode;
   private static int keyB;
   private static int keyC;
   private static int bannerId;
   private static int iconPosX;
   private static int keyG;
   private static int endY;
   private static int keyI;
   private static int clipX3;
   private static int boxTop;
   private static int clipWidth;
   private static int boxHeight2;
   private static int boxX;
   private static int blinkTimer;
   private static int ammoLeft;
   private static int bgColor;
   private static boolean needsRefresh;
   private static int helpPage;
   private static int creditsScroll;
   private static Actor centerButton;
   public static int stageIndex;
   private static int actionPhase;
   public static int currentStage;
   static int dialogId;
   static int lives;
   private static int currentScreen;
   private static int actionCode;
   private static int bgScroll;
   private static int bannerColor;
   private static int bannerAlpha;
   private static boolean exitRequested;
   private static int cachedTop;
   private static int cachedRight;
   static short[] levelStarts;
   static short[] effectIds;
   static byte[] dirtyFlags;
   static short[] keyTable;
   static long[] levelFlags;
   public static int bonusZ;
   private static int bufferPos;
   static short[][] animData;
   static int mapHeight;
   static int clipX2;
   private static int gridX;
   static boolean isLoadingFile;
   static int ammoCount;
   static int coins;
   static int[] boundsBuffer;
   static final int[] channelIds;
   static final int[] trackIds;
   static final int[] loopIds;
   static final int[] menuPairs;
   static final int[][] spriteFrames;
   static final int[][] frameSpecs;
   static final int[] permutation;
   static final int[] sentinels;

   private void updateActive() {
      randomSeed = System.currentTimeMillis();
      if (active) {
         active = false;
         currentSlot = -1;
         if (!vibrationOn) {
            Display.getDisplay(midlet).setCurrent(this);
         }

         vibrationOn = true;
         refreshDisplay();
         needsRefresh = true;
         creditsScroll = 3;
         if (counter2 == 19 || counter2 == 16 || counter2 == 25) {
            setScreen(ammoLeft);
         }

         stopAllSounds();
         dispatchState(counter2, 5);
      }

      resetKeys();
   }

   public final void run() {
      randomSeed = System.currentTimeMillis();

      while (counter2 != 12) {
         Thread.yield();
         if (active) {
            continue;
         }

         if (soundEnabled) {
            refreshDisplay();
            stopAllSounds();
            dispatchState(counter2, 5);
            soundEnabled = false;
         }

         long now = System.currentTimeMillis();
         long elapsedTicks = Math.min(4L, now / 83L - randomSeed / 83L);
         long steps = Math.min(elapsedTicks, 1L);
         if (this.getWidth() == 240) {
            this.getHeight();
         }

         randomSeed = now;

         for (int step = 0; step < steps; ++step) {
            dispatchState(counter2, 0);
            ++lastSelected;
         }

         if (steps > 0L) {
            processSoundQueue();
            updateKeyState();
            this.repaint();
            this.serviceRepaints();
         }

         lastTime += 83L;
      }

      midlet.destroyApp(true);
   }

   public static final void collectGarbage() {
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
   static final void queueSound(int command, int argument) {
      animFrames[mapLevel] = (byte) command;
      frameDelays[mapLevel] = argument;
      ++mapLevel;
   }

   static final boolean isSoundQueueEnd() {
      if ((dataLength & 512) != 0 && baseOffset + 1 == mapLevel) {
         return true;
      } else {
         return false;
      }
   }

   // Phase 0 runs the next queued command, 1 paints the loading screen,
   // 2 starts loading, 3 clears the queue and 5 resumes.
   static final void runQueue(int phase) {
      if (phase == 0) {
         if (!canMove) {
            return;
         }

         if (baseOffset == 0) {
            System.gc();
         }

         byte command = animFrames[baseOffset];
         int argument = frameDelays[baseOffset];
         creditsScroll |= 2;
         if ((dataLength & 65536) != 0) {
            int previousStep = comboCount2 >> 8;
            comboCount2 += dropCount;

            for (int remaining = (comboCount2 >> 8) - previousStep; remaining > 0; --remaining) {
               buffer.advanceFrame();
            }

            if (dirty) {
               Actor.updateAll();
            }
         }

         if (isSoundQueueEnd() && !canFinishLoading()) {
            return;
         }

         try {
            switch (command) {
            case 0:
               initBackBuffer();
               break;
            case 1:
               loadFileById(argument);
               break;
            case 2:
               sprites2[0].enabled = false;
               sprites2[0].clear();
               sprites2[0].setup(8, 0, -1, -1);
               break;
            case 3:
               applyAnimation(argument >> 24, argument >> 16 & 255);
               break;
            case 4:
               initSprites();
               break;
            case 5:
               spawnPlayer();
               break;
            case 6:
               gridX = (int) lastTime;
               initObjects();
               break;
            case 7:
               System.out.println("LOAD IGP");
               break;
            case 8:
               loadLevelData(stageIndex);
               break;
            case 9:
               resetCamera();
               scrollY = 0;
               resetScreenState();
               updateCamera(false);
               clearSoftKeys();
               resetHud(-1, -1);
               currentScreen = 152;
               lives = 0;
               resetState();
               exitRequested = true;
               setupView();
               Actor.prepareLevel();
               updateSpriteState();
               Actor.levelCounter = 0;
               Actor.startLevel();
               getSprite(1, 2).setRange(0, 7);
               Actor.finishSetup();
               break;
            case 10:
               levelData2 = readFile(12);
               loadLevelEvents();
               parseLevelData();
               levelData2 = null;
               break;
            case 11:
               byte[] levelBytes = readFile(13);
               parseLevel(levelBytes);
               break;
            case 12:
               byte[] tableBytes;
               if ((tableBytes = readFile(14)) != null) {
                  parseLevelTables(tableBytes);
               }
               break;
            case 13:
               loadLevelSounds(argument);
               break;
            case 14:
               unloadUnused();
               loadPendingSprites();
               showHud();
               clearLoadedFlags();
               break;
            case 15:
               loadCoreSprites();
               break;
            case 16:
               setMenuState(stageIndex);
               break;
            case 17:
               int slot = argument >> 24;
               int resourceId = argument & 0xffff;
               int palette = argument >> 16 & 255;
               if (animations[slot] == null) {
                  loadAnimSprite(resourceId, slot, palette);
               }
               break;
            case 18:
               refreshMenu();
               break;
            case 20:
               primeDefault(-1);
               coins = -1;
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
               flushPending();
               break;
            default:
               break;
            }
         } catch (Exception ex) {
         }

         ++baseOffset;
         if (isSoundQueueEnd()) {
            creditsScroll = 3;
         }
      } else if (phase == 1) {
         canMove = true;
         graphics.setClip(0, 0, 240, 304);
         if ((dataLength & 1) != 0) {
            if ((creditsScroll & 1) != 0) {
               fillRectColor(0, 0, 0, 240, 232);
            }

            if ((creditsScroll & 2) != 0) {
               fillRectColor(0, 0, 232, 240, 72);
            }
         } else if ((dataLength & 2) != 0 && (dataLength & 1) != 0) {
            fillGradientRect(graphics, 0, 0, 240, 304, -16777216, -16777216, false, false);
         }

         graphics.setClip(0, 0, 240, 304);
         if ((dataLength & 256) != 0 && (creditsScroll & 1) != 0) {
            int stage = stageIndex;
            drawBox(0, 0, 240, 30, -13148160, -4466345);
            int stageTextId = 65554 + stage;
            Sprite.setTextParam(stageTextId, 0);
            int nameTextId = 65565 + Lookup.table[stage];
            Sprite.setTextParam(nameTextId, 1);
            sprites2[0].setPalette(4);
            sprites2[0].drawTextWrapped(graphics, getLevelBytes(26), 120, 15, 16777219, 240, 0, -1);
            if (dirty) {
               drawButtons();
            }
         }

         if ((creditsScroll & 2) != 0) {
            if (isSoundQueueEnd()) {
               drawAnimated(6, 120, 284, 3, 0, 0, 3);
            } else if ((dataLength & 65536) != 0) {
               buffer.animate(false);
               computeBounds(buffer.sprite, 1, 0);
               int topHeight = boundsBuffer[3];
               computeBounds(buffer.sprite, 0, 0);
               int frameX = buffer.posX + boundsBuffer[2] + 7;
               computeBounds(buffer.sprite, 2, 0);
               int frameY = 299 - boundsBuffer[3];
               buffer.sprite.drawFrame(graphics, 1, 0, frameX, frameY - topHeight, 0, 0, 0);
               buffer.sprite.drawFrame(graphics, 2, 0, frameX, frameY, 0, 0, 0);
               int textX = frameX + (boundsBuffer[2] >> 1);
               int textY = frameY + (boundsBuffer[3] >> 1);
               sprites2[0].setPalette(6);
               sprites2[0].drawTextWrapped(graphics, getLevelBytes(65625), textX, textY, 16777219, boundsBuffer[2] - 14, 0, -1);
            } else if (dataLength != 4) {
               drawProgressBar(20, 289, 200, 5, mapLevel - 1, baseOffset, 16711680, 16777215);
            }
         }

         creditsScroll = 0;
      } else if (phase == 2) {
         canMove = false;
         Actor.clearAll();
         baseOffset = 0;
         if ((dataLength & 65536) != 0) {
            try {
               loadResource("/1");
               buffer.sprite = loadSprite(3, true, false, 0);
               clearScreenTarget();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            buffer.setAnimation(0);
            buffer.setPosition(5, 309);
            int frameCount = buffer.sprite.getFrameCount(buffer.animation);
            dropCount = (frameCount << 8) / mapLevel;
            comboCount2 = 0;
         }

         lastValue = (int) lastTime;
         lastValue = Math.abs(lastValue);
         creditsScroll = 3;
         dirty = false;
         if ((dataLength & 256) != 0) {
            dirty = true;
            drawFrameSet();
         }
      } else if (phase == 3) {
         Actor.clearAll();
         mapLevel = 0;
         if ((dataLength & 0x10000) != 0) {
            buffer.reset();
         }

         creditsScroll = 0;
      } else if (phase == 5) {
         if ((dataLength & 4) != 0) {
            dataLength |= 1;
         }

         creditsScroll = 3;
      }

   }

   static final void loadCoreSprites() {
      if (background == null) {
         background = loadSprite(channelIds[difficulty], true, false, 0);
      }

      if (loopIds[difficulty] != -1 && lastSprite == null) {
         lastSprite = loadSprite(loopIds[difficulty], true, false, 0);
      }

      if (trackIds[difficulty] != -1 && cursorSprite == null) {
         cursorSprite = loadSprite(trackIds[difficulty], true, false, 0);
      }

      if (background2 == null) {
         background2 = loadSprite(12, false, true, 0);
      }

      if (buttonSprite == null) {
         buttonSprite = loadSprite(13, true, false, 0);
      }

   }

   static final void drawAnimated(int blinkPeriod, int x, int y, int anchor, int textId, int fontIndex, int palette) {
      if (lastSelected % (blinkPeriod << 1) < blinkPeriod) {
         sprites2[fontIndex].setPalette(palette);
         sprites2[fontIndex].drawText(graphics, getLevelBytes(textId), x, y, anchor);
      }

   }

   static final void drawProgressBar(int x, int y, int width, int height, int max, int value, int fillColor, int borderColor) {
      if (value > max) {
         value = max;
      } else if (value < 0) {
         value = 0;
      }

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
      return (fromRed + ((toRed - fromRed << 12) * step / steps >> 12)) << 16
            | (fromGreen + ((toGreen - fromGreen << 12) * step / steps >> 12)) << 8
            | fromBlue + ((toBlue - fromBlue << 12) * step / steps >> 12);
   }

   static final void drawMeter(int x, int y, int width, int height, int max, int value) {
      int[] colors = new int[]{0, 13916676, 16564740, 16580108, 5526108, 5526108, 7632484};
      if (value <= 3) {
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

      int fillWidth = (width << 8) / max * value >> 8;
      graphics.setColor(colors[1]);
      graphics.fillRect(x, y, fillWidth + 1, height);
      graphics.setColor(colors[2]);
      graphics.fillRect(x + 1, y + 1, fillWidth - 1 + 1, height - 2);
      graphics.setColor(colors[3]);
      graphics.fillRect(x + 1, y + 1, fillWidth - 1 + 1, 1);
      int restX = x + fillWidth;
      int restWidth = width - fillWidth;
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

   static final void drawFrameSet() {
      int frameSet;
      if (sentinels[stageIndex] == -1) {
         if (++lastScreen >= permutation.length) {
            lastScreen = 0;
         }

         frameSet = permutation[lastScreen];
      } else {
         frameSet = sentinels[stageIndex];
      }

      int[] frames = spriteFrames[frameSet];
      int length = frames.length;

      for (int index = 0; index < length; index += 5) {
         Actor.spawn(getSprite(frames[index + 0], frames[index + 1]), frames[index + 2], frames[index + 3], frames[index + 4], 2, 131072);
      }

   }

   static final void drawButtons() {
      Actor.drawLayer(2);
      int frameSet = sentinels[stageIndex] == -1 ? permutation[lastScreen] : sentinels[stageIndex];
      int[] specs = frameSpecs[frameSet];
      int length = specs.length;

      for (int index = 0; index < length; index += 3) {
         sprites2[0].setPalette(4);
         sprites2[0].drawTextWrapped(graphics, getLevelBytes(specs[index + 0]), specs[index + 1], specs[index + 2], 16777219, 220, 0, -1);
      }

   }

   static final void loadCommonSprites() {
      markLoaded(0, 2);
      markLoaded(0, 3);
      markLoaded(1, 2);
      markLoaded(11, 2);
      markLoaded(2, 2);
      markLoaded(13, 2);
      markLoaded(12, 2);
      markLoaded(2, 5);
   }

   static final void beginScene() {
      dataLength = 131076;
      if (initIfMissing()) {
         queueSound(20, -1);
         queueSound(24, 6);
         replaceState(9);
      } else {
         replaceState(6);
      }

   }

   static final boolean initIfMissing() {
      if (background == null) {
         queueSound(1, 1);
         queueSound(15, -1);
         queueSound(25, -1);
         queueSound(13, 8192);
         return true;
      } else {
         return false;
      }
   }

   static final void setupStage() {
      loadCommonSprites();
      dataLength = 131076;
      queueSound(22, -1);
      queueSound(13, 4096);
      queueSound(0, -1);
      queueSound(14, -1);
      queueSound(7, -1);
      queueSound(6, -1);
      initIfMissing();
      actionCode = 5;
      queueSound(24, 4);
   }

   static final void setupMenu() {
      dataLength = 4;
      queueSound(23, -1);
      queueSound(4, -1);
      markLoaded(0, 2);
      queueSound(14, -1);
      queueSound(18, -1);
      queueSound(24, 2);
   }

   static final void setupLevel(int stage) {
      Sprite overlay;
      if (shouldClearOverlay(stage) && (overlay = getSprite(0, 3)) != null) {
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
      dataLength = 66305;
      queueSound(1, 7 + stage);
      queueSound(16, -1);
      queueSound(10, -1);
      queueSound(11, -1);
      queueSound(12, -1);
      queueSound(25, -1);
      queueSound(1, 26);
      int pairIndex = stage * 6;

      for (int slot = 0; slot < 3; ++slot) {
         int resourceId = menuPairs[pairIndex + 0];
         int palette = menuPairs[pairIndex + 1];
         pairIndex += 2;
         if (resourceId >= 0) {
            queueSound(17, slot << 24 | (palette & 255) << 16 | resourceId & 0xffff);
         }
      }

      queueSound(25, -1);
      int animIndex = stage * 6;

      for (int slot = 0; slot < 3; ++slot) {
         int resourceId = menuPairs[animIndex + 0];
         int palette = menuPairs[animIndex + 1];
         animIndex += 2;
         if (resourceId >= 0) {
            queueSound(3, slot << 24 | (palette & 255) << 16 | resourceId & 0xffff);
         }
      }

      queueSound(13, bitFor(stage));
      queueSound(14, -1);
      queueSound(8, -1);
      queueSound(5, -1);
      queueSound(9, -1);
      ammoLeft = -1;
      queueSound(24, 10);
   }

   private static int readShort(byte[] data, int offset) {
      return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
   }

   private static int readByte(byte[] data, int offset) {
      return data[offset] & 255;
   }

   private static void resetLevelArrays() {
      keyBuffer = null;
      collisionGrid = (short[][]) null;
      mapTiles = (short[][]) null;
      collisionMap = (short[][]) null;
   }

   // Layout: entry count, then per entry tile x/y (shorts), width/height (bytes),
   // grid columns/rows (bytes) and columns * rows tile shorts.
   private static void parseLevelTables(byte[] data) throws Exception {
      int offset = 1;
      byte count = data[0];
      keyBuffer = new byte[count];
      collisionGrid = new short[count][4];
      mapTiles = new short[count][2];
      collisionMap = new short[count][];

      for (int entry = 0; entry < count; ++entry) {
         keyBuffer[entry] = 0;
         int tileX = readShort(data, offset);
         int tileY = readShort(data, offset + 2);
         collisionGrid[entry][0] = (short) (tileX * 24);
         collisionGrid[entry][1] = (short) (tileY * 24);
         collisionGrid[entry][2] = (short) ((tileX + readByte(data, offset + 4) - 1) * 24);
         collisionGrid[entry][3] = (short) ((tileY + readByte(data, offset + 5) - 1) * 24);
         offset += 6;
         int columns = readByte(data, offset);
         int rows = readByte(data, offset + 1);
         offset += 2;
         mapTiles[entry][0] = (short) columns;
         mapTiles[entry][1] = (short) rows;
         collisionMap[entry] = new short[columns * rows];
         int cell = 0;

         for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
               int tile = readShort(data, offset);
               offset += 2;
               collisionMap[entry][cell++] = (short) (tile & 0xffff);
            }
         }
      }

   }

   private static void loadAnimSprite(int resourceId, int slot, int palette) {
      animations[slot] = loadSprite(resourceId, false, true, 0);
      animations[slot].setPalette(palette);
   }

   private static void applyAnimation(int slot, int palette) {
      animations[slot].setPalette(palette);
      int length = animData[slot].length;

      for (int index = 0; index < length; ++index) {
         short module;
         if ((module = animData[slot][index]) != -1) {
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
      resetGameState();
      resetLevelArrays();
      unloadByMask(bitFor(stageIndex));
      releaseAnimations();
      collectGarbage();
   }

   private static void resetGameState() {
      setSetting(2, 0, false);
      coins = -1;
      endScreen();
      stopAllSprites();
      primeDefault(-1);
      clearTileMap();
      clearActors(true);
      dirtyFlags = null;
      levelStarts = null;
      effectIds = null;
      Actor.activeList = null;
      Actor.spawnTable = null;
      Actor.spawnCount = 0;
      keyTable = null;
      levelFlags = null;
      backButton = null;
      clearLevelData();
      resetBuffers();
      collectGarbage();
   }

   public static final void restartGame() {
      setState(currentStage);
      startStage(0);
   }

   private static void startStage(int stage) {
      if (background != null) {
         unloadByMask(8192);
         background = null;
         lastSprite = null;
         cursorSprite = null;
         System.gc();
      }

      actionPhase = stage;
      resetAll();
      exitRequested = true;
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
         int index = findKeyIndex(id);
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

      if (id < 9999) {
         int index = findKeyIndex(id);
         int clearBits = mask >> 4 & 15;
         int setBits = clearBits << 4;
         dirtyFlags[index] &= ~clearBits;
         dirtyFlags[index] |= setBits;
      }

   }

   static final Actor getActor(int id) {
      if (id <= 0) {
         return null;
      } else {
         Actor actor;
         if ((actor = findActorById(id)) == null) {
            int index;
            if ((index = findKeyIndex(id)) != -1) {
               actor = addObject(id, levelStarts[index], levelStarts[index + 1] - levelStarts[index]);
            }

            if (actor != null) {
               actor.flags |= 524288;
            }
         }

         return actor;
      }
   }
}
