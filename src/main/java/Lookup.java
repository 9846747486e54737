/**
 * Two small tables (see notes/jobs.md 6.3). The data issue fills them; empty for now.
 */
final class Lookup {

   /** Stage -> level-name index: text id 65565 + table[stage] (expected {0,1,2,4,5,6,8,9}). */
   static int[] table = new int[0];

   /** Text group (id >> 16) - 2 -> levelData slot - 2 (inverse of table; length >= 11, values 0-7). */
   static int[] offsets = new int[0];
}
