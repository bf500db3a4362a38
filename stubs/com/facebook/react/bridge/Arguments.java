// Stand-in for React Native's Arguments.
package com.facebook.react.bridge;

/**
 * Gives Java-held arrays and maps, unlike React Native, whose Arguments makes native-backed ones.
 */
public final class Arguments {
  private Arguments() {}

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
