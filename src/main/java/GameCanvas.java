/*
 * Runs a full-screen MIDP canvas with a game loop on its own thread, turning raw key codes into
 * action numbers that GameCore handles, while GameCore also draws each frame. launch stores the
 * MIDlet and the canvas to return to, allocates an off-screen buffer, and builds the instance; the
 * constructor starts the thread and probes key names. keyPressed writes keyAction on the event
 * thread, and each update on the loop thread reads it and then clears it. When running drops to 0,
 * the loop ends and close hands the display back to the parent canvas. All state is static, so
 * only one live instance is meaningful.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Runnable {

  public static String loadingText = "Loading...";

  // States
  static int state = 0;

  // Rendering
  static Graphics graphics;

  // Engine
  public static GameCanvas instance;

  // Canvas
  static MIDlet midlet;
  static Canvas parentCanvas;

  // Thread
  static int running = 0;

  // Keys
  public static volatile int keyAction = 0;
  
  // Flags
  static boolean loaded = false;
  static boolean shown = false;
  static boolean showLoading = true;
  static boolean initialized = false;
  /**
   * When false, no thread runs and update paints and handles pending URLs itself.
   */
  static boolean useThread = true;

  // Progress
  public static int loadStep = 0;
  
  // Threading
  public static Thread thread;
  
  // Double buffering
  static Image buffer;
  static Graphics bufferGraphics;

  // Key event mapping; 0x1869F marks a key that has not been detected yet
  public static int softKey1 = 0x1869F;
  public static int softKey2 = 0x1869F;
  public static int keyUp = 0x1869F;
  public static int keyDown = 0x1869F;
  public static int keyLeft = 0x1869F;
  public static int keyRight = 0x1869F;
  public static int keyFire = 0x1869F;

  /**
   * Also clears shown, so showCanvas stops making the canvas current after the loop has ended.
   */
  public static final boolean isFinished() {
    if (running == 0) { shown = false; return true; }
    return false;
  }

  public static final boolean isLoaded() {
    return loaded;
  }

  /**
   * Guards GameCore.initialize so it runs once, but returns GameCore.ready on every call.
   */
  public static final boolean initialize(MIDlet app) {
    if (initialized == false) {
      GameCore.initialize(app);
      initialized = true;
    }

    return GameCore.ready;
  }

  public static final void launchRunnable(MIDlet m, Runnable r) {

    launch(m, (Canvas)r);

  }

  public static final void launch(MIDlet m, Canvas c) {

    if (showLoading == false) {
      GameCore.showMessage(loadingText, loadStep);
    }

    midlet = m;
    parentCanvas = c;

    // Allocated before the constructor runs, because the thread it starts may paint into
    // bufferGraphics at once.
    buffer = Image.createImage(240, 304); 
    bufferGraphics = buffer.getGraphics();

    GameCore.initialize(midlet);
    
    instance = new GameCanvas();

  }

  public GameCanvas() {
    
    setup(true);
    detectKeys();

  }

  // Setup
  private void setup(boolean useThread) {
    
    setFullScreenMode(true);

    GameCanvas.useThread = useThread;

    // Set before the thread starts so the loop's first check of running does not exit immediately.
    running = 1;
    instance = this;

    shown = true;

    if (useThread == true) {
      showCanvas();
      thread = new Thread(this);
      thread.start();
    }

    GameCore.showMessage(loadingText, loadStep);

  }

  // Show canvas
  public static final boolean showCanvas() {
    // True only when a threaded instance exists and is still marked shown.
    if (useThread == false) { return false; }
    if (instance == null) return false;
    if (shown == true) {

      Display.getDisplay(midlet).setCurrent(instance);
      return true;
    }

    return false;
  }

  // Sleep
  static final void sleep(int ms) {
    try { Thread.sleep(ms); } catch (Exception _ex) {}
  }

  public final void run() {

    try {
        
      System.gc();

      while (running != 0) {

        update();

        // Checked again because update can set running to 0, in which case the frame is skipped
        // and the loop breaks.
        if (running != 0) {

          instance.repaint();
          instance.serviceRepaints();

          if (GameCore.pendingUrl != null) {
            try {
              String url = GameCore.pendingUrl;
              // Cleared before the request so a throwing platformRequest is not retried every
              // frame.
              GameCore.pendingUrl = null;
              midlet.platformRequest(url);
              sleep(200);
            } catch (Exception _ex) {}
          }

        } else {
          break;
        }

      }

      close();
        
      System.gc();

    } catch (Exception _ex) {}
  }
    
  public static final void close() {
    
    if (showLoading == true) {
      GameCore.showMessage(loadingText, loadStep);
    }
    
    GameCore.setActive(true);

    instance = null;
    keyAction = 0;

    thread = null;
    shown = false;
        
    System.gc();

    // Returns the display to the canvas given to launch; the buffer is released only after that.
    Display.getDisplay(midlet).setCurrent(parentCanvas);

    buffer = null; bufferGraphics = null;
    
  }
    
  public static final void update() {

    if (running == 0) return;

    switch (state) {
    // Falls through so the very first tick already handles input.
    case 0: state = 2;
    // falls through
    case 2: {
      int currentInput = 0;
            
      // While GameCore.active is 0, keys are dropped and handleAction receives 0.
      if (GameCore.active != 0) {
        switch (keyAction) {
        case 21: { currentInput = 21; } break;
        case 32: { currentInput = 32; } break;
        case 23: { currentInput = 23; } break;
        case 24: { currentInput = 24; } break;
        case 25: { currentInput = 25; } break;
        // Action 26 stops the loop instead of being forwarded; handleAction still gets 0 this
        // tick.
        case 26: { running = 0; } break;
        case 11: { currentInput = 11; } break;
        default: {
          if (keyAction >= 1 && keyAction <= 10) {  
            currentInput = keyAction;
          }
        } break;
        }
      }
            
      GameCore.handleAction(currentInput);
    } break;
    }

    // Cleared every tick so each press is delivered once; several presses between ticks keep only
    // the last.
    keyAction = 0;
        
    if (useThread == false) {
      instance.paint(graphics);
      handlePlatformRequest();
    }
  }
    
  public final void paint(Graphics g) {
    // The frame is composed off-screen and then copied in one drawImage, clipped to the same
    // 240x304 area.
    renderTo(bufferGraphics);
    g.setClip(0, 0, 240, 304);
    g.drawImage(buffer, 0, 0, 0);
  }
    
  public final void renderTo(Graphics g) {
    

    GameCanvas.graphics = g;

    switch (state) {
    case 2: { GameCore.render(g); } break;
    }
      
  }

  protected final void keyPressed(int key) {

    keyAction = mapKey(key);
    
  }


  /**
   * Detected keys are checked before digits, so a detected code wins over a digit meaning.
   * Example: 48 gives 1, 57 gives 10, 42 and 35 both give 11; fire and soft key 1 both give 25;
   * anything else gives 0.
   */
  private static int mapKey(int key) {

    if (key == keyUp) return 21;
    if (key == keyDown) return 32;
    if (key == keyLeft) return 23;
    if (key == keyRight) return 24;
    if (key == keyFire) return 25;
    if (key == softKey1) return 25;
    if (key == softKey2) return 26;

    switch (key) {
    case 48: return 1;
    case 49: return 2;
    case 50: return 3;
    case 51: return 4;
    case 52: return 5;
    case 53: return 6;
    case 54: return 7;
    case 55: return 8;
    case 56: return 9;
    case 57: return 10;
    case 42: return 11;
    case 35: return 11;
    }

    return 0;
  }

  public final void detectKeys() {
    // Scans codes -256 to 255 by key name and stops early once all seven keys are found.
    for (int i = -256; i < 256; i ++) {

      try {
          Class.forName("com.siemens.mp.lcdui.Image");

          // Runs only when the vendor class loads; otherwise ClassNotFoundException skips it, and
          // the next block may still overwrite these values.
          if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
            if (getKeyName(i).indexOf("1") >= 0) { softKey1 = i; }
            if (getKeyName(i).indexOf("4") >= 0) { softKey2 = i; }
          }

      } catch (ClassNotFoundException _ex) {}

      try {

        if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
          if (getKeyName(i).indexOf("1") >= 0) { softKey1 = i; }
          if (getKeyName(i).indexOf("2") >= 0) { softKey2 = i; }
        }

        // Fire words are tested first, so a key named e.g. "OK" or "SELECT" is never also taken as
        // a direction.
        if (getKeyName(i).toUpperCase().indexOf("SELECT") >= 0 ||
          getKeyName(i).toUpperCase().indexOf("CONFIRM") >= 0 ||
          getKeyName(i).toUpperCase().indexOf("CENTER") >= 0 ||
          getKeyName(i).toUpperCase().indexOf("OK") >= 0 ||
          getKeyName(i).toUpperCase().indexOf("FIRE") >= 0) {

          keyFire = i;
        } else {
          if (getKeyName(i).toUpperCase().indexOf("UP") >= 0) {
            keyUp = i;
          } else if (getKeyName(i).toUpperCase().indexOf("DOWN") >= 0) {
            keyDown = i;
          } else if (getKeyName(i).toUpperCase().indexOf("LEFT") >= 0) {
            keyLeft = i;
          } else if (getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0) {
            keyRight = i;
          }
        }

      } catch (Exception _ex) {}

      if (softKey1 != 0x1869F &&
        softKey2 != 0x1869F &&
        keyFire != 0x1869F &&
        keyUp != 0x1869F &&
        keyDown != 0x1869F &&
        keyLeft != 0x1869F &&
        keyRight != 0x1869F) { break; }
    }

    // Fall back to the standard key codes if any key could not be detected
    if (softKey1 == 0x1869F ||
        softKey2 == 0x1869F ||
        keyFire == 0x1869F ||
        keyUp == 0x1869F ||
        keyDown == 0x1869F ||
        keyLeft == 0x1869F ||
        keyRight == 0x1869F) {
      // If even one key is missing, all seven are replaced with these codes, including keys that
      // were found.
      keyUp = -1;
      keyDown = -2;
      keyLeft = -3;
      keyRight = -4;
      keyFire = -5;
      softKey2 = -6;
      softKey1 = -7;
    }

  }

  /**
   * Used on the non-thread path. The URL is cleared even when the request throws.
   */
  private static void handlePlatformRequest() {

    if (GameCore.pendingUrl != null) {

      try {
        midlet.platformRequest(GameCore.pendingUrl);
      } catch (Exception _ex) {}

      GameCore.pendingUrl = null;
    }

  }

}
