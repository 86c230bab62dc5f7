/*
 * Shows one alert dialog whose message, and for some keys the title, is chosen by testing a key
 * string against a fixed chain of equals checks. showStatus does nothing when the activity is
 * already destroyed. For the DDD_Thailand activity it first hides the progress bar, unless the key
 * is created or changed. A key that matches nothing still shows a dialog with neither message nor
 * title, and no buttons are added in any case.
 */
package alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import ddd.dispair.eu.R;

public final class StatusDialog {

	/**
	 * Overwritten on every showStatus call, so it holds the most recent activity.
	 */
	public Activity activity;

	/**
	 * what must not be null and is matched case-sensitively; theme goes straight to the builder.
	 */
	public final void showStatus(Activity myActivity, final String what, int theme) {
		//
		// Zeigt eine Statusmeldung als Dialog an
		//

		this.activity = myActivity;

		// only if the activity is still active then show the message
		if (!activity.isDestroyed()) {
			// Applies only when the activity's local class name is DDD_Thailand, whose layout must
			// contain R.id.progressBar. Every key except created and changed sets the bar to GONE,
			// including unknown keys.
			if (activity.getLocalClassName().equals("DDD_Thailand"))
				if (!(what.equals("created") || 
					what.equals("changed")))
					activity.findViewById(R.id.progressBar).setVisibility(View.GONE);

			// A new builder is made on each call, so no settings carry over from an earlier
			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(activity, theme);

			if (what.equals("entfernt")) {
				// The only title taken from preferences: the stored remove string, or empty when
				// none is stored.
				alert.setMessage(R.string.entfernt);
				alert.setTitle(PreferenceManager.getDefaultSharedPreferences
					(activity.getApplicationContext()).getString("remove", ""));

			} else if (what.equals("changed")) {
				// changed and created are the only keys that leave the progress bar visible.
				alert.setMessage(R.string.changed);

			} else if (what.equals("modified")) {
				alert.setMessage(R.string.modified);

			} else if (what.equals("created")) {
				alert.setMessage(R.string.created);

			} else if (what.equals("angelegt")) {
				alert.setMessage(R.string.angelegt);

			} else if (what.equals("deleted")) {
				alert.setMessage(R.string.deleted);

			} else if (what.equals("perform")) {
				alert.setMessage(R.string.perform);

			} else if (what.equals("online")) {
				alert.setMessage(R.string.online);

			} else if (what.equals("locked")) {
				alert.setMessage(R.string.locked);

			} else if (what.equals("unlock")) {
				alert.setMessage(R.string.unlock);

			} else if (what.equals("unlocked")) {
				alert.setMessage(R.string.unlocked);

			} else if (what.equals("hinter")) {
				alert.setMessage(R.string.hinter);

			} else if (what.equals("grund")) {
				alert.setMessage(R.string.grund);

			} else if (what.equals("pale")) {
				alert.setMessage(R.string.pale);

			} else if (what.equals("warten")) {
				alert.setMessage(R.string.warten);

			} else if (what.equals("warte")) {
				alert.setMessage(R.string.warte);

			} else if (what.equals("gelesen")) {
				alert.setMessage(R.string.gelesen);

			} else if (what.equals("newkey")) {
				alert.setMessage(R.string.newkey);

			} else if (what.equals("aiderr")) {
				alert.setMessage(R.string.aiderr);

			} else if (what.equals("nomode")) {
				alert.setMessage(R.string.nomode);

			} else if (what.equals("noname")) {
				alert.setMessage(R.string.noname);

			} else if (what.equals("nomail")) {
				alert.setMessage(R.string.nomail);

			} else if (what.equals("nouse")) {
				alert.setMessage(R.string.nouse);

			} else if (what.equals("none")) {
				// none and nones are separate keys; only an exact match selects each one.
				alert.setMessage(R.string.none);

			} else if (what.equals("nones")) {
				alert.setMessage(R.string.nones);

			} else if (what.equals("noread")) {
				alert.setMessage(R.string.noread);

			} else if (what.equals("nosave")) {
				alert.setMessage(R.string.nosave);

			} else if (what.equals("wrsave")) {
				alert.setMessage(R.string.wrsave);

			} else if (what.equals("wrread")) {
				alert.setMessage(R.string.wrread);

			} else if (what.equals("wrmail")) {
				alert.setMessage(R.string.wrmail);

			} else if (what.equals("delete")) {
				alert.setMessage(R.string.delete);

			} else if (what.equals("verify")) {
				alert.setMessage(R.string.verify);

			} else if (what.equals("failed")) {
				alert.setMessage(R.string.failed);

			} else if (what.equals("later")) {
				alert.setMessage(R.string.later);

			} else if (what.equals("agreed")) {
				alert.setMessage(R.string.agreed);

			} else if (what.equals("denied")) {
				alert.setMessage(R.string.denied);

			} else if (what.equals("retry")) {
				alert.setMessage(R.string.retry);

			} else if (what.equals("sqlite")) {
				// Because the keys are distinct, the order of tests never changes the result, but
				// a key near the end passes through every earlier comparison.
				alert.setMessage(R.string.sqlite);

			} else if (what.equals("sqldon")) {
				alert.setMessage(R.string.sqldon);

			} else if (what.equals("sqlnon")) {
				alert.setMessage(R.string.sqlnon);

			} else if (what.equals("sqladd")) {
				alert.setMessage(R.string.sqladd);

			} else if (what.equals("clean")) {
				alert.setMessage(R.string.clean);

			} else if (what.equals("memory")) {
				alert.setMessage(R.string.memory);

			} else if (what.equals("forever")) {
				alert.setMessage(R.string.forever);

			} else if (what.equals("outoff")) {
				alert.setMessage(R.string.outoff);

			} else if (what.equals("noblock")) {
				alert.setMessage(R.string.noblock);

			} else if (what.equals("missing")) {
				alert.setMessage(R.string.missing);

			} else if (what.equals("number")) {
				alert.setMessage(R.string.number);

			} else if (what.equals("namen")) {
				alert.setMessage(R.string.namen);

			} else if (what.equals("value")) {
				alert.setMessage(R.string.value);

			} else if (what.equals("werte")) {
				alert.setMessage(R.string.werte);

			} else if (what.equals("thanks")) {
				alert.setMessage(R.string.thanks);

			} else if (what.equals("stopped")) {
				alert.setMessage(R.string.stopped);

			} else if (what.equals("starten")) {
				alert.setMessage(R.string.starten);

			} else if (what.equals("stand")) {
				alert.setMessage(R.string.stand);

			} else if (what.equals("illegal")) {
				alert.setMessage(R.string.illegal);

			} else if (what.equals("parts")) {
				alert.setMessage(R.string.parts);

			} else if (what.equals("layber")) {
				alert.setMessage(R.string.layber);

			} else if (what.equals("tiles")) {
				alert.setMessage(R.string.tiles);

			} else if (what.equals("divis")) {
				alert.setMessage(R.string.divis);

			} else if (what.equals("teile")) {
				alert.setMessage(R.string.teile);

			} else if (what.equals("repeat")) {
				alert.setMessage(R.string.repeat);

			} else if (what.equals("image")) {
				alert.setMessage(R.string.image);

			} else if (what.equals("sculp")) {
				alert.setMessage(R.string.sculp);

			} else if (what.equals("basis")) {
				alert.setMessage(R.string.basis);

			} else if (what.equals("cycle")) {
				alert.setMessage(R.string.cycle);

			} else if (what.equals("radif")) {
				alert.setMessage(R.string.radif);

			} else if (what.equals("dixsp")) {
				alert.setMessage(R.string.dixsp);

			} else if (what.equals("dixdp")) {
				alert.setMessage(R.string.dixdp);

			} else if (what.equals("glofeld")) {
				alert.setMessage(R.string.glofeld);

			} else if (what.equals("turfeld")) {
				alert.setMessage(R.string.turfeld);

			} else if (what.equals("result")) {
				alert.setMessage(R.string.result);

			} else if (what.equals("diffs")) {
				alert.setMessage(R.string.diffs);

			} else if (what.equals("ttt")) {
				alert.setMessage(R.string.ttt);

			} else if (what.equals("ttg")) {
				alert.setMessage(R.string.ttg);

			} else if (what.equals("ttgg")) {
				alert.setMessage(R.string.ttgg);

			} else if (what.equals("ttggc")) {
				alert.setMessage(R.string.ttggc);

			} else if (what.equals("bingo")) {
				alert.setMessage(R.string.bingo);

			} else if (what.equals("rating")) {
				alert.setMessage(R.string.rating);

			} else if (what.equals("action")) {
				// Up to here each key sets only a message whose resource has the key's own name,
				// so those dialogs have no title.
				alert.setMessage(R.string.action);

			} else if (what.equals("right")) {
				// From here on each key sets both message and title, and the message resource name
				// can differ from the key: right shows rightwise under the title right.
				alert.setMessage(R.string.rightwise);
				alert.setTitle(R.string.right);

			} else if (what.equals("left")) {
				alert.setMessage(R.string.leftwise);
				alert.setTitle(R.string.left);

			} else if (what.equals("up")) {
				alert.setMessage(R.string.zoomup);
				alert.setTitle(R.string.up);

			} else if (what.equals("down")) {
				alert.setMessage(R.string.zoomdown);
				alert.setTitle(R.string.down);

			} else if (what.equals("front")) {
				alert.setMessage(R.string.forward);
				alert.setTitle(R.string.front);

			} else if (what.equals("back")) {
				alert.setMessage(R.string.backwards);
				alert.setTitle(R.string.back);

			} else if (what.equals("fff")) {
				alert.setMessage(R.string.future);
				alert.setTitle(R.string.further);

			} else if (what.equals("movepos")) {
				alert.setMessage(R.string.animpos);
				alert.setTitle(R.string.movepos);

			} else if (what.equals("moveneg")) {
				alert.setMessage(R.string.animneg);
				alert.setTitle(R.string.moveneg);

			} else if (what.equals("rotations")) {
				alert.setMessage(R.string.rotations);
				alert.setTitle(R.string.rotate);

			} else if (what.equals("kopie")) {
				// kopie shows the kopien text under the kopie title.
				alert.setMessage(R.string.kopien);
				alert.setTitle(R.string.kopie);

			} else if (what.equals("changes")) {
				alert.setMessage(R.string.changes);
				alert.setTitle(R.string.change);

			} else if (what.equals("trac")) {
				// trac and show share the ray title but show different messages.
				alert.setMessage(R.string.trac);
				alert.setTitle(R.string.ray);

			} else if (what.equals("show")) {
				alert.setMessage(R.string.show);
				alert.setTitle(R.string.ray);

			} else if (what.equals("editor")) {
				// editor shows the graph message under the editor title.
				alert.setMessage(R.string.graph);
				alert.setTitle(R.string.editor);

			}

			// Checked again just before showing, so show is called only while the activity is not
			// destroyed.
			if (!activity.isDestroyed()) {
				// create builds the dialog from the builder, and show displays it; a new dialog is
				// made on each call.
				alert.create().show();
			}
		}
	}
}
