package ddd.dispair.eu;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Small helpers that ObjectDialog and ProjectDialog call in place of repeated inline code.
 */
public final class FieldText {

    /** True when the field's text equals the given string. */
    public static boolean is(EditText editText, String text) {
        return editText.getText().toString().equals(text);
    }

    /** The field's text as a float. */
    public static float floatOf(EditText editText) {
        return Float.parseFloat(editText.getText().toString());
    }

    /** A StringBuilder that starts with the given text. */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /** Sets the view's background to the given colour resource. */
    public static void setBackground(Context context, int colorRes, View view) {
        view.setBackgroundColor(context.getColor(colorRes));
    }
}
