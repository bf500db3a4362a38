/*
 * Key events reach dispatchKeyEventPreIme before the input method, which uses the companion
 * predicates to decide whether to intercept and mapImeAction to choose which action to run. Every
 * other key, and Enter on a multiline or non-EditText focus, goes through the normal FrameLayout
 * pre-IME dispatch.
 */
package app.media

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Makes Enter on a focused single-line [EditText] run the field's IME action
 * (on key up) instead of passing the key on to the field.
 */
class EditorActionLayout(context: Context) : FrameLayout(context) {

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (isEnterKey(event.keyCode)) {
            val field = findFocus() as? EditText
            if (field != null && isNotMultiline(field.inputType)) {
                if (event.action == KeyEvent.ACTION_UP) {
                    field.onEditorAction(mapImeAction(field.imeOptions))
                }
                // Down is consumed too, so the field never gets a half key press or a newline;
                // only ACTION_UP fires, so one press dispatches once.
                return true
            }
        }
        return super.dispatchKeyEventPreIme(event)
    }

    companion object {
        fun isEnterKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

        fun isNotMultiline(inputType: Int) =
            (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0

        /** NONE/UNSPECIFIED have no action to dispatch, so fall back to DONE. */
        fun mapImeAction(imeAction: Int): Int {
            // Flag bits outside the mask are dropped, so IME_ACTION_SEARCH combined with flags
            // reduces to IME_ACTION_SEARCH.
            val action = imeAction and EditorInfo.IME_MASK_ACTION
            return if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
                EditorInfo.IME_ACTION_DONE
            } else {
                action
            }
        }
    }
}
