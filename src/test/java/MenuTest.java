/*
 * Plays the menus from start-up with keys and checks the screens, through state numbers, cursor
 * rows and GameCanvas2 fields, and the save record's bytes. Tests restart the MIDlet on the same
 * record store to show that options, unlocks and progress survive, and one test swaps in record
 * managers whose store cannot be written or opened.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The menus, options, cheats, continuing and saved progress, played with keys from the start; the save record "Shrek3" read back after restarts. */
public class MenuTest {
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
   private MidletHarness h;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int i(String name) throws Exception {
      return h.getInt("GameCanvas2", name);
   }

   private boolean b(String name) throws Exception {
      return (Boolean) h.get("GameCanvas2", name);
   }

   private void await(int state, long ms) throws Exception {
      h.await("state " + state, ms, () -> h.state() == state);
   }

   /**
    * The id stored in commandTable at the cursor, so a row is identified by its id rather than its
    * position.
    */
   private int row() throws Exception {
      return ((int[]) h.get("GameCanvas2", "commandTable"))[i("commandCursor")];
   }

   /**
    * Bit 2 of a row's item flags; the cursor skips such rows, as UP past Continue shows.
    */
   private boolean hidden(int row) throws Exception {
      return (((int[]) h.get("GameCanvas2", "itemFlags"))[row] & 2) != 0;
   }

   private byte[] save() throws Exception {
      return h.rms.openRecordStore("Shrek3", false).getRecord(1);
   }

   /** Answers the sound question and goes through the title to the main menu. */
   private void menu(boolean sound) throws Exception {
      // UP chooses Yes before FIRE; after the title (state 3), FIRE is tapped until the main menu,
      // state 6.
      await(19, 60000);
      if (sound) {
         h.key(UP);
      }
      h.key(FIRE);
      await(3, 20000);
      tapUntil(FIRE, 6, 20000);
   }

   /** Moves the cursor down to the row with this id and confirms it. */
   private void open(int id) throws Exception {
      for (int n = 0; n < 10 && row() != id; n++) {
         h.key(DOWN);
      }
      assertEquals(id, row());
      h.key(FIRE);
   }

   /** Types digits, each held past a tick (a shorter tap is lost). */
   private void type(String digits) throws Exception {
      for (char c : digits.toCharArray()) {
         // The char is passed as the key code, so a digit sends its character code.
         h.hold(c, 150);
         Thread.sleep(60);
      }
   }

   /** Taps the key until the state is reached. */
   private void tapUntil(int key, int state, long ms) throws Exception {
      h.await("state " + state, ms, () -> {
         if (h.state() == state) {
            return true;
         }
         h.key(key);
         return false;
      });
   }

   /** From the loading screen into play, past the opening dialogue, then the pause menu. */
   private void playThenPause() throws Exception {
      tapUntil(FIRE, 10, 30000);
      // Four RSOFT taps pass the opening dialogue; LSOFT is then tapped until the pause menu,
      // state 16.
      for (int n = 0; n < 4; n++) {
         h.key(RSOFT);
      }
      tapUntil(LSOFT, 16, 10000);
   }

   @Test
   public void soundAnswerDefaultsOptionsKeptAfterRestartAndExit() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      menu(true);
      assertTrue("Yes: sound on", b("soundOn"));
      // Save layout as checked here: [0] sound, [1] hints, [136] difficulty, a resume stage at 6,
      // 50 and 94 for difficulties 1 to 3, 44 bytes apart, and one unlock byte per stage from 139
      // with 2, 4 and 8 for difficulties 1, 2 and 3, so 6 opens 1 and 2.
      byte[] s = save();
      assertEquals("empty store created: hints on", 1, s[1]);
      assertEquals("difficulty 2", 2, s[136]);
      assertEquals("stage 0 open on difficulties 1 and 2", 6, s[139]);
      assertEquals(0, s[140]);
      assertArrayEquals("no resume stage", new byte[]{-1, -1, -1}, new byte[]{s[6], s[50], s[94]});
      assertEquals(0, s[138]);
      assertTrue("Continue hidden without progress", hidden(0));
      assertEquals(65537, row());
      h.key(UP);
      assertEquals("UP skips the hidden Continue", 65544, row());
      h.key(DOWN);
      // Options (state 25) opens on row -1, the sound toggle; RIGHT on row -2 flips hints; LSOFT
      // back to the menu writes both as 0.
      open(65540);
      await(25, 5000);
      assertEquals(-1, row());
      h.key(FIRE);
      h.await("sound off", 2000, () -> !b("soundOn"));
      h.key(DOWN);
      assertEquals("DOWN skips the label rows", -2, row());
      h.key(RIGHT);
      h.await("hints off", 2000, () -> !b("hintsOn"));
      h.key(LSOFT);
      await(6, 5000);
      assertEquals(0, save()[0]);
      assertEquals(0, save()[1]);

      h = h.restart();
      menu(false);
      assertFalse("hints kept", b("hintsOn"));
      open(65544);
      await(19, 5000);
      // FIRE on the exit question returns to the menu; UP then FIRE destroys the MIDlet, ending in
      // state 12.
      h.key(FIRE);
      await(6, 5000);
      assertFalse(h.destroyed());
      h.key(FIRE);
      await(19, 5000);
      h.key(UP);
      h.key(FIRE);
      h.await("MIDlet destroyed", 5000, () -> h.destroyed());
      assertEquals(12, h.state());
   }

   @Test
   public void firstStartWithTheStoreFullAsksTheSoundQuestionWithTheDefaults() throws Exception {
      MemoryRecordStoreManager noRoom = new MemoryRecordStoreManager() {
         public int getSizeAvailable(RecordStoreImpl store) {
            return 0; // each addRecord and setRecord throws RecordStoreFullException
         }
      };
      MemoryRecordStoreManager noStore = new MemoryRecordStoreManager() {
         public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            throw new RecordStoreNotFoundException("no room to create " + name); // a full phone fails the open
         }
      };
      for (MemoryRecordStoreManager rms : new MemoryRecordStoreManager[] {noRoom, noStore}) {
         if (h != null) {
            h.stop();
         }
         h = MidletHarness.start("GloftSTTH", rms);
         await(19, 60000); // the loading queue has run loadSave
         assertTrue("defaults applied: hints on", b("hintsOn"));
      }
      assertEquals(0, noRoom.openRecordStore("Shrek3", false).getNumRecords());
   }

   @Test
   public void cheatsSelectLevelFinishStageHighScoresAndNewGame() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      menu(false);
      byte[] before = save();
      type("11013");
      assertEquals("a wrong key in the middle cancels the code", 0, i("cheatFlags"));
      assertArrayEquals(before, save());
      type("1113");
      byte[] s = save();
      // 1113 opens every stage on difficulty 2 only (bit 4 of each unlock byte) and makes 7 the
      // difficulty-2 resume stage.
      for (int st = 0; st < 8; st++) {
         assertEquals("stage " + st + " open on difficulty 2 only", 4, s[139 + st] & 12);
      }
      assertEquals("resume stage", 7, s[50]);

      open(65539);
      await(22, 5000);
      assertTrue("third difficulty hidden", hidden(2));
      // Difficulty select (22) hides the third entry and starts on index 1; stage select (21)
      // starts on the highest unlocked stage, and UP picks stage 6.
      assertEquals(1, i("commandCursor"));
      h.key(FIRE);
      await(21, 5000);
      assertEquals("cursor on the highest unlocked stage", 7, i("commandCursor"));
      h.key(UP);
      h.key(FIRE);
      await(9, 5000);
      playThenPause();
      assertEquals(6, i("stageIndex"));
      type("0002");
      // 0002 on the pause menu: its last digit moved the cursor up, DOWN puts it back on row 2,
      // which leads to the results, state 24.
      h.key(DOWN); // '2' moved the cursor up from Resume
      assertEquals(2, row());
      h.key(FIRE);
      await(24, 5000);
      Thread.sleep(3000);
      h.key(LSOFT);
      await(9, 5000);
      s = save();
      // Big-endian int at 8 + 5 * stage + 44 = 8 + 30 + 44 = 82 for stage index 6 on difficulty 2.
      int best = ((s[82] & 255) << 24) | ((s[83] & 255) << 16) | ((s[84] & 255) << 8) | (s[85] & 255); // 8 + 5 * stage + 44
      assertTrue("best score of stage 7 saved", best > 0);

      h = h.restart();
      menu(false);
      assertFalse("Continue shown", hidden(0));
      open(65541);
      await(7, 5000);
      assertEquals(0, i("displayedScore"));
      h.key(RIGHT);
      assertEquals(2, i("currentSlot"));
      assertEquals("total of difficulty 2", best, i("displayedScore"));
      h.key(RSOFT);
      await(6, 5000);

      open(65537);
      await(22, 5000);
      h.key(FIRE);
      await(19, 5000);
      // FIRE on this question goes back to difficulty select; the next question is confirmed with
      // UP and FIRE, which starts the stage load.
      assertEquals("overwrite question", 7, i("questionId"));
      h.key(FIRE);
      await(22, 5000);
      h.key(FIRE);
      await(19, 5000);
      h.key(UP);
      h.key(FIRE);
      await(9, 5000);
      assertEquals("progress of difficulty 2 cleared", -1, save()[50]);
      // Byte 145 is stage index 6, 139 + 6; its difficulty-2 bit is clear again.
      assertEquals("stage 7 locked again", 0, save()[145] & 4);
      tapUntil(FIRE, 10, 30000);
      assertEquals(0, i("stageIndex"));
   }

   @Test
   public void continueAfterRestartInterruptionOpensPauseMenuAndItsRows() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      menu(false);
      // 3331 sets all three difficulty bits, 2 + 4 + 8 = 14, on every stage.
      type("3331");
      byte[] s = save();
      for (int st = 0; st < 8; st++) {
         assertEquals("stage " + st + " open on all difficulties", 14, s[139 + st]);
      }
      h = h.restart();
      menu(false);
      // The cursor now starts on row 65538, which FIRE turns into a resume of stage 7 on slot 2.
      assertEquals(65538, row());
      h.key(FIRE);
      await(9, 5000);
      tapUntil(FIRE, 10, 30000);
      assertEquals("resume stage", 7, i("stageIndex"));
      assertEquals(2, i("currentSlot"));

      // Pausing the MIDlet during play and resuming it lands on the pause menu with paused
      // cleared.
      h.pause();
      Thread.sleep(300);
      assertTrue(b("paused"));
      h.resume();
      await(16, 5000);
      assertFalse(b("paused"));

      int[] settings = (int[]) h.get("GameCanvas2", "settings");
      int lives = settings[5];
      // 9713 sets bit 1 of cheatFlags and the settings cheat field to -1; after 4466 the cursor
      // sits on row 2, whose FIRE returns to play and adds a life.
      type("9713");
      assertEquals("invulnerable", 1, i("cheatFlags") & 1);
      assertEquals(-1, settings[6]);
      type("4466");
      assertEquals(2, row());
      h.key(FIRE);
      await(10, 5000);
      h.await("a life more", 2000, () -> settings[5] == lives + 1);

      h.key(LSOFT);
      await(16, 5000);
      open(65540);
      await(25, 5000);
      h.key(LSOFT);
      await(16, 5000);
      open(65542);
      await(20, 5000);
      h.key(RSOFT);
      await(16, 5000);
      // Pairs of row id and the question id it opens; FIRE alone answers each one and returns to
      // the pause menu.
      int[] questions = {3, 21, 65536, 6, 65544, 4};
      for (int q = 0; q < questions.length; q += 2) {
         open(questions[q]);
         await(19, 5000);
         assertEquals(questions[q + 1], i("questionId"));
         h.key(FIRE);
         await(16, 5000);
      }
      open(65536);
      await(19, 5000);
      h.key(UP);
      h.key(FIRE);
      await(6, 10000);
   }

   @Test
   public void helpPagesTurnAndLeaveAndCreditsScrollOut() throws Exception {
      h = MidletHarness.start("GloftSTTH");
      menu(false);
      open(65542);
      await(20, 5000);
      h.key(LEFT);
      // The help pages have indices 0 to 4: LEFT from 0 wraps to 4, RIGHT from 4 back to 0.
      assertEquals("LEFT wraps to the last page", 4, i("commandCursor"));
      h.key(RIGHT);
      assertEquals(0, i("commandCursor"));
      for (int p = 1; p < 5; p++) {
         h.key(RIGHT);
         // Page p shows title text 65599 + p, so pages 1 to 4 give 65600 to 65603.
         assertEquals(65599 + p, i("titleTextId"));
      }
      h.key(FIRE);
      await(6, 5000);

      h.key(DOWN);
      h.key(FIRE);
      await(20, 5000);
      assertTrue("credits", b("creditsRolling"));
      int scroll = i("textScrollY");
      // textScrollY falls as the credits move up; at their end the game returns to the main menu
      // by itself.
      h.await("scrolling", 2000, () -> i("textScrollY") < scroll - 20);
      await(6, 20000);
      assertFalse(b("creditsRolling"));
   }
}
