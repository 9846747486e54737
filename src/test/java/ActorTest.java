/*
 * Plays stage 1 through MidletHarness and checks coins and the extra life, jump height, spawning
 * and despawning by distance, enemy damage, death and checkpoints, and the stage exit. Each test
 * calls play to reach live play, then moves the player by writing its x and y, presses keys, and
 * polls fields read by reflection until a condition holds. Changes to game state go through
 * frozen, which holds the loop around them, and the tests write straight into the settings array
 * they read, expecting the game to see it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Actor through the running game: stage 1 with its objects where entry 12 puts them, played with keys. */
public class ActorTest {
   /**
    * Key codes as the harness takes them; SKIP has the value MenuTest calls RSOFT.
    */
   private static final int UP = -1, RIGHT = -4, FIRE = -5, SKIP = -7;
   private static final int COIN = 2, ENEMY = 19;
   private MidletHarness h;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private interface Step {
      void run() throws Exception;
   }

   /**
    * Entries the tests use: [0] coins toward the next life, [3] health, [5] lives, [6] the cheat
    * field set to -1 for invulnerability, [7] full health.
    */
   private int[] settings() throws Exception {
      return (int[]) h.get("GameCanvas2", "settings");
   }

   /** Results counters: [7] coins, [8] enemies, [9] items. */
   private int[] counts() throws Exception {
      return (int[]) h.get("GameCanvas2", "levelStats");
   }

   private Object player() throws Exception {
      return h.get("GameCanvas2", "player");
   }

   /**
    * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
    * is not found; setAccessible opens private fields for reading and writing.
    */
   private static Field field(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static Object get(Object o, String name) throws Exception {
      return field(o, name).get(o);
   }

   private static int i(Object o, String name) throws Exception {
      return ((Number) get(o, name)).intValue();
   }

   /**
    * A slot counts as running while its tick is 0 or more; false only when every slot is negative.
    */
   private boolean cinematic() throws Exception {
      for (short t : (short[]) h.get("GameCanvas2", "cinematicTicks")) {
         if (t >= 0) {
            return true;
         }
      }
      return false;
   }

   /** Runs a step with the game loop held (GameCanvas2.paused), between two ticks. */
   private void frozen(Step step) throws Exception {
      h.set("GameCanvas2", "paused", true);
      Thread.sleep(150);
      step.run();
      h.set("GameCanvas2", "paused", false);
   }

   private void skipCinematics() throws Exception {
      // The condition itself taps SKIP, so each evaluation during a cinematic sends another skip
      // until no slot runs.
      h.await("cinematic skipped", 10000, () -> {
         if (cinematic()) {
            h.key(SKIP);
         }
         return !cinematic();
      });
   }

   /** From the start-up into stage `stage` on difficulty 1..3, past its loading screen and opening cinematic. */
   private void play(int stage, int difficulty) throws Exception {
      h = MidletHarness.start("GloftSTTH");
      // State 19, the sound question, is where the test takes over: with the loop held it sets the
      // difficulty slot and calls startStage directly, skipping the menus.
      h.await("sound question", 60000, () -> h.state() == 19);
      frozen(() -> {
         h.set("GameCanvas2", "currentSlot", difficulty);
         h.call(h.current(), "startStage", stage);
      });
      awaitPlay();
      skipCinematics();
   }

   private void awaitPlay() throws Exception {
      h.await("stage loaded", 30000, () -> {
         // The loading screen (state 9) waits for a key, so FIRE is tapped on each check until
         // play (state 10) begins.
         if (h.state() == 9) {
            h.key(FIRE);
         }
         return h.state() == 10;
      });
   }

   private void moveTo(int x, int y) throws Exception {
      // Both coordinates change in one held step, so no tick sees the new x with the old y.
      frozen(() -> {
         field(player(), "x").setInt(player(), x);
         field(player(), "y").setInt(player(), y);
      });
   }

   /** The spawned level objects of a class (2 coin, 6 piece, 19 enemy) between x0 and x1: one of them, or null; n[0] = how many. */
   private Object spawned(int type, int x0, int x1, int[] n) throws Exception {
      // Walks the actors from actorCount - 1 down to 0 with x0 inclusive and x1 exclusive, so the
      // actor returned is the match with the lowest index: matches at 4 and 1 give index 1 and
      // n[0] = 2.
      Object[] actors = (Object[]) h.get("GameCanvas2", "actors");
      Object one = null;
      n[0] = 0;
      for (int k = h.getInt("GameCanvas2", "actorCount") - 1; k >= 0; k--) {
         if (i(actors[k], "type") == type && i(actors[k], "x") >= x0 && i(actors[k], "x") < x1) {
            one = actors[k];
            n[0]++;
         }
      }
      return one;
   }

   private int spawned(int type, int x0, int x1) throws Exception {
      int[] n = new int[1];
      spawned(type, x0, x1, n);
      return n[0];
   }

   /** Steps up to an enemy and attacks it once it is in view. */
   private void attack(Object enemy) throws Exception {
      moveTo(i(enemy, "x") - 24, 216);
      h.await("enemy in view", 3000, () -> i(enemy, "priority") <= 1);
      frozen(() -> {
         // Re-aligned while held, since the enemy may have moved during the wait.
         field(player(), "x").setInt(player(), i(enemy, "x") - 24);
         h.press(FIRE);
         Thread.sleep(50); // FIRE is down before the game runs again, not lost between two ticks
      });
      Thread.sleep(250);
      h.release(FIRE);
   }

   @Test
   public void walkJumpAndCoinsInStageOneWithTheExtraLifeEffectPlayedOnce() throws Exception {
      play(0, 1);
      int lives = settings()[5];
      // One coin short of 100, so the first coin taken is the 100th.
      frozen(() -> settings()[0] = 99);
      h.press(RIGHT);
      h.await("the 100th coin: an extra-life effect", 5000, () -> h.getInt("Actor", "activeCount") == 2);
      Object oneUp = ((Object[]) h.get("Actor", "activeList"))[0];
      h.await("the rest of the coins taken", 5000, () -> counts()[7] == 3);
      h.release(RIGHT);
      // 99 plus the three coins is 102: the 100th gives the life and restarts the count, the two
      // after leave 2.
      assertEquals("100 coins: an extra life, counting starts again", lives + 1, settings()[5]);
      assertEquals(2, settings()[0]);
      h.await("the effects played once and went", 3000, () -> h.getInt("Actor", "activeCount") == 0);
      assertTrue((i(oneUp, "flags") & 0x1000) != 0);

      int[] top = {216, 216};
      for (int held = 0; held < 2; held++) {
         int k = held;
         h.hold(UP, held == 0 ? 20 : 900);
         h.await("landed", 3000, () -> {
            top[k] = Math.min(top[k], i(player(), "y"));
            return top[k] < 216 && (Boolean) get(player(), "onGround");
         });
      }
      assertTrue("a held jump rises higher than a tap: " + top[0] + " " + top[1], top[1] < top[0] && top[1] <= 150);
   }

   @Test
   public void stageObjectsSpawnNearTheViewDespawnFarAndKeepTheirState() throws Exception {
      play(0, 1);
      // At start three coins lie within x 0..300 and no enemy has spawned anywhere up to 960.
      assertEquals("the coins near the start", 3, spawned(COIN, 0, 300));
      assertEquals("no enemy yet", 0, spawned(ENEMY, 0, 960));
      h.press(RIGHT);
      h.await("a coin taken", 5000, () -> counts()[7] == 1);
      h.release(RIGHT);
      moveTo(900, 216);
      h.await("far right: those coins gone, the big enemy there", 5000, () -> spawned(COIN, 0, 300) == 0 && spawned(ENEMY, 700, 960) == 1);
      moveTo(36, 216);
      // Back at the start only two coins respawn: the one taken stays gone and the count stays 1.
      h.await("back: the two coins left", 5000, () -> spawned(COIN, 0, 300) == 2);
      assertEquals(1, counts()[7]);
   }

   @Test
   public void enemiesHurtByTheDifficultyThenBlinkAndFallToAttacks() throws Exception {
      play(0, 3);
      moveTo(444, 216);
      h.await("hit", 3000, () -> settings()[3] < 6);
      assertEquals("one half heart, times 4 on Hard", 2, settings()[3]);
      Thread.sleep(800);
      assertEquals("blinking: no second hit", 2, settings()[3]);
      assertTrue(i(player(), "phaseTimer") > 0);

      settings()[6] = -1; // the invulnerability cheat, for the fight below
      moveTo(800, 216);
      int[] n = new int[1];
      h.await("the big enemy", 3000, () -> spawned(ENEMY, 700, 960) == 1);
      Object big = spawned(ENEMY, 700, 960, n);
      attack(big);
      h.await("its first hit point gone", 2000, () -> ((short[]) get(big, "params"))[2] == 1);
      assertSame("its bar shows", big, h.get("GameCanvas2", "focusActor"));
      // The second attack waits until the flinch timer is back to 0.
      h.await("its flinch over", 2000, () -> i(big, "phaseTimer") == 0);
      attack(big);
      h.await("defeated", 2000, () -> counts()[8] == 1);
      assertNull(h.get("GameCanvas2", "focusActor"));
      assertEquals(0, spawned(ENEMY, 700, 960));
   }

   @Test
   public void deathCostsALifeBackAtTheCheckpointAndTheLastEndsTheGame() throws Exception {
      play(0, 1);
      // Reaching x 732 makes it the respawn point; skipCinematics then clears any cinematic that
      // started there.
      moveTo(732, 216);
      h.await("checkpoint", 3000, () -> i(player(), "spawnX") == 732);
      skipCinematics();
      moveTo(336, 200);
      h.await("fell: state 18", 5000, () -> h.state() == 18);
      h.await("next life", 5000, () -> h.state() == 10);
      // One fall leaves one life; the player returns to spawnX at full health.
      assertEquals(1, settings()[5]);
      assertEquals("back at the checkpoint", 732, i(player(), "x"));
      assertEquals("full health", settings()[7], settings()[3]);
      moveTo(336, 200);
      h.await("game over", 8000, () -> h.state() == 15);
      h.await("retry question", 8000, () -> h.state() == 19);
      h.key(UP);
      h.key(FIRE);
      awaitPlay();
      assertEquals(2, settings()[5]);
   }

   @Test
   public void exitLeadsToStageClearAndResultsWithTheCounts() throws Exception {
      play(0, 1);
      int health = settings()[7];
      h.press(RIGHT);
      h.await("coins", 5000, () -> counts()[7] == 3);
      h.release(RIGHT);
      attack(spawned(ENEMY, 0, 600, new int[1]));
      h.await("enemy defeated", 2000, () -> counts()[8] == 1);
      // Piece positions; each pickup can start a cinematic, skipped before the next piece.
      int[][] pieces = {{252, 216}, {636, 144}, {876, 216}};
      for (int k = 0; k < 3; k++) {
         int taken = k + 1;
         moveTo(pieces[k][0], pieces[k][1]);
         h.await("piece " + taken, 5000, () -> counts()[9] == taken);
         skipCinematics();
      }
      // After the third piece state 23 shows the heart container, which raises full health by 2.
      h.await("the heart container after three pieces", 2000, () -> h.state() == 23);
      h.await("back to play", 10000, () -> h.state() == 10);
      assertEquals(health + 2, settings()[7]);
      moveTo(924, 216);
      h.await("stage clear", 3000, () -> h.state() == 17);
      h.await("results", 15000, () -> h.state() == 24);
      // copyOfRange 7..10 takes the coin, enemy and item counters.
      assertArrayEquals("coins, enemies, items", new int[] {3, 1, 3}, Arrays.copyOfRange(counts(), 7, 10));
      h.key(FIRE);
      h.await("stage 2 loading", 5000, () -> h.getInt("GameCanvas2", "stageIndex") == 1);
   }
}
