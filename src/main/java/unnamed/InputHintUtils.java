/*
 * Sets a hint directly on a Material text input field.
 */
package unnamed;

import com.google.android.material.textfield.TextInputEditText;

public class InputHintUtils {
    public static void setHint(TextInputEditText editText, String hint) {
        editText.setHint(hint);
    }
}
