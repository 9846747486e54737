// Build step (run by Maven in generate-resources): writes the game's resource packs "/0".."/27"
// into the JAR root from the readable sources in src/main/data.
// Usage: java src/build/GenData.java src/main/data target/classes
import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Each generator reads its text sources from data and writes finished packs into out, two static
 * fields main sets before any generator runs; the checks they make throw IOException, which main
 * passes on, so a bad source stops the build.
 */
public class GenData {
   static File data, out;

   public static void main(String[] args) throws Exception {
      data = new File(args[0]);
      out = new File(args[1]);
      out.mkdirs();
      sprites();
      texts();
      levels();
      sounds();
   }

   // A pack as openArchive/seekEntry/readEntry read it: u16 entry count, u16 part count (1),
   // u16 first entry of the part (0), u32 absolute offset of each entry and of the end,
   // then each entry as one tag byte and its payload. A null or empty entry reads as null.
   static void writePack(String name, List<byte[]> entries) throws IOException {
      int n = entries.size();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      int[] offsets = new int[n + 1];
      // Entry payloads start after the 6-byte header and the n + 1 offsets; with 2 entries that is
      // 6 + 4 * 3 = 18, so a first entry of 5 bytes occupies 18..23 (tag included) and the second
      // starts at 24.
      int start = 6 + 4 * (n + 1);
      for (int i = 0; i < n; i++) {
         byte[] e = entries.get(i);
         // Each offset is recorded before the entry is written, so an entry that writes nothing
         // shares its offset with the next one and its span is empty.
         offsets[i] = start + body.size();
         if (e != null && e.length > 0) {
            body.write(0);
            body.write(e);
         }
      }
      // The offset after the last entry marks the end, so every entry's length is the difference
      // of two neighbouring offsets.
      offsets[n] = start + body.size();
      LittleEndian f = new LittleEndian();
      f.u16(n);
      f.u16(1);
      f.u16(0);
      for (int o : offsets) {
         f.u32(o);
      }
      f.write(body.toByteArray());
      Files.write(new File(out, name).toPath(), f.toByteArray());
   }

   /**
    * write(int) keeps only the low 8 bits, and u16 and u32 emit the low half first, so
    * u32(0x12345678) writes 78 56 34 12.
    */
   static class LittleEndian extends ByteArrayOutputStream {
      void u8(int v) { write(v & 0xff); }
      void u16(int v) { u8(v); u8(v >> 8); }
      void u32(int v) { u16(v); u16(v >> 16); }
   }

   static List<String> lines(String file) throws IOException {
      return Files.readAllLines(new File(data, file).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
   }

   // ---- sprites, fonts and tilesets: /0 .. /6 and /26 ----
   // Reads sprites.txt (its syntax is at its top) and writes each sheet as Sprite.load reads it.
   static void sprites() throws Exception {
      // Headless mode lets the AWT image and font code in Sheet.font run on a machine without a
      // display.
      System.setProperty("java.awt.headless", "true");
      Map<Integer, TreeMap<Integer, Sheet>> packs = new TreeMap<>();
      for (String line : lines("sprites.txt")) {
         String[] t = line.trim().split("\\s+");
         if (t[0].isEmpty() || t[0].startsWith("#")) {
            continue;
         }
         // The first word is "PACK/ENTRY". Sheets are grouped per pack and sorted by entry, so
         // each pack can be written entry by entry afterwards.
         int pack = Integer.parseInt(t[0].split("/")[0]);
         int entry = Integer.parseInt(t[0].split("/")[1]);
         TreeMap<Integer, Sheet> sheets = packs.computeIfAbsent(pack, k -> new TreeMap<>());
         Sheet s = sheets.get(entry);
         // frame and anim lines add to the sheet that an earlier line started for the same
         // PACK/ENTRY. Every other line starts a new sheet, and defining one twice stops the
         // build.
         if (t[1].equals("frame")) {
            s.set(s.frames, Integer.parseInt(t[2]), s.box(t, 3));
         } else if (t[1].equals("anim")) {
            List<Integer> steps = new ArrayList<>();
            // "anim I F1 F2 ... [time T]" shows each listed frame for T ticks (1 when absent):
            // "anim 1 4 5 time 2" stores {4, 2, 5, 2}. The word loop stops at "time", so its value
            // is not read as a frame.
            int ticks = Integer.parseInt(opt(t, "time", "1"));
            for (int i = 3; i < t.length && !t[i].equals("time"); i++) {
               steps.add(Integer.parseInt(t[i]));
               steps.add(ticks);
            }
            s.set(s.anims, Integer.parseInt(t[2]), steps.stream().mapToInt(Integer::intValue).toArray());
         } else {
            if (s != null) {
               throw new IOException("sprites.txt: " + t[0] + " defined twice");
            }
            sheets.put(entry, s = new Sheet());
            if (t[1].equals("font")) {
               s.font(t);
            } else if (t[1].equals("tiles")) {
               // "tiles COUNT #RRGGBB [pals K]" makes COUNT solid 24 x 24 modules with no frames
               // or animations. Even ones have the colour and odd ones have it darkened by one
               // eighth, so neighbouring tiles alternate. K tinted palettes, 3 by default.
               for (int i = 0; i < Integer.parseInt(t[2]); i++) {
                  s.module(24, 24, s.colour(tint(rgb(t[3]), i % 2)), null);
               }
               s.tints = Integer.parseInt(opt(t, "pals", "3"));
            } else {
               // Here the line has no kind word: t[1..3] are W H #RRGGBB of a box. MODULES
               // identical boxes are made from them, and colour() gives them one shared colour
               // index.
               int modules = Integer.parseInt(opt(t, "modules", "1"));
               for (int i = 1; i < modules; i++) {
                  s.box(t, 1);
               }
               // The last box is kept as the frame part, so every frame uses its offset. With
               // modules 2 and frames 3, frame f shows module f % 2, that is 0, 1, 0. The sheet is
               // new, so its modules are numbered from 0, which f % modules relies on.
               int[] part = s.box(t, 1);
               for (int f = 0; f < Integer.parseInt(opt(t, "frames", "1")); f++) {
                  s.frames.add(new int[]{f % modules, part[1], part[2]});
               }
               int steps = Integer.parseInt(opt(t, "animlen", "1"));
               // Animation a repeats frame a % (frame count) for ANIMLEN steps of TIME ticks each.
               // With 3 anims over 2 frames they show frames 0, 1 and 0.
               for (int a = 0; a < Integer.parseInt(opt(t, "anims", "1")); a++) {
                  int[] anim = new int[steps * 2];
                  for (int i = 0; i < anim.length; i += 2) {
                     anim[i] = a % s.frames.size();
                     anim[i + 1] = Integer.parseInt(opt(t, "time", "1"));
                  }
                  s.anims.add(anim);
               }
               // Placeholders get one palette by default and tiles get 3. A font sets no count, so
               // it keeps only the palettes its colour pairs added.
               s.tints = Integer.parseInt(opt(t, "pals", "1"));
            }
         }
      }
      for (Map.Entry<Integer, TreeMap<Integer, Sheet>> p : packs.entrySet()) {
         List<byte[]> entries = new ArrayList<>();
         // Entries must run from 0 without gaps up to the highest one used, because a pack
         // addresses its entries by position.
         for (int e = 0; e <= p.getValue().lastKey(); e++) {
            if (!p.getValue().containsKey(e)) {
               throw new IOException("sprites.txt: no line for " + p.getKey() + "/" + e);
            }
            entries.add(p.getValue().get(e).bytes());
         }
         writePack("" + p.getKey(), entries);
      }
   }

   static String opt(String[] t, String key, String otherwise) {
      int i = Arrays.asList(t).indexOf(key);
      return i < 0 ? otherwise : t[i + 1];
   }

   static int rgb(String hex) {
      // The first character (the '#') is dropped and the rest is read as hex, so "#FF8000" gives
      // 0xFF8000.
      return Integer.parseInt(hex.substring(1), 16);
   }

   // Palette k of a placeholder: the colour darkened by k eighths.
   static int tint(int rgb, int k) {
      int out = 0;
      for (int shift = 0; shift < 24; shift += 8) {
         // Each 8-bit channel is scaled by (8 - k) / 8 with integer division. For 0x808080 and k =
         // 1 each channel becomes 128 * 7 / 8 = 112, giving 0x707070; k = 0 returns the colour
         // unchanged.
         out |= ((rgb >> shift & 255) * (8 - k) / 8) << shift;
      }
      return out;
   }

   // One sheet in the making: modules (w, h, colour index or -1 with pixels), frames (module, dx, dy, ...),
   // animations (frame, ticks, ...) and palettes (ARGB, colour 0 transparent): a font's own, or `tints` tinted
   // copies of the sheet's colours.
   static class Sheet {
      List<int[]> modules = new ArrayList<>();
      List<byte[]> pixels = new ArrayList<>();
      List<int[]> frames = new ArrayList<>();
      List<int[]> anims = new ArrayList<>();
      List<int[]> palettes = new ArrayList<>();
      /**
       * Index 0 is taken from the start, so the first real colour gets index 1. bytes() leaves
       * palette slot 0 at 0, the transparent entry.
       */
      List<Integer> colours = new ArrayList<>(List.of(0));
      int tints;

      int colour(int rgb) {
         if (!colours.contains(rgb)) {
            colours.add(rgb);
         }
         return colours.indexOf(rgb);
      }

      /**
       * A fill module has fill >= 0 and no pixels. A pixel module passes -1 and its w * h bytes,
       * which bytes() marks with 255.
       */
      int module(int w, int h, int fill, byte[] px) {
         modules.add(new int[]{w, h, fill});
         pixels.add(px);
         return modules.size() - 1;
      }

      // "W H #RRGGBB [at DX DY]" from t[i]: a new box module and its frame part (default: bottom centre).
      int[] box(String[] t, int i) {
         int w = Integer.parseInt(t[i]);
         int h = Integer.parseInt(t[i + 1]);
         int m = module(w, h, colour(rgb(t[i + 2])), null);
         // "at" is looked up on the whole line, not from word i, so all boxes on one line share
         // one offset.
         int at = Arrays.asList(t).indexOf("at");
         // Without "at" the part's top-left corner is (-w / 2, -h), which puts the box's bottom
         // centre on the anchor: a 20 x 40 box gets (-10, -40).
         return at < 0 ? new int[]{m, -w / 2, -h} : new int[]{m, Integer.parseInt(t[at + 1]), Integer.parseInt(t[at + 2])};
      }

      void set(List<int[]> list, int i, int[] value) {
         // Indices may come in any order. Gaps become empty arrays, which bytes() writes as a
         // frame of no parts or an animation of no steps.
         while (list.size() <= i) {
            list.add(new int[0]);
         }
         list.set(i, value);
      }

      // "font CHARS HEIGHT #fill/#outline ...": glyph i = CHARS[i] ("ascii" = bytes 32..126), drawn from a bold
      // sans-serif whose letters and digits fit HEIGHT - 2 rows, with a 1-pixel outline; one palette per colour pair.
      void font(String[] t) {
         String chars = t[2];
         if (chars.equals("ascii")) {
            StringBuilder b = new StringBuilder();
            for (char c = 32; c < 127; c++) {
               b.append(c);
            }
            chars = b.toString();
         }
         int height = Integer.parseInt(t[3]);
         // A 64 x 96 scratch image: each glyph is drawn white on black, and a pixel counts as ink
         // when its low (blue) byte is above 127. Antialiasing is off, so the ink test sees hard
         // edges.
         java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
         java.awt.Graphics2D g = img.createGraphics();
         g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
         int top = 0;
         // Sizes are tried from twice the height downward until the ink of every letter and digit
         // spans at most HEIGHT - 2 rows. If nothing down to size 5 fits, top stays 0 and size 5
         // remains set.
         for (int size = 2 * height; size > 4; size--) {
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size));
            // ink collects the topmost and bottom-most ink rows over all measured glyphs, starting
            // from values that any ink row replaces.
            int[] ink = {96, -1};
            for (char c : chars.replaceAll("[^0-9A-Za-z]", "").toCharArray()) {
               g.setColor(java.awt.Color.BLACK);
               g.fillRect(0, 0, 64, 96);
               g.setColor(java.awt.Color.WHITE);
               g.drawString("" + c, 8, 48);
               for (int y = 0; y < 96; y++) {
                  for (int x = 0; x < 64; x++) {
                     if ((img.getRGB(x, y) & 0xFF) > 127) {
                        ink[0] = Math.min(ink[0], y);
                        ink[1] = Math.max(ink[1], y);
                     }
                  }
               }
            }
            // Rows ink[0]..ink[1] are ink[1] - ink[0] + 1 rows, plus one outline row above and one
            // below. For height 12, rows 20..29 give 29 - 20 + 3 = 12, so that size is accepted.
            if (ink[1] - ink[0] + 3 <= height) {
               top = ink[0];
               break;
            }
         }
         for (char c : chars.toCharArray()) {
            // The width is the font's advance for c plus one outline column on each side, measured
            // with the font the size search left set.
            int w = g.getFontMetrics().charWidth(c) + 2;
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, 64, 96);
            g.setColor(java.awt.Color.WHITE);
            // The glyph is drawn 1 px right of the measuring position, at baseline 57 - top, so
            // the topmost ink row lands on image row 9. Output pixel (x, y) is centred on image (x
            // + 8, y + 8), so ink starts at output row 1 and row 0 is left for the outline.
            g.drawString("" + c, 9, 48 - top + 1 + 8);
            byte[] px = new byte[w * height];
            for (int y = 0; y < height; y++) {
               for (int x = 0; x < w; x++) {
                  for (int d = 0; d < 9; d++) {
                     if ((img.getRGB(x + 7 + d % 3, y + 7 + d / 3) & 0xFF) > 127) {
                        // In the 3 x 3 neighbourhood, d = 4 is the centre. Ink there makes the
                        // pixel 1 (fill), and ink only around it makes it 2 (outline). A 1 is
                        // never lowered to 2, so the order of d does not matter.
                        px[y * w + x] = (byte) (d == 4 ? 1 : px[y * w + x] == 1 ? 1 : 2);
                     }
                  }
               }
            }
            module(w, height, -1, px);
         }
         for (int i = 4; i < t.length; i++) {
            String[] pair = t[i].split("/");
            // Each "#fill/#outline" pair becomes an opaque palette {transparent, fill, outline},
            // matching pixel values 0, 1 and 2.
            palettes.add(new int[]{0, 0xFF000000 | rgb(pair[0]), 0xFF000000 | rgb(pair[1])});
         }
      }

      byte[] bytes() {
         // Tinted palettes are added only when the sheet is written, so they cover every colour
         // its lines added. Palette k darkens all of them by k eighths and keeps slot 0 at 0.
         for (int k = 0; k < tints; k++) {
            int[] pal = new int[colours.size()];
            for (int c = 1; c < pal.length; c++) {
               pal[c] = 0xFF000000 | tint(colours.get(c), k);
            }
            palettes.add(pal);
         }
         LittleEndian f = new LittleEndian();
         f.u16(modules.size());
         for (int[] m : modules) {
            f.u16(m[0]);
            f.u16(m[1]);
         }
         f.u16(frames.size());
         for (int[] parts : frames) {
            // Frame parts are stored as (module, dx, dy) triples, so the part count is length / 3.
            // Negative offsets go out as two's-complement u16.
            f.u16(parts.length / 3);
            for (int v : parts) {
               f.u16(v);
            }
         }
         f.u16(anims.size());
         for (int[] steps : anims) {
            f.u16(steps.length / 2);
            for (int i = 0; i < steps.length; i += 2) {
               f.u16(steps[i]);
               f.u8(steps[i + 1]);
            }
         }
         f.u8(palettes.size());
         // One palette length is written for the whole sheet, taken from the first palette, so
         // every palette is read with that many colours.
         f.u8(palettes.get(0).length);
         for (int[] pal : palettes) {
            for (int c : pal) {
               f.u32(c);
            }
         }
         for (int i = 0; i < modules.size(); i++) {
            // Each module gets one byte: its fill colour index, or 255 followed by its w * h pixel
            // bytes row by row.
            f.u8(pixels.get(i) == null ? modules.get(i)[2] : 255);
            if (pixels.get(i) != null) {
               f.write(pixels.get(i), 0, pixels.get(i).length);
            }
         }
         return f.toByteArray();
      }
   }

   // ---- texts: /18 ----
   // texts.txt (syntax at its top): "[set N]" starts entry N (0, 1, then the stages 1..8 in 2..9), "ITEM = TEXT" fills
   // it, items left out are empty. An entry is a string table: s32 count, count x s32 end offset, the bytes (LE).
   static void texts() throws Exception {
      List<List<byte[]>> sets = new ArrayList<>();
      for (String line : lines("texts.txt")) {
         // Each "[set N]" starts a new table, and its N must equal the number of tables before it,
         // so sets come as 0, 1, 2 with no gaps.
         if (line.startsWith("[set ")) {
            sets.add(new ArrayList<>());
            if (sets.size() - 1 != Integer.parseInt(line.substring(5, line.indexOf(']')))) {
               throw new IOException("texts.txt: sets must come in order: " + line);
            }
         } else if (!line.startsWith("#") && line.contains(" = ")) {
            List<byte[]> set = sets.get(sets.size() - 1);
            // The number before " = " is the item index in the current set. Skipped items become
            // empty texts, and a later line for the same item replaces the earlier one.
            int item = Integer.parseInt(line.substring(0, line.indexOf(" = ")).trim());
            while (set.size() <= item) {
               set.add(new byte[0]);
            }
            set.set(item, unescape(line.substring(line.indexOf(" = ") + 3)));
         }
      }
      // Text 61 of set 0 must be exactly the 95 characters 32..126 in order. Any other length, or
      // any byte out of place, stops the build.
      byte[] chars = sets.get(0).get(61);
      for (int i = 0; i < 95; i++) {
         if (chars.length != 95 || chars[i] != 32 + i) {
            throw new IOException("texts.txt: text 61 must be the characters 32..126");
         }
      }
      List<byte[]> entries = new ArrayList<>();
      for (List<byte[]> set : sets) {
         LittleEndian table = new LittleEndian();
         // Each table holds the item count, then each item's end offset as a running total, then
         // the texts back to back. Texts "ab", "" and "c" give count 3, ends 2, 2, 3 and the bytes
         // "abc".
         table.u32(set.size());
         int end = 0;
         for (byte[] text : set) {
            table.u32(end += text.length);
         }
         for (byte[] text : set) {
            table.write(text);
         }
         entries.add(table.toByteArray());
      }
      writePack("18", entries);
   }

   // "\n" is a line break (byte 10), "\x" is x.
   static byte[] unescape(String text) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // A backslash as the last character has nothing after it and is kept as is.
         if (c == '\\' && i + 1 < text.length()) {
            c = text.charAt(++i) == 'n' ? '\n' : text.charAt(i);
         }
         b.append(c);
      }
      // ISO-8859-1 turns each char into one byte, so table offsets and the text 61 check count
      // characters.
      return b.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
   }

   // ---- stages: /7 .. /14 ----
   // stageN.txt (syntax at its top) -> pack /(6 + N), as loadMap, parseLevelData, parseCinematics and parseLevelTables
   // read it: entries 0..11 four map layers (per layer: tile bytes; u16 w, u16 h, u8 n, n x s16 palette; flag
   // bytes), 12 the object records, 13 the cinematics, 14 the foreground patterns (big-endian).
   static void levels() throws Exception {
      // Stages 1..8 are read from stage1.txt..stage8.txt and written to packs 7..14.
      for (int stage = 1; stage <= 8; stage++) {
         List<String> map = new ArrayList<>();
         Map<Character, int[]> legend = new HashMap<>();
         LittleEndian records = new LittleEndian();
         Patch scenes = new Patch();
         ByteArrayOutputStream frontBytes = new ByteArrayOutputStream();
         DataOutputStream fronts = new DataOutputStream(frontBytes);
         // sceneCount and frontCount become the leading count bytes of entries 13 and 14. segAt
         // and keyAt are the positions of the count bytes that later segment and key lines raise.
         int sceneCount = 0, frontCount = 0, segAt = 0, keyAt = 0;
         String mode = "";
         for (String line : lines("stage" + stage + ".txt")) {
            String[] t = line.trim().split("\\s+");
            // The mode check comes before the comment test, so every line between "map" and
            // "objects" is a map row, even a blank one or one starting with '#' (a wall).
            if (line.equals("map") || line.equals("objects")) {
               mode = line;
            } else if (mode.equals("map")) {
               map.add(line);
            } else if (t[0].isEmpty() || t[0].startsWith("#")) {
               continue;
            } else if (t[0].equals("record")) {
               int[] v = ints(t, 1);
               // A record line is one object record: a byte with its word count, then the words as
               // u16. These records follow the map's objects in entry 12.
               records.u8(v.length);
               for (int w : v) {
                  records.u16(w);
               }
            } else if (t[0].equals("front")) {
               int[] v = ints(t, 1);
               frontCount++;
               // Front patterns are big-endian (DataOutputStream). Values 0 and 1, and any from 6
               // on, are 16-bit; values 2..5 are single bytes.
               fronts.writeShort(v[0]);
               fronts.writeShort(v[1]);
               for (int i = 2; i < v.length; i++) {
                  if (i < 6) {
                     fronts.writeByte(v[i]);
                  } else {
                     fronts.writeShort(v[i]);
                  }
               }
            } else if (t[0].equals("cinematic")) {
               sceneCount++;
               // A cinematic starts with its id (u16), a segment count byte that each following
               // segment line raises, and a zero u16.
               scenes.u16(ints(t, 1)[0]);
               segAt = scenes.size();
               scenes.u8(0);
               scenes.u16(0);
            } else if (t[0].equals("segment")) {
               int[] v = ints(t, 1);
               // Each segment raises its cinematic's count byte. It then writes its type, a zero
               // byte, a u16 argument for type 2 only, and a key count that its key lines raise.
               scenes.add(segAt, 1);
               scenes.u8(v[0]);
               scenes.u8(0);
               if (v[0] == 2) {
                  scenes.u16(v[1]);
               }
               keyAt = scenes.size();
               scenes.u16(0);
            } else if (t[0].equals("key")) {
               // "key T op args; op args" is one keyframe at time T. "key 10 22 3; 11 1 2" writes
               // u16 10, the op count byte 2, op 22 with byte 3, and op 11 with u16 1 and u16 2.
               // The first chunk's op starts at word 1, after the time.
               String[] ops = line.trim().substring(4).split(";");
               int[] first = ints(ops[0].trim().split("\\s+"), 0);
               scenes.add(keyAt, 1);
               scenes.u16(first[0]);
               scenes.u8(ops.length);
               for (int i = 0; i < ops.length; i++) {
                  int[] op = ints(ops[i].trim().split("\\s+"), i == 0 ? 1 : 0);
                  op(scenes, op);
               }
            } else if (mode.equals("objects")) {
               // In the objects section, "C CLASS WORDS..." maps the map character C to an object
               // class and its class parameters.
               legend.put(t[0].charAt(0), ints(t, 1));
            }
         }
         int w = map.get(0).length(), h = map.size();
         byte[][] layers = new byte[4][w * h];
         LittleEndian objects = new LittleEndian();
         int players = 0, id = 0;
         for (int r = 0; r < h; r++) {
            if (map.get(r).length() != w || w < 10 || h < 11) {
               throw new IOException("stage" + stage + ".txt: the map must be at least 10 x 11 with rows of equal length");
            }
            for (int c = 0; c < w; c++) {
               char ch = map.get(r).charAt(c);
               // Layer 3 is collision (1 where solid). Layer 2 holds tile graphics: 3 for '=', and
               // for '#' 2 under another '#' and 1 otherwise. Layer 1 marks the '*' tiles.
               boolean solid = ch == '#' || ch == '=';
               boolean below = r > 0 && map.get(r - 1).charAt(c) == '#';
               layers[3][c + r * w] = (byte) (solid ? 1 : 0);
               layers[2][c + r * w] = (byte) (ch == '=' ? 3 : ch == '#' ? (below ? 2 : 1) : 0);
               layers[1][c + r * w] = (byte) (ch == '*' ? 1 : 0);
               // Any character other than '#', '=', '.' and '*' places an object, and its tile
               // stays empty in every layer.
               if (!solid && ch != '.' && ch != '*') {
                  int[] o = legend.get(ch);
                  if (o == null) {
                     throw new IOException("stage" + stage + ".txt: no legend line for " + ch);
                  }
                  players += o[0] == 0 ? 1 : 0;
                  // The record words are class, a running id from 1, the x and y of the tile's
                  // bottom centre, then the rest of the legend line, hence o.length + 3. Legend "C
                  // 2 5" at column 2, row 5 gives 2, id, 60, 144, 5.
                  objects.u8(o.length + 3);
                  objects.u16(o[0]);
                  objects.u16(++id);
                  objects.u16(c * 24 + 12);
                  objects.u16(r * 24 + 24);
                  for (int i = 1; i < o.length; i++) {
                     objects.u16(o[i]);
                  }
               }
            }
         }
         if (players != 1) {
            throw new IOException("stage" + stage + ".txt: needs exactly one player");
         }
         objects.write(records.toByteArray());
         // the far background (layer 0, wraps): 11 x 11 tiles, tile 0 above tile 1
         int bw = Math.min(11, w);
         // w is at least 10, so the background is 10 or 11 tiles wide. i / bw is the row, so rows
         // 0..7 hold tile 0 and rows 8..10 tile 1.
         for (int i = 0; i < bw * 11; i++) {
            layers[0][i] = (byte) (i / bw < 8 ? 0 : 1);
         }
         List<byte[]> pack = new ArrayList<>();
         // Four layer() calls fill entries 0..11, three per layer. The palette value -1 goes out
         // as the u16 0xFFFF.
         layer(pack, bw, 11, new int[]{0, 1}, Arrays.copyOf(layers[0], bw * 11));
         layer(pack, w, h, new int[]{-1, 8}, layers[1]);
         layer(pack, w, h, new int[]{-1, 0, 1, 2}, layers[2]);
         layer(pack, w, h, new int[]{-1, 6}, layers[3]);
         pack.add(objects.toByteArray());
         byte[] sceneBytes = scenes.toByteArray();
         byte[] entry13 = new byte[sceneBytes.length + 1];
         entry13[0] = (byte) sceneCount;
         System.arraycopy(sceneBytes, 0, entry13, 1, sceneBytes.length);
         pack.add(entry13);
         byte[] entry14 = new byte[frontBytes.size() + 1];
         entry14[0] = (byte) frontCount;
         System.arraycopy(frontBytes.toByteArray(), 0, entry14, 1, frontBytes.size());
         pack.add(entry14);
         writePack("" + (6 + stage), pack);
      }
   }

   // The integers of t from t[from] up to the first word that is not one (the rest is a comment).
   static int[] ints(String[] t, int from) {
      int n = from;
      // A word counts as an integer when it is an optional minus sign and digits. For "record 1 2
      // x 3", ints(t, 1) gives {1, 2}.
      while (n < t.length && t[n].matches("-?\\d+")) {
         n++;
      }
      int[] v = new int[n - from];
      for (int i = from; i < n; i++) {
         v[i - from] = Integer.parseInt(t[i]);
      }
      return v;
   }

   static void layer(List<byte[]> pack, int w, int h, int[] palette, byte[] tiles) {
      LittleEndian head = new LittleEndian();
      head.u16(w);
      head.u16(h);
      head.u8(palette.length);
      for (int p : palette) {
         head.u16(p);
      }
      // Each layer adds three entries: its tiles, its header, then w * h zero flag bytes.
      pack.add(tiles);
      pack.add(head.toByteArray());
      pack.add(new byte[w * h]);
   }

   // Argument bytes of script commands 100..118 (GameCanvas2.commandSizes).
   static final int[] COMMAND_BYTES = {4, 4, 4, 4, 4, 2, 2, 2, 2, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2};

   // One cinematic op v[0] with its arguments v[1..], sized as parseCinematics skips them.
   static void op(LittleEndian b, int[] v) throws IOException {
      int op = v[0], start = b.size();
      b.u8(op);
      for (int i = 1; i < v.length; i++) {
         // Argument widths: ops 22, 32 and 42 take bytes; op 13 takes a byte, then u16s; ops 23,
         // 24, 43 and 44 take u32s; all other ops take u16s.
         if (op == 22 || op == 32 || op == 42 || op == 13 && i == 1) {
            b.u8(v[i]);
         } else if (op == 23 || op == 24 || op == 43 || op == 44) {
            b.u32(v[i]);
         } else {
            b.u16(v[i]);
         }
      }
      // Ops 34..36 expect 4, 6 and 8 bytes, and ops 37..39 expect 2, 4 and 6. Op 13 with three
      // arguments writes 1 + 2 + 2 = 5 bytes, as required.
      int want = op >= 100 ? COMMAND_BYTES[op - 100] : switch (op) {
         case 11, 12, 21, 31, 41, 23, 24, 43, 44 -> 4;
         case 13 -> 5;
         case 22, 32, 42 -> 1;
         case 34, 35, 36 -> 2 * (op - 32);
         case 37, 38, 39 -> 2 * (op - 36);
         default -> 0;
      };
      if (b.size() - start - 1 != want) {
         throw new IOException("cinematic op " + op + " takes " + want + " bytes of arguments");
      }
   }

   // A little-endian buffer whose count bytes can be raised after they are written.
   static class Patch extends LittleEndian {
      void add(int at, int n) {
         // buf is ByteArrayOutputStream's own array. Only the byte at `at` changes, so a u16 count
         // is raised in its low byte.
         buf[at] += n;
      }
   }

   // ---- sounds: /27 ----
   // sounds.txt (syntax at its top): one line per entry, written as a format-0 MIDI file (96 ticks a beat).
   static void sounds() throws Exception {
      // There are 24 slots, all starting null. A slot that no line fills is written as an empty
      // entry.
      List<byte[]> entries = new ArrayList<>(Collections.nCopies(24, (byte[]) null));
      for (String line : lines("sounds.txt")) {
         String[] t = line.trim().split("\\s+");
         if (t[0].isEmpty() || t[0].startsWith("#")) {
            continue;
         }
         // A line is "ENTRY TICKS NOTE...": every note lasts TICKS ticks, and 0 is a rest of TICKS
         // ticks that adds to the next delta.
         int[] v = ints(t, 0);
         ByteArrayOutputStream track = new ByteArrayOutputStream();
         int rest = 0;
         for (int i = 2; i < v.length; i++) {
            if (v[i] == 0) {
               rest += v[1];
            } else if (rest > 127 || v[1] > 127) {
               throw new IOException("sounds.txt: notes and rests must be shorter than 128 ticks: " + line);
            } else {
               // Each note is a note-on (0x90, velocity 100) after the rests, then a note-off
               // (0x80) TICKS later. "3 48 60 0 62" gives: 0 on 60, 48 off 60, 48 on 62, 48 off
               // 62, then 0 and end of track.
               track.write(new byte[]{(byte) rest, (byte) 0x90, (byte) v[i], 100, (byte) v[1], (byte) 0x80, (byte) v[i], 0});
               rest = 0;
            }
         }
         // A trailing rest becomes the delta of the End of Track event (FF 2F 00), capped at 127.
         track.write(new byte[]{(byte) Math.min(rest, 127), (byte) 0xFF, 0x2F, 0});
         ByteArrayOutputStream file = new ByteArrayOutputStream();
         DataOutputStream midi = new DataOutputStream(file);
         midi.writeBytes("MThd");
         // Header chunk: length 6, format 0, one track, 96 ticks per quarter note. The track chunk
         // follows with its byte length.
         midi.writeInt(6);
         midi.writeShort(0);
         midi.writeShort(1);
         midi.writeShort(96);
         midi.writeBytes("MTrk");
         midi.writeInt(track.size());
         track.writeTo(midi);
         entries.set(v[0], file.toByteArray());
      }
      writePack("27", entries);
   }
}
