package ddd.dispair.eu;

import android.view.View;

public final class SetModeTwoListener implements View.OnClickListener {

    public final TraycingDialog dialog;

    public SetModeTwoListener(TraycingDialog arg) {
        dialog = arg;
    }

    @Override
    public final void onClick(View v) {
        // Runs dialog action 2 on click.
        dialog.onAction(2);
    }
}
