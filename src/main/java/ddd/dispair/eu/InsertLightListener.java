/*
 * Click handler holding one TraycingDialog: each click on its view calls the dialog's onAction
 * with code 2, and the view itself is ignored.
 */
package ddd.dispair.eu;

import android.view.View;

public final class InsertLightListener implements View.OnClickListener {

    public final TraycingDialog dialog;

    public InsertLightListener(TraycingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Runs dialog action 2 on click.
        dialog.onAction(2);
    }
}
