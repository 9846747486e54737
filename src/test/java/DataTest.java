import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The resource packs as the game itself reads them: the stages through its loading queue, the texts by id. */
public class DataTest {
   private MidletHarness h;
   private Object game;

   @After
   public void tearDown() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   /** Starts the MIDlet and pauses its loop, so that the game's loading code runs on the test thread alone. */
   private void start() throws Exception {
      // Waits up to 10 s for state 1, which is reached only after the MIDlet's startApp has run.
      h = MidletHarness.start("GloftSTTH");
      h.await("state 1 entered", 10000, () -> h.state() == 1);
      // The 200 ms sleep lets a tick already under way finish, so the test thread then calls into
      // the game without the loop running beside it.
      h.pause();
      Thread.sleep(200);
      game = h.current();
   }

   private Object call(String method, Object... args) throws Exception {
      return h.call(game, method, args);
   }

   private String text(int id) throws Exception {
      // ISO-8859-1 maps each byte to exactly one char, so the strings compare byte for byte.
      return new String((byte[]) call("getLevelBytes", id), StandardCharsets.ISO_8859_1);
   }

   @Test
   public void eachStageLoadsThroughTheQueueWithTheMapObjectsAndCinematicsOfItsSource() throws Exception {
      start();
      call("loadInitialLevels"); // the start-up queue's command 23, which every stage load follows
      for (int stage = 0; stage < 8; stage++) {
         List<String> src = Files.readAllLines(Paths.get("src/main/data/stage" + (stage + 1) + ".txt"));
         // The map rows lie between the "map" and "objects" lines, and every row is taken to be as
         // wide as row 0.
         List<String> map = src.subList(src.indexOf("map") + 1, src.indexOf("objects"));
         Map<Character, Integer> classOf = new HashMap<>();
         List<Short> cinematics = new ArrayList<>();
         int fronts = 0;
         // Object lines are "cinematic <id>", "front ...", or a one-character map symbol followed
         // by its class. A blank line gives an empty first token and is skipped.
         for (String line : src.subList(src.indexOf("objects") + 1, src.size())) {
            String[] t = line.split("\\s+");
            if (t[0].equals("cinematic")) {
               cinematics.add(Short.valueOf(t[1]));
            } else if (t[0].equals("front")) {
               fronts++;
            } else if (t[0].length() == 1 && !t[0].equals("#")) {
               classOf.put(t[0].charAt(0), Integer.valueOf(t[1]));
            }
         }
         int solid = 0;
         // Class ids must stay below 64. Any character without a class, walls included, counts
         // under 63, which the object total below leaves out.
         int[] ofClass = new int[64];
         for (String row : map) {
            for (char c : row.toCharArray()) {
               // '#' and '=' both become collision tile 6.
               solid += c == '#' || c == '=' ? 1 : 0;
               ofClass[classOf.getOrDefault(c, 63)]++;
            }
         }

         call("startStage", stage); // what level select and the results screen call: setupLevel(stage), state 9
         h.resume(); // the game's loop runs the queue up to its last command, which waits for a key
         // Stops one command short of the queue's length, because the last command waits for a key
         // and is run by hand below.
         h.await("stage " + stage + " loaded", 20000, () -> {
            h.set("GameCanvas2", "queueRunning", true); // set by each paint of the loading screen
            return h.getInt("GameCanvas2", "queuePosition") + 1 >= h.getInt("GameCanvas2", "queueLength");
         });
         // Paused again before the state change, so the loop does not run beside the test thread.
         h.pause();
         Thread.sleep(200);
         call("replaceState", 10); // the last command: play
         assertEquals(map.get(0).length(), h.getInt("GameCanvas2", "collisionColumns"));
         assertEquals(map.size(), h.getInt("GameCanvas2", "collisionRows"));
         int sixes = 0;
         for (short tile : (short[]) h.get("GameCanvas2", "collisionTiles")) {
            sixes += tile == 6 ? 1 : 0;
         }
         assertEquals("solid collision tiles of stage " + stage, solid, sixes);
         // Layer 2 holds one tile per map cell, so its length is width times rows.
         assertEquals(map.get(0).length() * map.size(), ((short[][]) h.get("GameCanvas2", "layerTiles"))[2].length);
         List<Short> ids = new ArrayList<>();
         for (short id : (short[]) h.get("GameCanvas2", "cinematicIds")) {
            ids.add(id);
         }
         assertEquals(cinematics, ids);
         assertEquals(fronts, ((short[][]) h.get("GameCanvas2", "frontRects")).length);
         // Stage text sets follow sets 0 and 1, so stage 0 uses index 2.
         assertNotNull(((Object[]) h.get("GameCanvas2", "textSets"))[2 + stage]);

         // the objects, parsed as queue step 10 does (its sprite marking needs Actor's class table)
         call("openArchive", "/" + (7 + stage));
         // Stage archives start at "/7": stage 0 opens "/7" and stage 7 opens "/14". Entry 12
         // holds the objects.
         h.set("GameCanvas2", "objectEntryData", call("readEntry", 12));
         call("parseLevelData");
         call("closeArchive");
         int objects = 0;
         for (int c = 0; c < 63; c++) {
            objects += ofClass[c];
         }
         // Every stage has exactly one object of class 0.
         assertEquals(1, ofClass[0]);
         // levelStarts holds one entry more than there are objects.
         assertEquals(objects, ((short[]) h.get("GameCanvas2", "levelStarts")).length - 1);
         assertEquals(ofClass[2], h.getInt("GameCanvas2", "coinTotal"));
         assertEquals(ofClass[19], h.getInt("GameCanvas2", "enemyCount"));
         // Classes 6 and 34 both add to the piece total.
         assertEquals(ofClass[6] + ofClass[34], h.getInt("GameCanvas2", "pieceTotal"));
      }
   }

   @Test
   public void textIdsOfSetZeroSetOneAndAStageSetResolveToTheirStrings() throws Exception {
      start();
      call("loadInitialLevels"); // loading command 23: sets 0 and 1
      call("loadLevelData", 0); // loading command 8 of stage 1
      assertEquals(62, ((Object[]) ((Object[]) h.get("GameCanvas2", "textSets"))[0]).length);
      assertEquals(96, ((Object[]) ((Object[]) h.get("GameCanvas2", "textSets"))[1]).length);
      // Ids carry their set in the upper 16 bits: 65537 = (1 << 16) + 1, 131079 = (2 << 16) + 7,
      // 720896 = 11 << 16.
      assertEquals("Enable sound?", text(5));
      assertEquals("New game", text(65537));
      // Label 65554 + 2 = 65556 belongs to stage 3, and its name is found through Lookup.table[2],
      // counted from 65565.
      assertEquals("Stage 3: Muddy Swamp", text(65554 + 2) + ": " + text(65565 + ((int[]) h.get("Lookup", "table"))[2]));
      assertEquals("The castle lies far to the east, eight lands away.", text(131079));
      call("loadLevelData", 7); // stage 8: its dialogue group 11 maps to it through Lookup.offsets
      assertEquals("This is the keep. The last stretch.", text(720896));
      byte[] chars = (byte[]) call("getLevelBytes", 61);
      for (int i = 0; i < chars.length; i++) {
         // Text 61 holds one byte per character: 95 bytes, running from 32 through 126.
         assertEquals("the font's characters are ASCII 32..126", 32 + i, chars[i]);
      }
      assertEquals(95, chars.length);
   }
}
