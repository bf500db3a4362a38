/*
 * Sends Enter key presses through the window's pre-IME dispatch while a view inside the
 * EditorActionLayout has focus, and checks which presses are consumed and which editor actions
 * reach the field. Each test field records its action codes in the shared actions list, and the
 * assertions compare that list.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.shell.MainActivity;
import app.shell.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorActionLayoutTest {
  private final List<Integer> actions = new ArrayList<>();
  private MainActivity activity;
  private View decor;
  private FrameLayout root;

  @Before
  public void launch() {
    activity = TestApp.launch().get();
    decor = activity.getWindow().getDecorView();
    // The content view's first child is the EditorActionLayout, and that layout's first child is
    // the FrameLayout the tests add views to, so every view under test sits inside the layout.
    EditorActionLayout host = (EditorActionLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    root = (FrameLayout) host.getChildAt(0);
  }

  private <T extends View> T focusInRoot(T view) {
    root.addView(view);
    // Without this, requestFocus can refuse the view while the window is in touch mode; the
    // assertion stops the test if focus was not taken.
    view.setFocusableInTouchMode(true);
    assertTrue(view.requestFocus());
    return view;
  }

  private EditText field(int inputType, int imeOptions) {
    EditText field = new EditText(activity);
    field.setInputType(inputType);
    field.setImeOptions(imeOptions);
    field.setOnEditorActionListener((v, action, event) -> actions.add(action));
    return focusInRoot(field);
  }

  /**
   * Reports whether the down event and the up event were each consumed, in that order.
   */
  private boolean[] pressEnter(int keyCode) {
    return new boolean[] {
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)),
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, keyCode))};
  }

  @Test
  public void enterOnSingleLineFieldRunsItsActionOnceOnKeyUp() {
    field(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    boolean[] taken = pressEnter(KeyEvent.KEYCODE_NUMPAD_ENTER);
    assertTrue(taken[0] && taken[1]);
    // The no-extract-UI flag is not part of the reported action, so the listener sees plain
    // IME_ACTION_SEARCH exactly once for both events.
    assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
  }

  @Test
  public void noActionGivesDone() {
    field(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
    pressEnter(KeyEvent.KEYCODE_ENTER);
    assertEquals(List.of(EditorInfo.IME_ACTION_DONE), actions);
  }

  @Test
  public void multilineFieldAndOtherViewsGetEnterAsUsual() {
    field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_DONE);
    // Element 1 is the key up, which the layout leaves unconsumed for a multiline field and for a
    // Button.
    assertFalse(pressEnter(KeyEvent.KEYCODE_ENTER)[1]);
    focusInRoot(new Button(activity));
    assertFalse(pressEnter(KeyEvent.KEYCODE_ENTER)[1]);
    assertTrue(actions.isEmpty());
  }
}
