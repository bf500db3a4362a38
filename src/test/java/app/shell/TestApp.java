package app.shell;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android and React Native would, and reaches its modules. */
public final class TestApp {
  private TestApp() {}

  public static ActivityController<MainActivity> launch() {
    Fresco.shutDown();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static ReactContext context() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost().getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  public static <T> T module(String name) {
    return (T) context().getNativeModule(name);
  }
}
