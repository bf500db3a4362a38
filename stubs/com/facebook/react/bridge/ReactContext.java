// Stand-in for React Native's ReactContext: the app context with the native modules and the
// activity that currently hosts the JS UI.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }
}
