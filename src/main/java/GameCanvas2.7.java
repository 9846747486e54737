import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {

    static GloftSTTH midlet;
    static GameCanvas2 gameCanvas;
    private static Sprite[] sprites2;
    private static Sprite background;
    private static Sprite lastSprite;
    private static Sprite cursorSprite;
    private static Sprite background2;
    static int state;
    private static Actor pendingActor;
    public static Actor player;
    public static int[] keyStates2 = new int[8];
    private static int[] defaultStats = new int[8];
    public static int currentSlot;
    public static int flags = 0;

    static byte[][][] levelData;

    static int[] frameDelays = new int[64];
    static int dataLength;

    private static int lastState = 0;
    private static int lastKey = -1;
    private static byte[] keyBuffer;
    private static int[] keyStates = new int[32];
    private static int lastAction = -1;
    static int scrollY;
    static int timer;
    static int level;
    static int[] indexTable;
    static Actor[] effects = new Actor[4];
    static int ammo;
    static boolean paused;
    static int enemyCount;
    static int combo;
    static int cursorCol;
    static int cameraX2;
    static int difficulty = 0;
    static int lastValue;
    static int lastScreen;
    private static byte[] levelData2;
    static short[] shortTable;

    private static int[] lookup, colOffsets;
    private static int delay;
    static int counter2;
    static int lastSelected;
    static Graphics graphics;
    public static Sprite hudSprite;
    public static Sprite cancelSprite;
    public static int cameraTargetX;
    public static int cameraX;
    public static int cameraOffsetY;
    public static Actor backButton;
    public static int clipY;
    private static int animTimer;
    private static int bannerId;
    private static int heldKeys;
    private static int iconPosX;
    private static int keyG;
    private static int endY;
    private static int boxTop;
    private static int boxHeight2;
    private static int boxHeight;
    private static int spriteIndex;
    private static int ammoLeft;
    private static int commandCursor;
    private static int itemCount;
    private static int commandRepeat;
    private static int commandStep;
    private static boolean actionQueued;
    private static boolean inMenuDraw;
    private static Actor creditsScreen;
    private static Actor centerButton;
    private static int pendingCommand;
    public static int stageIndex;
    private static int actionPhase;
    public static int currentStage;
    private static byte[] dataBuffer;
    private static int mapColumn;
    private static int livesOffset;
    private static int lineWidth;
    private static int itemOffset;
    private static int screenType;
    private static int charCount;
    private static int bgX;
    private static int bgY;
    static int lives;
    private static int currentScreen;
    private static int bgCount;
    private static int fadeStyle;
    static int[] fadeData;
    private static int spawnCounter;
    private static int bonusTimer2;
    private static int bonusCount;
    private static boolean isSwapping;
    private static int actionCode;
    static final int[][] cheatCodes;
    private static boolean inBattle;
    private static int bgScroll;
    private static int cheatLevel;
    private static boolean exitRequested;
    public static boolean isLocked;
    static int mapHeight;
    static boolean isLoadingFile;
    static int ammoCount;
    static int coins;
    static int[] boundsBuffer;
    static final int[] difficultyTable;
    static final int[] cellX2;
    static final int[] speedTableB;
    static final int[] menuRanges;
    static final int[] menuOffsets;


    private static void drawFade() {
        if (currentScreen <= 0) return;
        graphics.setClip(0, 0, 240, 304);
        if (bgCount == 1) {
            if (fadeStyle == 0) {
                graphics.setColor(0);

                graphics.fillRect(0, 0, 240, currentScreen);
                graphics.fillRect(0, 304 - currentScreen, 240, currentScreen);
            }
            int top = lives;
            int topHeight = currentScreen;
            int bottomY = 304 - currentScreen;
            int bottomHeight = 304 - lives;
            drawTiled(0, top, 240, topHeight - top);
            drawTiled(0, bottomY, 240, bottomHeight - bottomY);

            if (lives != 0) {
                graphics.setClip(0, 0, 240, 304);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, lives);
                graphics.fillRect(0, 304 - lives, 240, lives);
            }
        } else if (bgCount == 0) {
            graphics.setColor(0);
            if (!isTitleScreen()) graphics.fillRect(0, 0, 240, currentScreen);

            graphics.fillRect(0, 304 - currentScreen, 240, currentScreen);
        }
    }

    static final void drawFadeLevel(int step, int total, int color) {

        if (fadeData == null) {
            fadeData = new int[1140 << 1];
        }
        if (step == 0) {
            fillArray(fadeData, color);
        }
        int alpha = 255 - (255 * step / total);
        setAlphaChannel(fadeData, alpha);
    }

    static final void drawTiled(int x, int y, int width, int height) {

        if (fadeData == null) {
            return;
        }
        graphics.setClip(x, y, width, height);

        // the 60x38 buffer is stamped over the area
        int col_x = x, curH, curW, sy, copyH, i = 0, j = 0;
        for (curW = width; curW > 0; curW -= 60, col_x += 60) {
            curH = height;
            sy = y;
            while (curH > 0) {
                copyH = curW < 60 ? curW : 60;
                int h = curH < 38 ? curH : 38;
                graphics.drawRGB(fadeData, 0, 60, col_x, sy, copyH, h, true);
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

            int originalColor = pixel & ((1 << 24) - 1);
            int newAlpha = alpha & ((1 << 8) - 1);

            pixels[i] = originalColor | (newAlpha << 24);
        }
    }

    private static void drawHud() {
        if (isTitleScreen()) return;
        graphics.setClip(0, 0, 240, 43);
        if (currentSlot == -1) clearRegion(0, 0, 240, 43);

        updateSpawnPopup();
        if (isDirty(0)) drawScore();
        if (isDirty(3) || isDirty(7)) drawLives();
        if (isDirty(5)) drawTime();
        if (isDirty(1)) drawItems();

        currentSlot = 0;
    }

    private static void drawScore() {
        int score = getSetting(0);
        clearRegion(196, 13, 34, 30);
        sprites2[1].draw(graphics, getLevelBytes(29), 196, 18, 0);
        Sprite.setDigit(score / 10, 0);
        Sprite.setDigit(score % 10, 1);
        sprites2[1].draw(graphics, getLevelBytes(24), 207, 13, 0);
    }

    private static void drawLives() {
        int count = getSetting(7);
        clearRegion(57, 1, 78, 24);
        int index = 0;
        int slot = 0;

        Sprite icons = getSprite(1, 2);
        int limit = getSetting(3) - (ammo * 2);

        int spare = 0;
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

    private static void drawTime() {
        clearRegion(68, 26, 13, 12);
        sprites2[1].draw(graphics, getLevelBytes(29), 68, 28, 0);
        Sprite.setDigit(getSetting(5), 0);
        clearRegion(82, 25, 25, 20);
        sprites2[1].draw(graphics, getLevelBytes(22), 82, 25, 0);
    }

    private static void drawItems() {
        int itemFlags = getSetting(1);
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
        sprites2[0].setAnim(3);
        sprites2[0].draw(graphics, getLevelBytes(60), 120, 299, 33);
    }

    private static void updateSpawnPopup() {
        Actor popup = null;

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

        if ((popup = effects[3]) != null) {
            if (popup.isDone() || (popup.flags & 0x1000) != 0) {
                drawEffect(popup);
                currentSlot = currentSlot | (1 << 3);
                effects[3].release();
                effects[3] = null;
            } else {
                currentSlot = currentSlot | (1 << 3);
                drawEffect(popup);
            }
        }
    }

    private static void drawEffect(Actor actor) {
        computeBounds(actor.sprite, actor.offsetX, actor.offsetY);
        clearRegion(actor.x - (boundsBuffer[2] >> 1),
                actor.y - boundsBuffer[3], boundsBuffer[2], boundsBuffer[3]);
    }

    private static void clearRegion(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        getSprite(1, 2).drawFrame(graphics, 0, 20, 0, 0, 0, 0);
        getSprite(1, 2).drawFrame(graphics, 1, 0, 0, 0, 0, 0);
    }

    private static void drawLabel() {
        drawBar(60, 45, 120, 11, getSetting(2), Actor.font, -16711936, -1);
    }

    private static void applyLevelSettings() {
        setSetting(7, levelCount(currentStage), false);
        setSetting(5, levelTime(currentStage), false);
        setSetting(1, levelBonus(stageIndex, currentStage), false);
        setSetting(3, getSetting(7), false);
        setSetting(0, levelLimit(currentStage), false);
        flags = 0;
    }

    static final void applyPowerUp(int kind) {
        switch (kind) {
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

    static final void setSetting(int id, int value, boolean flag) {
        int pair = id << 1;

        if (flag && id == 0 && value == 100) {
            player.spawn(getSprite(2, 2), 1, 0, player.x, player.y, 2,
                    40960);
            player.effectSprite.play(31, player.x, player.y, 2,
                    40960);

            applyPowerUp(1);
            value = 0;
        }

        // clamp to the setting's min/max pair
        int clamped = clamp(value, difficultyTable[pair++],
                difficultyTable[pair]);
        if (id == 7) {
            difficultyTable[7] = clamped;
        }
        if (clamped != defaultStats[id]) {
            currentSlot = currentSlot | (1 << id);
            defaultStats[id] = clamped;
        }
        if (flag && id == 1 && clamped == 7) {
            applyPowerUp(2);
            ammoLeft = -1;
            pushState(23);
        }
    }

    static final int getSetting(int index) {
        return defaultStats[index];
    }

    static final boolean isDirty(int index) {
        return (currentSlot & (1 << index)) != 0;
    }

    static final void decrementCounter() {
        if (defaultStats[6] > 0) {
            defaultStats[6]--;
        }
    }

    static final int scaleBy(int value, boolean flag) {
        if (flag) {
            return value * cellX2[currentStage - 1];
        } else {
            return value * speedTableB[currentStage - 1];
        }
    }

    private static void updateGame(int mode) {
        switch (mode) {
            case 0:
                if (isKeyDown(262144)) {
                    resetSelection();
                    return;
                }

                Actor.tick(14);
                if (--bonusTimer2 <= 0) {
                    if (++spawnCounter >= getSetting(7) / 2) {
                        if (effects[3] != null &&
                                (effects[3].isDone() ||
                                        (effects[3].flags & 0x1000) != 0)) {
                            effects[3].release();
                            effects[3] = null;
                        }
                    } else {
                        int x, y;
                        if (spawnCounter < 6) {
                            x = 57 + (spawnCounter * 13) + 6;
                            y = 14;
                        } else {
                            x = 63 + ((spawnCounter - 6) * 13) + 6;
                            y = 26;
                        }

                        effects[3] = Actor.create(getSprite(10, 2), 19, x, y, 14,
                                401408);

                        if (getSetting(3) <= spawnCounter * 2) {
                            setSetting(3, spawnCounter * 2 + scaleBy(1, false),
                                    false);
                        }
                        bonusTimer2 = 3;
                    }
                }

                if (effects[2] != null && (effects[2].isDone() ||
                        (effects[2].flags & 1 << 12) != 0)) {
                    effects[2].release();
                    effects[2] = null;
                }

                if (effects[2] == null && effects[3] == null) {
                    popState();
                }
                return;

            case 1:
                clearRegion(0, 0, 240, 43);
                drawScore();
                drawLives();
                drawTime();
                if (effects[2] == null) {
                    drawItems();
                }
                Actor.playSfx(14);
                return;

            case 2:
                spawnCounter = 0;
                effects[2] = Actor.create(getSprite(1, 2), 0, 148, 38,
                        14, 401408);
                int index = 0;
                effects[3] = Actor.create(getSprite(10, 2), 19, 63, 14,
                        14, 401408);
                bonusTimer2 = 3;
                return;

            case 3:
                currentSlot = -1;
                if (effects[3] != null) {
                    effects[3].release();
                    effects[3] = null;
                }
                if (effects[2] != null) {
                    effects[2].release();
                    effects[2] = null;
                }
                setSetting(3, getSetting(7), false);
                return;

            case 5:
                resetSelection();
                return;
        }
    }

    private static void updateMenu(int mode) {
        switch (mode) {
            case 0:
                if (!isSwapping) {
                    if (lastSelected >= 60 || anyKeyDown()) {
                        Actor.stopAll();
                        actionQueued = true;
                        pushState(19);
                    }
                    Actor.tick(11);

                } else {
                    isSwapping = false;
                    if (bonusCount == 0) {
                        exitMenu();
                    } else {
                        commandCursor = 0;
                        resetMenu();
                        resumeMenu();
                    }
                }
                return;

            case 1:
                fillScreen(0);
                if (!inMenuDraw && !isSwapping) {
                    byte[] bytes = getLevelBytes(65626);
                    sprites2[0].setAnim(3);
                    sprites2[0].draw(graphics, bytes, 120, 76, 17);
                    if (player.kind == 0) {
                        int spare = 0;
                        player.sprite.drawScaled(graphics, 52, 0, 120, 228, 0, 0, 0);
                        Actor.playSfx(11);
                    } else {
                        int spare = 0;
                        player.sprite.drawScaled(graphics, 7, 0, 120, 228, 0, 0, 0);
                    }
                }
                return;
            case 2:
                clearOverlay();
                actionCode = 21;
                isSwapping = false;
                if (player.kind == 0) {
                    Sprite icons = getSprite(10, 2);
                    int spare = 0;
                    Actor.create(icons, 10, 120, 228, 11, 1 << 17);
                }
                return;
        }
    }

    public static final void setScene(int scene) {
        switch (scene) {
            case 0:
                if (GameCanvas2.anyKeyDown()) {
                    GameCanvas2.popState();
                    return;
                }
                break;
            case 1:
                fillScreen(0);

                int x = 0;
                sprites2[0].setAnim(8);
                sprites2[0].draw(graphics, getLevelBytes(42), 120, 40, 3);
                hudSprite.drawFrame(graphics, 11, 20, 50, 0, 0, 0);
                cancelSprite.drawFrame(graphics, 2, 220, 56, 1, 0, 0);
                sprites2[0].setAnim(8);
                sprites2[0].drawBytesFull(graphics, getLevelBytes(44), 120, 147, 16777219, 230, 0, -1);
                sprites2[0].setAnim(8);
                sprites2[0].drawBytesFull(graphics, getLevelBytes(43), 120, 187, 16777219, 230, 0, -1);
                GameCanvas2.drawPanel(6, 120, 299, 33, 0, 0, 3);
                return;
            case 2:
                try {
                    GameCanvas2.loadFile("/6");
                    hudSprite = GameCanvas2.loadSprite(0, false, true, 0);
                    cancelSprite = GameCanvas2.loadSprite(1, false, true, 0);
                    GameCanvas2.loadAssets();
                } catch (Exception exception) {
                    // empty catch block
                }
                GameCanvas2.setFlagBit(0, 3);
                if (GameCanvas2.paused) {
                    GameCanvas2.togglePaused();
                    GameCanvas2.openOptions();
                    return;
                }
                break;
            case 3:
                hudSprite = null;
                cancelSprite = null;
        }
    }

    public static final void updateIntro(int mode) {
        timer++;
        switch (mode) {
            case 0:
                switch (cameraTargetX) {
                    case 0:
                        if (anyKeyDown() && timer > 24 || timer > 60) {
                            cameraTargetX += 1;
                            if (GameCanvas2.getState() != 2 || GameCanvas2.hasLevelFlag(0, 3)) {
                                cameraTargetX+=1;
                                break;
                            }
                            GameCanvas2.pushState(13);
                            return;
                        }
                        break;
                    case 1:
                        cameraTargetX += 1;
                        break;
                    case 2:
                        cameraTargetX += 1;
                        pushState(24);
                        break;
                    case 3:
                        cameraTargetX += 1;
                        pushState(7);
                        break;
                    case 4:
                        sprites2[0].loop = true;
                        cameraTargetX += 1;
                        enterPauseMenu();
                        break;
                    case 5:
                        cameraTargetX += 1;
                        break;
                    case 6:
                        resetHud(-1,  17);
                        if (isMidletBusy()) {
                            if (anyKeyDown()) {
                                pushState(8);
                                cameraTargetX += 1;
                            }
                        } else {
                            cameraTargetX += 1;
                        }
                        break;
                    case 7:
                        resumeMenu();
                        break;
                }

                return;
            case 1:
                switch (cameraTargetX) {
                    case 0:
                        fillScreen(0);
                        sprites2[0].setAnim(8);
                        sprites2[0].draw(graphics, GameCanvas2.getLevelBytes(41), 120, 152, 3);
                        return;
                    case 5:
                        background2.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                        return;
                    case 6:
                        if (!GameCanvas2.isMidletBusy()) return;
                        background2.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                        sprites2[0].setAnim(2);
                        sprites2[0].drawBytesFull(graphics, GameCanvas2.getLevelBytes(65631), 120, 152, 16777219, 240, 0, -1);
                        GameCanvas2.drawHud2();
                        return;

                }
                return;
            case 2:
                primeDefault(-1);
                playEffect(0);
                cameraTargetX = 0;
                timer = 0;
                restoreView(getState());
        }
    }

    private static void updateStage(int mode) {
        switch (mode) {
            case 0:
                if (isKeyDown(327712)) {
                    bonusCount = commandCursor;
                    popState();
                    resumeAfterPause();
                    return;
                }
                handleMenuInput();
                return;
            case 1:
                if (actionQueued) {
                    redrawMenu();
                }
                paintScreen();
                return;
            case 2:
                setScreen(4);
                return;
            case 3:
                isSwapping = true;
                releaseActors();
                return;
            case 5:
                commandCursor = 1;
                return;
        }
    }

    private static void resumeAfterPause() {
        if (bonusCount != 0) {
            lastSelected = 0;

        } else {
            switch (actionCode) {
                case 4:
                    replaceState(12);
                    break;
                case 6:
                    commandCursor = 0;
                    resetMenu();
                    resumeMenu();
                    break;
                case 7:
                    resetLevelView(currentStage);
                    refreshCoins();
                    startStage();
                    break;
                case 21:
                    exitMenu();
                    break;
            }
        }
    }

    private static void layoutText() {
        keyG = 120;
        iconPosX = 230;
        byte[] bytes = getLevelBytes(bannerId);
        int lines = sprites2[0].layout(bytes, 0,
                sprites2[0].measure(bytes) - 1,
                iconPosX, Sprite.letterSpacing);
        int halfHeight = 19 * lines >> 1;
        boxHeight2 = (0 + itemCount + lines) * 19 + 0 + 10 + 32;
        boxTop = 152 - (boxHeight2 >> 1) + 0;
        heldKeys = boxTop + 0 + halfHeight + 16;
        endY = heldKeys + halfHeight + 10;
    }

    public static final void refreshStage(int mode) {
        switch (mode) {
            case 0:
                if (anyKeyDown()) {
                    resumeMenu();
                    return;
                }
                break;
            case 1:
                background.drawFrame(graphics, 0, 124, 118, 0, 0, 0);
                if (lastSprite != null) {
                    lastSprite.drawFrame(graphics, 0,
                            menuOffsets[difficulty << 1],
                            menuOffsets[(difficulty << 1) + 1], 0, 0, 0);
                }
                if (cursorSprite != null) {
                    cursorSprite.drawFrame(graphics, 0,
                            menuRanges[difficulty << 1],
                            menuRanges[(difficulty << 1) + 1], 0, 0, 0);
                }
                drawPanel(6, 120, 214, 3, 0, 0, 3);
                return;
            case 2:
                timer = 0;
                playEffect(0);
            case 3:
                return;
        }
    }

    private static void updateExit(int mode) {
        switch (mode) {
            case 0:
                if (!isSwapping) {
                    pushState(19);
                    return;
                } else {
                    isSwapping = false;
                    if (bonusCount == 0) {
                        enterPause();
                    } else {
                        resumeGame();
                    }
                    replaceState(3);
                    return;
                }

            case 1:
                if (actionQueued) {
                    graphics.setClip(0, 0, 240, 304);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 304);
                }
        }
    }

    private static void enterPause() {
        isLoadingFile = true;
        playEffect(8);
    }

    private static void resumeGame() {
        primeDefault(-1);
        isLoadingFile = false;
    }

    private static void togglePause() {
        if (isLoadingFile) {
            resumeGame();
        } else {
            enterPause();
        }
    }

    private static void togglePaused() {
        paused = !paused;
    }

    private static void updateSelection(int mode) {
        switch (mode) {
            case 0:
                if (inBattle) {
                    int yOffset = sprites2[spriteIndex].yOffset;

                    if ((getPreviousState(counter2) == 14 && isKeyDown(327712)) ||
                            (getPreviousState(counter2) == 6 && isKeyDown(65536 * 2)) ||
                            endY + bgScroll <= cheatLevel * -yOffset) {
                        popState();
                    }
                    bgScroll -= 4;
                    actionQueued = true;
                    return;
                } else {
                    if (isKeyDown(4240)) {
                        commandCursor--;
                        bannerId--;
                        actionQueued = true;
                        if (commandCursor == -1) {
                            commandCursor = itemCount - 1;
                            bannerId = 65599 + itemCount - 1;
                        }
                    } else if (isKeyDown(8768) || isKeyDown(65568)) {
                        commandCursor++;
                        bannerId++;
                        actionQueued = true;
                        if (commandCursor == itemCount) {
                            if (isKeyDown(65568)) {
                                popState();
                                return;
                            } else {
                                commandCursor = 0;
                                bannerId = 65599;
                            }
                        }
                    } else if (isKeyDown(131072)) {
                        popState();
                    } else {
                        Actor.pressKey();
                    }
                }

                return;

            case 1:
                if (actionQueued) {
                    drawBackBuffer(graphics, 0, 0);
                }
                paintScreen();

                return;

            case 2:
                setScreen(5);
                bgScroll = 0;
                drawSprite(background2, 0, 124, 118);
                return;

            case 3:
                inBattle = false;
                refreshDisplay();
                releaseActors();
                exitRequested = true;
        }
    }

    public static final void drawMenuRows(int rowSet) {
        int[] rows = cheatCodes[rowSet];
        int offset = 0;

        sprites2[spriteIndex].setAnim(commandStep);
        for (int idx = 0; idx < rows.length; idx += 1 << 2) {
            Sprite icons;
            int x, frame, color;

            byte[] bytes = getLevelBytes(rows[0 + idx]);
            if (rows[1 + idx] != -1) {
                icons = getSprite(rows[1 + idx], rows[2 + idx]);
                frame = rows[3 + idx];
                x = 52;
                int spare = 0;
                color = 16777236;
            } else {
                icons = null;
                frame = -1;
                x = 120;
                color = 16777233;
            }
            drawText(bytes, icons, frame, x, 65 + offset, color);

            offset += 65;
        }

        Sprite.setDigit(commandCursor + 1, 0);
        Sprite.setDigit(itemCount, 1);
        sprites2[spriteIndex].setAnim(2);
        drawSpriteWithPopups(graphics, getLevelBytes(65611),
                sprites2[spriteIndex], 120, 261, 3, getSprite(0, 2),
                0, 1);
    }

}  // end GameCanvas2
