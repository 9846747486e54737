import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The model of the "More games" promotion screen that GameCanvas runs.
 * What to promote comes from the MIDlet's application properties (JAD or manifest attributes)
 * "Promo-1" .. "Promo-6", each "Name, address"; malformed or missing ones are left out.
 */
final class GameCore {

   /** True when there is something to promote (menu row, NEW badge, ending offer). */
   static boolean ready;

   /** Non-zero once the entries are ready for input; GameCanvas passes no key (not even Back) while it is 0. */
   static int active;

   /** The address to open; GameCanvas reads it, clears it and calls platformRequest. */
   static String pendingUrl;

   static String[] names, urls;
   static int count, current;
   static String message;

   /** Reads the entries once (later calls keep them) and sets ready. */
   static void initialize(MIDlet midlet) {
      if (names != null) {
         return;
      }
      names = new String[6];
      urls = new String[6];
      for (int i = 1; i <= 6; i++) {
         String p = midlet.getAppProperty("Promo-" + i);
         int comma = p == null ? -1 : p.indexOf(',');
         if (comma > 0 && p.substring(comma + 1).trim().length() > 0) {
            names[count] = p.substring(0, comma).trim();
            urls[count++] = p.substring(comma + 1).trim();
         }
      }
      ready = count > 0;
   }

   /** Starts a session on the first entry, showing text until the entries take input (step: language, one here). */
   static void showMessage(String text, int step) {
      message = text;
      active = 0;
      current = 0;
   }

   /** 0 ends the loading; 21/23 (or '2'/'4') up, 32/24 (or '8'/'6') down, 25 (or '5') requests the address. */
   static void handleAction(int action) {
      if (active == 0) {
         active = message != null ? 1 : 0;
      } else if (count > 0) {
         if (action == 21 || action == 23 || action == 3 || action == 5) {
            current = (current + count - 1) % count;
         } else if (action == 32 || action == 24 || action == 9 || action == 7) {
            current = (current + 1) % count;
         } else if (action == 25 || action == 6) {
            pendingUrl = urls[current];
         }
      }
   }

   /** Draws the loading text, or the title, the entries (the current one on a bar, its address below) and the captions. */
   static void render(Graphics g) {
      g.setClip(0, 0, 240, 304);
      g.setColor(0x102040);
      g.fillRect(0, 0, 240, 304);
      if (message == null) {
         return;
      }
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      int h = f.getHeight();
      g.setFont(f);
      g.setColor(0xFFFFFF);
      g.drawString(active == 0 ? message : "More games", 120, 12, Graphics.TOP | Graphics.HCENTER);
      if (active == 0) {
         return;
      }
      for (int i = 0; i < count; i++) {
         int y = 24 + 2 * h + i * (h + 10);
         g.setColor(0xFFFFFF);
         if (i == current) {
            g.fillRect(12, y - 4, 216, h + 8);
            g.setColor(0x102040);
         }
         g.drawString(names[i], 120, y, Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(0xFFC040);
      g.drawString("Select", 4, 300, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("Back", 236, 300, Graphics.BOTTOM | Graphics.RIGHT);
      if (count > 0) {
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(urls[current], 120, 296 - h, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   /** Ends the session when GameCanvas closes (closing = true). */
   static void setActive(boolean closing) {
      if (closing) {
         active = 0;
         message = null;
      }
   }
}
