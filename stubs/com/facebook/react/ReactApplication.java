// Stand-in for React Native's ReactApplication (RN's Android .so files do not load on the JVM).
package com.facebook.react;

/** An application that owns the React host. */
public interface ReactApplication {
  ReactHost getReactHost();
}
