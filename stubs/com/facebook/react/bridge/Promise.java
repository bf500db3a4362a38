// Stand-in for React Native's Promise: what a JS call gets back.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);
}
