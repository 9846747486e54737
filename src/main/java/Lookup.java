/**
 * Two small tables of the stage data (the texts are in src/main/data/texts.txt).
 */
final class Lookup {

   /** Stage -> level-name index: the loading header shows text id 65565 + table[stage] (as stageNameItems). */
   static int[] table = {0, 1, 2, 4, 5, 6, 8, 9};

   /**
    * Dialogue text group (id >> 16) - 2 -> stage whose text set (/18 entry 2 + stage) holds it: the inverse of
    * table; the scripts use groups 2, 3, 4, 6, 7, 8, 10, 11, 12 (groups 5, 9 and 12 share a neighbour's stage).
    */
   static int[] offsets = {0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 7};
}
