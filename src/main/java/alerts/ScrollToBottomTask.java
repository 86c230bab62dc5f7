/*
 * Runnable that scrolls the basics_area view of a BasicsDialog's dialog down to that view's bottom
 * coordinate, looking the view up on each run.
 */
package alerts;

import ddd.dispair.eu.BasicsDialog;
import ddd.dispair.eu.R;

public final class ScrollToBottomTask implements Runnable {
    public final BasicsDialog dialog;
    
    @Override
    public final void run() {
        dialog.dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.dialog.findViewById(R.id.basics_area).getBottom());
    }
    
    public ScrollToBottomTask(final BasicsDialog dialog) {
        super();
        this.dialog = dialog;
    }
}
