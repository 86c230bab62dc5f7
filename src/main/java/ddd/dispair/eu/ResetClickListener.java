/*
 * Click handler that zeroes the tracing dialog's four counters, then sets the grid's last child
 * visible or invisible from the row check boxes.
 */
package ddd.dispair.eu;

import android.view.View;
import android.widget.CheckBox;

public final class ResetClickListener implements View.OnClickListener {

    public final TraycingDialog dialog;

    public ResetClickListener(TraycingDialog dialog) {
        this.dialog = dialog;
    }

    // Shows the last child only while at least one row is checked.
    @Override
    public final void onClick(View v) {
        dialog.delete = 0;
        dialog.insert = 0;
        dialog.save = 0;
        dialog.transfer = 0;
        dialog.grid.getChildAt(dialog.grid.getChildCount() - 1).setVisibility(View.INVISIBLE);
        // Checks every 15th child counting back from childCount - 14 and stops before index 0;
        // with 46 children it tests 32, 17 and 2.
        for (int i = dialog.grid.getChildCount() - 14; i > 0; i -= 15) {
            if (dialog.grid.getChildAt(i) instanceof CheckBox && ((CheckBox) dialog.grid.getChildAt(i)).isChecked()) {
                dialog.grid.getChildAt(dialog.grid.getChildCount() - 1).setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
