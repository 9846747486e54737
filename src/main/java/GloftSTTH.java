/*
 * MIDlet entry point that registers itself with GameCanvas2 and creates the canvas, then forwards
 * start, pause and destroy to the shared canvas whenever it exists.
 */
import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet {

  public GloftSTTH() {

    // Stored before the canvas is created.
    GameCanvas2.midlet = this;

    new GameCanvas2();

  }

  public final void startApp() {

    if (GameCanvas2.gameCanvas != null) {
      GameCanvas2.gameCanvas.resume();
    }

  }

  public final void pauseApp() {
    
    if (GameCanvas2.gameCanvas != null) {
      GameCanvas2.gameCanvas.pause();
    }

    notifyPaused();

  }

  public final void destroyApp(boolean unconditional) {

    if (GameCanvas2.gameCanvas != null) {
      GameCanvas2.gameCanvas.stopPlayback();
    }

    notifyDestroyed();

  }

}
