import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas2 extends Canvas implements Runnable {

    static GloftSTTH game;

    private static Sprite cursorSprite;

    public static Actor player;

    private static int[] defaultStats = new int[8];
    private static int lastState;
    private static int lastKey = -1;

    private static int[] keyStates = new int[32];

    static int scrollBase;
    static int scrollY;
    static int cameraX2;
    static int cameraY2;
    static int difficulty = 0;

    static long lastFrameTime;
    static boolean dirty;
    static boolean canMove;

    static short[] shortTable;

    private static int[] lookup;
    private static int[] colOffsets;

    static int current;

    public static boolean fullscreen;
    public static int heldKey;

    public static Sprite cancelSprite;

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

    public static Actor backButton;

    private static int keyC;

    private static int bannerId;
    private static int heldKeys;
    private static int iconPosX;
    private static int keyG;

    private static boolean clipEnabled;
    private static boolean hasMusic;
    private static Sprite[] enemies;
    private static Actor centerButton;
    public static boolean hasSave;

    private static int[][] buttonLayout;

    public static short[] itemTypes;

    public static boolean exitRequested2;

    private static String label;
    private static int comboIndex;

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

    static final int[] dataTable;
    static final int[] flagTable;

    public static final int findSetBitIndex() {
        byte b0 = GameCanvas2.spriteData[136];

        for (int i = 7; i > 0; --i) {
            if (GameCanvas2.hasShortFlag(i, b0)) {
                if (i == 7) {
                    return i;
                }
                return i;
            }
        }

        return -1;
    }

    public static final void setFlagBit(int i, int j) {
        GameCanvas2.spriteData[139 + i] |= 1 << j;
    }

    public static final void setState(int i) {
        GameCanvas2.spriteData[136] = (byte) i;
    }

    public static final int getState() {
        return GameCanvas2.spriteData[136];
    }

    public static final int getSlotLevel(int slot) {
        return GameCanvas2.spriteData[6 + saveSlotIndex(slot)];
    }

    public static final void setSlotLevel(int level, int slot) {
        if (level >= 8) {
            level = 7;
        }

        GameCanvas2.spriteData[6 + saveSlotIndex(slot)] = (byte) level;
    }

    static final int isqrt(int i) {
        int j = 0;


        for (int k = 268435456; k != 0; k >>= 2) {
            int j2 = j + k;

            j >>= 1;
            if (j2 <= i) {
                i -= j2;
                j += k;
            }
        }

        return j;
    }

    // Linear congruential generator; returns a value in [0, i)
    public static final int nextRandom(int i) {
        if (i != 0) {
            GameCanvas2.gridX = (GameCanvas2.gridX * 59051 + 177149) % 14348907;
            i = GameCanvas2.gridX % i;
            if (i < 0) {
                i = -i;
            }
        }

        return i;
    }

    private static int keyToMask(int code) {
        if (code < 0) {
            code = -code;
        }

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
            if (GameCanvas2.comboGroup == -1) {
                for (i = 0; i < GameCanvas2.cellTable.length; ++i) {
                    if (isKeyDown(GameCanvas2.cellTable[i][0])) {
                        GameCanvas2.comboGroup = i;
                        ++GameCanvas2.comboStep;
                        break;
                    }
                }
            } else {
                if (!isKeyDown(GameCanvas2.cellTable[GameCanvas2.comboGroup][GameCanvas2.comboStep])) {
                    GameCanvas2.comboStep = 0;
                    GameCanvas2.comboGroup = -1;
                    return;
                }

                ++GameCanvas2.comboStep;
                if (GameCanvas2.cellTable[GameCanvas2.comboGroup].length == GameCanvas2.comboStep) {
                    completeCombo();
                }
            }

        }
    }

    private static void completeCombo() {
        int i = GameCanvas2.comboGroup;

        switch (i) {
            case 0:
                GameCanvas2.actionFlags ^= 1;
                if ((GameCanvas2.actionFlags & 1) != 0) {
                    defaultStats[6] = -1;
                } else {
                    defaultStats[6] = 0;
                }
                break;

            default:
                GameCanvas2.actionFlags |= 1 << i;
        }

        GameCanvas2.comboStep = 0;
        GameCanvas2.comboGroup = -1;
    }

    public static final void updateKeyState() {
        if (GameCanvas2.gridY != 0) {
            GameCanvas2.cellSize = 0;
        }

        ++GameCanvas2.cellSize;
        if (GameCanvas2.gridHeight != GameCanvas2.gridWidth) {
            GameCanvas2.cellX = -1;
        }

        if (GameCanvas2.gridHeight != 0) {
            ++GameCanvas2.cellX;
        }

        GameCanvas2.gridHeight = GameCanvas2.gridWidth;
        GameCanvas2.cellY = 0;
        GameCanvas2.gridY = 0;
    }

    protected final void keyPressed(int i) {
        GameCanvas2.gridY |= keyToMask(i);
        GameCanvas2.gridHeight |= GameCanvas2.gridY;
        GameCanvas2.gridWidth |= GameCanvas2.gridY;
    }

    protected final void releaseKey(int i) {
        GameCanvas2.fullscreen = false;
        GameCanvas2.cellY |= keyToMask(i);
        GameCanvas2.gridWidth &= ~GameCanvas2.cellY;
        GameCanvas2.gridHeight &= ~GameCanvas2.cellY;
        GameCanvas2.gridY &= ~GameCanvas2.cellY;
    }

    // Direction keys are released only when the next direction key is released
    protected final void keyReleased(int i) {
        if (keyToMask(i) != 16384 && keyToMask(i) != 32768 && keyToMask(i) != 4096 && keyToMask(i) != 8192 && keyToMask(i) != 65536 && keyToMask(i) != 131072 && keyToMask(i) != 262144) {
            GameCanvas2.cellY |= keyToMask(i);
            GameCanvas2.gridWidth &= ~GameCanvas2.cellY;
            GameCanvas2.gridHeight &= ~GameCanvas2.cellY;
            GameCanvas2.gridY &= ~GameCanvas2.cellY;
            return;
        }
        if (GameCanvas2.fullscreen) {
            this.releaseKey(GameCanvas2.heldKey);
        }

        GameCanvas2.heldKey = i;
        GameCanvas2.fullscreen = true;
    }

    public static final boolean wasKeyPressed(int i) {
        if ((GameCanvas2.gridHeight & i) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isKeyDown(int i) {
        if ((GameCanvas2.gridY & i) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isKeyReleased(int i) {
        if ((GameCanvas2.cellY & i) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean anyKeyDown() {
        if (GameCanvas2.gridY != 0) {
            return true;
        }

        return false;
    }

    public static final void resetKeys() {
        GameCanvas2.cellY = 0;
        GameCanvas2.gridY = 0;
        GameCanvas2.gridHeight = 0;
        GameCanvas2.gridWidth = 0;
    }

    static final void startAction(int state, int delay) {
        lastState = state;
        lastKey = delay * 12;
    }

    static final void updateAction() {
        if (lastKey > 0 && --lastKey < 0) {
            switch (lastState) {
                case 0:
                    GameCanvas2.player.triggerScheduledAction();
                    break;
            }

            lastKey = -1;
        }

    }

    static final String lookupString(byte magic) throws Exception {
        int i;

        for (i = 0; i < GameCanvas2.magicBytes.length && GameCanvas2.magicBytes[i] != magic; ++i) {
            ;
        }

        if (i < GameCanvas2.magicBytes.length) {
            return GameCanvas2.mimeTypes[i];
        }

        return "";
    }

    static final void initSoundCache(int n) throws Exception {
        GameCanvas2.musicPlayers = new Player[1];
        GameCanvas2.noteDurations = new int[1];
        GameCanvas2.noteVolumes = new int[1];
        GameCanvas2.noteOffsets = new int[1];
        GameCanvas2.notePitches = new int[1];
        GameCanvas2.noteTicks = new int[1];
        GameCanvas2.noteChannels = new int[1];
        GameCanvas2.ammoCount = n;
        GameCanvas2.cache = new Hashtable(GameCanvas2.ammoCount);
        GameCanvas2.fileChunks = new byte[GameCanvas2.ammoCount][];
        GameCanvas2.bitmasks = new int[GameCanvas2.ammoCount];
        GameCanvas2.fileSize = 100;
        GameCanvas2.isLoadingFile = true;
    }

    static final void cacheSound(int index) throws Exception {
        if (GameCanvas2.cache.get(new Integer(index)) == null) {
            if (index < 0) {
                return;
            }

            int i;

            for (i = 0; GameCanvas2.fileChunks[i] != null; ++i) {
                ;
            }

            GameCanvas2.fileChunks[i] = readChunk(index);
            GameCanvas2.bitmasks[i] = index;
            GameCanvas2.cache.put(new Integer(index), new Integer(i));
        }
    }

    static final void releaseSound(int index) throws Exception {
        if (index < 0) {
            return;
        }
        Integer key = new Integer(index);
        int slot = findCacheIndex(index);
        for (int ch = 0; ch < 1; ch++) {
            if (GameCanvas2.noteVolumes[ch] == slot) {
                GameCanvas2.noteVolumes[ch] = -1;
            }
        }
        GameCanvas2.cache.remove(key);
        GameCanvas2.fileChunks[slot] = null;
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
        boolean reuse = GameCanvas2.noteVolumes[channel] == slot && GameCanvas2.notePitches[channel] == 1;

        if (!reuse) {
            if ( GameCanvas2.notePitches[channel] == 2 && GameCanvas2.noteOffsets[channel] < priority) {
                return;
            }
            releasePlayer(channel);
        }

        GameCanvas2.noteDurations[channel] = 2;
        GameCanvas2.noteVolumes[channel] = slot;
        GameCanvas2.noteOffsets[channel] = priority;
        GameCanvas2.noteChannels[channel] = loopCount;
        GameCanvas2.noteTicks[channel] = volume;

        if (!reuse) { 
            GameCanvas2.notePitches[channel] = 0;
        }
    }

    static final void primeSound(int n) throws Exception {
        GameCanvas2.noteOffsets[n] = 16;
        GameCanvas2.noteDurations[n] = 3;
    }

    static final void pauseSoundRequest(int n) {
        if (GameCanvas2.notePitches == null) {
            return;
        }
        if (GameCanvas2.notePitches[n] != 2 && GameCanvas2.notePitches[n] != 3) {
            return;
        }
        GameCanvas2.noteDurations[n] = 4;
    }

    static final void resumeSoundRequest(int n) {
        if (GameCanvas2.notePitches == null) {
            return;
        }
        if (GameCanvas2.notePitches[n] != 3) {
            return;
        }
        if (GameCanvas2.notePitches[n] == 3) {
            GameCanvas2.noteDurations[n] = 5;
        }
    }

    private static void createPlayer(int channel) throws Exception {
        if (!GameCanvas2.isLoadingFile) {
            return;
        }
        int slot = GameCanvas2.noteVolumes[channel];
        GameCanvas2.musicPlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas2.fileChunks[slot]), lookupString(GameCanvas2.fileChunks[slot][0]));

        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].realize();
        GameCanvas2.musicPlayers[channel].prefetch();
        GameCanvas2.notePitches[channel] = 1;
    }

    private static void playSound(int channel) throws Exception {
        if (!GameCanvas2.isLoadingFile) {
            return;
        }
        int slot = GameCanvas2.noteVolumes[channel];
        boolean needInit = GameCanvas2.noteVolumes[channel] != slot || GameCanvas2.notePitches[channel] != 1;

        if (needInit) {
            createPlayer(channel);
        }
        if (GameCanvas2.notePitches[channel] != 1 || GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        if (GameCanvas2.noteChannels[channel] == 0) {
            GameCanvas2.musicPlayers[channel].setLoopCount(-1);
        } else {
            GameCanvas2.musicPlayers[channel].setLoopCount(GameCanvas2.noteChannels[channel]);
        }
        ((VolumeControl) ((Controllable) GameCanvas2.musicPlayers[channel]).getControl("VolumeControl")).setLevel(GameCanvas2.noteTicks[channel] * GameCanvas2.fileSize * 100 / 10000);
        GameCanvas2.musicPlayers[channel].start();
        GameCanvas2.notePitches[channel] = 2;
    }

    static final void stopSound(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].stop();
        GameCanvas2.notePitches[channel] = 1;
    }

    static final void suspendSound(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].stop();
        GameCanvas2.notePitches[channel] = 3;
    }

    static final void resumeSoundPlayer(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] == null) {
            return;
        }
        GameCanvas2.musicPlayers[channel].start();
    }

    static final void processSoundQueue() {
        if (GameCanvas2.noteDurations == null) {
            return;
        }
        for (int n = 0; n < 1; ++n) {
            try {
                if (GameCanvas2.noteDurations[n] != 0) {
                    switch (GameCanvas2.noteDurations[n]) {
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

                    GameCanvas2.noteDurations[n] = 0;
                }
            } catch (Exception exception) {
                ;
            }
        }
    }

    private static void releasePlayer(int channel) throws Exception {
        if (GameCanvas2.musicPlayers[channel] != null) {
            GameCanvas2.musicPlayers[channel].stop();
            GameCanvas2.musicPlayers[channel].deallocate();
            GameCanvas2.musicPlayers[channel].close();
            GameCanvas2.musicPlayers[channel] = null;
            System.gc();
        }
        GameCanvas2.notePitches[channel] = 0;
        GameCanvas2.noteDurations[channel] = 0;
    }

    static final int bitFor(int bit) {
        return 1 << bit + 1;
    }

    static final void loadLevelSounds(int flags) {
        try {
            openPack("/27");
            for (int i = 0; i < GameCanvas2.levelSoundMap.length; ++i) {
                if (GameCanvas2.levelSoundMap[i] != -1) {
                    int m = GameCanvas2.levelSoundMap[i] >> 16 & '\uffff';
                    int id = GameCanvas2.levelSoundMap[i] >> 0 & 255;

                    if ((m & flags) != 0) {
                        cacheSound(id);
                    }
                }
            }

            loadSoundBank();
        } catch (Exception e) { 
            return;
        }
    }

    static final void unloadByMask(int flags) {
        for (int i = 0; i < GameCanvas2.levelSoundMap.length; ++i) {

            if (GameCanvas2.levelSoundMap[i] != -1 && (i != 0 || flags != 512)) {
                int m = GameCanvas2.levelSoundMap[i] >> 16 & '\uffff';
                int id = GameCanvas2.levelSoundMap[i] >> 0 & 255;

                if ((m & flags) != 0) {
                    if (GameCanvas2.coins == i) {
                        GameCanvas2.coins = -1;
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

        int loopCount = (GameCanvas2.levelSoundMap[effect] & 4096) != 0 ? 0 : 1;
        int priority = GameCanvas2.levelSoundMap[effect] >> 8 & 15;
        int volume = 100;
        int soundIndex = GameCanvas2.levelSoundMap[effect] >> 0 & 255;

        try {
            if (loopCount == 0) {
                GameCanvas2.coins = effect;
            }

            startSound(0, soundIndex, loopCount, volume, priority);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    static final void stopAllSounds() {
        resumeSoundRequest(0);
        processSoundQueue();
    }

    static final void primeDefault(int n) {
        try {
            primeSound(0);
        } catch (Exception exception) {
        }
    }

    static final void setScrollY(int i) {
        scrollY = i;
    }

    static final boolean isFlagSet(int i) {
        if (GameCanvas2.flagTable[i] == 1) {
            return true;
        }

        return false;
    }

    static final void computeBounds(Sprite sprite, int poseIndex, int slot) {
        if (poseIndex >= 0) {
            sprite.getAnimFrameRect(boundsBuffer, poseIndex, slot, 0, 0, 0, 0, 0);
        } else {
            sprite.getFrameRect(boundsBuffer, slot, 0, 0, 0, 0, 0);
        }

        for (int i = 0; i < 4; ++i) {
            boundsBuffer[i] >>= 8;
        }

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
        return (byte) isqrt(radius * radius - y * y);
    }

    static final int getScreenWidth() {
        return 240;
    }

    static final int getScreenHeight() {
        return 304;
    }

    static final void drawRoundFrame(Graphics g, int cx, int cy, int r, int color, int[] clip) {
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

        g.fillRect(clipX, clipY, clipW, top - clipY + 1);

        g.fillRect(clipX, bot, clipW, (clipY + clipH) - bot);

        g.fillRect(clipX, top, left - clipX, bot - top);

        g.fillRect(right, top, (clipX + clipW) - right, bot - top);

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
