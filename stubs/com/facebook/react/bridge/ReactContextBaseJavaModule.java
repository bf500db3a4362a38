// Stand-in for React Native's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  /** Constants that JS reads once when the module loads; none unless a module has some. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
