import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas2 extends Canvas implements Runnable {
  static GloftSTTH midlet;
  private static GameData gameData;
  public static Actor player;
  public static Actor[] actors;
  public static byte[] actorBytes;
  public static byte[] byteSlots = new byte[64];
  public static int[] intSlots = new int[8];
  static byte[] tempBytes = new byte[64];
  static int[] tempInts = new int[64];
  static int gameState;
  private static int activeId;
  private static int selectedId = -1;
  private static byte[] extraData;
  private static short[][] shortTables;
  private static int[] valueStack = new int[32];
  private static int pendingId = -1;
  static int slotIndex;
  static int[] stats;
  static int levelNumber;
  static boolean secondOption;
  static int timer;
  static int frameCount;
  static int stepCount;
  static int offset;
  static int stepPhase;
  static int optionLevel = 0;
  static int subLevel = 0;
  public static boolean pauseFlag;
  public static boolean busyFlag;
  public static boolean readyFlag;
  static long lastTime;
  static int updateCount;
  static int cameraX;
  static int cameraY;
  static boolean loadingFlag;
  private static byte[] levelData;
  static short[] shortData;
  private static int[] markers;
  private static int menuIndex;
  static int selection;
  public static Actor bossActor;
  public static int areaIndex;
  public static int energy;
  public static boolean suppressFlag;
  private static int frameIndex;
  private static int frameTotal;
  private static int frameDelay;
  private static boolean soundPending;
  private static boolean textPending;
  private static int dialogId;
  private static Actor targetActor;
  private static Actor cursorActor;
  private static Actor markerActor;
  public static int currentStage;
  private static int selectedOption;
  public static int currentSlot;
  public static boolean justLoaded;
  static int waitFrames;
  public static Image loadingImage;
  private static int blinkTimer;
  static long[] timestamps;
  static boolean[] switches;
  public static boolean soundMuted;
  public static boolean overlayShown;
  public static boolean exitRequested;
  public static int requestedState;
  public static int focusId;
  public static int statusFlags;
  static int[] commandSizes;
  private static String archiveName;
  private static InputStream archiveStream;
  private static int streamPos;
  private static short entryCount;
  private static int[] entryOffsets;
  private static short partCount;
  private static short[] partStarts;
  private static int currentPart;
  private static byte[] skipBuffer;
  static short[][] layers;
  static short[][] layerSizes;
  static int mapWidth;
  static int mapHeight;
  static int collisionCols;
  static int collisionRows;
  static short[] collisionMap;
  static boolean lastTileFlag;
  static byte[] saveData;
  static int extraIndex;
  static boolean firstOption;
  static int scriptIndex;
  static int scriptLine;
  static int activeScript;

  static final void enterDefaultMode() {
    setMode(0, 0);
    playEffect(9);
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
    if (Actor.isBusy()) {
      player.setAction(13);
    } else if (Actor.moveState != 2 && Actor.moveState != 3) {
      player.setAction(0);
    }
    requestState(3);
    player.stop();
    statusFlags |= 1;
  }

  static final void endSequence() {
    statusFlags &= ~1;
  }

  static final void handleEvent(int id, int value, int extra, int category) {
    if (category == 1) {
      switch (id) {
        case 0:
          showMenu();
          break;
        case 1:
          waitFrames = 50;
          break;
        case 2:
          overlayShown = false;
          waitFrames = 0;
          break;
        case 3:
          enterDefaultMode();
          exitRequested = true;
          break;
        case 4:
          overlayShown = true;
          break;
        case 5:
          overlayShown = false;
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
            boolean savedSuppress = suppressFlag;
            suppressFlag = false;
            leaveScene(false);
            suppressFlag = savedSuppress;
            break;
          }
        case 10:
          beginSequence();
          break;
        case 11:
          showScreen(24);
          break;
        default:
          break;
      }
      return;
    }
    if (category == 2) {
      switch (id) {
        case 0:
          waitFrames = 152;
          break;
        case 1:
          closeDialog();
          waitFrames = 0;
          break;
        case 2:
          if (value >= 0 && value < 8) {
            selectedOption = value;
            break;
          }
          return;
        default:
          break;
      }
      return;
    }
    if (category == 3) {
      switch (id) {
        case 0:
          setMode((short) value, (short) extra);
          playEffect(74);
          player.flags |= 0x200;
          return;
        case 1:
          Actor.scripted = true;
          Actor.prepareCutscene();
          setMode(8, 0);
          playEffect(74);
          player.flags |= 0x200;
          return;
        case 2:
          pendingId = resolveId(value);
          break;
        default:
          break;
      }
    }
  }

  static final void startPendingScript() {
    if (pendingId != -1) {
      selectScript(-1);
      activeScript = -1;
      runScript(pendingId);
    }
  }

  static final void requestState(int state) {
    resetTransition();
    requestedState = state;
  }

  static final int getCommandSize(int command) {
    return commandSizes[command - 100];
  }

  // Runs one script command; arguments are little-endian 16-bit values starting at pos.
  static final int executeCommand(int command, byte[] data, int pos, int step, int runStep) {
    int size = getCommandSize(command);
    if (step != runStep) {
      return size;
    }
    switch (command) {
      case 100:
        {
          int rectId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int target = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int rectIndex;
          if ((rectIndex = Actor.findRectIndex(rectId)) != -1) {
            Actor.loadRect(rectIndex);
            Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
            Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
            placeInRect(target, target == 3 ? -1 : -1, Actor.rect);
          }
          break;
        }
      case 101:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          moveActor(actorId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8), false);
          break;
        }
      case 102:
        {
          int soundId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int duration = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          if (!soundMuted) {
            playSoundEffect(soundId, (duration * 12 + 500) / 1000, 2);
          }
          break;
        }
      case 103:
        {
          int varId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          setVariable(varId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 104:
        {
          int targetId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          assignValue(targetId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 105:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int sameId = actorId;
          int sameIdAgain = actorId;
          Actor found;
          (found = findActor(actorId)).activate();
          found.flags |= 0x20000;
          break;
        }
      case 106:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int sameId = actorId;
          int sameIdAgain = actorId;
          Actor found;
          (found = findActor(actorId)).deactivate();
          found.flags &= ~0x20000;
          break;
        }
      case 107:
        {
          int focus;
          focusId = resolveId(focus = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 108:
        {
          int sceneId;
          startScene(sceneId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 109:
        selectScript(-1);
        activeScript = -1;
        break;
      case 110:
        {
          int action;
          int actionCopy = action = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          player.setAction(actionCopy);
          break;
        }
      case 111:
        {
          int rectId;
          int rectIndex;
          if ((rectIndex = Actor.findRectIndex(rectId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8))) != -1) {
            Actor.loadRect(rectIndex);
            Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
            Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
            setViewRect(Actor.rect[0], Actor.rect[1], Actor.rect[2], Actor.rect[3]);
            break;
          }
          clearViewRect();
          break;
        }
      case 112:
        {
          int rectId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int target = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int rectIndex;
          Actor.loadRect(rectIndex = Actor.findRectIndex(rectId));
          Actor.rect[2] = (short) (Actor.rect[0] + Actor.rect[2]);
          Actor.rect[3] = (short) (Actor.rect[1] + Actor.rect[3]);
          attachToRect(target, Actor.rect);
          break;
        }
      case 113:
        {
          int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int state = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          Actor found;
          if ((found = findActor(actorId)) != null) {
            found.applyState(state);
          }
          break;
        }
      case 115:
        {
          int soundId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int duration = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          int channel = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          if (!soundMuted) {
            playSoundEffect(soundId, (duration * 12 + 500) / 1000, channel);
          }
          break;
        }
      case 116:
        {
          int state = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          int unusedValue = 0;
          requestState(state);
          break;
        }
      case 117:
        {
          int paramId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
          pos += 2;
          setParameter(paramId, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
          break;
        }
      case 118:
        {
          int mode;
          if ((mode = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)) == 0) {
            boolean savedSuppress = suppressFlag;
            suppressFlag = false;
            leaveScene(false);
            suppressFlag = savedSuppress;
            break;
          }
          statusFlags |= 2;
          if (mode == 2) {
            requestState(2);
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
    if (archiveName != null && name.compareTo(archiveName) == 0) {
      return;
    }
    if (archiveStream != null) {
      closeArchive();
    }
    archiveName = name;
    archiveStream = archiveName.getClass().getResourceAsStream(archiveName);
    streamPos = 0;
    entryCount = (short) readShort();
    partCount = (short) readShort();
    partStarts = new short[partCount];
    for (int part = 0; part < partCount; part++) {
      partStarts[part] = (short) readShort();
    }
    currentPart = 0;
    readPartIndex();
  }

  private static void readPartIndex() throws Exception {
    int count;
    if (currentPart == partCount - 1) {
      count = entryCount - partStarts[currentPart];
    } else {
      count = partStarts[currentPart + 1] - partStarts[currentPart];
    }
    entryOffsets = new int[count + 1];
    for (int index = 0; index < count + 1; index++) {
      entryOffsets[index] = readInt();
    }
  }

  static final void closeArchive() throws Exception {
    if (archiveStream != null) {
      archiveStream.close();
      archiveStream = null;
    }
    streamPos = 0;
    System.gc();
  }

  static final int seekEntry(int entry) throws Exception {
    int part;
    for (part = partCount - 1; part >= 0 && partStarts[part] > entry; part--) {}
    if (currentPart != part) {
      currentPart = part;
      closeArchive();
      if (currentPart == 0) {
        archiveStream = archiveName.getClass().getResourceAsStream(archiveName);
        seekTo(4 + (partCount << 1));
      } else {
        archiveStream = archiveName.getClass()
            .getResourceAsStream(new StringBuffer().append(archiveName).append(".").append(currentPart).toString());
      }
      readPartIndex();
    } else if (archiveStream == null) {
      if (currentPart == 0) {
        archiveStream = archiveName.getClass().getResourceAsStream(archiveName);
      } else {
        archiveStream = archiveName.getClass()
            .getResourceAsStream(new StringBuffer().append(archiveName).append(".").append(currentPart).toString());
      }
    }
    int local = entry - partStarts[currentPart];
    int start = entryOffsets[local];
    int length = entryOffsets[local + 1] - entryOffsets[local] - 1;
    seekTo(start);
    readByte();
    return length;
  }

  static final byte[] readEntry(int entry) throws Exception {
    int length;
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
    if (streamPos > position) {
      closeArchive();
      if (currentPart == 0) {
        archiveStream = archiveName.getClass().getResourceAsStream(archiveName);
      } else {
        archiveStream = archiveName.getClass()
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
    for (; count > 256; count -= 256) {
      readFully(skipBuffer, 0, 256);
    }
    if (count > 0) {
      readFully(skipBuffer, 0, count);
    }
  }

  static final int readByte() throws Exception {
    int read;
    if ((read = archiveStream.read()) >= 0) {
      streamPos++;
    }
    return read;
  }

  static final int readShort() throws Exception {
    return readByte() & 0xff | (readByte() & 0xff) << 8;
  }

  static final int readInt() throws Exception {
    return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
  }

  static final int readFully(byte[] buffer, int start, int length) throws Exception {
    int position = start;
    int remaining = length;
    int unusedCount = 0;
    while (remaining > 0) {
      int read = archiveStream.read(buffer, position, remaining);
      remaining -= read;
      position += read;
    }
    streamPos += length;
    return length;
  }

  // A layer is stored as three entries: tile indices, size plus palette, and per-tile flags.
  private static void loadLayer(int entry, int layer) throws Exception {
    layerSizes[layer][0] = 0;
    layerSizes[layer][1] = 0;
    byte[] tileIndices;
    if ((tileIndices = readEntry(entry)) == null) {
      layers[layer] = null;
      return;
    }
    seekEntry(entry + 1);
    short width = layerSizes[layer][0] = (short) readShort();
    short height = layerSizes[layer][1] = (short) readShort();
    int paletteSize;
    byte[] palette;
    readFully(palette = new byte[(paletteSize = readByte()) * 2], 0, palette.length);
    byte[] tileFlags = readEntry(entry + 2);
    layers[layer] = new short[width * height];
    for (int tile = 0; tile < layers[layer].length; tile++) {
      int paletteIndex = (tileIndices[tile] & 0xff) << 1;
      layers[layer][tile] = (short) ((palette[paletteIndex] & 0xff) + ((palette[paletteIndex + 1] & 0xff) << 8));
      if (tileFlags[tile] != 0) {
        layers[layer][tile] |= 0x8000;
      }
    }
  }

  private static void loadMap(int stage) throws Exception {
    System.gc();
    mapWidth = 0;
    mapHeight = 0;
    int unusedIndex = 0;
    for (int layer = 0; layer < 4; layer++) {
      int entry;
      loadLayer(entry = 0 + layer * 3, layer);
      int widthPixels = layerSizes[layer][0] * 24;
      int heightPixels = layerSizes[layer][1] * 24;
      if (mapWidth < widthPixels) {
        mapWidth = widthPixels;
      }
      if (mapHeight < heightPixels) {
        mapHeight = heightPixels;
      }
      if (isBonusStage(stage) && layer == 3) {
        layers[layer] = null;
      }
    }
    collisionCols = layerSizes[3][0];
    collisionRows = layerSizes[3][1];
    collisionMap = layers[3];
  }

  private static void freeMap() {
    for (int layer = 0; layer < 4; layer++) {
      layers[layer] = null;
    }
    collisionMap = null;
  }

  public static final int getTile(int col, int row, int mask) {
    if (col >= 0 && col < collisionCols) {
      if (row < 0) {
        return -1;
      }
      if (row >= collisionRows) {
        if (row - collisionRows > 72) {
          return 6;
        }
        return -1;
      }
      if (isMarkedTile(col, row) && (mask & 1) != 0) {
        return 6;
      }
      short tile;
      if ((tile = collisionMap[col + row * collisionCols]) == -1) {
        if ((mask & 2) != 0) {
          return 6;
        }
        return -1;
      }
      lastTileFlag = (tile & 0x8000) != 0;
      return tile & 0x3fff;
    }
    return 6;
  }

  public static final boolean isMarkedTile(int col, int row) {
    if (col >= 0 && col < collisionCols && row < collisionRows && row >= 0) {
      short tile;
      if ((tile = collisionMap[col + row * collisionCols]) > 0 && (tile & 0x4000) != 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  public static final void writeSave() {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("Shrek3", true)).getNumRecords() <= 0) {
        store.addRecord(saveData, 0, 188);
      } else {
        store.setRecord(1, saveData, 0, 188);
      }
      store.closeRecordStore();
      System.gc();
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  public static final void loadSave() {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("Shrek3", true)).getNumRecords() <= 0) {
        store.closeRecordStore();
        System.gc();
        resetSave();
        writeSave();
        loadSave();
        return;
      }
      saveData = new byte[188];
      store.getRecord(1, saveData, 0);
      store.closeRecordStore();
      System.gc();
    } catch (Exception ignored) {}
    applyOptions();
  }

  public static final void storeOptions() {
    saveData[0] = (byte) (firstOption ? 1 : 0);
    saveData[1] = (byte) (secondOption ? 1 : 0);
    saveData[2] = (byte) optionLevel;
    writeSave();
  }

  public static final void applyOptions() {
    firstOption = saveData[0] != 0;
    secondOption = saveData[1] != 0;
    optionLevel = saveData[2];
  }

  public static final void resetSave() {
    saveData = new byte[188];
    for (int index = 0; index < saveData.length; index++) {
      saveData[index] = 0;
    }
    for (int slot = 1; slot <= 3; slot++) {
      resetSlotProgress(slot);
    }
    saveData[136] = 2;
    saveData[1] = 1;
    saveData[137] = 0;
    for (int slot = 1; slot <= 2; slot++) {
      showMenu(0, slot);
    }
  }

  public static final void resetSlotProgress(int slot) {
    setSlotHealth(6, slot);
    setSlotLives(2, slot);
    setSlotMarker(-1, slot);
    clearUnlocked(slot);
  }

  public static final void clearSlot(int slot) {
    int start = 3 + slotOffset(slot);
    int end = 3 + slotOffset(slot) + 44;
    for (int index = start; index < end; index++) {
      saveData[index] = 0;
    }
    for (int stage = 0; stage < 8; stage++) {
      clearStageFlag(stage, slot);
    }
    showMenu(0, slot);
    resetSlotProgress(slot);
  }

  public static final void resetLives() {
    setSlotLives(2, getActiveSlot());
  }

  public static final void saveProgress() {
    int unusedValue = 0;
    setSlotLevel(getStat(0), currentSlot);
    if (!isBonusStage(currentStage)) {
      setSlotHealth(getStat(7), currentSlot);
      setSlotLives(getStat(5), currentSlot);
    }
    setStageValue(getStat(1), currentStage, currentSlot);
    int score;
    if ((score = getScore()) > getStageScore(currentStage, currentSlot)) {
      setStageScore(currentStage, currentSlot, score);
    }
    writeSave();
  }

  // Each of the save slots takes 44 bytes, starting at byte 3.
  public static final int slotOffset(int slot) {
    return (slot - 1) * 44;
  }

  public static final int getSlotLevel(int slot) {
    return saveData[3 + slotOffset(slot)];
  }

  public static final void setSlotLevel(int value, int slot) {
    saveData[3 + slotOffset(slot)] = (byte) value;
  }

  public static final int getSlotHealth(int slot) {
    return saveData[4 + slotOffset(slot)];
  }

  public static final void setSlotHealth(int value, int slot) {
    saveData[4 + slotOffset(slot)] = (byte) value;
  }

  public static final int getSlotLives(int slot) {
    return saveData[5 + slotOffset(slot)];
  }

  public static final void setSlotLives(int value, int slot) {
    saveData[5 + slotOffset(slot)] = (byte) value;
  }

  public static final int getStageValue(int stage, int slot) {
    return saveData[7 + stage * 5 + 0 + slotOffset(slot)];
  }

  public static final void setStageValue(int value, int stage, int slot) {
    saveData[7 + stage * 5 + 0 + slotOffset(slot)] = (byte) value;
  }

  public static final int getStageScore(int stage, int slot) {
    int score;
    return score = readSaveInt(7 + stage * 5 + 1 + slotOffset(slot));
  }

  public static final void setStageScore(int stage, int slot, int score) {
    writeSaveInt(7 + stage * 5 + 1 + slotOffset(slot), score);
  }

  public static final int readSaveInt(int index) {
    return (saveData[index] & 0xff) << 24 | (saveData[index + 1] & 0xff) << 16 | (saveData[index + 2] & 0xff) << 8 | saveData[index + 3] & 0xff;
  }

  public static final void writeSaveInt(int index, int value) {
    saveData[index] = (byte) ((value & ~0xffffff) >> 24);
    saveData[index + 1] = (byte) ((value & 0xff0000) >> 16);
    saveData[index + 2] = (byte) ((value & 0xff00) >> 8);
    saveData[index + 3] = (byte) (value & 0xff);
  }

  public static final boolean isStageFlagSet(int stage, int bit) {
    if ((saveData[139 + stage] & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  public static final void setUnlocked(int bit) {
    saveData[137] |= 1 << bit;
  }

  public static final void clearUnlocked(int bit) {
    saveData[137] &= ~(1 << bit);
  }

  public static final boolean isUnlocked(int bit) {
    if ((saveData[137] & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  public static final void clearStageFlag(int stage, int bit) {
    saveData[139 + stage] &= ~(1 << bit);
  }
}
