/*
 * Drives the game from its start to the promotion screen and back. Promo-N attributes are copied
 * from pom.xml into the emulator's JAD properties, and every emulator message text is recorded, so
 * the test can see which address the game requests. It then checks that the NEW badge is gone and
 * the visit is saved in the "Shrek3" store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.util.JadProperties;

/** Main menu "More games": the promotion screen lists the manifest's Promo-N entries and requests the chosen address. */
public class PromotionTest {
   private MidletHarness h;
   private volatile String requested;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private String screen() {
      // String.valueOf turns a null class name into the text "null", so equals never throws once
      // the MIDlet is destroyed.
      return String.valueOf(h.current() == null ? null : h.current().getClass().getName());
   }

   @Test
   public void moreGamesRequestsTheChosenAddressAndReturnsToTheMenu() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      // Started by class name there is no manifest: give the app the pom's Promo-N attributes.
      JadProperties jad = (JadProperties) field(Common.class, "jad").get(MIDletBridge.getMicroEmulator());
      List<String> urls = new ArrayList<String>();
      // Greedy groups split at the last comma: "<Promo-1>Name,addr<" gives Promo-1, "Name" and
      // "addr". Only one-digit indices match.
      Matcher m = Pattern.compile("<(Promo-\\d)>([^<]*),([^<]*)<").matcher(new String(Files.readAllBytes(Paths.get("pom.xml"))));
      while (m.find()) {
         jad.getMainAttributes().putValue(m.group(1), m.group(2) + "," + m.group(3));
         urls.add(m.group(3).trim());
      }
      // Two entries are needed, since the test moves down once and expects urls.get(1).
      assertTrue(urls.size() >= 2);
      // The latest message wins. The field is volatile because await reads it from the test
      // thread.
      Message.addListener((level, title, text, t) -> requested = text);

      h.await("sound question", 20000, () -> h.state() == 19);
      h.key(-5);
      h.await("title", 20000, () -> h.state() == 3);
      h.key(-5);
      h.await("main menu", 10000, () -> h.state() == 6);
      assertNotNull("NEW badge", h.get("GameCanvas2", "newBadge"));
      // The loop stops once the highlighted command is 65547. It is capped at nine presses, so a
      // missing entry leaves the later await to fail.
      for (int i = 0; i < 9 && ((int[]) h.get("GameCanvas2", "commandTable"))[h.getInt("GameCanvas2", "commandCursor")] != 65547; i++) {
         h.key(-2);
      }
      h.key(-5);
      // The test waits until the screen reads keys, so the presses below are not lost.
      h.await("promotion screen, its keys detected", 5000,
            () -> screen().equals("GameCanvas") && h.getInt("GameCore", "active") != 0 && h.getInt("GameCanvas", "keyUp") != 0x1869F);

      h.key(-2);
      h.key(-5);
      h.await("address requested", 5000, () -> requested != null && requested.endsWith(" " + urls.get(1)));

      h.key(-7);
      h.await("back on the menu", 5000, () -> screen().equals("GameCanvas2") && h.state() == 6);
      assertNull("badge gone", h.get("GameCanvas2", "newBadge"));
      // The in-memory store outlives the game's threads, so the saved record can be read after the
      // menu returns.
      assertEquals("visit saved", 1, h.rms.openRecordStore("Shrek3", false).getRecord(1)[138]);
   }

   private static Field field(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }
}
