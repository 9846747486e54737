import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (pixel rectangles) placed into frames, frames sequenced into
 * animations (each frame shown for a number of ticks), several palettes with a per-palette
 * image cache, and a bitmap font (glyph i = module i, looked up through charMap). Texts are
 * byte[] (one byte per character): "%0".."%5" stand for the parameter slots filled by the
 * static setters, byte 10 breaks a line.
 *
 * Data (little-endian, as the packs):
 *   u16 modules, per module u16 w, u16 h;
 *   u16 frames, per frame u16 parts, per part u16 module, s16 dx, s16 dy (box top-left from the origin);
 *   u16 anims, per anim u16 length, per step u16 frame, u8 ticks;
 *   u8 palettes, u8 colours, palettes * colours u32 ARGB;
 *   per module u8 fill: a colour index that fills the whole module, or 255 followed by w*h colour indices.
 */
final class Sprite {

   /** Scratch array wrapText() writes line start/end pairs into (callers pass it back in). */
   static int[] lineBreaks = new int[512];

   /** Text parameter slots 0..5, shared by all fonts. */
   private static byte[][] params = new byte[6][];

   /** Read position while loading. */
   private static int at;

   /** Byte-to-glyph map for text drawing (charMap[b & 0xFF]); bytes past its end are skipped, null = identity. */
   byte[] charMap;

   /** Line advance of the font in pixels (set by prepare() to the glyph height; the game adds extra spacing with +=). */
   int lineHeight;

   /** Extra advance for the space character (font 0 = 1, font 1 = 0). */
   int spacing;

   /** Pixels added between adjacent glyphs (font 0 = -1). */
   int charGap;

   /** When true, module images missing from the cache are built and kept on demand while drawing. */
   boolean lazyCache;

   /** Frames: table[f] = {module, dx, dy, ...}; null when the sheet has no frames (tiles are then drawn as modules). */
   short[][] table;

   private short[] widths;
   private short[] heights;
   private short[][] anims;
   private int[][] palettes;
   private byte[][] pixels;
   private Image[][] cache;
   private int palette;

   Sprite() {
   }

   private static int u8(byte[] d) {
      return d[at++] & 0xFF;
   }

   private static int u16(byte[] d) {
      return u8(d) | u8(d) << 8;
   }

   /** Parses the sheet (see the class comment) from data[offset..]. */
   void load(byte[] data, int offset) {
      at = offset;
      int n = u16(data);
      widths = new short[n];
      heights = new short[n];
      for (int m = 0; m < n; m++) {
         widths[m] = (short) u16(data);
         heights[m] = (short) u16(data);
      }
      int frames = u16(data);
      table = frames == 0 ? null : new short[frames][];
      for (int f = 0; f < frames; f++) {
         short[] parts = table[f] = new short[u16(data) * 3];
         for (int i = 0; i < parts.length; i++) {
            parts[i] = (short) u16(data);
         }
      }
      anims = new short[u16(data)][];
      for (int a = 0; a < anims.length; a++) {
         short[] steps = anims[a] = new short[u16(data) * 2];
         for (int i = 0; i < steps.length; i += 2) {
            steps[i] = (short) u16(data);
            steps[i + 1] = (short) u8(data);
         }
      }
      palettes = new int[u8(data)][u8(data)];
      for (int p = 0; p < palettes.length; p++) {
         for (int c = 0; c < palettes[p].length; c++) {
            palettes[p][c] = u16(data) | u16(data) << 16;
         }
      }
      pixels = new byte[n][];
      for (int m = 0; m < n; m++) {
         int fill = u8(data);
         pixels[m] = fill != 255 ? new byte[]{(byte) fill} : new byte[widths[m] * heights[m]];
         if (fill == 255) {
            System.arraycopy(data, at, pixels[m], 0, pixels[m].length);
            at += pixels[m].length;
         }
      }
      cache = new Image[palettes.length][];
   }

   /** Same as load(data, offset), then makes palette the current palette. */
   void load(byte[] data, int offset, int palette) {
      load(data, offset);
      setPalette(palette);
   }

   /** Builds the images of modules first..last (-1 = the last module) in palette pal; copyPal is unused (always -1). */
   void buildCache(int pal, int first, int last, int copyPal) {
      if (last < 0 || last >= widths.length) {
         last = widths.length - 1;
      }
      for (int m = first; m <= last; m++) {
         cacheModule(pal, m);
      }
   }

   /** Builds the images of modules first.. (to the last module) in palette pal. */
   void buildCache(int pal, int first) {
      buildCache(pal, first, -1, -1);
   }

   /** Cache hint: builds the images of modules 0..last in palette pal (the HUD sheet before a stage). */
   void setRange(int pal, int last) {
      if (last >= 0) {
         buildCache(pal, 0, last, -1);
      }
   }

   /** Cache hint: builds the image of module m in palette pal. */
   void setModule(int pal, int m) {
      cacheModule(pal, m);
   }

   /**
    * Drops the cached images of the palettes in mask (bit p = palette p; a lazy sheet builds them again
    * when drawn), then makes pal the current palette (-1 keeps it).
    */
   void setMode(int mask, int pal) {
      for (int p = 0; p < cache.length; p++) {
         if ((mask & 1 << p) != 0) {
            cache[p] = null;
         }
      }
      setPalette(pal);
   }

   /** Builds (once) and returns the image of module m in palette pal; null past the last module or without raw data. */
   Image cacheModule(int pal, int m) {
      if (m >= widths.length) {
         return null;
      }
      if (cache[pal] == null) {
         cache[pal] = new Image[widths.length];
      }
      if (cache[pal][m] == null && pixels != null) {
         cache[pal][m] = Image.createRGBImage(argb(m, pal), widths[m], heights[m], true);
      }
      return cache[pal][m];
   }

   /** Ends a batch of cacheModule() calls; keeps the raw data (tiles not cached are still drawn from it). */
   void finishCache() {
   }

   /** Drops the raw module pixels; afterwards only cached (palette, module) images can be drawn. */
   void freeData() {
      pixels = null;
   }

   /** Drops all cached module images, keeps the raw data. */
   void clear() {
      cache = new Image[palettes.length][];
   }

   /** Sets the line advance to the glyph height (the game adjusts it afterwards). */
   void prepare() {
      lineHeight = getHeight();
   }

   /** Makes pal the palette of all later draws (-1 keeps the current one). */
   void setPalette(int pal) {
      if (pal >= 0) {
         palette = pal;
      }
   }

   /** The colours of module m in palette pal. */
   private int[] argb(int m, int pal) {
      byte[] px = pixels[m];
      int[] colours = palettes[pal];
      int[] out = new int[widths[m] * heights[m]];
      for (int i = 0; i < out.length; i++) {
         out[i] = colours[px[px.length == 1 ? 0 : i] & 0xFF];
      }
      return out;
   }

   /**
    * Draws module m with its top-left at (x + hx, y + hy); flags bit 0 mirrors it in place. Without a cached
    * image it is drawn from the raw data (a one-colour module as a rectangle), and kept if lazyCache.
    */
   void drawModule(Graphics g, int m, int x, int y, int flags, int hx, int hy) {
      Image img = cache[palette] != null ? cache[palette][m] : null;
      if (img == null && pixels != null && pixels[m].length == 1) {
         int c = palettes[palette][pixels[m][0] & 0xFF];
         if ((c >>> 24) != 0) {
            g.setColor(c);
            g.fillRect(x + hx, y + hy, widths[m], heights[m]);
         }
         return;
      }
      if (img == null && pixels != null) {
         img = lazyCache ? cacheModule(palette, m) : Image.createRGBImage(argb(m, palette), widths[m], heights[m], true);
      }
      if (img != null) {
         g.drawRegion(img, 0, 0, widths[m], heights[m], (flags & 1) != 0 ? 2 : 0, x + hx, y + hy, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Draws frame f with its origin at (x + hx, y + hy); flags bit 0 mirrors it about the origin. */
   void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
      short[] parts = table[f];
      for (int i = 0; i < parts.length; i += 3) {
         int m = parts[i];
         int dx = (flags & 1) != 0 ? -parts[i + 1] - widths[m] : parts[i + 1];
         drawModule(g, m, x + hx + dx, y + hy + parts[i + 2], flags, 0, 0);
      }
   }

   /** Draws step aframe of animation anim at (x, y). */
   void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
      drawFrame(g, anims[anim][aframe * 2], x, y, flags, hx, hy);
   }

   /** Writes left, top, right, bottom (each << 8) of frame f drawn at (x, y) with flags into rc[0..3]. */
   void getFrameRect(int[] rc, int f, int x, int y, int flags, int hx, int hy) {
      x += hx;
      y += hy;
      int l = x, t = y, r = x, b = y;
      short[] parts = table[f];
      for (int i = 0; i < parts.length; i += 3) {
         int m = parts[i];
         int w = widths[m];
         int left = x + ((flags & 1) != 0 ? -parts[i + 1] - w : parts[i + 1]);
         int top = y + parts[i + 2];
         int h = heights[m];
         if (i == 0) {
            l = left;
            t = top;
            r = left + w;
            b = top + h;
         }
         l = Math.min(l, left);
         t = Math.min(t, top);
         r = Math.max(r, left + w);
         b = Math.max(b, top + h);
      }
      rc[0] = l << 8;
      rc[1] = t << 8;
      rc[2] = r << 8;
      rc[3] = b << 8;
   }

   /** Writes the rectangle (each side << 8) of step aframe of animation anim drawn at (x, y) into rc[0..3]. */
   void getAnimFrameRect(int[] rc, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
      getFrameRect(rc, anims[anim][aframe * 2], x, y, flags, hx, hy);
   }

   /** Returns the number of steps in animation anim. */
   int getFrameCount(int anim) {
      return anims[anim].length / 2;
   }

   /** Returns how many game ticks step aframe of animation anim lasts. */
   int getFrameTime(int anim, int aframe) {
      return anims[anim][aframe * 2 + 1];
   }

   // ------------------------------------------------------------------------
   // Text
   // ------------------------------------------------------------------------

   /** Returns the height of one line of glyphs (without the extra line spacing). */
   int getHeight() {
      return heights.length > 0 ? heights[0] : 0;
   }

   /** The glyph of byte c, or -1 if it has none. */
   private int glyph(int c) {
      c &= 0xFF;
      if (charMap != null) {
         c = c < charMap.length ? charMap[c] & 0xFF : -1;
      }
      return c < widths.length ? c : -1;
   }

   /** The pen advance of byte c; a space only advances. */
   private int advance(int c) {
      int m = glyph(c);
      return m < 0 ? 0 : widths[m] + charGap + (c == ' ' ? spacing : 0);
   }

   private int width(byte[] s, int start, int end) {
      int w = 0;
      for (int i = start; i < end; i++) {
         w += advance(s[i]);
      }
      return w;
   }

   /** text[first..last] with the parameter slots "%0".."%5" substituted. */
   private static byte[] expand(byte[] text, int first, int last) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = first; i <= last; i++) {
         int slot = i < last && text[i] == '%' ? text[i + 1] - '0' : -1;
         if (slot >= 0 && slot < params.length) {
            if (params[slot] != null) {
               out.write(params[slot], 0, params[slot].length);
            }
            i++;
         } else {
            out.write(text[i]);
         }
      }
      return out.toByteArray();
   }

   /** Draws s[start..end) as one line at (x, y), its left end at x. */
   private void drawLine(Graphics g, byte[] s, int start, int end, int x, int y) {
      for (int i = start; i < end; i++) {
         int m = glyph(s[i]);
         if (s[i] != ' ' && m >= 0) {
            drawModule(g, m, x, y, 0, 0, 0);
         }
         x += advance(s[i]);
      }
   }

   /** Moves x by the horizontal anchor (HCENTER 1, RIGHT 8) for a line w pixels wide. */
   private static int alignX(int x, int anchor, int w) {
      return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
   }

   /** Moves y by the vertical anchor (VCENTER 2, BOTTOM 32) for a block h pixels high. */
   private static int alignY(int y, int anchor, int h) {
      return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
   }

   /** Draws one line of text (parameters substituted) at (x, y) with a Graphics anchor (0 = TOP|LEFT). */
   void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
      if (text != null) {
         byte[] s = expand(text, 0, text.length - 1);
         drawLine(g, s, 0, s.length, alignX(x, anchor, width(s, 0, s.length)), alignY(y, anchor, getHeight()));
      }
   }

   /**
    * Word-wraps text to width, draws lines firstLine.. (at most maxLines, -1 = all) anchored at (x, y)
    * (anchor & 0xFF; the vertical anchor places the whole block); returns the number of lines drawn.
    */
   int drawTextWrapped(Graphics g, byte[] text, int x, int y, int anchor, int width, int firstLine, int maxLines) {
      if (text == null) {
         return 0;
      }
      byte[] s = expand(text, 0, text.length - 1);
      int count = wrap(s, width, lineBreaks) - firstLine;
      if (maxLines >= 0 && maxLines < count) {
         count = maxLines;
      }
      y = alignY(y, anchor & 0xFF, (count - 1) * lineHeight + getHeight());
      for (int i = 0; i < count; i++) {
         int start = lineBreaks[(firstLine + i) * 2];
         int end = lineBreaks[(firstLine + i) * 2 + 1];
         drawLine(g, s, start, end, alignX(x, anchor, width(s, start, end)), y + i * lineHeight);
      }
      return Math.max(count, 0);
   }

   /** Returns the pixel width of a single-line text with parameters substituted (null = 0). */
   int getTextWidth(byte[] text) {
      if (text == null) {
         return 0;
      }
      byte[] s = expand(text, 0, text.length - 1);
      return width(s, 0, s.length);
   }

   /** Returns the character count of a text (null = 0). */
   int getTextLength(byte[] text) {
      return text == null ? 0 : text.length;
   }

   /** Wraps text[first..last] to width pixels, writes each line's start and end into breaks, returns the line count. */
   int wrapText(byte[] text, int first, int last, int width, int[] breaks) {
      return text == null ? 0 : wrap(expand(text, first, last), width, breaks);
   }

   /**
    * Breaks s into lines no wider than width: at a byte 10, else at the last space that fits,
    * else between characters (an empty text has none). Line i is s[breaks[2i]..breaks[2i+1]). Returns the line count.
    */
   private int wrap(byte[] s, int width, int[] breaks) {
      int lines = 0;
      int start = 0;
      while (start < s.length) {
         int end = start;
         int cut = -1;
         int w = 0;
         while (end < s.length && s[end] != '\n' && (w + advance(s[end]) <= width || end == start)) {
            if (s[end] == ' ') {
               cut = end;
            }
            w += advance(s[end++]);
         }
         int next = end;
         if (end < s.length && (s[end] == '\n' || s[end] == ' ')) {
            next = end + 1;
         } else if (end < s.length && cut > start) {
            end = cut;
            next = cut + 1;
         }
         breaks[lines * 2] = start;
         breaks[lines * 2 + 1] = end;
         lines++;
         start = next;
      }
      return lines;
   }

   /** Sets text parameter slot `slot` to the decimal digits of value. */
   static void setNumberParam(int value, int slot) {
      params[slot] = Integer.toString(value).getBytes();
   }

   /** Sets text parameter slot `slot` to text textId (GameCanvas2.getLevelBytes); textId < 0 or a missing text empties it. */
   static void setTextParam(int textId, int slot) {
      params[slot] = textId < 0 ? null : GameCanvas2.getLevelBytes(textId);
   }
}
