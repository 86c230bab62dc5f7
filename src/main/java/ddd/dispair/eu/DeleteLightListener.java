/*
 * Click handler holding one TraycingDialog: each click on its view calls the dialog's onAction
 * with code 3, and the view itself is ignored.
 */
package ddd.dispair.eu;

import android.view.View;

public final class DeleteLightListener implements View.OnClickListener {

    public final TraycingDialog dialog;

    public DeleteLightListener(TraycingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Runs dialog action 3 on click.
        dialog.onAction(3);
    }
}
