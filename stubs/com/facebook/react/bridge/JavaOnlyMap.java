// Stand-in for React Native's JavaOnlyMap: a map that JS calls pass and get, held in Java alone.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keys iterate in insertion order here, since the backing map is a LinkedHashMap, unlike React
 * Native's JavaOnlyMap, whose HashMap gives no set order.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> backingMap = new LinkedHashMap<>();

  public static JavaOnlyMap from(Map<String, ?> map) {
    JavaOnlyMap m = new JavaOnlyMap();
    m.backingMap.putAll(map);
    return m;
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = backingMap.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public String getString(String name) {
    return (String) backingMap.get(name);
  }

  @Override
  public void putDouble(String key, double value) {
    backingMap.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    backingMap.put(key, value);
  }

  @Override
  public String toString() {
    return backingMap.toString();
  }
}
