package app.shell;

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
}
