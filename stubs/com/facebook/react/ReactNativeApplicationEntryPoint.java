// Stand-in for React Native's ReactNativeApplicationEntryPoint, which RN's build generates.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

/** Loads React Native: here, the new architecture's switches; there is no native code to load. */
public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {
    DefaultNewArchitectureEntryPoint.load();
  }
}
