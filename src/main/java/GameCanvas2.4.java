import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {
    static GloftSTTH midlet;
    private static Sprite[] sprites2;
    private static Actor buffer = new Actor();
    public static Sprite[] sprites = new Sprite[56];
    private static Sprite panelSprite;
    private static Sprite frameSprite;
    private static Sprite background2;
    private static Sprite buttonSprite;
    private static Actor pendingActor;
    public static Actor player;
    public static byte[] dataBytes;
    public static int currentSlot;
    public static int tickCount = 0;
    static int eventCode;
    private static int lastIndex = -1;
    private static byte[] rawData;
    private static short[][] shortTables;
    private static int[] intBuffer = new int[32];
    static int levelValue;
    static int timer;
    static int[] indexTable;
    static int stateValue;
    static boolean paused;
    static int currentLevel;
    static int stateCount;
    static int[] params = new int[12];
    static int menuIndex;
    static int menuCount;
    static int scrollPos = 0;
    static int tickTime;
    static int viewState;
    static int waitTime;
    static short[] shortData;
    private static int[] auxTable;
    private static int[] commandList;
    private static int commandStep;
    static int stage;
    static int counter2;
    static Graphics graphics;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int hitCount;
    public static int dragX;
    public static int comboCount;
    public static int lockOffsetX;
    public static int loadProgress;
    public static int[] cameraBuffer;
    public static int minX;
    public static int liftOffset;
    public static Actor backButton;
    public static boolean soundOn;
    public static int cameraFlags;
    public static int clipY;
    public static int clipX;
    public static int liftTarget;
    public static int cameraMode;
    private static int retryCount;
    private static int bannerId;
    private static int heldKeys;
    private static int iconPosX;
    private static int spriteIndex;
    private static int endY;
    private static int boxTop;
    private static int boxHeight2;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int selectedRow;
    private static int commandCursor;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int[] itemFlags;
    private static Sprite[] icons;
    private static boolean isBoss;
    private static boolean actionQueued;
    private static int transitionStep;
    private static Actor centerButton;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int pendingCommand;
    public static int stageIndex;
    private static int pendingStage;
    public static int currentStage;
    static int selectedLevel;
    private static byte[] stateData;
    private static int screenType;
    static int menuResult;
    private static int returnState;
    private static boolean inBattle;
    private static boolean exitRequested;
    public static int anchorX;
    public static int anchorY;
    public static int layer;
    static int boundsW;
    static int mapHeight;
    static byte[] saveData;
    private static int cellX;
    static int actionFlags;
    static boolean isLoadingFile;
    static int musicId;
    static int coins;
    static int[] boundsBuffer;
    static final int[] frameDelays2;
    static final int[] levelTable;
    static int[] commandTypes;

    public static final void resetViewport() {
        setCameraBounds(cameraX - 120, cameraY - 130, cameraX - 120 + 240, cameraY - 130 + 261);
    }

    public static final void setCameraBounds(int left, int top, int right, int bottom) {
        cameraBuffer[0] = left;
        cameraBuffer[1] = top;
        cameraBuffer[2] = right;
        cameraBuffer[3] = bottom;
    }

    private static void resetCamera() {
        cameraX = cameraY = hitCount = dragX = minX = liftOffset = 0;
        soundOn = false;
        updateCamera(false);
        cameraMode = 99;

        // 60001 marks an unset override
        setScrollTarget(60001, 60001);

        setCameraBounds(0, 0, boundsW, mapHeight);
    }

    public static final void setTarget(int x, int y) {
        clearLockTimer();

        lockOffsetX = x;
        loadProgress = y;
    }

    public static final boolean isCameraMoving() {
        return hitCount != 0 || dragX != 0;
    }

    public static final boolean isLockedOnTarget() {
        return (cameraFlags & 0x40) != 0 && comboCount == -1;
    }

    public static final void clearLockTimer() {
        comboCount = -1;
    }

    public static final void updateCamera(boolean smooth) {
        int dx = 0;
        int dy = 0;

        hitCount = dragX = 0;
        int initCx = cameraX;
        int initCy = cameraY;

        if (!soundOn) {
            if (backButton != null && backButton.mode <= 1 && (backButton.flags & 0x20) != 0) {
                cameraOffsetX = (backButton.x - player.x) / 2;
                cameraOffsetX = clamp(cameraOffsetX, -109, 109);

                cameraOffsetY = (backButton.y - player.y) / 2;
                cameraOffsetY = clamp(cameraOffsetY, -151, 151);
            } else {
                int speedX = player.motion[2];
                int speedY = player.motion[3];
                boolean onGround = player.isOnGround();
                boolean grappling = Actor.isGrappling();

                dx = 0;
                boolean left = false, right = false, center = false, zero = false;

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

                boolean v = !onGround && isKeyHeld(16388) && speedY < 0 && cellX > 0;
                boolean z = !onGround && speedY > 0;
                zero = (cameraFlags & 0x8) != 0 ? (speedX == 0 && speedY == 0 || onGround) : ((speedX != 0 && speedY == 0) || onGround);

                if (left || right || center || clipX != 60001) {
                    int targetX = 0;

                    boolean fast = Math.abs(speedX) > 4096;
                    if (clipX != 60001) {
                        boolean flip = cameraMode == 99 ? player.facingLeft : (cameraMode == -1);
                        targetX = flip ? -clipX : clipX;
                    } else {
                        if (right) targetX = fast ? 31 + 20 : 31;
                        else if (left) targetX = fast ? -31 - 20 : -31;
                        else if (center) targetX = 0;
                    }

                    int tmp = (targetX - minX) / 2;
                    if (Math.abs(tmp) < 12) {
                        minX = targetX;
                    } else {
                        tmp = clamp(tmp, -12, 12);
                        minX += tmp;
                    }
                }

                boolean flag = player.shouldLookDown(cameraY);
                if (v || z || zero || flag || liftTarget != 60001) {
                    int targetY = 0;

                    if (liftTarget != 60001)       targetY = liftTarget;
                    else if (flag)                 targetY = 50;
                    else if (v)                    targetY = 0;
                    else if (z)                    targetY = 0;
                    else if (zero)                 targetY = 0;

                    int tmp = (targetY - liftOffset) / 2;
                    if (Math.abs(tmp) < 12) {
                        liftOffset = targetY;
                    } else {
                        tmp = clamp(tmp, -12, 12);
                        liftOffset += tmp;
                    }
                }

                cameraOffsetX = minX;
                cameraOffsetY = liftOffset;
                dx = player.x - cameraX;
                dy = player.getFocusY() - cameraY;

                int absDy = Math.abs(dy);
                if (dy != 0 && absDy < 130 && clipY != 0) {
                    dy = (dy << 8) / clipY;
                    dy >>= 8;
                }
            }

            int targetX;
            int targetY;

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
                hitCount = dragX = 0;
            } else {
                hitCount = clampVelocity(targetX - cameraX);
                dragX = clampVelocity(targetY - cameraY);

                cameraX += hitCount;
                cameraY += dragX;

                if ((cameraFlags & 0x40) != 0) {
                    if (comboCount > 0) {
                        comboCount--;
                        if (comboCount == 0) comboCount = -1;
                    }

                    if (comboCount < 0) {
                        cameraX += lockOffsetX - (cameraX - initCx);
                        cameraY += loadProgress - (cameraY - initCy);

                        hitCount = lockOffsetX;
                        dragX = loadProgress;
                    } else {
                        cameraX = initCx;
                        cameraY = initCy;
                        hitCount = dragX = 0;
                    }
                }
            }

            cameraOffsetY = cameraOffsetX = 0;
        }

        cameraX = clamp(cameraX, cameraBuffer[0] + 120, cameraBuffer[2] - 120);
        cameraY = clamp(cameraY, cameraBuffer[1] + 130, cameraBuffer[3] - 130);

        if (hitCount == 0 && cameraMode == 66) cameraMode = 99;
    }

    private static void setCameraClamped(int x, int y) {
        cameraX = clamp(x, cameraBuffer[0] + 120, cameraBuffer[2] - 120);
        cameraY = clamp(y, cameraBuffer[1] + 130, cameraBuffer[3] - 130);
    }

    private static int clampVelocity(int v) {
        return clamp(v / 2, -48, 48);
    }

    private static void resetSelection() {
        commandCursor = 0;
        replaceState(1 << 4);
    }

    private static void handleSceneEvent(int event) {
        switch (event) {
            case 0:
                if (retryCount > 0) {
                    actionQueued = true;
                    retryCount--;
                }

                updateFrame2();
                processInput();
                break;

            case 1: {
                boolean firstPaint = actionQueued;

                if (firstPaint) {
                    graphics.setClip(0, 0, 240, 304);
                    currentSlot = -1;

                    drawHud();
                    repaintRegion(getScreenX(0), getScreenY(0, true));

                    updateFrame();
                    drawFade();

                    if (screenType != 3) {
                        drawScreenHeader();
                    }
                }

                paintScreen();
                break;
            }

            case 2:
                retryCount = 2;

                setScreen(1);
                lockInput();

                primeDefault(-1);
                break;

            case 3:
                resetKeys();
                releaseActors();

                unlockIfMode5();
                refreshDisplay();

                if (coins != -1) playEffect(coins);

                break;

            case 5:
                retryCount = 2;

                primeDefault(-1);
                int item = commandCursor;

                setScreen(1);
                commandCursor = item;
                break;
        }
    }

    private static void layoutMenu() {
        int y2 = 0;
        spriteIndex = 120;
        iconPosX = 150;

        if (bannerId != -1) {
            byte[] bytes = getLevelBytes(bannerId);
            y2 = sprites2[0].wrapText(bytes, 0, sprites2[0].getTextLength(bytes) - 1, iconPosX, Sprite.wrapTable);
        }

        int itemHalfH = (19 * y2) >> 1;

        boxHeight2 = (itemCount + y2) * 19 + 5 + 32;
        boxTop = (304 >> 1) - (boxHeight2 >> 1);
        heldKeys = boxTop + itemHalfH + 16;
        endY = heldKeys + itemHalfH + 5;
    }

    private static void handleMenuEvent(int event) {
        switch (event) {
            case 0: {
                int mask = actionFlags;

                updateFrame2();
                processInput();

                if (actionFlags != mask && (actionFlags & (1 << 3)) != 0) {
                    actionFlags &= ~(1 << 2);

                    int state = getState();
                    for (int ii = 0; ii < 8; ii++) {
                        setFlagBit(ii, state);
                    }

                    setSlotLevel(7, state);
                    refreshFlags();
                }

                if (actionFlags != mask && (actionFlags & (1 << 4)) != 0) {
                    actionFlags &= ~(1 << 4);

                    for (int i = 0; i < 8; i++) {
                        for (int j = 1; j <= 3; j++) {
                            setFlagBit(i, j);
                        }
                    }

                    for (int i = 1; i <= 3; i++) {
                        setSlotLevel(7, i);
                    }

                    refreshFlags();
                }
                break;
            }

            case 1:
                if (actionQueued) {
                    graphics.setClip(0, 0, 240, 304);
                    drawBackBuffer(graphics, 0, 0);
                } else if (isMidletBusy()) {
                    int y = 70 * 2;

                    if ((itemFlags[0] & (1 << 1)) != 0) {
                        y -= 19;
                    }

                    graphics.setClip(216, y - 7, 21, 7);
                    drawBackBuffer(graphics, 0, 0);
                }

                if (isMidletBusy() && pendingActor != null && stage == 6) {
                    pendingActor.drawOverlay(false);
                }

                paintScreen();
                break;

            case 2:
                drawSprite(background2, 0, 124, 118);

                resetKeys();
                setScreen(0);
                sprites2[0].reset();
                sprites2[0].active = true;

                if (saveData[138] == 0 && isMidletBusy()) {
                    int y = 70 * 2;
                    if ((itemFlags[0] & (1 << 1)) != 0) {
                        y -= 19;
                    }

                    pendingActor = Actor.create(buttonSprite, 0, 226, y, 2);
                }

                break;

            case 3:
                primeDefault(0);
                releaseActors();

                if (pendingActor != null && isMidletBusy()) {
                    pendingActor.remove();
                    pendingActor = null;
                }

                break;
        }
    }

    public static final void handleInputEvent(int event) {
        switch (event) {
            case 0:
                if (!dialogClosing && isKeyDown(1 << 18)) {
                    popState();
                } else {
                    updateFrame2();
                    processInput();
                }
                break;

            case 1:
                if (actionQueued || isBoss || inBattle) {
                    if (stage == 6) {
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
                drawSprite(background2, 0, 124, 118);
                break;

            case 3:
                currentSlot = -1;

                releaseActors();
                refreshDisplay();

                resetOptions();

                primeDefault(-1);
                exitRequested = true;
                break;
        }
    }

    private static void handleOptionsEvent(int event) {
        switch (event) {
            case 0:
                updateFrame2();

                if (!dialogClosing && (isKeyDown((1 << 18) | (1 << 16) | (1 << 5)) || pendingCommand == ((1 << 18) | (1 << 16) | (1 << 5)))) {
                    if (tryCloseDialog()) {
                        pendingCommand = ((1 << 18) | (1 << 16) | (1 << 5));
                        break;
                    }

                    pendingCommand = 0;
                    if (dialogOpen) centerButton.setAnimation(4);

                    stageIndex = commandCursor;

                    popState();
                    openStage(stageIndex);
                } else if (!dialogClosing && (isKeyDown(1 << 17))) {
                    replaceState(22);
                }

                break;

            case 1:
                if (actionQueued || isBoss || inBattle) {
                    background2.paintFrame(graphics, 0, 124, 118, 0, 0, 0);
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

        for (int i = 7; i >= 0; i--) {
            if (!isAvailable(i, currentStage)) {
                itemFlags[i] |= 1 << 1;
            } else {
                if (commandCursor == 0) {
                    commandCursor = i;
                }
            }
        }
    }

    private static void handleLevelEvent(int event) {
        switch (event) {
            case 0:
                updateFrame2();

                if (!dialogClosing && isKeyDown(1 << 17)) {
                    popState();
                } else if (!dialogClosing && (isKeyDown((1 << 18) | (1 << 16) | (1 << 5)) || pendingCommand == ((1 << 18) | (1 << 16) | (1 << 5)))) {
                    if (tryCloseDialog()) {
                        pendingCommand = ((1 << 18) | (1 << 16) | (1 << 5));
                        break;
                    }

                    pendingCommand = 0;
                    if (dialogOpen) centerButton.setAnimation(4);

                    boolean jumpDirect = commandTypes[commandList[commandStep]] == 65539;
                    currentStage = commandCursor + 1;
                    commandStep = 0;

                    if (jumpDirect) {
                        replaceState(21);
                        break;
                    }

                    int id = getSlotLevel(currentStage);
                    if (id != -1) {
                        returnState = 7;
                        pushState(19);
                    } else {
                        beginLevel();
                    }
                }
                break;

            case 1:
                if (actionQueued) {
                    background2.paintFrame(graphics, 0, 124, 118, 0, 0, 0);
                }

                paintScreen();
                break;

            case 2:
                setScreen(6);
                break;

            case 3:
                currentStage = commandCursor + 1;
                releaseActors();
                break;
        }
    }

    private static void handleLoadingEvent(int event) {
        switch (event) {
            case 0:
                buffer.x += 8;
                buffer.update();

                if (counter2 > 36) {
                    finishIntro();
                    replaceState(9);
                    break;
                }
                break;

            case 1:
                fillScreen(0);
                graphics.setClip(0, 0, buffer.x, 304);
                sprites[0].drawFrame(graphics, 0, 0, 120, 152, 0, 0, 0);
                graphics.setClip(0, 0, 240, 304);

                buffer.drawAt(buffer.x, buffer.y, 0);
                break;

            case 2:
                indexTable = new int[frameDelays2.length * 1];
                for (int i = 0; i < indexTable.length; i++) {
                    int col = i / 1;
                    int value = frameDelays2[col];

                    indexTable[i] = (value / 1);
                }

                try {
                    loadFile("/" + (1));

                    sprites[0] = loadSprite(0, true, false, 0);
                    loadAssets();

                    loadFile("/" + (3));

                    buffer.sprite = loadSprite(0, true, false, 0);
                    loadAssets();

                    buffer.sprite.buildCache(0, 2);
                    buffer.sprite.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                buffer.setAnimation(2);
                computeBounds(buffer.sprite, 2, 0);
                buffer.x = (boundsBuffer[2 + 0] - 0) >> 1;
                buffer.y = 152 + ((boundsBuffer[3 + 0] - 0) >> 1);
                break;

            case 3:
                sprites[0] = null;
                buffer.release();
                break;
        }
    }

    private static void handleIntroEvent(int event) {
        switch (event) {
            case 0:
                buffer.update();

                if (buffer.isFinished()) {
                    clearScene();
                    replaceState(9);
                }
                break;

            case 1:
                fillScreen(32 << 16 | 24 << 8 | 24);
                buffer.draw(false);
                break;

            case 2:
                try {
                    loadFile("/" + (1));

                    buffer.sprite = loadSprite(1, true, false, 0);
                    loadAssets();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                buffer.setAnimation(0);
                buffer.setPosition(120, 152);
                break;

            case 3:
                buffer.release();
                break;
        }
    }

    private static void handleSplashEvent(int event) {
        switch (event) {
            case 0:
                buffer.update();

                if (--timer < 0) {
                    replaceState(0);
                }
                break;

            case 1:
                if (actionQueued) fillScreen(0);

                sprites2[0].setPalette(8);
                sprites2[0].drawText(graphics, getLevelBytes(65630), 120, 25, 16777233, 220, 0, -1);

                buffer.draw(false);
                break;

            case 2:
                try {
                    loadFile("/" + (1));

                    buffer.sprite = loadSprite(2, true, false, 0);
                    loadAssets();
                } catch (Exception e) {}

                buffer.setAnimation(0);
                buffer.setPosition(120, 304 - 30);

                timer = 30;
                break;

            case 3:
                buffer.release();
                break;
        }
    }

    private static void handleErrorEvent(int event) {
        switch (event) {
            case 0:
                if (--timer < 0) {
                    replaceState(5);
                }
                break;

            case 1:
                if (actionQueued) fillScreen(0);

                sprites2[0].setPalette(8);
                sprites2[0].drawText(graphics, getLevelBytes(65624), 120, 152, 16777219, 220, 0, -1);
                break;

            case 2:
                timer = 30;
                break;

            case 3:
                break;
        }
    }

    private static void updateFrame2() {
        moveCursor();

        if (dialogOpen) {
            if (centerButton != null && centerButton.animation == 5 && centerButton.isAnimationOver()) {
                dialogClosing = false;
            }
        }

        Actor.updateAll();
    }

    private static void handleSoftKey(int key, int state) {
        if (state == -1) {
            Sprite.setSoftKeyLabel(isLoadingFile ? 11 : 12, 0);
        } else if (state == -2) {
            Sprite.setSoftKeyLabel(paused ? 11 : 12, 0);
        }
    }

}
