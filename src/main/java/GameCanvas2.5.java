import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {
    static GloftSTTH midlet;
    private static Sprite[] sprites2;
    private static Sprite cursorSprite;
    public static Actor heroActor;
    static int lastValue;
    static int dropCount;
    static boolean active;
    static int paintState;
    static int cursorCol;
    static int difficulty = 0;
    public static boolean paused;
    static int scrollBase;
    static int mapHeight;
    static short[] valueTable;
    static int counter2;
    static Graphics graphics;
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Actor backButton;
    public static Actor selectActor;
    private static int bannerId;
    private static int heldKeys;
    private static int iconPosX;
    private static int keyG;
    private static int endY;
    private static int keyI;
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
    // flag bits per row: 2 hidden, 1 and 4 not selectable, 8 drawn with popups when selected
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
    private static Actor centerButton;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    public static int currentStage;
    private static byte[] dataBuffer;
    private static int dataSize;
    private static int actionCode;
    private static boolean inBattle;
    private static int bgScroll;
    private static int bufferOffsetX;
    private static int cheatLevel;
    static byte[] sampleBuffer;
    static int itemsToMap;
    static int[] keyCodes;
    static int[] shortTable;
    static int[] menuItemsC;
    static int[] digitKeyCodes;
    static int[] actionKeys;
    static int[] mappingIds;
    static int[] slotMenuItems;

    private static void paintScreen() {
        paintOverlay();

        if ((isBoss || actionQueued || inBattle) && !inMenuDraw) {
            int baseX = keyG;
            int baseY = endY;

            if (bonusTimer == 1) { // horizontal selector: only the current item
                if ((itemFlags[commandCursor] & 2) != 0
                 || (itemFlags[commandCursor] & 1) != 0
                 || (itemFlags[commandCursor] & 4) != 0) {

                    commandCursor = commandCursor + 1;
                }

                byte[] levelBytes = getLevelBytes(commandTable[commandCursor]);
                sampleBuffer = sprites2[0].charMap;
                handleSoftKey(spriteIndex, commandTable[commandCursor]);
                sprites2[spriteIndex].setPalette(commandStep);
                sprites2[spriteIndex].drawString(graphics, levelBytes, baseX, baseY, 3);

                if (bannerId != -1) {
                    if (hasMusic) {
                        graphics.setColor(-13148160);
                        graphics.fillRect(boxX, boxY, blinkTimer, boxHeight);
                        graphics.setColor(-4466345);
                        graphics.drawLine(boxX, boxY - 1, boxX + blinkTimer, boxY - 1);
                        graphics.drawLine(boxX, boxY + boxHeight, boxX + blinkTimer, boxY + boxHeight);
                    }

                    sprites2[auxSpriteIndex].setPalette(attackCount);
                    sprites2[auxSpriteIndex].drawWrappedString(graphics, getLevelBytes(bannerId),
                        120, heldKeys, 16777219, iconPosX, 0, -1);
                }

                sprites2[0].charMap = sampleBuffer;
            } else { // vertical list
                graphics.setClip(clipX3, boxTop, clipWidth, boxHeight2);

                if (bannerId != -1) {
                    if (hasMusic) {
                        graphics.setColor(-13148160);
                        graphics.fillRect(boxX, boxY, blinkTimer, boxHeight);
                        graphics.setColor(-4466345);
                        graphics.drawLine(boxX, boxY - 1, boxX + blinkTimer, boxY - 1);
                        graphics.drawLine(boxX, boxY + boxHeight, boxX + blinkTimer, boxY + boxHeight);
                    }

                    sprites2[auxSpriteIndex].setPalette(attackCount);
                    sprites2[auxSpriteIndex].drawWrappedString(graphics, getLevelBytes(bannerId),
                        120, heldKeys, 16777219, iconPosX, 0, -1);
                }

                if (ammoLeft != 5) {
                    int removed = 0;
                    int windowStart = clamp(commandCursor + 1 - commandCount, 0, itemCount);
                    int windowEnd = clamp(windowStart + commandCount, 0, itemCount);
                    int i = windowStart;

                    while (i < windowEnd) {
                        if ((itemFlags[i] & 2) != 0) {
                            removed++;
                        } else {
                            if ((itemFlags[i] & 1) != 0) {
                                sprites2[spriteIndex].setPalette(7);
                            } else if ((itemFlags[i] & 4) != 0) {
                                sprites2[spriteIndex].setPalette(5);
                            } else if (commandCursor == i) {
                                sprites2[spriteIndex].setPalette(commandRepeat);
                                if (centerButton != null) {
                                    centerButton.setPosition(19, 5 + 19 * (i - removed - windowStart) + baseY);
                                }
                            } else if (ammoLeft == 0 && commandTable[i] == 65547) {
                                sprites2[spriteIndex].setPalette(6);
                            } else {
                                sprites2[spriteIndex].setPalette(commandStep);
                            }

                            byte[] cmdBytes;
                            if (commandTable[i] >= 0) {
                                cmdBytes = getLevelBytes(commandTable[i]);
                            } else {
                                cmdBytes = getLevelBytes(28);
                            }

                            sampleBuffer = sprites2[0].charMap;
                            handleSoftKey(spriteIndex, commandTable[i]);
                            int rowY = baseY + 19 * (i - removed - windowStart);
                            if ((itemFlags[i] & 8) != 0 && commandCursor == i) {
                                drawSpriteWithPopups(graphics, cmdBytes, sprites2[spriteIndex],
                                    baseX, rowY, keyI, getSprite(0, 2), 0, 1);
                            } else {
                                sprites2[spriteIndex].drawString(graphics, cmdBytes, baseX, rowY, keyI);
                            }

                            if (enemies[i] != null) {
                                enemies[i].drawFrame(graphics, itemIconFrames[i], 0, baseX + 40, rowY, 0, 0, 0);
                            }

                            if (ammoLeft == 7) {
                                byte[] coinBytes = getLevelBytes(22);
                                int value = getItemValue(i, currentStage);
                                sprites2[spriteIndex].setPalette(3);
                                Sprite.setNumberParam(value, 0);
                                sprites2[spriteIndex].drawString(graphics, coinBytes,
                                    230, 19 * (i - removed - windowStart) + baseY, 8);
                                sprites2[spriteIndex].setPalette(2);
                            }

                            sprites2[0].charMap = sampleBuffer;
                        }
                        i++;
                    }

                    if (ammoLeft == 7) {
                        graphics.setColor(-16720384);
                        graphics.drawLine(0, 259, 240, 259);
                        sprites2[spriteIndex].setPalette(2);
                        byte[] coinBytes = getLevelBytes(22);
                        sprites2[spriteIndex].drawString(graphics, getLevelBytes(37), baseX, 264, 0);
                        sprites2[spriteIndex].setPalette(3);
                        Sprite.setNumberParam(cursorCol, 0);
                        sprites2[spriteIndex].drawString(graphics, coinBytes, 230, 264, 8);
                        sprites2[spriteIndex].setPalette(2);
                        drawSpriteWithPopups(graphics, getLevelBytes(65551 + (currentStage - 1)),
                            sprites2[spriteIndex], 120, 37, 1, getSprite(0, 2), 0, 1);
                    }
                } else if (inBattle) {
                    byte[] battleBytes = getLevelBytes(bufferOffsetX);
                    if (bufferOffsetX == 65612) {
                        Sprite.setTextParam(-1, 0);
                    }

                    sprites2[spriteIndex].setPalette(commandStep);
                    cheatLevel = sprites2[spriteIndex].drawWrappedString(graphics, battleBytes,
                        120, bgScroll + endY, 16777233, 214, 0, -1);
                } else {
                    drawMenuRows(commandTable[commandCursor]);
                }
            }

            drawHud2();
            actionQueued = false;
            isBoss = false;
        }

        if (hasArrows) {
            graphics.setClip(0, 0, 240, 304);
            curTarget.paint(false);
            hudRightActor.paint(false);
        }

        if (loadingScreen != null) {
            graphics.setClip(loadingScreen.posX - 12 + 5, loadingScreen.posY, 12, 12);
            loadingScreen.paint(false);
        }

        if (creditsScreen != null) {
            graphics.setClip(creditsScreen.posX, creditsScreen.posY, 12, 12);
            creditsScreen.paint(false);
        }

        if (dialogOpen) {
            graphics.setClip(0, 0, 240, 304);
            centerButton.paint(false);
        }
    }

    private static void paintOverlay() {
        if (clipEnabled) {
            if (clipWidth == 0 || boxHeight2 == 0) {
                return;
            }

            if (actionQueued) {
                graphics.setClip(0, 0, 240, 304);

                if (showCursorBox) {
                    if (needsInit) {
                        needsInit = false;
                        layoutViewport();
                    }

                    Sprite layer = getSprite(0, 2);
                    int left = clipX3 - 16;
                    int top = boxTop - 16;
                    int width = clipWidth;
                    int height = boxHeight2;
                    int right = left + width + 16;
                    int bottom = top + height + 16;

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

            if (actionQueued || isBoss || inBattle) {
                drawBox(clipX3, boxTop, clipWidth, boxHeight2, -13148160, -4466345);
            }
        }

        if (hasArrows) {
            if (!isBoss && !actionQueued) {
                if (bonusTimer == 1) {
                    graphics.setColor(bgColor);
                    graphics.setClip(helpPage - 12 + 1, hudTimer, 12, 12);
                    graphics.fillRect(helpPage - 12 + 1, hudTimer, 12, 12);
                    graphics.setClip(optionIndex, fadeSteps, 12, 12);
                    graphics.fillRect(optionIndex, fadeSteps, 12, 12);
                } else {
                    graphics.setClip(helpPage, hudTimer, 12, 12);
                    drawBackBuffer(graphics, 0, 0);
                    graphics.setClip(optionIndex, fadeSteps, 12, 12);
                    drawBackBuffer(graphics, 0, 0);
                }
            }
        }

        if (loadingScreen != null && !isBoss && !actionQueued) {
            int pad = 0;
            graphics.setColor(bgColor);
            graphics.setClip(loadingScreen.posX - 12 + 5, loadingScreen.posY, 12, 12);
            drawBackBuffer(graphics, 0, 0);
        }

        if (creditsScreen != null && !isBoss && !actionQueued) {
            int pad = 0;
            graphics.setColor(bgColor);
            graphics.setClip(creditsScreen.posX, creditsScreen.posY, 12, 12);
            drawBackBuffer(graphics, 0, 0);
        }

        if (dialogOpen) {
            if (centerButton.animation == 4) {
                setClipRect(centerButton.posX - 20, centerButton.posY - 14, 40, 28);
                drawBackBuffer(graphics, 0, 0);
            } else {
                setClipRect(centerButton.posX - 20, centerButton.posY - 14, 40, 28);
                drawBackBuffer(graphics, 0, 0);
                setClipRect(centerButton.posX + 20, centerButton.posY - 11, 240, 22);
                drawBackBuffer(graphics, 0, 0);
                actionQueued = true;
            }
        }
    }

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
        if (dialogClosing) {
            return;
        }

        int count = itemCount;
        if (count <= 0) {
            return;
        }

        int upKey;
        int downKey;
        if (bonusTimer == 0) {
            upKey = 16388;
            downKey = 33024;
        } else {
            upKey = 4240;
            downKey = 8768;
        }

        int backward = 0;
        if (isKeyDown(upKey)) {
            if (ammoLeft == 7) {
                if (commandCursor == commandCount - 1) {
                    commandCursor = itemCount - 1;
                } else if (commandCursor - commandCount > commandCount - 1) {
                    commandCursor -= commandCount;
                } else {
                    commandCursor = commandCount - 1;
                }
            } else {
                commandCursor += count - 1;
            }
            backward = 1;
            isBoss = true;
        } else if (isKeyDown(downKey)) {
            if (ammoLeft == 7) {
                if (commandCursor == itemCount - 1) {
                    commandCursor = commandCount - 1;
                } else if (commandCursor + commandCount >= itemCount) {
                    commandCursor = itemCount - 1;
                } else {
                    commandCursor += commandCount;
                }
            } else {
                commandCursor++;
            }
            isBoss = true;
        }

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

        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 0;
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
            itemIconFrames[i] = -1;
        }

        commandCount = -1;
        Sprite layer;
        switch (screen) {
            case 4:
                bannerId = actionCode;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 2;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                hasArrows = false;
                hideArrows = false;
                showCursorBox = false;
                clipEnabled = true;
                keyI = 17;
                clipX3 = 0;
                clipWidth = 240;
                commandCursor = 1;
                commandTable = mappingIds;
                itemCount = commandTable.length;
                layoutText();
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                dialogOpen = false;
                break;
            case 6:
                commandTable = slotMenuItems;
                bannerId = 65550;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                hudTop = 18;
                hudBottom = 17;
                heldKeys = 15;
                keyG = 120;
                endY = 95;
                keyI = 17;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                commandCursor = scrollY() - 1;
                hasArrows = false;
                hideArrows = false;
                showCursorBox = false;
                clipEnabled = false;
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                dialogOpen = true;
                if (!isSet(0, 3)) {
                    itemFlags[2] |= 2;
                }

                layer = getSprite(1, 2);
                for (int slot = 1; slot <= 3; slot++) {
                    if (isActive(slot)) {
                        setMenuSheet(slot - 1, layer, 8);
                    }
                }
                break;
            case 3:
                commandTable = actionKeys;
                bannerId = 65540;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                heldKeys = 15;
                keyG = 120;
                endY = 75;
                keyI = 17;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                hasArrows = false;
                hideArrows = false;
                commandCount = 5;
                showCursorBox = false;
                clipEnabled = false;
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                actionQueued = true;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                commandCursor = 1;
                for (int i = 0; i < commandTable.length; i++) {
                    if (commandTable[i] == 9
                        || commandTable[i] == 8
                        || commandTable[i] == 10
                        || commandTable[i] == 27) {
                        itemFlags[i] |= 4;
                        itemFlags[i + 1] |= 8;
                    }
                }
                dialogOpen = true;
                break;
            case 2:
                if (difficulty == -1) {
                    commandTable = digitKeyCodes;
                } else {
                    commandTable = menuItemsC;
                }
                bannerId = 65545;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                hudTop = 18;
                hudBottom = 17;
                heldKeys = 15;
                keyG = 120;
                endY = 65;
                keyI = 17;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                hasArrows = false;
                hideArrows = false;
                commandCount = 11;
                showCursorBox = false;
                clipEnabled = false;
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                actionQueued = true;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                dialogOpen = true;
                break;
            case 7:
                hudTop = -1;
                hudBottom = -1;
                if (difficulty == -1) {
                    commandTable = digitKeyCodes;
                } else {
                    commandTable = menuItemsC;
                }
                bannerId = 65541;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 2;
                attackCount = 4;
                bgColor = -13148160;
                if (getPreviousState(counter2) == 14) {
                    hudBottom = 19;
                } else {
                    hudTop = 18;
                }
                heldKeys = 15;
                keyG = 10;
                endY = 75;
                keyI = 20;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                hasArrows = false;
                hideArrows = true;
                commandCount = 8;
                showCursorBox = false;
                clipEnabled = false;
                helpPage = 114;
                optionIndex = 114;
                commandCursor = commandCount - 1;
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                dialogOpen = false;
                break;
            case 5:
                bonusTimer = 0;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                hasArrows = false;
                hideArrows = false;
                showCursorBox = false;
                clipEnabled = false;
                keyI = 17;
                if (!inBattle) {
                    commandCursor = 0;
                    hudTop = 18;
                    endY = 65;
                    heldKeys = 15;
                    hasMusic = true;
                    commandStep = 2;
                } else {
                    hudBottom = -1;
                    hudTop = -1;
                    endY = 288;
                    hasMusic = false;
                    bannerId = -1;
                    commandStep = 8;
                    if (bufferOffsetX == 65612) {
                        if (getPreviousState(counter2) == 14) {
                            hudBottom = 19;
                        } else {
                            hudTop = 18;
                        }
                    } else {
                        hudTop = 18;
                    }
                }

                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                dialogOpen = false;
                break;
            case 0:
                commandTable = keyCodes;
                bannerId = 65536;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                heldKeys = 15;
                keyG = 120;
                endY = 75;
                keyI = 17;
                clipX3 = 0;
                boxTop = 0;
                clipWidth = 240;
                boxHeight2 = 304;
                hasArrows = false;
                hideArrows = false;
                showCursorBox = false;
                clipEnabled = false;
                commandCount = 11;
                commandCursor = 0;
                hasMusic = true;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                if (findSetBitIndex() == -1) {
                    itemFlags[0] |= 2;
                    commandCursor = 1;
                }
                if (!isMidletBusy()) {
                    for (int i = 0; i < commandTable.length; i++) {
                        if (commandTable[i] == 65547) {
                            itemFlags[i] |= 2;
                        }
                    }
                }
                dialogOpen = true;
                break;
            case 1:
                commandTable = shortTable;
                itemCount = commandTable.length;
                bannerId = -1;
                bonusTimer = 0;
                commandStep = 2;
                commandRepeat = 3;
                attackCount = 4;
                bgColor = -13148160;
                hudTop = -1;
                hudBottom = 17;
                keyG = 120;
                clipX3 = 40;
                clipWidth = 160;
                hasArrows = false;
                hideArrows = false;
                showCursorBox = false;
                clipEnabled = true;
                hasMusic = false;
                boxX = 0;
                boxY = 0;
                blinkTimer = 240;
                boxHeight = 30;
                auxSpriteIndex = 0;
                spriteIndex = 0;
                commandCursor = 0;
                dialogOpen = false;
                layoutMenu();
                break;
        }

        ammoLeft = screen;
        itemCount = commandTable.length;

        if (commandCount == -1) {
            commandCount = itemCount;
        }

        needsInit = true;
        resetHud(hudTop, hudBottom);

        if (hasArrows) {
            int iconA;
            int iconB;
            if (bonusTimer == 0) {
                iconA = 2;
                iconB = 3;
                if (!hideArrows) {
                    helpPage = keyG - 6;
                    optionIndex = helpPage;
                }
                hudTimer = endY - 5 - 9;
                fadeSteps = endY + commandCount * 19 + 5 - 9;
            } else {
                iconA = 0;
                iconB = 1;
                helpPage = keyG - 45;
                hudTimer = endY - 6;
                optionIndex = keyG + 45;
                fadeSteps = hudTimer;
            }

            releaseActors();
            layer = getSprite(0, 2);
            curTarget = Actor.create(layer, iconA, helpPage, hudTimer, 0);
            hudRightActor = Actor.create(layer, iconB, optionIndex, fadeSteps, 0);
        }

        if (dialogOpen) {
            if (centerButton != null) {
                centerButton.release();
                centerButton = null;
            }

            centerButton = Actor.create(getSprite(2, 5), 4, 0, 0, 0);
        }
    }
}
