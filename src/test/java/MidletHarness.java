import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet with no window as org.microemu.app.Headless does: its classes (from target/classes) and
 * its resources ("/7" at the root) come through MicroEmulator's instrumenting MIDletClassLoader.
 * Game classes must be reached by name through {@link #loader}, never by a direct reference in a test.
 */
public final class MidletHarness {
  public final String midletClass;
  public final RecordStoreManager rms;
  public final MIDlet midlet;
  public final ClassLoader loader;

  private MidletHarness(String midletClass, RecordStoreManager rms) throws Exception {
    this.midletClass = midletClass;
    this.rms = rms;
    // Headless keeps its emulator in a private field, so a new Headless is built and that field is
    // read through reflection.
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    Common emulator = (Common) f.get(new Headless());
    // This must be set before initMIDlet, so the MIDlet's record stores go to this manager.
    emulator.setRecordStoreManager(rms);
    // The resizable device is 240 by 320 pixels.
    emulator.initParams(new ArrayList<Object>(Arrays.asList("--resizableDevice", "240", "320", midletClass)),
        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    emulator.initMIDlet(true); // loads the class through a MIDletClassLoader, constructs it, calls startApp
    midlet = MIDletBridge.getCurrentMIDlet();
    // A null or different MIDlet means startApp failed and the log holds the cause.
    if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
      throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log above)");
    }
    // Classes loaded through another loader are separate classes with their own statics, so every
    // lookup goes through this one.
    loader = midlet.getClass().getClassLoader();
  }

  /** Starts the MIDlet with an empty in-memory record store. */
  public static MidletHarness start(String midletClass) throws Exception {
    return new MidletHarness(midletClass, new MemoryRecordStoreManager());
  }

  /** Starts the MIDlet with the given record store manager. */
  public static MidletHarness start(String midletClass, RecordStoreManager rms) throws Exception {
    return new MidletHarness(midletClass, rms);
  }

  /** Stops this MIDlet and starts it anew (classes reloaded, statics fresh) keeping its record stores. */
  public MidletHarness restart() throws Exception {
    stop();
    return new MidletHarness(midletClass, rms);
  }

  /** True once the MIDlet is destroyed (by notifyDestroyed or stop). */
  public boolean destroyed() {
    // The context is removed once the MIDlet is destroyed.
    return MIDletBridge.getMIDletContext(midlet) == null;
  }

  public MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  /** The MIDlet's Display, or null once it is destroyed. */
  public DisplayAccess display() {
    return destroyed() ? null : access().getDisplayAccess();
  }

  /** The current Displayable (the game's Canvas), or null once destroyed. */
  public Displayable current() {
    DisplayAccess d = display();
    return d == null ? null : d.getCurrent();
  }

  /** Key events are queued to the Display's event thread, as the device sends them (dropped once destroyed). */
  public void press(int keyCode) {
    DisplayAccess d = display();
    if (d != null) {
      d.keyPressed(keyCode);
    }
  }

  public void release(int keyCode) {
    DisplayAccess d = display();
    if (d != null) {
      d.keyReleased(keyCode);
    }
  }

  /** Presses the key for ms milliseconds, then releases it. */
  public void hold(int keyCode, long ms) throws InterruptedException {
    press(keyCode);
    Thread.sleep(ms);
    release(keyCode);
  }

  /** A key stroke held for 250 ms (three game ticks), so the game's 83 ms loop sees it. */
  public void key(int keyCode) throws InterruptedException {
    // 250 ms spans about three 83 ms ticks.
    hold(keyCode, 250);
  }

  /** The AMS interrupts the MIDlet (incoming call): pauseApp. */
  public void pause() {
    access().pauseApp();
  }

  /** The AMS resumes it: startApp. */
  public void resume() throws Exception {
    access().startApp();
  }

  public Class<?> type(String className) throws ClassNotFoundException {
    // Initializes the class if it has not run yet.
    return Class.forName(className, true, loader);
  }

  private Field field(String className, String name) throws Exception {
    // Searches the class and its superclasses. Only static fields work, because get(null) throws
    // NullPointerException for an instance field.
    for (Class<?> c = type(className); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(className + "." + name);
  }

  /** Value of a static field of a MIDlet class, e.g. get("GameCanvas2", "state"). */
  public Object get(String className, String name) throws Exception {
    return field(className, name).get(null);
  }

  public int getInt(String className, String name) throws Exception {
    // Any numeric field type is accepted, and long values are truncated.
    return ((Number) get(className, name)).intValue();
  }

  /** The game's current state number (GameCanvas2.currentState). */
  public int state() throws Exception {
    return getInt("GameCanvas2", "currentState");
  }

  public void set(String className, String name, Object value) throws Exception {
    field(className, name).set(null, value);
  }

  /** Calls a method (of any access) of an object of the MIDlet, e.g. call(current(), "hideNotify"). */
  public Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Only the name and the argument count are matched. getDeclaredMethods has no fixed order,
        // so overloads with equal counts cannot be told apart. Boxed arguments are unboxed by
        // invoke.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Polls every 10 ms until the condition holds; fails with the message after timeoutMs. */
  public void await(String message, long timeoutMs, Condition condition) throws Exception {
    // The condition is checked at least once, and any exception it throws ends the wait.
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + timeoutMs + " ms: " + message);
      }
      Thread.sleep(10);
    }
  }

  /**
   * destroyApp(true) as the AMS does, then waits (5 s at most) for the MIDlet's threads to end. The game's
   * loop runs until its exit state 12 (on a phone the VM ends with the MIDlet), so the game is put in that
   * state until its thread has left the loop: no stopped game goes on running beside the next test.
   */
  public void stop() throws Exception {
    try {
      if (!destroyed()) {
        access().destroyApp(true);
      }
    } finally {
      long end = System.currentTimeMillis() + 5000;
      // Takes every MIDletThread still alive, earlier MIDlets' included, and all of them share one
      // 5 s budget.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t instanceof MIDletThread) {
          while (t.isAlive() && System.currentTimeMillis() < end) {
            set("GameCanvas2", "currentState", 12);
            t.join(50);
          }
          if (t.isAlive()) {
            // A thread still alive once the 5 s have passed is interrupted rather than awaited.
            t.interrupt();
          }
        }
      }
    }
  }
}
