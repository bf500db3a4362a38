/*
 * Robolectric tests of how MainActivity builds and keeps its window. The content view holds a
 * single EditorActionLayout wrapping a React root for the "App" module, and a view set later
 * replaces that host. Back at the root sends the task to the back instead of finishing. A new
 * intent replaces getIntent(), and a key press moves focus off the decor view. Each test starts
 * from TestApp.launch(), which shuts Fresco down and clears ShellDownloader's static state before
 * building the activity, so no test sees another's process state.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.media.EditorActionLayout;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void showsAppRootInOneFullWindowEditorActionLayout() {
    MainActivity activity = TestApp.launch().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Exactly one child, so the shell adds nothing beside the host layout.
    assertEquals(1, content.getChildCount());
    EditorActionLayout host = (EditorActionLayout) content.getChildAt(0);
    ReactRootView root = (ReactRootView) host.getChildAt(0);
    assertEquals("App", root.getJSModuleName());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);

    // A layout the caller supplies goes into content as is rather than inside another host, so
    // content's first child is that very object.
    EditorActionLayout own = new EditorActionLayout(activity);
    activity.setContentView(own);
    assertSame(own, content.getChildAt(0));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void backAtRootMovesTaskToBack() {
    MainActivity activity = TestApp.launch().get();
    activity.onBackPressed();
    // The task goes behind others while the activity stays alive, not finishing.
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void newIntentBecomesIntent() {
    ActivityController<MainActivity> controller = TestApp.launch();
    Intent intent = new Intent("app.shell.OPEN");
    // newIntent drives onNewIntent through the controller, and getIntent() must then return this
    // very Intent object.
    controller.newIntent(intent);
    assertSame(intent, controller.get().getIntent());
  }

  @Test
  public void keyEventMovesFocusHeldByDecorViewIntoIt() {
    MainActivity activity = TestApp.launch().get();
    View decor = activity.getWindow().getDecorView();
    EditText field = new EditText(activity);
    ((FrameLayout) activity.findViewById(android.R.id.content)).addView(field);
    // Blocking descendants while requesting focus lands focus on the decor view itself instead of
    // the EditText; restoring FOCUS_AFTER_DESCENDANTS then leaves the EditText free to take focus
    // later.
    decor.setFocusable(true);
    ((ViewGroup) decor).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    decor.requestFocus();
    ((ViewGroup) decor).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    assertSame(decor, decor.findFocus());
    // Any key press, here the letter A, is expected to pass focus from the decor view to its
    // focusable descendant.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    assertSame(field, decor.findFocus());
  }
}
