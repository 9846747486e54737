import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {

    static GloftSTTH midlet;
    private static Sprite[] sprites2;
    public static Sprite[] sprites;

    private static Sprite background;
    private static Sprite cursorSprite;
    private static Sprite background2;
    private static Sprite buttonSprite;

    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;

    public static byte[] saveData;
    public static byte[] flagBytes;
    public static int currentSlot;

    static byte[][][] levelData;
    static byte baseOffset;

    private static short[][] collisionMap;
    private static short[][] collisionGrid;
    static int timer;
    static int level;

    static Actor[] effects;

    static boolean paused;

    static int coins2;
    static int cursorCol;

    static int cameraX2;

    static int cameraY2;

    static int stageIndex;

    static boolean loaded;
    static long lastTime;
    static boolean canMove;

    private static int[] lookup;
    private static int[] colOffsets;
    private static int[] menuCodes;

    static Graphics graphics;

    public static Sprite hudSprite;
    public static Sprite cancelSprite;
    public static int cameraX;
    public static int cameraY;
    public static boolean soundOn;
    public static int clipX;
    public static int clipY;
    public static int scrollLimit;
    public static int activeSprite;

    private static int keyB;
    private static Actor curTarget;
    private static Actor loadingScreen;
    public static int currentStage;
    public static int lives;
    static int dialogId;
    static int[][] actorPoints;
    static int bonusX;
    private static int cachedRight;
    static byte[] decodeTable;
    static boolean[] loadedFlags;
    static short[] flags2;
    public static byte[][][] levels;
    public static short[] enemyTypes;
    public static short[] itemTypes;
    public static int[][] pathTable;
    public static boolean inputLocked;
    public static boolean canceled;
    public static boolean inputConsumed;
    public static int cameraMode;
    public static int[][] spawnPoints;
    public static int spawnIndex;
    public static int spawnCount;
    public static boolean exitRequested2;
    static int boundsW;
    static int mapHeight;
    static int actionFlags;
    static int ammoCount;
    static short[] fileIds;
    static int[] menuHeights;

    static {
        sprites = new Sprite[56];
        flagBytes = new byte[64];
        effects = new Actor[4];
        stageIndex = 0;
        loaded = false;
    }

    // Writes the low nibble of a flag byte, and the high nibble too when set is true.
    // Bit 24 of the index selects the save data instead of the flag bytes.
    public static final void setPaletteNibble(int index, int value, boolean set) {
        if (index == 0) {
            return;
        }
        int offset = index & 0xFFFFFF;
        byte[] target = (index & 0x1000000) != 0 ? saveData : flagBytes;
        target[offset] = (byte)((set ? (value << 4) & 0xF0 : target[offset] & 0xF0) | (value & 0xF));
    }

    private static void initSprites() {
        try {
            sprites2 = new Sprite[2];
            buildDecodeTable();

            loadResource("/0");
            sprites2[0] = loadSprite(0, true, true, 8);
            sprites2[1] = loadSprite(1, false, true, 0);
            commitPending();

            sprites2[0].spacing = 1;
            sprites2[1].spacing = 0;
            initDigitTable(sprites2[1], 88);
            sprites2[1].charMap[88] = 10;

            sprites2[0].charMap = decodeTable;
            sprites2[0].prepare();
            sprites2[1].prepare();
            sprites2[0].charGap = -1;
            sprites2[0].lineSpacing += 2;
        } catch (Exception ex) {
        }
    }

    // Maps the characters '0'..'9' to frames 0..9.
    private static void initDigitTable(Sprite sprite, int count) {
        int start = 0;
        int end = 0;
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
        for (int i = 0; i < 255; i++) {
            decodeTable[i] = 0;
        }
        for (int i = 0; i < length; i++) {
            byte b = table[i];
            decodeTable[b & 0xFF] = (byte) i;
        }
    }

    private static Sprite loadSprite(int index, boolean withFrames, boolean keep, int extra) {
        try {
            Sprite sprite = new Sprite();
            sprite.load(readFileBytes(index), 0, extra);
            if (withFrames) {
                sprite.buildCache(extra, 0, -1, -1);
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

    public static final void markLoaded(int index, int slot) {
        loadedFlags[mapIndex(index, slot)] = true;
    }

    public static final void clearLoadedFlags() {
        for (int i = 0; i < loadedFlags.length; i++) {
            loadedFlags[i] = false;
        }
    }

    public static final void unloadUnused() {
        for (int i = 0; i < sprites.length; i++) {
            if (!loadedFlags[i] && sprites[i] != null) {
                sprites[i].freeData();
                sprites[i] = null;
                clearFlag(i, 128);
            }
        }
        System.gc();
    }

    public static final void loadPendingSprites() {
        int index = 0;

        for (int group = 0; group < menuHeights.length; group++) {
            int groupLoaded = 0;
            int groupEnd;
            if (group < menuHeights.length - 1) {
                groupEnd = menuHeights[group + 1];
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

                        byte[] spriteBytes = readFileBytes(index - menuHeights[group]);
                        sprites[index] = new Sprite();
                        sprites[index].load(spriteBytes, 0);

                        int flags;
                        if ((flags = getFlag(index)) != 0 && (flags & 128) == 0) {
                            for (int bit = 0; bit < 4; bit++) {
                                if ((flags & 1 << bit) != 0) {
                                    sprites[index].buildCache(bit, 0, -1, -1);
                                    setFlag(index, 128);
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
                    sprites[index].freeData();
                    sprites[index] = null;
                    clearFlag(index, 128);
                }
            }

            flushPending();
        }
    }

    public static final void showHud() {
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
        if (player.state == 0) {
            player.sprite.setModule(0, 2);
            player.sprite.setModule(0, 6);
        }
    }

    public static final void loadFileById(int id) {
        String path = new String("/" + id);
        try {
            loadResource(path);
        } catch (Exception e) {
        }
    }

    public static final void flushPending() {
        try {
            commitPending();
        } catch (Exception e) {
        }
    }

    public static final int mapIndex(int index, int slot) {
        return index + menuHeights[slot - 2];
    }

    public static final int getFlag(int index) {
        return flags2[index];
    }

    public static final void setFlag(int index, int bits) {
        flags2[index] |= bits;
    }

    public static final void clearFlag(int index, int bits) {
        flags2[index] &= ~bits;
    }

    private static void loadLevelData(int index) {
        int slot = 2 + index;
        levelData[slot] = readSpriteSet(slot, stageIndex);
    }

    static final void loadInitialLevels() {
        if (levelData == null) {
            levelData = new byte[10][][];
        }

        for (int i = 0; i < 2; i++) {
            levelData[i] = readSpriteSet(i, stageIndex);
        }
    }

    // Splits a file into chunks: a little-endian count, then the end offset of each chunk, then the data.
    static final byte[][] readSpriteSet(int index, int set) {
        byte[][] result = null;
        try {
            loadFileById(fileIds[set]);
            byte[] data = readFileBytes(index);
            int pos = 0;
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
            flushPending();
        } catch (Exception e) {
        }
        return result;
    }

    static final byte[] getLevelBytes(int code) {
        int set = code >> 16 & 0xFFFF;
        int item = code >> 0 & 0xFFFF;
        if (set >= 2) {
            set = Lookup.offsets[set - 2] + 2;
        }
        try {
            return levelData[set][item];
        } catch (Exception e) {
            return null;
        }
    }

    public static final void parseLevel(byte[] data) {
        spawnCount = 0;
        spawnIndex = -1;
        int pos = 0;
        pos++;
        short count;
        levels = new byte[count = (short) data[0]][][];
        enemyTypes = new short[count];
        pathTable = new int[count][];
        spawnPoints = new int[count][];
        for (int i = 0; i < count; ++i) {
            enemyTypes[i] = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            byte segCount = data[pos++];
            pos += 2;
            levels[i] = new byte[segCount][];
            pathTable[i] = new int[segCount];
            spawnPoints[i] = new int[segCount];
            for (int j = 0; j < segCount; ++j) {
                int start = pos;
                byte head = data[pos++];
                pos++;
                switch (head) {
                    case 2:
                        spawnPoints[i][j] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short frames = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                int opsStart = pos;
                for (int k = 0; k < frames; ++k) {
                    pos += 2;
                    byte opCount = data[pos++];
                    for (int l = 0; l < opCount; ++l) {
                        byte op;
                        if ((op = data[pos++]) >= 100) {
                            pos += skipBytes(op);
                        } else {
                            // Skip the operands; ops 34..39 carry one to three 16-bit arguments.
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
                int length = pos - start;
                levels[i][j] = new byte[length + 2];
                pathTable[i][j] = opsStart - start;
                System.arraycopy(data, start, levels[i][j], 0, length);
                // The start offset of the ops is kept in the last two bytes.
                levels[i][j][length] = (byte)(pathTable[i][j] & 0xFF);
                levels[i][j][length + 1] = (byte)(pathTable[i][j] >> 8 & 0xFF);
            }
        }
        itemTypes = new short[count];
        resetSpriteOffsets();
    }

    public static final void refreshOffsets(int index) {
        byte[][] segments = levels[index];
        for (int j = 0; j < segments.length; j++) {
            byte[] seg = segments[j];
            pathTable[index][j] = (seg[seg.length - 2] & 0xFF) + (seg[seg.length - 1] << 8 & 0xFF);
        }
    }

    public static final void resetSpriteOffsets() {
        inputLocked = false;
        for (int i = 0; i < itemTypes.length; i++) {
            itemTypes[i] = -1;
        }
        for (int i = 0; i < enemyTypes.length; i++) {
            byte[][] segments = levels[i];
            for (int j = 0; j < segments.length; j++) {
                byte[] seg = segments[j];
                pathTable[i][j] = (seg[seg.length - 2] & 0xFF) + (seg[seg.length - 1] << 8 & 0xFF);
            }
        }
    }

    public static final void clearLevelData() {
        levels = null;
        enemyTypes = null;
        itemTypes = null;
        pathTable = null;
        spawnPoints = null;
    }

    public static final void activateSprite(int index) {
        itemTypes[index] = 0;
    }

    public static final boolean finishActive() {
        if (!hasActiveSprite() && spawnIndex >= 0) {
            refreshOffsets(spawnIndex);
            activateSprite(spawnIndex);
            spawnIndex = -1;
            return true;
        }
        return false;
    }

    public static final void stopSprite(int index) {
        itemTypes[index] = -2;
        if (spawnIndex == -1) {
            if ((spawnCount & 1) != 0) {
                flushActions();
            }
            if (soundOn && !inputConsumed) {
                updateCamera(false);
            }
            soundOn = false;
            inputConsumed = false;
            if (isFlagSet(currentStage)) {
                currentSlot = -1;
            }
            canceled = false;
            spawnCount = 0;
            if (exitRequested2) {
                player.restore();
                exitRequested2 = false;
            }
        }
    }

    public static final void lockInput() {
        inputLocked = true;
    }

    public static final void unlockIfMode5() {
        if (cameraMode == 5) {
            inputLocked = false;
        }
    }

    public static final int findSpriteIndex(int id) {
        for (int i = 0; i < enemyTypes.length; i++) {
            if (enemyTypes[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static final int firstActiveSprite() {
        if (itemTypes != null) {
            for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i] >= 0) {
                    return itemTypes[i];
                }
            }
        }
        return -1;
    }

    public static final boolean hasActiveSprite() {
        if (itemTypes != null) {
            for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean isBusy() {
        return inputLocked ? false : hasActiveSprite();
    }

    public static final boolean hasSpriteRef(int id) {
        for (int i = 0; i < enemyTypes.length; i++) {
            if (itemTypes[i] >= 0) {
                for (int j = 0; j < levels[i].length; j++) {
                    if (spawnPoints[i][j] == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final boolean isActorReferenced(Actor actor) {
        return hasSpriteRef(actor.id);
    }

    public static final void setModeDone() {
        cameraMode = 5;
        unlockIfMode5();
    }

    public static final void stopAllSprites() {
        if (levels == null) {
            return;
        }

        for (int i = 0; i < enemyTypes.length; i++) {
            if (itemTypes[i] >= 0) {
                stopSprite(i);
            }
        }
    }

    public static final void updateScene() {
        if ((spawnCount & 2) != 0) {
            boolean savedSound = soundOn;
            soundOn = false;
            updateCamera(true);
            soundOn = savedSound;
        }

        if (cameraMode != 5) {
            if (cameraMode == 0) {
                if (!hasActiveScreen()) {
                    setModeDone();
                }
            } else if (cameraMode == 1) {
                if (!isScreenChanging()) {
                    setModeDone();
                }
            } else if (cameraMode == 2) {
                if (!isCameraMoving()) {
                    setModeDone();
                    spawnCount &= ~2;
                }
            } else if (cameraMode == 3) {
                player.values[2] = player.values[2] / 2;
                if (player.isSettled()) {
                    setModeDone();
                } else {
                    soundOn = false;
                }
            }
        }

        if (inputLocked) {
            return;
        }

        Actor target = null;
        int anyActive = 0;

        for (int i = 0; i < enemyTypes.length; i++) {
            if (itemTypes[i] >= 0) {
                int stillRunning = 1;
                byte[][] segments = levels[i];
                short now = itemTypes[i]++;

                for (int j = 0; j < segments.length; j++) {
                    Actor segActor = null;
                    int segDone = 0;
                    byte[] seg = segments[j];
                    if (pathTable[i][j] < seg.length - 2) {
                        byte head = seg[0];
                        int headDone = 0;
                        switch (head) {
                            case 1:
                                soundOn = true;
                                break;
                            case 2:
                                segActor = findActorById(spawnPoints[i][j]);
                                break;
                        }

                        int pathPos = pathTable[i][j];
                        int tx = 0;
                        int ty = 0;
                        short lastFrame = -1;
                        short frameAt = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                        pathPos += 2;
                        byte opCount = seg[pathPos++];
                        byte lastOp = 0;
                        for (int k = 0; k < opCount; k++) {
                            if ((lastOp = seg[pathPos++]) >= 100) {
                                pathPos += runExtendedOp(lastOp, seg, pathPos, now, frameAt);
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
                                    if (now <= frameAt) {
                                        tx = argX;
                                        ty = argY;
                                        if (lastOp == 11) {
                                            tx += 120;
                                            ty += 130;
                                        }
                                        lastFrame = frameAt;
                                    }
                                    continue;
                                }
                                case 13: {
                                    short idx = (short)(seg[pathPos++] & 0xFF);
                                    short dx = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    short dy = (short)((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8));
                                    pathPos += 2;
                                    if (now <= frameAt) {
                                        Actor other;
                                        int otherX = (other = findActorById(spawnPoints[i][idx])).x;
                                        int otherY = other.y;
                                        tx = otherX + dx;
                                        ty = otherY + dy;
                                        lastFrame = frameAt;
                                    }
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    if (frameAt <= now) {
                                        segActor.setAnim(seg[pathPos]);
                                    }
                                    pathPos++;
                                    continue;
                                case 23:
                                case 43:
                                    if (frameAt <= now) {
                                        int bits;
                                        if (((bits = ((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8) + (seg[pathPos + 2] & 0xFF) << 16 + ((seg[pathPos + 3] & 0xFF) << 24))) & 65536) != 0) {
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
                                        if (((bits = ((seg[pathPos] & 0xFF) + ((seg[pathPos + 1] & 0xFF) << 8) + (seg[pathPos + 2] & 0xFF) << 16 + ((seg[pathPos + 3] & 0xFF) << 24))) & 65536) != 0) {
                                            segActor.setFlipped(false);
                                        } else if ((bits & 8388608) != 0) {
                                            segActor.flags |= 128;
                                        }
                                    }
                                    pathPos += 4;
                                    continue;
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
                            if (target != null) {
                                if (frameAt == now) {
                                    target.runAction(arg1, arg2, arg3, argCount);
                                }
                                target = null;
                            } else if (pending == 0 && frameAt == now) {
                                queueSprite(arg1, arg2, arg3, argCount);
                            }
                        }

                        if (frameAt == now) {
                            pathTable[i][j] = pathPos;
                        } else if (frameAt < now) {
                            pathTable[i][j] = pathPos;
                        }

                        if (pathTable[i][j] < seg.length - 2) {
                            stillRunning = 0;
                        }

                        if (lastFrame >= 0) {
                            if (head == 1 && (spawnCount & 2) == 0) {
                                if (lastOp == 13) {
                                    cameraX = clamp(tx, 120, boundsW - 120);
                                    cameraY = clamp(ty, 130, mapHeight - 130);
                                } else {
                                    // Move the camera a share of the remaining distance each frame.
                                    int stepX = (tx - cameraX) / (lastFrame - now + 1);
                                    int stepY = (ty - cameraY) / (lastFrame - now + 1);
                                    cameraX = clamp(cameraX + stepX, 120, boundsW - 120);
                                    cameraY = clamp(cameraY + stepY, 130, mapHeight - 130);
                                }
                            } else if (segActor != null) {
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

                if (stillRunning != 0) {
                    stopSprite(i);
                }
            }
        }
    }
}
