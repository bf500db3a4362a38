// Stand-in for React Native's ReactHost: it runs no JavaScript, but makes the context and the
// native modules of every package, and follows the activity that hosts the JS UI.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Makes the React context and every package's native modules, once. */
  public synchronized ReactContext start() {
    if (reactContext == null) {
      ReactApplicationContext created = new ReactApplicationContext(context);
      for (ReactPackage p : packages) {
        for (NativeModule m : p.createNativeModules(created)) created.addNativeModule(m);
      }
      reactContext = created;
    }
    return reactContext;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    start().setCurrentActivity(activity);
  }

  public void onHostPause(Activity activity) {}

  public void onHostDestroy(Activity activity) {
    ReactContext current = getCurrentReactContext();
    if (current != null && current.getCurrentActivity() == activity) {
      current.setCurrentActivity(null);
    }
  }

  /** No JS handler takes the back press, so it goes to the activity's default handling. */
  public boolean onBackPressed() {
    ReactContext current = getCurrentReactContext();
    Activity activity = current == null ? null : current.getCurrentActivity();
    if (!(activity instanceof ReactActivity)) return false;
    ((ReactActivity) activity).invokeDefaultOnBackPressed();
    return true;
  }
}
