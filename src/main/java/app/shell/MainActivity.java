/*
 * The single React host activity: it names "App" as the JS root component and builds the delegate
 * with Fabric on or off as DefaultNewArchitectureEntryPoint reports. Three platform behaviours are
 * changed: back at the root moves the task to the background, the root view is wrapped in an
 * EditorActionLayout, and focus held outside the decor view is moved back to it before each key
 * event. onNewIntent stores the incoming intent so later getIntent calls return it.
 */
package app.shell;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import app.media.EditorActionLayout;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "App";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  // Back at the root sends the app to the background instead of finishing the
  // activity; it only finishes if the task can't be moved back.
  @Override
  public void invokeDefaultOnBackPressed() {
    if (!moveTaskToBack(true)) finish();
  }

  // Wraps the React root view in an EditorActionLayout that fills the window.
  @Override
  public void setContentView(View view) {
    // Null and views that are already an EditorActionLayout pass straight through, so a view is
    // never wrapped twice.
    if (view == null || view instanceof EditorActionLayout) {
      super.setContentView(view);
      return;
    }
    EditorActionLayout host = new EditorActionLayout(this);
    host.addView(view, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    super.setContentView(host);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without setIntent, getIntent would keep returning the intent that first launched the
    // activity.
    setIntent(intent);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A focused view that is not inside the decor view gives up its focus,
    // which goes to the decor root instead.
    Window w = getWindow();
    View view = w != null ? w.getDecorView() : null;
    View target = view != null ? view.findFocus() : null;
    // The focus check runs on every key event, before the event is dispatched.
    if (view != null && target != null && !isDescendant(target, view)) {
      target.clearFocus();
      if (view instanceof ViewGroup) {
        view.requestFocus();
      }
    }
    return super.dispatchKeyEvent(event);
  }

  private boolean isDescendant(View v, View ancestor) {
    // The walk starts at the parent, so a view never counts as its own descendant; if the decor
    // view itself holds focus, it is cleared and requested again.
    for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
      if (p == ancestor) return true;
    }
    return false;
  }
}
