package ddd.dispair.eu;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

public final class DecimalFieldWatcher implements TextWatcher {

    public final TraycingDialog dialog;

    public final EditText field;

    public final float max;

    public final DecimalFormat format;

    public DecimalFieldWatcher(TraycingDialog arg0, EditText arg1, float arg2, DecimalFormat arg3) {
        dialog = arg0;
        field = arg1;
        max = arg2;
        format = arg3;
    }

    @Override
    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }

    // Caps the entered value at max.
    @Override
    public void onTextChanged(CharSequence source, int start, int before, int count) {
        // Every edit cancels the dialog's pending confirmations.
        dialog.transfer = 0;
        dialog.save = 0;
        dialog.insert = 0;
        dialog.delete = 0;
        String inputText = field.getText().toString();
        // "" and "." are skipped since parseFloat throws on them.
        if (!inputText.equals("") && !inputText.equals(".")) {
            // Setting max re-enters this watcher, which stops because max is not above max.
            if (Float.parseFloat(inputText) > max) {
                field.setText(format.format(max));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable source) {
    }
}
