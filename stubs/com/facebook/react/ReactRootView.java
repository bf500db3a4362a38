// Stand-in for React Native's ReactRootView: a plain view in place of the JS UI it would render.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private final String jsModuleName;

  public ReactRootView(Context context, String jsModuleName) {
    super(context);
    this.jsModuleName = jsModuleName;
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}
