// Stand-in for React Native's ReactPackage.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** A set of native modules and view managers that a React host loads. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<?> createViewManagers(ReactApplicationContext reactContext);
}
