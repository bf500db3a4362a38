package app.shell;

import app.shell.start.RecordingPromise;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android and React Native would, and reaches its modules. */
public final class TestApp {
  private TestApp() {}

  /** Launches the app in a fresh process: no Fresco, no downloader state. */
  public static ActivityController<MainActivity> launch() {
    Fresco.shutDown();
    restartDownloader();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static ReactContext context() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost().getCurrentReactContext();
  }

  /** Drops ShellDownloader's process state, as a restart would. */
  public static void restartDownloader() {
    try {
      Field app = ShellDownloader.class.getDeclaredField("app");
      app.setAccessible(true);
      app.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    ShellDownloader.tasks.clear();
  }

  @SuppressWarnings("unchecked")
  public static <T> T module(String name) {
    return (T) context().getNativeModule(name);
  }

  /** Waits up to 30 s for a module call to settle. */
  public static RecordingPromise await(RecordingPromise p) throws InterruptedException {
    for (int i = 0; i < 3000 && !p.settled(); i++) Thread.sleep(10);
    if (!p.settled()) throw new AssertionError("promise not settled");
    return p;
  }

  /** What a bridge array or map holds: the list or map in its one field. */
  @SuppressWarnings("unchecked")
  public static <T> T contents(Object bridged) throws ReflectiveOperationException {
    Field held = bridged.getClass().getDeclaredFields()[0];
    held.setAccessible(true);
    return (T) held.get(bridged);
  }
}
