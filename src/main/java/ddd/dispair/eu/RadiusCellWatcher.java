/*
 * Text watcher bound to one grid cell of the object dialog that keeps the cell's value within 999.
 */
package ddd.dispair.eu;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class RadiusCellWatcher implements TextWatcher {

    public final int index;

    public final ObjectDialog dialog;

    public RadiusCellWatcher(ObjectDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Caps the point row's entered radius at 999.
    @Override
    public void onTextChanged(CharSequence source, int start, int before, int count) {
        dialog.repeatCount = 0;
        // The value is read from the cell at index in the static objectGrid, not from source;
        // empty text and a lone dot are skipped before parsing.
        String inputText = ((EditText) ObjectDialog.objectGrid.getChildAt(index)).getText().toString();
        if (!inputText.equals("") && !inputText.equals(".")) {
            // Writing the formatted 999 fires this method again, and that pass finds 999, which is
            // not above 999, so it stops.
            if (Float.parseFloat(inputText) > 999) {
                ((EditText) ObjectDialog.objectGrid.getChildAt(index)).setText(dialog.format.format(999.0));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable source) {
    }
}
