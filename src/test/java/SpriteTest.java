/*
 * Exercises the game's Sprite class through reflection on the running MIDlet, using the fonts and
 * sheets the game itself loaded. Each test starts a fresh MIDlet, waits for loading to end and
 * takes the first font. The tests cover number substitution in text width, line wrapping, mirrored
 * frame bounds, and whether the main menu's rows appear at the expected pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sprite through the running game: its fonts and sheets as the game loaded them from the packs. */
public class SpriteTest {
   private MidletHarness h;
   private Object font;

   @Before
   public void start() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      // The test treats a state past 1 that is not 9 as the end of menu loading.
      h.await("menu loading done", 30000, () -> h.state() > 1 && h.state() != 9);
      font = fonts()[0];
   }

   @After
   public void tearDown() throws Exception {
      h.stop();
   }

   private Object[] fonts() throws Exception {
      return (Object[]) h.get("GameCanvas2", "fonts");
   }

   private int width(String s) throws Exception {
      // The cast to Object passes the byte array as the single varargs element.
      return (Integer) h.call(font, "getTextWidth", (Object) s.getBytes("ISO-8859-1"));
   }

   @Test
   public void textWithANumberWrapsIntoTheLinesTheBoxAllows() throws Exception {
      // Number parameter 0 becomes 12345, so each "%0" measures as "12345", as the next assertion
      // checks.
      h.call(font, "setNumberParam", 12345, 0);
      byte[] text = "Coins %0 of %0".getBytes("ISO-8859-1");
      assertEquals(width("Coins 12345 of 12345"), width("Coins %0 of %0"));
      // The box fits "Coins 12345 of" but not the full text, so wrapping at this width gives 2
      // lines, while the full width gives 1.
      int box = width("Coins 12345 of");
      int[] breaks = (int[]) h.get("Sprite", "lineBreaks");
      assertEquals(2, h.call(font, "wrapText", text, 0, text.length - 1, box, breaks));
      assertEquals(1, h.call(font, "wrapText", text, 0, text.length - 1, width("Coins 12345 of 12345"), breaks));
      Graphics g = Image.createImage(240, 304).getGraphics();
      // With the box width the call reports 2 lines. Changing either of the last two arguments to
      // 1 makes it report 1.
      assertEquals(2, h.call(font, "drawTextWrapped", g, text, 120, 10, 17, box, 0, -1));
      assertEquals(1, h.call(font, "drawTextWrapped", g, text, 120, 10, 17, box, 0, 1));
      assertEquals(1, h.call(font, "drawTextWrapped", g, text, 120, 10, 17, box, 1, -1));
   }

   @Test
   public void mirroredFrameBoundsAreReflectedAboutTheOrigin() throws Exception {
      Object sheet = ((Object[]) h.get("GameCanvas2", "sprites"))[0];
      int[] plain = new int[4];
      int[] mirrored = new int[4];
      h.call(sheet, "getFrameRect", plain, 1, 100, 50, 0, 0, 0);
      h.call(sheet, "getFrameRect", mirrored, 1, 100, 50, 1, 0, 0);
      // Bounds are scaled by 256, so 200 << 8 is twice x = 100. Mirroring maps left to 51200 -
      // right and right to 51200 - left. For example, 20000..30000 becomes 21200..31200 while y
      // stays unchanged. An off-centre frame keeps the check meaningful.
      assertTrue("frame 1 is off-centre", plain[0] + plain[2] != 200 << 8);
      assertArrayEquals(new int[]{(200 << 8) - plain[2], plain[1], (200 << 8) - plain[0], plain[3]}, mirrored);
   }

   @Test
   public void mainMenuIsReachedFromTheStartWithItsRowsDrawn() throws Exception {
      h.await("sound question", 60000, () -> h.state() == 19);
      h.key(-5);
      h.await("title", 20000, () -> h.state() == 3);
      h.key(-5);
      h.await("main menu", 20000, () -> h.state() == 6);
      Thread.sleep(500);
      h.pause();
      int[] rows = (int[]) h.get("GameCanvas2", "commandTable");
      assertArrayEquals(new int[]{65538, 65537, 65539, 65547, 65540, 65541, 65542, 65543, 65544}, rows);
      Image screen = Image.createImage(240, 304);
      // The test forces a full repaint and paints into its own 240x304 image, so it can read the
      // pixels back.
      h.set("GameCanvas2", "fullRepaint", true);
      h.call(h.current(), "paint", screen.getGraphics());
      int[] flags = (int[]) h.get("GameCanvas2", "itemFlags");
      int y = h.getInt("GameCanvas2", "endY");
      for (int i = 0; i < rows.length; i++) {
         // Only rows without flag bit 2 are drawn and advance y by 19 from endY. Each row's ink
         // must span its text width centred on x = 120, within 4 px. For example, a width of 60
         // gives columns 90..150.
         if ((flags[i] & 2) == 0) {
            int w = width(new String((byte[]) h.call(h.current(), "getLevelBytes", rows[i]), "ISO-8859-1"));
            int[] ink = inkColumns(screen, y);
            assertTrue("row " + i + " text " + rows[i] + " drawn", w > 0 && Math.abs(ink[0] - (120 - w / 2)) <= 4 && Math.abs(ink[1] - (120 + w / 2)) <= 4);
            y += 19;
         }
      }
   }

   /** First and last column with text fill (white or yellow) in the row of text starting at y. */
   private static int[] inkColumns(Image screen, int y) {
      int[] px = new int[240 * 15];
      screen.getRGB(px, 0, 240, 0, y, 240, 15);
      // The start values {240, -1} survive a band with no ink, so the row's assertion fails.
      int[] ink = {240, -1};
      for (int i = 0; i < px.length; i++) {
         // The index modulo 240 gives the column within the 15-pixel-high band.
         if ((px[i] & 0xFFFFFF) == 0xFFFFFF || (px[i] & 0xFFFFFF) == 0xFFE040) {
            ink[0] = Math.min(ink[0], i % 240);
            ink[1] = Math.max(ink[1], i % 240);
         }
      }
      return ink;
   }
}
