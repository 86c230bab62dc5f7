/*
 * Each run raises the rate once and reposts itself on the plus view 100 ms later, repeating until
 * removed with removeCallbacks.
 */
package alerts;

import ddd.dispair.eu.R;
import ddd.dispair.eu.SelectDialog;

public final class PlusRepeater implements Runnable {
	public final SelectDialog dialog;

	public PlusRepeater(final SelectDialog d) {
		dialog = d;
	}

	@Override
	public void run() {
		SelectDialog.increaseRate(dialog);
		dialog.dialog.findViewById(R.id.plus).postDelayed(this, 100);
	}
}
