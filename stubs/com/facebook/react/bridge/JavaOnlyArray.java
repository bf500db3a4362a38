// Stand-in for React Native's JavaOnlyArray: an array that JS calls pass and get, held in Java alone.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> backingList = new ArrayList<>();

  public static JavaOnlyArray from(List<?> list) {
    JavaOnlyArray a = new JavaOnlyArray();
    a.backingList.addAll(list);
    return a;
  }

  @Override
  public int size() {
    return backingList.size();
  }

  @Override
  public double getDouble(int index) {
    return ((Number) backingList.get(index)).doubleValue();
  }

  @Override
  public void pushString(String value) {
    backingList.add(value);
  }

  @Override
  public void pushMap(ReadableMap map) {
    backingList.add(map);
  }

  @Override
  public String toString() {
    return backingList.toString();
  }
}
