import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: modules (pixel rectangles) grouped into frames, frames sequenced into
 * animations, several palettes with a per-palette image cache, and a bitmap font (glyph i =
 * module i, looked up through charMap). Texts are byte[] (one byte per character) with
 * parameter slots filled by the static setters. See notes/sprite.md.
 * Compile-level skeleton: the bodies are still to be written.
 */
final class Sprite {

   // ------------------------------------------------------------------------
   // Static text state
   // ------------------------------------------------------------------------

   /** Scratch array wrapText() writes the line-break positions into (callers pass it back in). */
   static int[] lineBreaks = new int[128];

   // ------------------------------------------------------------------------
   // Fields the game reads or writes
   // ------------------------------------------------------------------------

   /** Byte-to-glyph map for text drawing (charMap[b & 0xFF]); bounds-checked, null = identity. */
   byte[] charMap;

   /** Line advance of the font in pixels (set by prepare() to the glyph height; the game adds extra spacing with +=). */
   int lineHeight;

   /** Extra advance for the space character (font 0 = 1, font 1 = 0); no reader in the game. */
   int spacing;

   /** Pixels added between adjacent glyphs (font 0 = -1); no reader in the game. */
   int charGap;

   /** When true, module images missing from the cache are built and kept on demand while drawing. */
   boolean lazyCache;

   /** Frame-part data; non-null exactly when the sprite has frames (tiles are then drawn as frames, else as modules). */
   short[] table;

   // ------------------------------------------------------------------------
   // Construction, loading and memory
   // ------------------------------------------------------------------------

   /** Creates an empty sprite; load() fills it. */
   Sprite() {
   }

   /** Parses sprite data (modules, frames, animations, palettes, module pixels) from data[offset..]. */
   void load(byte[] data, int offset) {
   }

   /** Same as load(data, offset), then makes palette the current palette. */
   void load(byte[] data, int offset, int palette) {
   }

   /** Builds the images of modules firstModule..lastModule (-1 = last module) in palette pal; copyPal >= 0 would share that palette's images (always -1). */
   void buildCache(int pal, int firstModule, int lastModule, int copyPal) {
   }

   /** Same as buildCache(pal, firstModule, -1, -1), skipping modules already cached or without raw data (only use: P4:693, meaning unsure). */
   void buildCache(int pal, int firstModule) {
   }

   /** Builds the cached image of one module (tile) in palette pal. */
   void cacheModule(int pal, int module) {
   }

   /** Ends a batch of cacheModule() calls; must NOT drop the raw data. */
   void finishCache() {
   }

   /** Drops the raw module pixel data; afterwards only cached (palette, module) images can be drawn. */
   void freeData() {
   }

   /** Drops all cached module images, keeps the raw data. */
   void clear() {
   }

   /** Computes derived font metrics (glyph height, lineHeight); harmless on non-fonts, keeps raw data. */
   void prepare() {
   }

   /** Unresolved 2-int hint (module remap or cache hint, see sprite.md section 5); may stay a no-op. */
   void setModule(int a, int b) {
   }

   /** Unresolved 2-int hint, called as setMode(15, -1) before a level loads (drop lazy images?); may stay a no-op. */
   void setMode(int a, int b) {
   }

   /** Unresolved 2-int hint, called as setRange(0, 7) on the HUD sheet (cache range?); may stay a no-op. */
   void setRange(int a, int b) {
   }

   // ------------------------------------------------------------------------
   // Palette
   // ------------------------------------------------------------------------

   /** Makes pal the palette used by all later draws of this sprite (ignore out-of-range values). */
   void setPalette(int pal) {
   }

   // ------------------------------------------------------------------------
   // Drawing graphics
   // ------------------------------------------------------------------------

   /** Draws frame `frame` with its origin at (x, y); flags bit 0 = FLIP_X about the origin; hx, hy extra offset (always 0). */
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
   }

   /** Draws frame `aframe` of animation `anim` at (x, y), applying that animation frame's offset and flags. */
   void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
   }

   /** Draws module `module` with its top-left at (x, y); FLIP_X mirrors in place; hx, hy extra offset (always 0). */
   void drawModule(Graphics g, int module, int x, int y, int flags, int hx, int hy) {
   }

   // ------------------------------------------------------------------------
   // Geometry
   // ------------------------------------------------------------------------

   /** Writes left, top, right, bottom (each << 8) of frame `frame` drawn at (x, y) with flags into rc[0..3]. */
   void getFrameRect(int[] rc, int frame, int x, int y, int flags, int hx, int hy) {
   }

   /** Writes left, top, right, bottom (each << 8) of frame `aframe` of animation `anim` drawn at (x, y) into rc[0..3]. */
   void getAnimFrameRect(int[] rc, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
   }

   /** Returns the number of frames in animation anim. */
   int getFrameCount(int anim) {
      return 0;
   }

   // ------------------------------------------------------------------------
   // Text
   // ------------------------------------------------------------------------

   /** Returns the height of one text line of glyphs (without extra line spacing). */
   int getHeight() {
      return 0;
   }

   /** Draws one line of text (parameters substituted) at (x, y) with a Graphics anchor (0 = TOP|LEFT). */
   void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
   }

   /** Word-wraps text to width, draws lines firstLine.. (maxLines, -1 = all) anchored at (x, y) (anchor & 0xFF); returns the number of lines drawn. */
   int drawTextWrapped(Graphics g, byte[] text, int x, int y, int anchor, int width, int firstLine, int maxLines) {
      return 0;
   }

   /** Returns the pixel width of a single-line text with parameters substituted (null = 0). */
   int getTextWidth(byte[] text) {
      return 0;
   }

   /** Returns the character count of a text (text.length, null = 0). */
   int getTextLength(byte[] text) {
      return text == null ? 0 : text.length;
   }

   /** Wraps text[first..last] (inclusive) to width pixels, writes the break positions into breaks, returns the line count. */
   int wrapText(byte[] text, int first, int last, int width, int[] breaks) {
      return 0;
   }

   /** Sets text parameter slot `slot` to the decimal ASCII digits of value (shared by all fonts). */
   static void setNumberParam(int value, int slot) {
   }

   /** Sets text parameter slot `slot` to text textId (GameCanvas2.getLevelBytes); textId < 0 or a missing text empties it. */
   static void setTextParam(int textId, int slot) {
   }
}
