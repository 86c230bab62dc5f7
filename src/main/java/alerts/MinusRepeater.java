/*
 * Each run lowers the rate once and reposts itself on the minus view 100 ms later, repeating until
 * removed with removeCallbacks.
 */
package alerts;

import ddd.dispair.eu.R;
import ddd.dispair.eu.SelectDialog;

public final class MinusRepeater implements Runnable {
	public final SelectDialog dialog;

	public MinusRepeater(final SelectDialog d) {
		dialog = d;
	}

	@Override
	public void run() {
		SelectDialog.decreaseRate(dialog);
		dialog.dialog.findViewById(R.id.minus).postDelayed(this, 100);
	}
}
