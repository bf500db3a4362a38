// Stand-in for React Native's ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Loads the JS root into its activity and passes the activity's lifecycle to the React host. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start();
    activity.setContentView(new ReactRootView(activity, mainComponentName));
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
