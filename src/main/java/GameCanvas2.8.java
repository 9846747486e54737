import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas2 extends Canvas implements Runnable {

	//-----------------------------------------------------------------------//
	//	CONSTANTES															 //
	//-----------------------------------------------------------------------//

	// tamaño de la zona de juego
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 304;

	//-----------------------------------------------------------------------//
	//	VARIABLES GLOBALES													 //
	//-----------------------------------------------------------------------//

	// variables MIDlet
	static GloftSTTH midlet;

	// Sprites
	private static Sprite[] sprites2;
	static Sprite[] animations = new Sprite[4];
	public static Sprite[] sprites = new Sprite[56];
	private static Sprite cursorSprite;
	private static Sprite buttonSprite;

	// Entidades
	private static Actor pendingActor;
	public static Actor player;
	public static Actor focusActor;
	public static Actor[] actors;
	public static int actorCount;

	// arrays genericos
	public static byte[] saveData;
	public static byte[] flagBytes = new byte[64];

	// estadisticas del juego
	public static int[] keyStates2 = new int[8];
	public static int[] slotCounts = new int[12];
	private static int[] defaultStats = new int[8];
	public static int currentSlot;

	public static int flags = 0;

	static byte[][][] levelData;
	static byte mapLevel;
	private static byte[] keyBuffer;
	private static short[][] mapTiles;
	private static short[][] collisionMap;
	private static short[][] collisionGrid;
	private static int[] keyStates = new int[32];
	static int scrollBase;
	static int scrollY;
	static int timer;
	static int level;
	static int[] indexTable;
	static boolean paused;
	static int coins2;
	static int enemyCount;
	static int combo;
	static int cursorCol;
	static int[] slotOffsets = new int[12];
	static long randomSeed;
	static int comboCount2;
	static int lastValue;
	static int lastScreen;
	static boolean canMove;
	private static byte[] levelData2;
	static short[] rectBuffer;
	static int counter2;
	static int lastSelected;
	public static int heldKey;
	static Graphics graphics;
	public static Sprite hudSprite;
	public static Sprite cancelSprite;
	public static int cameraX;
	public static int cameraY;
	public static int cameraOffsetX;
	public static int hitCount;
	public static int dragX;
	public static int comboCount;
	public static int clipX;
	private static int animTimer;
	private static int spriteIndex;
	public static int stageIndex;
	public static int currentStage;
	static Actor[] effects2;
	static int effectCount;
	static int[][] actorPoints;
	private static int screenType;
	private static int actionCode;
	private static int bgScroll;
	private static int bufferOffsetX;
	private static int textLines;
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
	static short[] recordBuffer;
	private static InputStream resourceStream;
	static short[][] animData;
	static short[][] pathData;
	static int mapHeight;
	static int[] boundsBuffer;
	static final int[] spriteGroupOffsets;
	static final int[] stageTilesets;
	static final int[] cameraScale;

	public static final void drawText(byte[] text, Sprite sprite, int frame, int x, int y, int anchor) {
		textLines = sprites2[spriteIndex].drawTextBox(graphics, text, x, (y + bgScroll), 0x1000000 | anchor, (sprite != null ? 240 - x : 240) - 3, 0, -1);
		if (sprite != null) {
			x -= 27;
			centerSprite(sprite, -1, frame, x, y + ((textLines * sprites2[spriteIndex].frameHeight) >> 1));
			sprite.paint(graphics, frame, boundsBuffer[0], boundsBuffer[1], 0, 0, 0);
		}
	}

	public static final void centerSprite(Sprite sprite, int anim, int frame, int x, int y) {
		computeBounds(sprite, anim, frame);
		int dx;
		int left = (dx = (x) - boundsBuffer[0]) - (boundsBuffer[2] >> 1);
		int dy;
		int top = (dy = (y) - boundsBuffer[1]) - (boundsBuffer[3] >> 1);
		boundsBuffer[0] = left;
		boundsBuffer[1] = top;
	}

	private static void setHudValue(int slot, int value) {
		int index = slot == 0 ? 1 : 0;
		if (highScores[index] != value) {
			highScores[index] = value;
			dirtyMask |= 1 << index;
		}
	}

	private static void resetHud(int first, int second) {
		setHudValue(0, first);
		setHudValue(1, second);
		hudVisible = false;
		bannerColor = 0xFF376000;
		bannerAlpha = 0;
	}

	private static void setBanner(int color, int alpha) {
		bannerColor = color;
		bannerAlpha = alpha;
	}

	private static void drawHud2() {
		int lineHeight;
		int top = (lineHeight = sprites2[0].frameHeight) + 5 + 5;
		int y = SCREEN_HEIGHT - top;
		graphics.setClip(0, y, SCREEN_WIDTH, top);
		if (bannerColor != 0xFFFFFFFF && bannerColor != -1) {
			drawPanel(graphics, 0, y, SCREEN_WIDTH, top, bannerColor, bannerAlpha, false, false);
		}
		if (hudVisible) {
			Sprite sprite;
			(sprite = getSprite(1, 2)).paintFlags(graphics, 7, 0, 15, 304, 0, 0, 0);
		}
		sprites2[0].setFrame(0);
		if (highScores[0] > 0) {
			byte[] text = getLevelBytes(highScores[0]);
			sprites2[0].drawBytes(graphics, text, 2, 299, 36);
		}
		if (highScores[1] > 0) {
			byte[] text = getLevelBytes(highScores[1]);
			sprites2[0].drawBytes(graphics, text, SCREEN_WIDTH - 2, 299, 40);
		}
	}

	private static void initBackBuffer() {
		if (backImage == null) {
			backImage = Image.createImage(264, 288);
		}
		if (backBuffer == null) {
			backBuffer = backImage.getGraphics();
		}
		exitRequested = true;
	}

	private static void drawSprite(Sprite sprite, int index, int x, int y) {
		sprite.paint(backBuffer, index, x, y, 0, 0, 0);
	}

	private static void drawBackBuffer(Graphics graphics, int x, int y) {
		graphics.drawImage(backImage, x, y, 20);
	}

	private static void repaintRegion(int x, int y) {
		repaintRects(defaultValues, x, y);
	}

	private static void repaintRects(int[] ids, int x, int y) {
		int startX = x;
		int startY = y;
		int tileLeft;
		int leftTile = tileLeft = startX / 24;
		int tileRight;
		int rightTile = tileRight = (startX + 240 - 1) / 24;
		int tileTop = startY / 24;
		int tileBottom = (startY + 261 - 1) / 24;
		for (int n = 0; n < ids.length; n++) {
			int id = ids[n];
			if (!exitRequested && (tileLeft != cachedLeft || tileRight != cachedRight)) {
				if (tileRight >= cachedLeft && tileLeft <= cachedRight) {
					if (tileLeft < cachedLeft) {
						leftTile = cachedLeft;
						drawTileRect(id, tileLeft, tileTop, cachedLeft - 1, tileBottom);
					} else if (tileRight > cachedRight) {
						rightTile = cachedRight;
						drawTileRect(id, cachedRight + 1, tileTop, tileRight, tileBottom);
					}
				} else {
					exitRequested = true;
				}
			}
			if (!exitRequested && (tileTop != cachedTop || tileBottom != cachedBottom)) {
				if (tileBottom >= cachedTop && tileTop <= cachedBottom) {
					if (tileTop < cachedTop) {
						drawTileRect(id, leftTile, tileTop, rightTile, cachedTop - 1);
					} else if (tileBottom > cachedBottom) {
						drawTileRect(id, leftTile, cachedBottom + 1, rightTile, tileBottom);
					}
				} else {
					exitRequested = true;
				}
			}
			if (exitRequested) {
				drawTileRect(id, tileLeft, tileTop, tileRight, tileBottom);
			}
		}
		exitRequested = false;
		cachedLeft = tileLeft;
		cachedTop = tileTop;
		cachedRight = tileRight;
		cachedBottom = tileBottom;
		drawWrapped(startX, startY);
	}

	static final void drawTileRect(int id, int left, int top, int right, int bottom) {
		short[] tiles;
		if ((tiles = animData[id]) == null) {
			return;
		}
		Sprite sprite = animations[id];
		short w = pathData[id][0];
		short h = pathData[id][1];
		int flip = right < w && bottom < h ? 0 : 1;
		int index = left + top * w;
		int skip = w - (right - left);
		for (int row = top; row <= bottom; row++) {
			int ty = row % 12;
			for (int col = left; col <= right; col++) {
				int tx = col % 11;
				if (flip != 0) {
					index = col % w + (row % h) * w;
				}
				drawTileFrame(backBuffer, sprite, tx * 24, ty * 24, tiles[index] == -1 ? -1 : (tiles[index] & 0x3FFF), (tiles[index] & 0x8000));
				index++;
			}
			index += skip - 1;
		}
	}

	static final void drawLayers(int first, int last) {
		setClipForMap(graphics);
		tickActorFlags(0);
		for (int id = first; id <= last; id++) {
			int flag = 0;
			if (animData[id] != null) {
				int hideFlag = id == 2 ? 1 : 0;
				int scrollX = getScreenX(id);
				int scrollYPos = getScreenY(id, true);
				int left = scrollX / 24;
				int top = scrollYPos / 24;
				int right = (scrollX + SCREEN_WIDTH - 1) / 24;
				int bottom = (scrollYPos + SCREEN_HEIGHT - 43 - 1) / 24;
				short w = pathData[id][0];
				short[] tiles = animData[id];
				Sprite sprite = animations[id];
				int index = left + top * w;
				int skip = w - (right - left);
				int py = left * 24 - scrollX;
				int pyOff = top * 24 - scrollYPos;
				for (int row = top; row <= bottom; row++) {
					int px = py;
					for (int col = left; col <= right; col++) {
						// tiles covered by front objects are skipped on layer 2
						if (hideFlag == 0 || (keyStates[row - top] & (1 << (col - left))) == 0) {
							drawTileFrame(graphics, sprite, px + 0, (pyOff + 43), tiles[index] == -1 ? -1 : (tiles[index] & 0x3FFF), (tiles[index] & 0x8000));
						}
						px += 24;
						index++;
					}
					pyOff += 24;
					index += skip - 1;
				}
			}
			Actor.runPhase(id);
			tickActorFlags(id);
		}
		Actor.runPhase(10);
		tickActorFlags(10);
		Actor.runPhase(13);
		if (Actor.hasEnemies() && !isActorReferenced(player)) {
			int phase;
			if ((phase = player.kind == 0 ? player.phaseTimer : getSetting(6)) % 3 < 2) {
				player.updateAnim();
			}
		} else {
			player.updateAnim();
		}
		tickActorFlags(11);
		Actor.runPhase(11);
		drawFrontObjects();
		tickActorFlags(12);
		Actor.runPhase(12);
	}

	static final void updateFrame() {
		clearLevelFlags();
		drawBackObjects();
		int unused = 0;
		drawLayers(1, 2);
		if (level > 0) {
			drawBanner();
			level--;
		}
	}

	static final int getScreenX(int index) {
		return pointX(index) - (SCREEN_WIDTH >> 1);
	}

	static final int getScreenY(int index, boolean clampIt) {
		int y = pointY(index) - 130;
		int blocked = 0;
		if (index < 2) {
			int b = stageIndex * 8 + index * 4;
			int a = cameraScale[b + 0];
			int c = cameraScale[b + 1];
			int d = cameraScale[b + 0];
			int e = cameraScale[b + 3];
			blocked = (a == 1) && (d == 1) && (c == 1) && (e == 1) ? 0 : 1;
		}
		if (clampIt && blocked == 0) {
			int offset;
			y = clamp((offset = y - scrollBase), 0, mapHeight - SCREEN_HEIGHT + 43);
		}
		return y;
	}

	private static void drawWrapped(int x, int y) {
		int left = x % 264;
		int top = y % 288;
		int right = (x + SCREEN_WIDTH) % 264;
		int bottom = (y + SCREEN_HEIGHT - 43) % 288;
		if (right > left) {
			if (bottom > top) {
				drawSegment(left, top, SCREEN_WIDTH, SCREEN_HEIGHT - 43, 0, 43);
				return;
			}
			drawSegment(left, top, SCREEN_WIDTH, (SCREEN_HEIGHT - 43) - bottom, 0, 43);
			drawSegment(left, 0, SCREEN_WIDTH, bottom, 0, (SCREEN_HEIGHT) - bottom);
			return;
		}
		if (bottom > top) {
			drawSegment(left, top, SCREEN_WIDTH - right, SCREEN_HEIGHT - 43, 0, 43);
			drawSegment(0, top, right, SCREEN_HEIGHT - 43, SCREEN_WIDTH - right, 43);
			return;
		}
		drawSegment(left, top, SCREEN_WIDTH - right, (SCREEN_HEIGHT - 43) - bottom, 0, 43);
		drawSegment(left, 0, SCREEN_WIDTH - right, bottom, 0, (SCREEN_HEIGHT) - bottom);
		drawSegment(0, top, right, (SCREEN_HEIGHT - 43) - bottom, SCREEN_WIDTH - right, 43);
		drawSegment(0, 0, right, bottom, SCREEN_WIDTH - right, (SCREEN_HEIGHT) - bottom);
	}

	private static void drawSegment(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		setClipForMap(graphics);
		graphics.drawImage(backImage, dstX - srcX, dstY - srcY, 0);
	}

	private static void clearLevelFlags() {
		for (int i = 0; i < 32; i++) {
			keyStates[i] = 0;
		}
	}

	private static void setFlag2(int bit, int row) {
		if (bit >= 32 || row >= 32 || bit < 0 || row < 0) {
			return;
		}
		keyStates[row] |= 1 << bit;
	}

	private static void markRect(int id, short[] rect) {
		int count = collisionGrid.length;
		for (int i = 0; i < count; i++) {
			if (Actor.rectsOverlap(rect, collisionGrid[i])) {
				keyBuffer[i] = (byte) id;
			}
		}
	}

	// pass 0 marks the covered tiles, any other pass draws the objects
	private static void drawObjects(int pass) {
		if (collisionGrid == null) {
			return;
		}
		if (isFlagSet(stageIndex)) {
			return;
		}
		int left = getScreenX(2);
		int top = getScreenY(2, true);
		int tileLeft = left / 24;
		int tileTop = top / 24;
		int tileRight = (left + SCREEN_WIDTH - 1) / 24;
		int tileBottom = (top + SCREEN_HEIGHT - 43 - 1) / 24;
		int count = collisionGrid.length;
		int unused = 0;
		int spriteNo = stageTilesets[stageIndex];
		Sprite sprite = animations[spriteNo];
		setClipForMap(graphics);
		for (int n = 0; n < count; n++) {
			short[] rect = collisionGrid[n];
			if (keyBuffer[n] == 1) {
				continue;
			}
			int rl = rect[0] / 24;
			int rt = rect[1] / 24;
			int rr = rect[2] / 24;
			int rb = rect[3] / 24;
			if (rl > tileRight || rr < tileLeft || rt > tileBottom || rb < tileTop) {
				continue;
			}
			int dx = rect[0] - left + 0;
			int dy = rect[1] - top + 43;
			short cw = mapTiles[n][0];
			short ch = mapTiles[n][1];
			int ox = rl % cw;
			int oy = rt % ch;
			short[] cells = collisionMap[n];
			int cx = 0;
			int cy = 0;
			for (int col = rl; col <= rr; col++) {
				int yy = dy;
				int rowOff = (col - ox) % cw;
				if (dx <= SCREEN_WIDTH && dx + 24 >= 0) {
					for (int row = rt; row <= rb; row++) {
						if (pass == 0) {
							setFlag2(col - tileLeft, row - tileTop);
						} else {
							short cell = cells[rowOff + ((row - oy) % ch) * cw];
							drawTileFrame(graphics, sprite, dx + 0, yy, cell & 0x3FFF, cell & 0x8000);
							yy += 24;
						}
					}
				}
				dx += 24;
			}
		}
	}

	private static void drawBackObjects() {
		drawObjects(0);
	}

	private static void drawFrontObjects() {
		drawObjects(1);
	}

	public static final void fillTiles(int id, int value, short[] rect) {
		int left = (rect[0] + 12) / 24;
		int top = (rect[1] + 12) / 24;
		int right = (rect[2] + 12) / 24;
		int bottom = (rect[3] + 12) / 24;
		short w = pathData[id][0];
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				setTile(id, value, col + row * w);
			}
		}
	}

	private static void setTile(int id, int value, int index) {
		animData[id][index] = (short) value;
	}

	private static void drawTileFrame(Graphics g, Sprite sprite, int x, int y, int tile, int flip) {
		int unused = 0;
		if (tile == -1) {
			return;
		}
		int t = tile;
		if (sprite.table != null) {
			int f;
			if (flip != 0) {
				f = 1;
				x += 24;
			} else {
				f = 0;
			}
			sprite.paint(g, t, x, y, f, 0, 0);
			return;
		}
		int f = 0;
		if (flip != 0) {
			f = 1;
		}
		sprite.paintFrame(g, t, x, y, f);
	}

	public static final void setClipForMap(Graphics g) {
		int top = 43;
		int height = SCREEN_HEIGHT - 43;
		if (isTitleScreen()) {
			top = 64;
			height = 240;
		}
		g.setClip(0, top, SCREEN_WIDTH, height);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static final Actor createActor(short[] params, int id) {
		Actor actor = spawnActor(params, id, 0, -1);
		Actor result = actor;
		actor.attrs |= 0x80000;
		return result;
	}

	public static final void removeActor(Actor actor, boolean release) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == actor) {
				releaseCell(actors[i].gridIndex, 1, actors[i].tileIndex());
				if (actor.isSolid()) {
					focusActor = null;
				}
				actor.stop();
				if (release) {
					actor.release();
					(actor).attrs &= -129;
				}
				removeObject(actors[i].slot);
				return;
			}
		}
	}

	public static final void removeActorNow(Actor actor) {
		removeActor(actor, true);
	}

	public static final boolean hasActorOfKind(short[] params) {
		for (int i = 0; i < effectCount; i++) {
			Actor actor;
			if ((actor = effects2[i]) != null && actor.kind == 8 && (actor.attrs & 0x20) != 0 && Actor.rectsOverlap(actor.params, params)) {
				return true;
			}
		}
		return false;
	}

	public static final Actor findActorById(int id) {
		if (player != null && player.id == id) {
			return player;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}

	public static final void clearActors(boolean clearPlayer) {
		while (actorCount > 0) {
			removeObject(0);
		}
		if (clearPlayer && player != null) {
			player.stop();
			player.release();
			player = null;
		}
		actorCount = 0;
		if (effects2 != null) {
			for (int i = 0; i < effects2.length; i++) {
				effects2[i] = null;
			}
		}
		effectCount = 0;
		focusActor = null;
	}

	public static final Sprite getSprite(int index, int group) {
		return sprites[index + spriteGroupOffsets[group - 2]];
	}

	private static void loadLevelEvents() {
		byte size;
		for (int i = 0; i < levelData2.length; i += size * 2) {
			size = levelData2[i++];
			int j = i + 0;
			short code;
			int type;
			if ((code = (short) ((levelData2[j] & 0xFF) + (levelData2[j + 1] << 8))) != 2001 && code != 2000 && code != 2002 && (type = Actor.getObjectProp(code, 2)) >= 0) {
				markLoaded(type, Actor.getObjectProp(code, 3));
			}
		}
	}

	private static void parseLevelData() {
		Actor.clearTimedEvents();
		Actor.clearGoals();
		Actor.clearEvents();
		coins2 = 0;
		enemyCount = 0;
		combo = 0;
		cursorCol = 0;
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;
		int i4 = 0;
		// first pass: handle event records and count object records
		while (i1 < levelData2.length) {
			byte size = levelData2[i1++];
			short[] record = recordBuffer;
			short code = (short) ((levelData2[i1++] & 0xFF) + (levelData2[i1++] << 8));
			record[0] = code;
			short c2 = code;
			if (code == 2001 || c2 == 2000 || c2 == 2002) {
				for (int k = 1; k < size; k++) {
					recordBuffer[k] = (short) ((levelData2[i1++] & 0xFF) + (levelData2[i1++] << 8));
				}
				if (c2 == 2001) {
					Actor.addTimedEvent(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[6], recordBuffer[1]);
				} else {
					if (c2 == 2000) {
						Actor.addGoal(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[1]);
					} else {
						if (c2 == 2002) {
							Actor.addEvent(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[1]);
						}
					}
				}
			} else {
				i2++;
				i3 += size;
				i1 += (size - 1) << 1;
				onEvent(c2);
				int type;
				if ((type = Actor.getObjectProp(c2, 5)) == 14) {
					i4++;
				}
			}
		}
		if (i4 > 0) {
			Actor.levelRefs = new short[i4];
			Actor.levelRefFlags = new byte[i4];
		}
		dirtyFlags = new byte[i2];
		levelStarts = new short[i2 + 1];
		effectIds = new short[i3];
		saveData = new byte[i2];
		keyTable = new short[i2];
		levelFlags = new long[i2];
		for (int k = 0; k < i2; k++) {
			levelFlags[k] = 0xFFFFFFFFFFFFFFFFL;
		}
		int i5 = 0;
		int i6 = 0;
		int i7 = 0;
		// second pass: copy the object records
		while (i5 < levelData2.length) {
			byte size = levelData2[i5++];
			short code;
			if ((code = (short) ((levelData2[i5++] & 0xFF) + (levelData2[i5++] << 8))) == 2001 || code == 2000 || code == 2002) {
				i5 += (size - 1) << 1;
			} else {
				levelStarts[i6] = (short) i7;
				effectIds[i7++] = (short) code;
				for (int k = 1; k < size; k++) {
					effectIds[i7++] = (short) ((levelData2[i5++] & 0xFF) + (levelData2[i5++] << 8));
				}
				keyTable[i6] = effectIds[levelStarts[i6] + 1];
				i6++;
			}
		}
		levelStarts[i6] = (short) i7;
	}

	private static void resetActorState() {
		focusActor = null;
		Actor.focusSlot = -1;
	}

	private static void spawnPlayer() {
		resetActorState();
		Actor.focusKind = -1;
		Actor.focusLocked = false;
		isDemo = player == null;
		int i1 = 0;
		int count = levelStarts.length - 1;
		for (int i = 0; i < count; i++) {
			short start = levelStarts[i];
			int size = levelStarts[i + 1] - levelStarts[i];
			short kind;
			if ((kind = effectIds[start + 0]) == 0 && isDemo) {
				player = new Actor(effectIds, size, start);
			}
		}
	}

	public static final boolean checkTile(byte[] data, int index, int flags) {
		if (flags >= 0 && (flags & 1 << currentStage - 1) == 0) {
			return false;
		}
		int type;
		if ((type = data[index] & 0xF) != 1) {
			return true;
		}
		return false;
	}

	public static final void clearAll() {
		clearActors(false);
	}

	public static final void saveStats() {
		setSetting(7, keyStates2[7], false);
		setSetting(1, keyStates2[1], false);
		setSetting(3, getSetting(7), false);
		flags = 0;
		slotCounts[11]++;
		System.arraycopy(slotCounts, 0, slotOffsets, 0, slotCounts.length);
	}

	public static final void restoreStats() {
		System.arraycopy(defaultStats, 0, keyStates2, 0, keyStates2.length);
		System.arraycopy(slotOffsets, 0, slotCounts, 0, slotCounts.length);
		expandNibbles(saveData, saveData.length);
		expandNibbles(flagBytes, flagBytes.length);
	}

	public static final void clearTileMap() {
		saveData = null;
		for (int i = 0; i < flagBytes.length; i++) {
			flagBytes[i] = 0;
		}
	}

	// copies the low nibble into the high nibble
	public static final void expandNibbles(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			int v = data[i] & 0xF;
			data[i] = (byte) (v << 4 | v);
		}
	}

	// copies the high nibble into the low nibble
	public static final void compressNibbles(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			int unused = 0;
			int v = (data[i] & 0xF0) >> 4;
			data[i] = (byte) (v << 4 | v);
		}
	}

	public static final int readPixelNibble(int value, int mask) {
		int index = value & 0xFFFFFF;
		int pixel;
		if ((value & 0x1000000) != 0) {
			pixel = saveData[index] & mask;
		} else {
			pixel = flagBytes[index] & mask;
		}
		if (mask == 240) {
			pixel >>= 4;
		}
		return pixel;
	}
}
