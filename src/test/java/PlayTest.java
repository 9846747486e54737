import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Dialogue skipping (the right soft key) and the ending after stage 8, through states and keys. */
public class PlayTest {
   private static final int RIGHT = -4, FIRE = -5, SKIP = -7;
   private MidletHarness h;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int playerX() throws Exception {
      Object p = h.get("GameCanvas2", "player");
      // Looks only in the player's own class, not its superclasses.
      java.lang.reflect.Field f = p.getClass().getDeclaredField("x");
      f.setAccessible(true);
      return f.getInt(p);
   }

   private void awaitPlay() throws Exception {
      h.await("stage loaded", 30000, () -> {
         // The last loading command waits for a key, so FIRE is sent while state 9 lasts.
         if (h.state() == 9) {
            h.key(FIRE);
         }
         return h.state() == 10;
      });
   }

   @Test
   public void newGameOpensWithDialogueThatTheRightSoftKeySkips() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      h.await("sound question", 60000, () -> h.state() == 19);
      h.key(FIRE);
      h.await("title", 20000, () -> h.state() == 3);
      h.key(FIRE);
      h.await("main menu", 10000, () -> h.state() == 6);
      h.key(FIRE); // New game
      h.await("difficulty", 5000, () -> h.state() == 22);
      h.key(FIRE);
      awaitPlay();
      h.await("the opening dialogue, skippable", 5000,
            () -> h.get("GameCanvas2", "shownText") != null && (Boolean) h.get("GameCanvas2", "cinematicSkippable"));
      int x = playerX();
      // During the scene a held RIGHT must not move the player.
      h.key(RIGHT);
      assertEquals("the scene holds the player", x, playerX());
      h.key(SKIP);
      h.await("skipped", 3000, () -> h.get("GameCanvas2", "shownText") == null);
      h.hold(RIGHT, 500);
      assertEquals(10, h.state());
      assertTrue("play resumed", playerX() > x);
   }

   @Test
   public void theEndingOnNormalUnlocksHardThenResultsScoresCreditsAndMenu() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      h.await("sound question", 60000, () -> h.state() == 19);
      // Setting paused directly stops ticks without pauseApp. The 150 ms sleep lets the current
      // tick end before startStage runs on the test thread.
      h.set("GameCanvas2", "paused", true);
      Thread.sleep(150);
      // Slot 2 is the Normal difficulty.
      h.set("GameCanvas2", "currentSlot", 2);
      h.call(h.current(), "startStage", 7);
      h.set("GameCanvas2", "paused", false);
      awaitPlay();
      List<Integer> seen = new ArrayList<Integer>();
      Thread watch = new Thread(() -> {
         try {
            // Records each state change, polled every 2 ms, until the menu, state 6, is reached.
            while (seen.isEmpty() || seen.get(seen.size() - 1) != 6) {
               int s = h.state();
               if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                  seen.add(s);
               }
               Thread.sleep(2);
            }
         } catch (Exception e) {
            // the test fails on the sequence
         }
      });
      watch.start();
      h.await("stage 8's exit reached: the ending", 20000, () -> {
         if (h.state() == 10) {
            h.key(SKIP); // the opening dialogue
            h.set("GameCanvas2", "paused", true);
            Thread.sleep(150);
            Object p = h.get("GameCanvas2", "player");
            java.lang.reflect.Field f = p.getClass().getDeclaredField("x");
            f.setAccessible(true);
            // Places the player at x = 58 * 24 + 12 = 1404, where stage 8's exit is reached.
            f.setInt(p, 58 * 24 + 12);
            h.set("GameCanvas2", "paused", false);
         }
         return h.state() == 14;
      });
      h.await("back on the menu", 40000, () -> {
         // No key is sent in states 14 or 9, so taps land only on the screens that wait for one.
         if (h.state() != 14 && h.state() != 9) {
            h.key(FIRE);
         }
         return h.state() == 6;
      });
      watch.join(1000);
      // State 14 comes between each of the screens.
      assertEquals(Arrays.asList(10, 14, 13, 14, 24, 14, 7, 14, 20, 14, 9, 6), seen);
      byte[] save = h.rms.openRecordStore("Shrek3", false).getRecord(1);
      // Bit 8 is difficulty 3.
      assertTrue("Hard unlocked", (save[139] & 8) != 0);
      // s[147] is stage index 8, where bit 4 means difficulty 2.
      assertTrue("stage 8 done on Normal", (save[139 + 8] & 4) != 0 && save[136] == 2);
   }
}
