/*
 * Drives press-and-hold on the minus button: a press lowers the rate once and schedules the
 * repeater after the long-press timeout, while release or cancel removes it. Returning true
 * consumes every event, so the view's click runs only through performClick on release.
 */
package alerts;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ddd.dispair.eu.SelectDialog;

public final class MinusTouchListener implements View.OnTouchListener {
	public final SelectDialog dialog;
	public final Runnable repeater;

	public MinusTouchListener(final SelectDialog d, final Runnable r) {
		dialog = d;
		repeater = r;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			SelectDialog.decreaseRate(dialog);
			// If the finger lifts before the long-press timeout, the repeater never runs, so a
			// short tap lowers the rate exactly once.
			view.postDelayed(repeater, ViewConfiguration.getLongPressTimeout());
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			view.performClick();
			view.removeCallbacks(repeater);
		}
		else if(event.getAction() == MotionEvent.ACTION_CANCEL) view.removeCallbacks(repeater);
		return true;
	}
}
