/*
 * Text watcher that caps the grid cell after index at 999 and, in mode 14, copies cell 43 into the
 * second-to-last grid cell.
 */
package ddd.dispair.eu;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class ShapeSyncWatcher implements TextWatcher {

    public final int index;

    public final ObjectDialog dialog;

    public ShapeSyncWatcher(ObjectDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence source, int start, int before, int count) {
        dialog.repeatCount = 0;
        // The checked cell is the one after index; empty text and a lone dot are skipped before
        // parsing.
        String inputText = ((EditText) ObjectDialog.objectGrid.getChildAt(index + 1)).getText().toString();
        if (!inputText.equals("") && !inputText.equals(".")) {
            if (Float.parseFloat(inputText) > 999) ((EditText) ObjectDialog.objectGrid.getChildAt(index + 1)).setText(dialog.format.format(999.0));
        }
        // for mode 14 the last value mirrors the first one
        if (dialog.mode == 14 && index == 42) {
            ((EditText) ObjectDialog.objectGrid.getChildAt(ObjectDialog.objectGrid.getChildCount() - 2)).setText(((EditText) ObjectDialog.objectGrid.getChildAt(43)).getText().toString());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
