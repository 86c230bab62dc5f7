package ddd.dispair.eu;

import android.view.View;

public final class SetModeThreeListener implements View.OnClickListener {

    public final TraycingDialog dialog;

    public SetModeThreeListener(TraycingDialog arg) {
        dialog = arg;
    }

    @Override
    public final void onClick(View v) {
        // Runs dialog action 3 on click.
        dialog.onAction(3);
    }
}
