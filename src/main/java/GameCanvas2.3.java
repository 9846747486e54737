import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {
    static GloftSTTH midlet;
    private static Sprite[] sprites2;
    static Sprite[] spriteSlots = new Sprite[4];
    private static Sprite overlaySprite;
    private static Sprite background2;
    static int loadingStep;
    public static Actor player;
    public static Actor partner;
    public static Actor[] actors;
    public static int actorCount;
    public static byte[] saveData;
    public static byte[] recordBuffer = new byte[64];
    public static int recordOffset = 0;
    static byte[][][] levelData;
    static int levelCount;
    private static int menuIndex;
    private static int selectedIndex = -1;
    private static byte[] tileData;
    private static short[][] tileLayers;
    private static int[] valueTable = new int[32];
    private static int pendingState = -1;
    static int timer;
    static int frameCounter;
    static Actor[] actorSlots = new Actor[4];
    static int tickCount;
    static boolean paused;
    static int coins2;
    static int enemyCount;
    static int combo;
    static int cursorCol;
    static int[] slotOffsets = new int[12];
    static int cameraX2;
    static int cameraY2;
    static int scrollStep = 0;
    static int scrollOffset = 0;
    static int scrollSpeed = 0;
    static boolean needsRefresh = false;
    public static boolean inputLocked;
    static int stateTimer;
    static int stateStep;
    static int stateParam;
    static boolean gameStarted;
    static short[] rectBuffer;
    static short[] shortTable;
    private static int[] stateStack;
    private static int[] screenStack;
    private static int[] cursorStack;
    private static int delay;
    static int counter2;
    static int lastSelected;
    public static boolean fullscreen;
    public static int heldKey;
    static Graphics graphics;
    public static Sprite defaultSprite;
    public static Actor hudScreen;
    public static Actor heroActor;
    public static int cameraTargetX;
    public static int cameraTargetY;
    static int bossPhase;
    public static int cameraX;
    public static int cameraY;
    public static int screenOffset;
    public static int[] cameraBuffer;
    public static Actor backButton;
    public static int cameraFlags;
    public static int scrollLimit;
    public static int clipY;
    public static int scrollTargetY;
    public static int scrollMode;
    private static int[] cameraSaved;
    private static int animTimer;
    private static int keyB;
    private static int pendingIndex;
    private static int waitTicks;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int ammoLeft;
    private static int commandCursor;
    private static boolean actionQueued;
    private static Actor targetActor;
    private static Actor linkedActor;
    private static Actor lastActor;
    public static int stageIndex;
    private static int hudTimer;
    public static int currentStage;
    static int tileCols;
    static int tileRows;
    private static int blinkTimer;
    static short[] levelStarts;
    static short[] effectIds;
    static byte[] dirtyFlags;
    static short[] keyTable;
    static long[] levelFlags;
    static boolean[] objectActive;
    public static int markerX;
    public static int markerY;
    public static int markerType;
    static int boundsW;
    static int mapHeight;
    static int mapOriginX;
    static int mapOriginY;
    static boolean scrollLocked;
    static int actionFlags;
    static int frameTime;
    static int targetScreenY;
    static int bonusCount;
    static int[] boundsBuffer;

    // Spawns actors for level objects that come near the view and removes those that left it.
    private static void layoutTiles() {
        int stateFlags = 0;
        int extraData = 0;
        int tileCount = levelStarts.length - 1;
        long screenMask = GameCanvas2.getViewMask();
        int activeSpriteFlag = GameCanvas2.firstActiveSprite();
        for (int i = 0; i < tileCount; ++i) {
            int i2 = levelStarts[i];
            short n = effectIds[i2 + 1];
            boolean layoutVisible = true;
            int objectId;
            Actor actor = GameCanvas2.findActorById(n);
            if (actor != null) {
                Actor.applyBounds(actor.type == 6 && actor.alternate != null ? actor.alternate : actor.baseData, rectBuffer);
                objectId = actor.spriteId;
                stateFlags = actor.stateFlags;
                extraData = actor.extraData;
            } else {
                if (levelFlags[i] != -1L && (screenMask & levelFlags[i]) == 0L && activeSpriteFlag != 0) continue;
                objectId = effectIds[i2 + 0];
                short spriteId = effectIds[i2 + 5];
                if (objectId != 0) {
                    short spriteReference = effectIds[i2 + 4];
                    layoutVisible = GameCanvas2.checkTile(saveData, i, spriteReference);
                    if (layoutVisible) {
                        int n2 = Actor.readField(objectId, 6);
                        int n3 = Actor.readField(objectId, 7);
                        if (n2 < 0 || n3 < 0) {
                            Sprite sprite = GameCanvas2.getSprite(Actor.readField(objectId, 2), Actor.readField(objectId, 3));
                            GameCanvas2.computeBounds(sprite, spriteId, 0);
                            n2 = boundsBuffer[2];
                            n3 = boundsBuffer[3];
                        }
                        int n4 = effectIds[i2 + 2];
                        int n5 = effectIds[i2 + 3];
                        GameCanvas2.rectBuffer[0] = (short)(n4 - (n2 >> 1));
                        GameCanvas2.rectBuffer[1] = (short)(n5 - n3);
                        GameCanvas2.rectBuffer[2] = (short)(n4 + (n2 >> 1));
                        GameCanvas2.rectBuffer[3] = (short)n5;
                        int n6 = Actor.readField(objectId, 5);
                        if (n6 == 10) {
                            int n7 = effectIds[i2 + 7 + 0];
                            int n8 = effectIds[i2 + 7 + 1];
                            GameCanvas2.rectBuffer[0] = (short)n4;
                            GameCanvas2.rectBuffer[1] = (short)n5;
                            GameCanvas2.rectBuffer[2] = (short)(n4 + n7);
                            GameCanvas2.rectBuffer[3] = (short)(n5 + n8);
                        } else if (n6 == 6) {
                            if (objectId != 11) {
                                int n9 = effectIds[i2 + 7 + 3];
                                int n10 = effectIds[i2 + 7 + 4];
                                int n11 = effectIds[i2 + 7 + 1];
                                int n12 = effectIds[i2 + 7 + 2];
                                GameCanvas2.rectBuffer[0] = (short)(n4 + n9);
                                GameCanvas2.rectBuffer[1] = (short)(n5 + n10);
                                GameCanvas2.rectBuffer[2] = (short)(GameCanvas2.rectBuffer[0] + n11);
                                GameCanvas2.rectBuffer[3] = (short)(GameCanvas2.rectBuffer[1] + n12);
                            }
                        } else if (n6 == 4) {
                            int n14 = effectIds[i2 + 7 + 3];
                            int n15 = effectIds[i2 + 7 + 4];
                            int n16 = n14 * n2;
                            int n17 = n15 * n3;
                            int n20 = n4 / n2 * n2;
                            int n21 = (n5 - (n3 >> 1)) / n3 * n3;
                            int n22 = n20 + (n16 >> 1);
                            int n23 = n21 + n17;
                            GameCanvas2.rectBuffer[0] = (short)(n22 - (n16 >> 1));
                            GameCanvas2.rectBuffer[1] = (short)(n23 - n17);
                            GameCanvas2.rectBuffer[2] = (short)(n22 + (n16 >> 1));
                            GameCanvas2.rectBuffer[3] = (short)n23;
                        }
                        int actorType = effectIds[i2 + 6] & 0xFFFF;
                        actorType = GameCanvas2.combineFlags(i, actorType | Actor.readField(objectId, 8));
                        stateFlags = actorType;
                        extraData = Actor.readField(objectId, 9);
                    }
                }
                if (levelFlags[i] == -1L) {
                    levelFlags[i] = GameCanvas2.buildMask(GameCanvas2.rectBuffer);
                }
            }
            if (objectId != 0 && layoutVisible) {
                int n24 = 3;
                if ((stateFlags & 0x20) != 0) {
                    n24 = Actor.testBounds(objectId, GameCanvas2.rectBuffer, stateFlags, extraData);
                    if (n24 >= 1 && (stateFlags & 0x20010) != 0) {
                        n24 = 1;
                    }
                }
                if (n24 > 2) {
                    if (GameCanvas2.hasActiveSprite() && GameCanvas2.hasSpriteRef(n)) {
                        n24 = Actor.testBounds(objectId, GameCanvas2.rectBuffer, stateFlags, extraData);
                        if (n24 > 2) {
                            n24 = 2;
                        }
                    }
                }
                if (n24 <= 2) {
                    if (actor == null) {
                        actor = GameCanvas2.addObject(n, i2, levelStarts[i + 1] - levelStarts[i]);
                        actor.addFlag(0x1000000, i);
                        actor.stateFlags = stateFlags;
                    }
                    actor.priority = n24;
                } else if (actor != null) {
                    int n25 = actor.index;
                    if ((actors[n25].stateFlags & 0x80000) == 0 && !actors[n25].isLocked()) {
                        GameCanvas2.removeObject(n25);
                    } else {
                        actor.priority = n24;
                    }
                }
            }
        }
    }

    private static void clearDirtyFlags() {
        int n = levelStarts.length - 1;
        for (int i = 0; i < n; ++i) {
            dirtyFlags[i] = 0;
        }
    }

    private static int combineFlags(int objId, int n) {
        int n2 = dirtyFlags[objId] & 0xF;
        int n3 = dirtyFlags[objId] >> 4 & 0xF;
        return (n |= n2 << 4) & ~(n3 << 4);
    }

    static final void applyDirtyFlags() {
        int n = levelStarts.length - 1;
        for (int i = 0; i < n; ++i) {
            int n2 = levelStarts[i] + 6;
            effectIds[n2] = (short)(GameCanvas2.combineFlags(i, effectIds[n2]) & 0xFFFF);
            dirtyFlags[i] = 0;
        }
    }

    private static Actor addObject(int n, int n2, int n3) {
        return GameCanvas2.addObjectData(effectIds, n3, n2, n);
    }

    private static Actor addObjectData(short[] arrs, int n, int n2, int n3) {
        actors[actorCount].reset();
        actors[actorCount].setData(arrs, n, n2);
        actors[actorCount].finish();
        actors[actorCount].index = actorCount;
        ++actorCount;
        return actors[actorCount - 1];
    }

    // Swaps the removed actor with the last active one and shrinks the active count.
    private static void removeObject(int n) {
        Actor actor = actors[actorCount - 1];
        actors[actorCount - 1] = actors[n];
        actors[n].stateFlags &= 0xFFF7FFFF;
        actors[n].clear();
        actors[n].prepare();
        actors[n].detach();
        actors[n] = actor;
        actors[n].index = n;
        --actorCount;
    }

    private static int findKeyIndex(int n) {
        int n2 = -1;
        int n3 = 0;
        for (int i = 0; i < keyTable.length; ++i) {
            if (keyTable[i] == n) {
                n2 = i;
                break;
            }
        }
        return n2;
    }

    private static void initObjects() {
        if (actors == null) {
            actors = new Actor[64];
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = new Actor();
            }
        }
        actorCount = 0;
    }

    static final long getViewMask() {
        shortTable[0] = (short)(cameraX - 360);
        shortTable[1] = (short)(cameraY - 261);
        shortTable[2] = (short)(cameraX + 360);
        shortTable[3] = (short)(cameraY + 261);
        return GameCanvas2.buildMask(shortTable);
    }

    // Clamps the rectangle to the map and returns a bit mask of the 480x391 cells it touches.
    static final long buildMask(short[] arrs) {
        int n;
        int n2;
        int n3;
        if (arrs[0] < 0) {
            arrs[0] = 0;
        }
        if (arrs[1] < 0) {
            arrs[1] = 0;
        }
        if (arrs[2] > boundsW) {
            arrs[2] = (short)boundsW;
        }
        if (arrs[3] > mapHeight) {
            arrs[3] = (short)mapHeight;
        }
        long l = 0L;
        int n4 = (boundsW - 1) / 480;
        int n5 = 0;
        n3 = arrs[2] / 480;
        n2 = arrs[0] / 480;
        n = 0;
        int n6 = 0;
        if (!GameCanvas2.isFlagSet(stageIndex)) {
            n = arrs[1] / 391;
            n6 = arrs[3] / 391;
        }
        int n7 = n4 + 1;
        long l2 = 1L << n * n7;
        while (n <= n6) {
            for (int i = n2; i <= n3; ++i) {
                l |= l2 << i;
            }
            l2 <<= n7;
            ++n;
        }
        return l;
    }

    public static final void doAction(int n, int n2) {
        switch (n) {
            case 0: {
                GameCanvas2.updateExit(n2);
                break;
            }
            case 1: {
                GameCanvas2.handleLoadingEvent(n2);
                break;
            }
            case 2: {
                GameCanvas2.handleIntroEvent(n2);
                break;
            }
            case 3: {
                GameCanvas2.updateStage(n2);
                break;
            }
            case 4: {
                GameCanvas2.handleErrorEvent(n2);
                break;
            }
            case 5: {
                GameCanvas2.handleSplashEvent(n2);
                break;
            }
            case 6: {
                GameCanvas2.handleMenuEvent(n2);
                break;
            }
            case 7: {
                GameCanvas2.onSoftKey(n2);
                break;
            }
            case 8: {
                System.out.println("STATE IGP");
                GameCanvas2.onMenuCommand(n2);
                break;
            }
            case 9: {
                try {
                    GameCanvas2.runCase(n2);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case 10: {
                GameCanvas2.onAction(n2);
                break;
            }
            case 13: {
                GameCanvas2.setScene(n2);
                break;
            }
            case 14: {
                GameCanvas2.updateIntro(n2);
                break;
            }
            case 15: {
                GameCanvas2.updateMenu(n2);
                break;
            }
            case 16: {
                GameCanvas2.handleSceneEvent(n2);
                break;
            }
            case 17: {
                GameCanvas2.handleBossEvent(n2);
                break;
            }
            case 18: {
                GameCanvas2.onDialogCommand(n2);
                break;
            }
            case 19: {
                GameCanvas2.updateOptions(n2);
                break;
            }
            case 20: {
                GameCanvas2.updateSelection(n2);
                break;
            }
            case 21: {
                GameCanvas2.handleOptionsEvent(n2);
                break;
            }
            case 22: {
                GameCanvas2.handleLevelEvent(n2);
                break;
            }
            case 23: {
                GameCanvas2.updateGame(n2);
                break;
            }
            case 24: {
                GameCanvas2.runResults(n2);
                break;
            }
            case 25: {
                GameCanvas2.handleInputEvent(n2);
            }
        }
        if (n2 == 2) {
            actionQueued = true;
        }
    }

    public static final int getPreviousState(int n) {
        if (counter2 == n) {
            return stateStack[delay];
        }
        for (int i = 1; i <= delay; ++i) {
            if (stateStack[i] != n) continue;
            return stateStack[i - 1];
        }
        return -1;
    }

    public static final void pushState(int n) {
        ++delay;
        stateStack[delay] = counter2;
        screenStack[delay] = ammoLeft;
        cursorStack[delay] = commandCursor;
        counter2 = n;
        lastSelected = 0;
        GameCanvas2.doAction(counter2, 2);
    }

    public static final void popState() {
        GameCanvas2.doAction(counter2, 3);
        counter2 = stateStack[delay];
        ammoLeft = screenStack[delay];
        int n = cursorStack[delay];
        --delay;
        lastSelected = 0;
        GameCanvas2.setScreen(ammoLeft);
        commandCursor = n;
        actionQueued = true;
    }

    public static final void replaceState(int n) {
        if (counter2 >= 0) {
            GameCanvas2.doAction(counter2, 3);
        }
        counter2 = n;
        lastSelected = 0;
        GameCanvas2.doAction(counter2, 2);
    }

    public final void paint(Graphics g) {
        graphics = g;
        Actor.screenGraphics = g;
        GameCanvas2.doAction(counter2, 1);
        graphics = null;
        Actor.screenGraphics = null;
        if (fullscreen) {
            GameCanvas2.releaseKey(heldKey);
        }
    }

    private static void fillScreen(int n) {
        graphics.setColor(n);
        graphics.setClip(0, 0, 240, 304);
        graphics.fillRect(0, 0, 240, 304);
    }

    private static void fillRectColor(int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(n);
        graphics.setClip(n2, n3, n4, n5);
        graphics.fillRect(n2, n3, n4, n5);
    }

    private static void startNextLevel() {
        short s;
        int n2;
        if ((n2 = GameCanvas2.findSpriteIndex(s = player.getAttr(3))) != -1) {
            GameCanvas2.setScreenTarget(304);
            GameCanvas2.activateSprite(n2);
            GameCanvas2.replaceState(10);
        } else {
            GameCanvas2.replaceState(24);
        }
    }

    private static void handleBossEvent(int n) {
        if (n == 0) {
            setFadeLevel(48);
            updateCamera(false);
            Actor.clearAll();
            if (!player.isAlive()) {
                player.tick();
                return;
            }
            switch (cameraTargetX) {
                case 0: {
                    if (cameraTargetY == -1 && timer > 0) {
                        --timer;
                    } else {
                        cameraTargetY -= 10;
                        if (cameraTargetY <= 0) {
                            timer = 0;
                            cameraTargetX = 1;
                        }
                    }
                    break;
                }
                case 1: {
                    if (GameCanvas2.anyKeyDown() && timer >= 36 || timer >= 84) {
                        startNextLevel();
                    }
                    ++timer;
                    spawnParticles();
                }
            }
        } else if (n == 1) {
            clampCamera();
            GameCanvas2.repaintRegion(GameCanvas2.getScreenX(0), GameCanvas2.getScreenY(0, true));
            if (cameraTargetX != 1) {
                GameCanvas2.drawHud();
                updateFrame();
            }
            GameCanvas2.setClipRect(0, 0, 240, 304);
            if (player.isAlive()) {
                GameCanvas2.drawRoundFrame(graphics, player.posX + 10 - (cameraX - 120), player.posY - 40 - (cameraY - 130), cameraTargetY, 0, null);
            }
            Actor.setMode(2);
            player.priority = 0;
            player.stateFlags |= 0x80;
            player.refresh();
            if (cameraTargetX == 1) {
                sprites2[0].setFrame(0);
                sprites2[0].drawAt(graphics, getLevelBytes(39), 120, 25, 17);
                sprites2[0].drawAt(graphics, getLevelBytes(40), 120, 255, 17);
            }
        } else if (n == 2) {
            try {
                Actor.beginFrame();
                player.prepare();
                setFadeLevel(48);
                backButton = player;
                hudScreen = Actor.spawn(getSprite(0, 6), 3, player.posX + 120, player.posY, 2, 524288);
                heroActor = Actor.spawn(getSprite(1, 6), 1, player.posX - 120, player.posY, 2, 524288);
                Actor.setLimit(Integer.MAX_VALUE);
                player.setPhase(0);
                player.setAnimation(41);
                player.attach(30, 2, 24576);
                playEffect(7);
                cameraTargetY = 240;
                timer = 0;
                cameraTargetX = 0;
            }
            catch (Exception exception) {}
        } else if (n == 3) {
            Actor.lockAll();
            Actor.beginFrame();
            hudScreen.dispose();
            hudScreen = null;
            heroActor.dispose();
            heroActor = null;
            Actor.resetLimit(Integer.MAX_VALUE);
        }
    }

    public static final void chooseNextScreen() {
        if (GameCanvas2.isFlagSet(stageIndex) || (actionFlags & 4) != 0) {
            GameCanvas2.replaceState(24);
        } else if (stageIndex + 1 < 8) {
            GameCanvas2.replaceState(17);
        } else {
            GameCanvas2.replaceState(14);
        }
    }

    public static final void spawnParticles() {
        if (timer % 2 == 0) {
            int n = GameCanvas2.nextRandom(4);
            for (int i = 0; i < n; ++i) {
                int n2 = GameCanvas2.nextRandom(240);
                int n3 = GameCanvas2.nextRandom(304);
                Actor.spawn(getSprite(10, 2), 35, n2, n3, 2, 139264);
            }
        }
    }

    private static void runResults(int n) {
        if (n == 0) {
            if (GameCanvas2.anyKeyDown()) {
                GameCanvas2.setFlagBit(stageIndex + 1, currentStage);
                GameCanvas2.setSlotLevel(stageIndex + 1, currentStage);
                GameCanvas2.setState(currentStage);
                GameCanvas2.clearLevelCounters();
                GameCanvas2.refreshCoins();
                GameCanvas2.refreshBox();
                if (stageIndex + 1 < 8) {
                    GameCanvas2.loadStageData(stageIndex + 1);
                } else {
                    commandCursor = 0;
                    GameCanvas2.popState();
                }
            } else if (cameraY2 < 6) {
                if (slotOffsets[cameraY2] == cameraX2) {
                    GameCanvas2.advanceStage();
                } else {
                    int[] arrn = slotOffsets;
                    int n2 = cameraY2;
                    arrn[n2] = arrn[n2] + 1000;
                    if (slotOffsets[cameraY2] >= cameraX2) {
                        slotOffsets[cameraY2] = cameraX2;
                    }
                }
            }
        } else if (n == 1) {
            Sprite sprite = sprites2[0];
            sprite.setFrame(3);
            int n3 = sprite.frameHeight;
            int n4 = sprite.frameHeight - sprite.getHeight();
            if (bossPhase == 1) {
                graphics.setClip(0, 0, 240, 304);
                GameCanvas2.drawBackground();
                GameCanvas2.drawBox(0, 0, 240, 28, -13148160, -4466345);
                sprite.setFrame(4);
                sprite.drawAt(graphics, getLevelBytes(39), 120, 14, 3);
                GameCanvas2.drawHud2();
            }
            if (cameraY2 == 5 || (5 <= cameraY2 && bossPhase == 1)) {
                graphics.setClip(0, 0, 240, 304);
                graphics.setColor(-131166);
                graphics.fillRect(25, 238, 192, 4);
                graphics.setColor(-16721408);
                graphics.drawLine(26, 239, 214, 239);
                graphics.setClip(0, 250 - n4, 240, n3);
                GameCanvas2.drawBackground();
                sprite.setFrame(3);
                sprite.drawAt(graphics, getLevelBytes(37), 26, 250, 20);
                Sprite.setDigit(slotOffsets[5], 0);
                sprite.drawAt(graphics, getLevelBytes(32), 231, 250, 24);
            }
            if (cameraY2 == 4 || (4 <= cameraY2 && bossPhase == 1)) {
                graphics.setClip(0, 0, 240, 304);
                sprite.setFrame(2);
                sprite.drawAt(graphics, getLevelBytes(34), 26, 222, 20);
                Sprite.setDigit(slotOffsets[11], 0);
                Sprite.setDigit(500, 1);
                sprite.drawAt(graphics, getLevelBytes(35), 96, 222, 20);
                Sprite.setDigit(slotOffsets[4], 0);
                sprite.drawAt(graphics, getLevelBytes(36), 231, 222, 24);
            }
            if (cameraY2 == 3 || (3 <= cameraY2 && bossPhase == 1)) {
                int n5 = slotOffsets[10] / 12;
                GameCanvas2.drawTimePanel(GameCanvas2.getSprite(1, 2), 18, 33, 169, n5, 300, 100, slotOffsets[3], true);
            }
            if (cameraY2 == 0 || (0 <= cameraY2 && bossPhase == 1)) {
                GameCanvas2.drawTimePanel(GameCanvas2.getSprite(2, 2), 0, 33, 40, slotOffsets[7], coins2, 100, slotOffsets[0], false);
            }
            if (cameraY2 == 1 || (1 <= cameraY2 && bossPhase == 1)) {
                GameCanvas2.drawTimePanel(GameCanvas2.getSprite(11, 2), 0, 33, 83, slotOffsets[8], enemyCount, 300, slotOffsets[1], false);
            }
            if (cameraY2 == 2 || (2 <= cameraY2 && bossPhase == 1)) {
                GameCanvas2.drawTimePanel(GameCanvas2.getSprite(1, 2), 11, 33, 126, slotOffsets[9], combo, 500, slotOffsets[2], false);
            }
            if (cameraY2 == 6 || (6 <= cameraY2 && bossPhase == 1)) {
                graphics.setClip(0, 264 - n4, 240, n3);
                GameCanvas2.drawBackground();
                sprite.setFrame(2);
                sprite.drawAt(graphics, getLevelBytes(38), 26, 264, 20);
                int n6 = GameCanvas2.calcTimeBonus(stageIndex, currentStage);
                if (cameraY2 != 6 || n6 >= slotOffsets[5]) {
                    slotOffsets[6] = n6;
                } else {
                    slotOffsets[6] = slotOffsets[6] + 1000;
                    if (slotOffsets[6] > slotOffsets[5]) {
                        slotOffsets[6] = slotOffsets[5];
                    }
                }
                Sprite.setDigit(slotOffsets[6], 0);
                sprite.drawAt(graphics, getLevelBytes(32), 231, 264, 24);
            }
            bossPhase = 0;
        } else if (n == 2) {
            GameCanvas2.resetKeys();
            bossPhase = 1;
            cursorCol = GameCanvas2.computeScore();
            cameraY2 = -1;
            GameCanvas2.advanceStage();
            GameCanvas2.resetHud(-1, 17);
        } else if (n == 5) {
            bossPhase = 1;
        }
    }

    public static final void drawBackground() {
        background2.drawFrame(graphics, 0, 124, 146, 0, 0, 0);
    }

    public static final void drawTimePanel(Sprite sprite, int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean bl) {
        GameCanvas2.computeBounds(sprite, 0, 0);
        int n8 = n2 + 0 - (boundsBuffer[0] + (boundsBuffer[2] >> 1));
        int n9 = n3 + 30 - (boundsBuffer[1] + boundsBuffer[3]);
        int n10 = n9 - boundsBuffer[3];
        n10 = n10 < n3 ? n10 : n3;
        int n11 = boundsBuffer[3] > 43 ? boundsBuffer[3] : 43;
        graphics.setClip(0, n10, 240, n11);
        GameCanvas2.drawBackground();
        sprite.drawFrame(graphics, n, n8, n9, 0, 0, 0);
        Sprite sprite2 = sprites2[0];
        sprite2.setFrame(5);
        if (bl) {
            int n12 = n4 / 60;
            int n13 = n4 % 60;
            int n14 = n5 / 60;
            int n15 = n5 % 60 / 10;
            int n16 = n5 % 60 % 10;
            int n17 = n12;
            int n18 = n13 / 10;
            int n19 = n13 % 10;
            Sprite.setDigit(n14, 0);
            Sprite.setDigit(n15, 1);
            Sprite.setDigit(n16, 2);
            Sprite.setDigit(n17, 3);
            Sprite.setDigit(n18, 4);
            Sprite.setDigit(n19, 5);
            sprite2.drawAt(graphics, getLevelBytes(33), n2 + 24, n3 + 0, 20);
        } else {
            Sprite.setDigit(n4, 0);
            Sprite.setDigit(n5, 1);
            sprite2.drawAt(graphics, getLevelBytes(30), n2 + 24, n3 + 0, 20);
        }
        Sprite.setDigit(n6, 0);
        sprite2.setFrame(2);
        sprite2.drawAt(graphics, getLevelBytes(31), n2 + 24, n3 + 17, 20);
        Sprite.setDigit(n7, 0);
        sprite2.setFrame(3);
        sprite2.drawAt(graphics, getLevelBytes(32), n2 + 198, n3 + 17, 24);
    }

    public static final void resetStats() {
        slotOffsets[7] = 0;
        slotOffsets[8] = 0;
        slotOffsets[9] = 0;
        slotOffsets[10] = 0;
        slotOffsets[11] = 0;
    }

    public static final int computeScore() {
        int n = slotOffsets[10] / 12;
        slotOffsets[3] = 0;
        if (n < 300) {
            slotOffsets[3] = (300 - n) * 100;
        }
        slotOffsets[0] = slotOffsets[7] * 100;
        slotOffsets[1] = slotOffsets[8] * 300;
        slotOffsets[2] = slotOffsets[9] * 500;
        slotOffsets[4] = slotOffsets[11] * 500;
        slotOffsets[5] = slotOffsets[3] + slotOffsets[0] + slotOffsets[1] + slotOffsets[2] - slotOffsets[4];
        if (slotOffsets[5] < 0) {
            slotOffsets[5] = 0;
        }
        return slotOffsets[5];
    }

    public static final void advanceStage() {
        ++cameraY2;
        if (cameraY2 < 6) {
            cameraX2 = slotOffsets[cameraY2];
            slotOffsets[cameraY2] = 0;
        }
    }

    public static final void onEvent(int n) {
        switch (n) {
            case 2: {
                ++coins2;
                break;
            }
            case 6: 
            case 34: {
                ++combo;
                break;
            }
            case 19: {
                ++enemyCount;
            }
        }
    }

    public static final void saveCamera() {
        System.arraycopy(cameraBuffer, 0, cameraSaved, 0, 4);
        animTimer = cameraX;
        keyB = cameraY;
    }

    public static final void restoreCamera() {
        System.arraycopy(cameraSaved, 0, cameraBuffer, 0, 4);
        cameraX = animTimer;
        cameraY = keyB;
        if (!GameCanvas2.isFlagSet(stageIndex)) {
            updateCamera(false);
        }
    }

    // 60000 leaves the corresponding value unchanged.
    public static final void setScrollTarget(int n, int n2) {
        if (n != 60000) {
            clipY = n;
        }
        if (n2 != 60000) {
            scrollTargetY = n2;
        }
    }

    public static final void setFadeLevel(int n) {
        cameraFlags = n;
    }
}
