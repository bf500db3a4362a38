// Stand-in for React Native's ReactActivity, on a plain android.app.Activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Hosts the JS UI named by getMainComponentName() through its ReactActivityDelegate. */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    if (!delegate.onBackPressed()) super.onBackPressed();
  }

  /** Called when the JS side does not take a hardware back press. */
  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
