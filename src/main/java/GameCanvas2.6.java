import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas2 extends Canvas
  implements Runnable {

    static GloftSTTH midlet;
    static GameCanvas2 gameCanvas;
    private static Sprite sprites2[];
    private static Sprite menuSprite;
    private static Sprite background2;
    static int frameDelay;
    private static Actor pendingActor;
    public static Actor player;
    public static Actor targetActor;
    public static Actor actors[];
    public static int actorCount;
    public static byte gameFlags[];
    public static byte tempFlags[] = new byte[64];
    public static int scoreSlots[] = new int[8];
    public static int slotCounts[] = new int[12];
    public static int state;
    private static int lastKey = -1;
    private static byte tempBytes[];
    private static short collisionGrid[][];
    private static short tileLayers[][];
    static int scrollBase;
    static int scrollY;
    static int tick;
    static int settings[];
    static boolean fullRedraw;
    static int keyRepeat;
    static int attackCount;
    static int slotOffsets[] = new int[12];
    static int offsetX;
    static int offsetY;
    static int difficulty = 0;
    static int volume = 0;
    static int vibration = 0;
    static boolean loaded = false;
    static int lastTime;
    static int frameTime;
    static int elapsed;
    static boolean musicOn;
    private static int menuCodes[];
    private static int menuValues[];
    private static int lastDirection;
    static int currentState;
    static int previousState;
    public static boolean hudVisible;
    public static int currentMusic;
    static Graphics graphics;
    public static Sprite textFont;
    public static Sprite hudSprite;
    public static Actor cursorActor;
    public static int targetX;
    public static int targetY;
    static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static int focusActorX;
    public static int dragX;
    public static int scoreDisplay;
    public static Actor bossActor;
    public static boolean inDialog;
    private static int bannerId;
    private static int bannerTimer;
    private static int bannerY;
    private static int textTop;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxColumns;
    private static int boxRows;
    private static int itemSpacing;
    private static int menuScroll;
    private static int menuFirst;
    private static int commandTable[];
    private static int itemHeight;
    private static int commandCursor;
    private static int listTop;
    private static int listBottom;
    private static int listLeft;
    private static int listRight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int itemFlags[];
    private static Sprite menuIconSprites[];
    private static int itemIconFrames[];
    private static boolean valueChanged;
    private static boolean actionQueued;
    private static boolean inMenuDraw;
    private static Actor hudLeftActor;
    private static int hudLeftFrame;
    private static int hudRightFrame;
    private static Actor hudRightActor;
    private static int labelX;
    private static int labelY;
    private static Actor leftArrowActor;
    private static Actor rightArrowActor;
    private static int popupTimer;
    private static Actor dialogActor;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int pendingCommand;
    public static int stageIndex;
    private static int actionPhase;
    public static int currentStage;
    static Actor visibleActors[];
    static int visibleCount;
    static int layerPositions[][];
    private static byte dialogText[];
    private static int scriptPos;
    private static int scriptId;
    private static int textTimer;
    private static int textDelay;
    private static int textBoxType;
    private static int firstLine;
    private static int lineCount;
    private static int linesShown;
    private static boolean textDirty;
    private static int textBoxLayouts[][];
    static int fadeTarget;
    private static int fadeLevel;
    private static int fadeMode;
    private static int fadeStep;
    private static int menuResult;
    private static int menuOption;
    private static int actionCode;
    private static boolean pauseRequested;
    private static int textScroll;
    private static int pauseMenuId;
    private static boolean updatedOnce;
    private static boolean actorsReleased;
    public static boolean fastForward;
    public static boolean canSkip;
    public static boolean musicPaused;
    public static boolean scriptTriggered;
    private static int menuX;
    static int mapWidth;
    static int mapHeight;
    static int mapOffsetX;
    static int mapOffsetY;
    static byte recordData[];
    static int actionFlags;
    static int eventFlags;
    static int spawnX;
    static int spawnY;
    public static final int portraitTable[];
    public static final int scripts[][];
    static final int shakeOffsets[];
    static final int stageLevels[];
    static final int parallaxFactors[];
    static int menuItemsC[];
    static int digitKeyCodes[];
    static int directionKeys[];
    static int actionKeys[];

    private static void processInput()
    {
        updateComboInput();
        if (dialogClosing)
            return;
        if (isKeyDown(327712) || pendingCommand == 327712)
        {
            pendingCommand = 0;
            // disabled entries ignore the confirm key
            if ((itemFlags[commandCursor] & 2) != 0 || (itemFlags[commandCursor] & 1) != 0 || (itemFlags[commandCursor] & 4) != 0)
                return;
            if (tryCloseDialog())
            {
                pendingCommand = 327712;
                return;
            }
            if (dialogOpen)
                dialogActor.setAnimation(4);
            switch (commandTable[commandCursor])
            {
                case 65536:
                    actionCode = 6;
                    pushState(19);
                    break;

                case 65539:
                    pushState(22);
                    break;

                case 65540:
                    commandTable = actionKeys;
                    pushState(25);
                    break;

                case 65541:
                    bannerId = 65541;
                    if (difficulty == -1)
                        commandTable = digitKeyCodes;
                    else
                        commandTable = menuItemsC;
                    currentStage = 1;
                    pushState(7);
                    break;

                case 65542:
                    bannerId = 65599;
                    commandTable = directionKeys;
                    pushState(20);
                    break;

                case 65543:
                    enterPauseMenu();
                    break;

                case -1:
                    actionQueued = true;
                    decreaseOption();
                    break;

                case 2:
                    replaceState(10);
                    break;

                case 3:
                    actionCode = 21;
                    pushState(19);
                    break;

                case 65544:
                    actionCode = 4;
                    pushState(19);
                    break;

                case 65537:
                    pushState(22);
                    break;

                case 65547:
                    pushState(8);
                    primeDefault(-1);
                    break;

                case -2:
                    actionQueued = true;
                    increaseOption();
                    break;

                case 65538:
                    currentStage = getState();
                    if (getSlotLevel(currentStage) >= 0)
                    {
                        startStage(getSlotLevel(currentStage));
                        break;
                    }
                    startStage(findSetBitIndex());
                    break;

                default:
                    break;
            }
            return;
        }
        if (isKeyDown(4240) || isKeyDown(8768) || pendingCommand == 4240 || pendingCommand == 8768)
        {
            if ((commandTable[commandCursor] == -1 || commandTable[commandCursor] == -2 || commandTable[commandCursor] == -3) && tryCloseDialog())
            {
                if (isKeyDown(4240))
                    pendingCommand = 4240;
                else
                    pendingCommand = 8768;
                return;
            }
            if (dialogOpen)
                dialogActor.setAnimation(4);
            switch (commandTable[commandCursor])
            {
                default:
                    break;

                case -1:
                    actionQueued = true;
                    decreaseOption();
                    break;

                case -2:
                    actionQueued = true;
                    increaseOption();
                    break;
            }
            pendingCommand = 0;
        }
    }

    private static void layoutViewport()
    {
        int i;
        int k;
        if (boxHeight == 304)
        {
            int j = sprites2[0].getHeight();
            k = j + 5 + 5;
            boxY += 16;
            boxX += 16;
            boxWidth -= 32;
            boxHeight -= 16;
            boxHeight -= k;
            i = (304 - k) % 16;
            if (i != 0)
                boxHeight -= i;
        } else
        {
            // snap the box to whole 16 pixel cells, keeping it centred
            k = 16 - boxWidth % 16;
            i = 16 - boxHeight % 16;
            if (k != 16)
            {
                k -= 16;
                boxWidth += k;
                boxX -= k >> 1;
            }
            if (i != 16)
            {
                i -= 16;
                boxHeight += i;
                boxY -= i >> 1;
            }
        }
        boxColumns = boxWidth / 16;
        boxRows = boxHeight / 16;
    }

    private static void drawMenuItem()
    {
        inMenuDraw = true;
        runMenuCommand(menuCodes[lastDirection], 1);
        inMenuDraw = false;
    }

    private static void releaseActors()
    {
        if (hudLeftActor != null)
        {
            hudLeftActor.release();
            hudLeftActor = null;
            hudRightActor.release();
            hudRightActor = null;
        }
        if (leftArrowActor != null)
        {
            leftArrowActor.release();
            leftArrowActor = null;
        }
        if (rightArrowActor != null)
        {
            rightArrowActor.release();
            rightArrowActor = null;
        }
        if (dialogActor != null)
        {
            dialogActor.release();
            dialogActor = null;
        }
    }

    public static final boolean tryCloseDialog() {
        if(dialogOpen) {
            if(dialogActor.animation != 5) {
                dialogActor.setAnimation(5);
                dialogClosing = true;
                return true;
            } else {
                // closing animation already playing
                return false;
            }
        }
        return dialogOpen;
    }

    public static final void enterPauseMenu() {
        pauseRequested = true;
        pauseMenuId = 65612;
        pushState(20);
    }

    public static final void setMenuSheet(int i, Sprite sprite, int j) {
        menuIconSprites[i] = sprite;
        itemIconFrames[i] = j;
    }

    public static final void drawSpriteWithPopups(Graphics graphics, byte abyte0[], Sprite sprite, int i, int j, int k, Sprite sprite2, int frame, int frame2){
        int l = (sprite.getTextWidth(abyte0) >> 1) + 15;
        int y_pos = j;
        if((k & 2) != 0)
            y_pos -= sprite.getHeight() >> 1;
        // arrows on both sides of the text are recreated only when they move or change
        if(leftArrowActor == null || leftArrowActor.sprite != sprite2 || leftArrowActor.animation != frame || leftArrowActor.posX != i - l || leftArrowActor.posY != y_pos)
        {
            if(leftArrowActor != null)
            {
                leftArrowActor.release();
                leftArrowActor = null;
            }
            if(leftArrowActor == null){
                leftArrowActor = Actor.create(sprite2, frame, i - l, y_pos, 2, 0);
            }
        }
        if(rightArrowActor == null || rightArrowActor.sprite != sprite2 || rightArrowActor.animation != frame2 || rightArrowActor.posX != i + l || rightArrowActor.posY != y_pos){
            if(rightArrowActor != null){
                rightArrowActor.release();
                rightArrowActor = null;
            }
            if(rightArrowActor == null){
                rightArrowActor = Actor.create(sprite2, frame2, i + l, y_pos, 2, 0);
            }
        }
        sprite.drawText(graphics, abyte0, i, j, k);
    }

    private static void onSoftKey(int i){
        if(i == 0){
            if(getPreviousState(currentState) == 14 && isKeyDown(327712) || getPreviousState(currentState) == 6 && isKeyDown(131072)){
                popState();
                return;
            } else {
                if (isKeyDown(8768) || isKeyDown(65568)){
                    if(currentStage < 3){
                        currentStage++;
                    } else {
                        currentStage = 1;
                    }
                    recalcTotalScore();
                    valueChanged = true;
                } else if(isKeyDown(4240)) {
                    if (currentStage > 1){
                        currentStage--;
                    } else {
                        currentStage = 3;
                    }
                    recalcTotalScore();
                    valueChanged = true;
                } else {
                    updateFrame2();
                    return;
                }
            }
        } else if (i == 1) {
            if (actionQueued || valueChanged)
                drawBackBuffer(graphics, 0, 0);
            paintScreen();
        } else if (i == 2) {
            setScreen(7);
            recalcTotalScore();
            fillGradientRect(background2, 0, 124, 118);
        } else if (i == 3) {
            releaseActors();
            actorsReleased = true;
        }
    }

    private static void recalcTotalScore() {
        attackCount = 0;
        for(int i = 0; i < 8; i++) {
            attackCount += getScreenWidth(i, currentStage);
        }
    }

    private static void onMenuCommand(int commandA){
        switch (commandA) {
        case 0:
            if (Loader.isFinished()){
                if(Loader.exitRequested()){
                    midlet.destroyApp(true);
                    break;
                }
                popState();
            }
            break;
        case 2:
            Loader.loadingText = "Loading...";
            Loader.start((MIDlet) midlet, (Runnable) gameCanvas);
            recordData[138] = 1;
            updateGame2();
            if (pendingActor != null && isMidletBusy()){
                pendingActor.release();
                pendingActor = null;
            }
        default:
            return;
        case 3:
            break;
        }
    }

    private static boolean isMidletBusy(){
        return Loader.isReady(midlet);
    }

    private static void resetState()
    {
        state = -1;
        resetSelection();
        resetHud2();
        lastKey = -1;
    }

    private static void updateSpriteState()
    {
        short word0 = player.getProperty(0);
        int i;
        i = findSpriteIndex(word0);
        if (i != -1)
        {
            activateSprite(i);
            scriptTriggered = true;
        } else
        {
            player.resetProperty();
        }
        short word1 = player.getProperty(1);
        short word2 = player.getProperty(2);
        if (word1 != -1 && word2 != -1)
            setCameraClamped(word1, word2);
    }

    private static void releaseSceneData()
    {
        Actor.prepareAll();
        updateVisibleActors();
        player.update();
        player.updateAnimation();
        player.lateUpdate();
    }

    private static void onAction(int i)
    {
        boolean flag = hasActiveSprite();
        if (i == 0)
        {
            if (frameDelay > 0)
                frameDelay--;
            if(canSkip && !fastForward) {
                if(isKeyDown(131072)){
                    fastForward = true;
                } else if (isKeyDown(262144)){
                    endScreen();
                    return;
                }
                setHudValue(15, -1);
                setBanner(-1, -1);
            } else {
                setHudValue(-1, -1);
                setBanner(-1, -1);
                if(isKeyDown(262144)){
                    endScreen();
                    return;
                }
            }
            updatedOnce = true;
            clampCamera();
            if (loaded)
            {
                updateCamera(false);
                loaded = false;
            }
            updateVisibleActors2();
            collectVisibleActors();
            if (isScreenChanging())
                stepTransition();
            if (updateScreenTransition())
                return;
            if ((actionFlags & 4) != 0 && !hasActiveSprite()){
                chooseNextScreen();
                actionFlags &= ~4;
                return;
            }
            if ((actionFlags & 2) != 0){
                actionFlags &= ~2;
                setSetting(5, getSetting(5) + 1, false);
            }
            if (flag)
            {
                if (fastForward)
                {
                    while (isBusy()){
                        updateScene();
                    }
                    if (!finishActive()){
                        fastForward = false;
                        closeText();
                    }
                } else {
                    updateScene();
                    finishActive();
                }
            } else
            {
                updateAction();
                slotOffsets[10]++;
            }
            int l;
            if (scrollY > 0)
            {
                scrollY--;
                l = shakeOffsets[scrollY % shakeOffsets.length];
                scrollBase = l;
            } else
            {
                scrollBase = 0;
            }
            if (dialogText == null || textBoxType != 3)
            {
                Actor.tickAll();
                releaseSceneData();
                if (!loaded)
                    updateCamera(true);
            }
            if (actionPhase != stageIndex)
            {
                startStage(actionPhase);
                return;
            }
        }
        else if (i == 1){
            clampCamera();
            drawFade();
            if (dialogText == null || textBoxType != 3)
            {
                repaintRegion(getScreenX(0), getScreenY(0, true));
                updateFrame();
            }
            if (getSetting(2) > 0)
                drawLabel();
            if (!hasPendingTransition() && targetActor != null && (isFlagSet(stageIndex) || (targetActor.flags & 0x20) != 0 && targetActor.action != 30) && currentState == 10){
                int y_offset = targetActor.params[2];
                // health bar of the current target
                drawTileRect(79, 280, 158, 12, targetActor.getHealth(), y_offset);
                drawAll(graphics);
                Sprite sprite;
                int frame;
                sprite = targetActor.sprite;
                if (targetActor.type == 43)
                    frame = 13;
                else
                if (targetActor.type == 66){
                    frame = 19;
                } else {
                    frame = 14;
                }
                sprite.drawFrame(graphics, frame, 0, 20, 292, 0, 0, 0);
            }
            focusActorX = 0;
            dragX = 0;
            drawFade2();
            drawScreenHeader();
            drawHud2();
            return;
        }
        else if (i == 4){
            primeDefault(-1);
            processSoundQueue();
            return;
        } else if (i == 5){
            endScreen();
            return;
        } else if (i == 2){
            setBanner(-1, -1);
        }
    }

    static final void clampCamera(){
        cameraX = clamp(cameraX, 120, mapWidth - 120);
        cameraY = clamp(cameraY, 130, mapHeight - 130);
        // the first two layers scroll with their own parallax factors
        for (int i = 0; i < 4; i++)
        {
            int l = cameraX;
            int i1 = cameraY;
            if (i < 2){
                int k = stageIndex * 8 + (i << 2);
                int j1 = parallaxFactors[k + 0];
                int k1 = parallaxFactors[k + 1];
                l = 120 + ((cameraX - 120) * j1) / k1;
                l = clamp(l, 120, mapWidth - 120);
            }
            if (i < 2){
                int l1 = stageIndex * 8 + (i << 2);
                int i2 = parallaxFactors[l1 + 2];
                int j2 = parallaxFactors[l1 + 3];
                i1 = 130 + ((cameraY - 130) * i2) / j2;
                i1 = clamp(i1, 130, mapHeight - 130);
            }
            layerPositions[i][0] = l;
            layerPositions[i][1] = i1;
        }
    }

    static final int pointX(int i){
        if (i >= 4 || i < 0){
            return cameraX;
        }
        return layerPositions[i][0];
    }

    static final int pointY(int i){
        if (i >= 4 || i < 0){
            return cameraY;
        }
        return layerPositions[i][1];
    }

    static final void collectVisibleActors(){
        if (visibleActors == null)
            visibleActors = new Actor[64];
        visibleCount = 0;
        for (int i = 0; i < actorCount; i++)
        {
            boolean flag = false;
            Actor dlg = actors[i];
            dlg.update();
            if (dlg.layer < 9999)
            {
                flag = dlg.depth <= 1;
            } else
            {
                dlg.updateAnimation();
                if ((dlg.flags & 0x20) != 0 && (dlg.depth <= 1 || (dlg.flags & 0x20010) != 0))
                    flag = true;
                else
                if (hasActiveSprite() && isActorReferenced(dlg))
                    flag = true;
            }
            if (flag)
                visibleActors[visibleCount++] = dlg;
        }
    }

    static final void updateVisibleActors(){
        for (int i = 0; i < visibleCount; i++)
            visibleActors[i].lateUpdate();
    }

    static final void tickActorFlags(int dialogType){
        for (int i = 0; i < visibleCount; i++)
        {
            Actor dlg = visibleActors[i];
            if ((dlg.flags & 0x80) != 0 && (dialogType < 0 || dialogType == dlg.group))
                visibleActors[i].trigger();
        }
    }

    private static void onDialogCommand(int i){
        switch (i){
        case 0:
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
            drawFade2();
            return;
        case 2:
            fadeTarget = 152;
            return;
        case 3:
            advanceScript();
            return;
        default:
            return;
        }
    }

    public static final void resetGame()
    {
        Actor.resetAll();
        lastKey = -1;
        clearBytes(gameFlags, gameFlags.length);
        clearBytes(tempFlags, tempFlags.length);
        resetInventory();
        Actor.clearAll();
        Actor.activeCount = 0;
        resetCounters();
        if (tempBytes != null)
        {
            for (int i = 0; i < tempBytes.length; i++)
                tempBytes[i] = 0;
        }
        resetMap();
        player.reset();
        resetTimers();
        fadeTarget = 0;
        resetHud();
    }

    private static void drawTextBox()
    {
        int layout[] = textBoxLayouts[textBoxType];
        Sprite font = sprites2[layout[0]];
        int lines;
        int y;
        if (textBoxType == 3)
        {
            lines = lineCount;
            y = textTop + textScroll;
        } else
        {
            int remaining = lineCount - firstLine;
            lines = layout[6] < remaining ? layout[6] : remaining;
            if (remaining - lines == 1)
                lines--;
            y = layout[3];
        }
        font.setPalette(layout[1]);
        int x = layout[2];
        if (textBoxType == 3)
            graphics.setClip(0, 35, 240, 234);
        linesShown = font.drawWrappedText(graphics, dialogText, x, y, layout[7], layout[4], firstLine, lines);
    }

    private static void drawScreenHeader()
    {
        if (dialogText == null)
            return;
        if (!textDirty && textBoxType == 2)
            return;
        textDirty = false;
        if (textBoxType == 2)
        {
            graphics.setClip(0, 0, 240, 64);
            drawGradient(graphics, 0, 0, 240, 64, 0, 0, false, false);
            graphics.setColor(9291327);
            graphics.drawLine(0, 5, 240, 5);
            graphics.setColor(9291327);
            graphics.drawLine(0, 61, 240, 61);
            // each portrait entry holds sheet, animation and frame
            int entry = scripts[scriptId][scriptPos + 1] * 3;
            int sheet = portraitTable[entry + 0];
            int anim = portraitTable[entry + 1];
            int frame = portraitTable[entry + 2];
            Sprite portrait;
            if (sheet >= 0 && anim >= 0 && frame >= 0 && (portrait = getPortraitSprite(anim, sheet)) != null)
                portrait.drawFrame(graphics, frame, 0, 27, 60, 0, 0, 0);
        }
        drawTextBox();
    }

    private static boolean updateScreenTransition()
    {
        if (dialogText == null)
            return false;
        if (isKeyDown(327712) && Actor.isSkippable())
        {
            nextTextPage();
            textTimer = textDelay;
            advanceScript();
        }
        if (textBoxType == 3)
        {
            textScroll -= 4;
            int lineH = sprites2[textBoxLayouts[3][0]].lineHeight;
            if (textTop + textScroll <= linesShown * -lineH + 35)
            {
                nextTextPage();
                textTimer = textDelay;
            }
        } else if (textTimer > 0)
        {
            textTimer--;
            if (textTimer == 0)
            {
                nextTextPage();
                textTimer = textDelay;
            }
        } else if (isKeyDown(327712))
        {
            nextTextPage();
            advanceScript();
        }
        if (scripts[scriptId][scriptPos] <= -1 || dialogText == null)
            closeText();
        if (dialogText != null && textTimer <= 0)
            return true;
        return false;
    }

    public static final void resetTextScroll()
    {
        if (textBoxType == 3)
            textTop = 269;
        textDirty = true;
    }

    public static final void showText(int script, int delay, int boxType)
    {
        scriptId = script;
        textTimer = delay;
        textDelay = delay;
        textBoxType = boxType;
        scriptPos = -2;
        firstLine = 0;
        lineCount = 0;
        linesShown = 0;
        if (boxType == 3)
        {
            textTop = 269;
            textScroll = 0;
            setFade(304);
        }
        nextTextPage();
    }

    public static final boolean isTextShown()
    {
        if (dialogText != null)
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
        if (textBoxType == 2)
        {
            state = -1;
        } else if (textBoxType == 3)
        {
            if (scriptId == 33)
                fadeMode = 1;
            fadeTarget = 0;
        }
        dialogText = null;
        textBoxType = -1;
    }

    public static final void nextTextPage()
    {
        textDirty = true;
        if (firstLine + linesShown < lineCount)
        {
            firstLine += linesShown;
            return;
        }
        // script entries are pairs of text id and portrait id
        scriptPos += 2;
        dialogText = null;
        if (scripts[scriptId][scriptPos + 0] >= 0)
            dialogText = getText(scripts[scriptId][scriptPos + 0]);
        if (dialogText != null)
        {
            int layout[] = textBoxLayouts[textBoxType];
            Sprite font = sprites2[layout[0]];
            lineCount = font.countLines(dialogText, 0, font.getLength(dialogText) - 1, layout[4], Sprite.lineBreaks);
            firstLine = 0;
            linesShown = 0;
        }
    }

    public static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, boolean mirrored,
            boolean horizontal)
    {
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
        int blue = fromColor >> 0 & 0xff;
        // per line colour steps in 7 bit fixed point
        int redStep = ((toColor >> 16 & 0xff) - red << 7) / length;
        int greenStep = ((toColor >> 8 & 0xff) - green << 7) / length;
        int blueStep = ((toColor >> 0 & 0xff) - blue << 7) / length;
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
        if (fadeLevel != fadeTarget)
            return true;
        return false;
    }

    private static void setFade(int level)
    {
        fadeLevel = level;
        fadeTarget = level;
    }

    public static final boolean hasPendingTransition()
    {
        if (fadeLevel != 0)
            return true;
        return false;
    }

    private static void stepTransition()
    {
        if (fadeTarget == fadeLevel)
            return;
        if (fadeMode == 1)
        {
            drawFadeOverlay(fadeStep, 12, -16777216);
            fadeStep++;
            if (fadeStep > 12)
            {
                fadeMode = 0;
                fadeLevel = fadeTarget;
                fadeStep = 0;
            }
            if (fadeTarget <= 43)
            {
                state = -1;
                return;
            }
        } else if (fadeMode == 0)
        {
            int diff;
            if ((diff = fadeTarget - fadeLevel) > -10 && diff < 10)
                fadeLevel = fadeTarget;
            else
                fadeLevel += diff > 0 ? 10 : -10;
            if (diff < 0)
                state = -1;
        }
    }
}
