// Build step (run by Maven in generate-resources): writes the game's resource packs "/0".."/27"
// into the JAR root from the readable sources in src/main/data.
// Usage: java src/build/GenData.java src/main/data target/classes
import java.io.*;
import java.nio.file.*;
import java.util.*;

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
      int start = 6 + 4 * (n + 1);
      for (int i = 0; i < n; i++) {
         byte[] e = entries.get(i);
         offsets[i] = start + body.size();
         if (e != null && e.length > 0) {
            body.write(0);
            body.write(e);
         }
      }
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

   static class LittleEndian extends ByteArrayOutputStream {
      void u8(int v) { write(v & 0xff); }
      void u16(int v) { u8(v); u8(v >> 8); }
      void u32(int v) { u16(v); u16(v >> 16); }
   }

   static List<String> lines(String file) throws IOException {
      return Files.readAllLines(new File(data, file).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
   }

   // ---- sprites, fonts and tilesets: /0 .. /6 and /26 (Sprite issue) ----
   static void sprites() throws Exception {
   }

   // ---- texts: /18 (data issue) ----
   static void texts() throws Exception {
   }

   // ---- stages: /7 .. /14 (data issue) ----
   static void levels() throws Exception {
   }

   // ---- sounds: /27 (data issue) ----
   static void sounds() throws Exception {
   }
}
