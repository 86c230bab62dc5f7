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

    public DecimalFieldWatcher(TraycingDialog dialog, EditText field, float max, DecimalFormat format) {
        this.dialog = dialog;
        this.field = field;
        this.max = max;
        this.format = format;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
