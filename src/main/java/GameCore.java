import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The model of the "More games" promotion screen that GameCanvas runs (see notes/jobs.md 6.2).
 * Compile-level skeleton: the bodies are still to be written.
 */
final class GameCore {

   /** True when there is something to promote (menu row, NEW badge, ending offer). */
   static boolean ready;

   /** Non-zero once the pages are ready for input; GameCanvas passes no key (not even Back) while it is 0. */
   static int active;

   /** The address to open; GameCanvas reads it, clears it and calls platformRequest. */
   static String pendingUrl;

   /** Reads the promotion configuration (JAD properties) once and sets ready; must be idempotent. */
   static void initialize(MIDlet midlet) {
   }

   /** Starts a promotion run in the loading state showing text (step = language index 0); may be called again at close. */
   static void showMessage(String text, int step) {
   }

   /** Advances loading, or handles an action code on the pages (0 none, 21/32 up/down, 23/24 page, 25 select, 11, 1-10 digits). */
   static void handleAction(int action) {
   }

   /** Draws the loading message or the current page into the 240x304 buffer. */
   static void render(Graphics g) {
   }

   /** Leaves the module clean when the canvas closes (free images, stop loading). */
   static void setActive(boolean flag) {
   }
}
