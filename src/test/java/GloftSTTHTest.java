/*
 * Starts the MIDlet and checks its first state and loop control: state 1 must be reached by a
 * GameCanvas2 with stateTicks counting, pause must set paused and freeze the count, and resume
 * must clear paused and let it grow again.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game as the MIDlet starts it: the real GloftSTTH in MicroEmulator, its states and its loop. */
public class GloftSTTHTest {
   private MidletHarness h;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int ticks() throws Exception {
      return h.getInt("GameCanvas2", "stateTicks");
   }

   @Test
   public void startEntersFirstStateAndPauseStopsTheLoopUntilStartApp() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      h.await("state 1 entered", 10000, () -> h.state() == 1 && ticks() > 0);
      assertEquals("GameCanvas2", h.current().getClass().getName());

      h.pause();
      assertTrue((Boolean) h.get("GameCanvas2", "paused"));
      // 200 ms for a tick in progress to finish before the count is sampled.
      Thread.sleep(200);
      int paused = ticks();
      Thread.sleep(400);
      assertEquals("no tick while paused", paused, ticks());

      h.resume();
      h.await("loop runs again", 5000, () -> ticks() > paused);
      assertFalse((Boolean) h.get("GameCanvas2", "paused"));
   }
}
