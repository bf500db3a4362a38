// Stand-in for React Native's DefaultReactHost.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public final class DefaultReactHost {
  private DefaultReactHost() {}

  public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
    // Makes a new host on each call, unlike React Native, which keeps and returns one host.
    return new ReactHost(context, packageList);
  }
}
