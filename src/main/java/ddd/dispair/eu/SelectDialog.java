/*
 * Builds and runs an edit dialog for one selected item whose properties arrive packed in the
 * key-marked string features[0]. The constructor slices that string into name, number, sizes,
 * colours, flags and spans, fills the form, wires clamping and reset listeners and shows the
 * dialog. The six action buttons all go through performAction, which checks the form, packs it
 * back into numbers and an '@'-separated string and hands it to the native set_select or setBody
 * from the My3D library. The state field blocks re-entry, and four press counters require a second
 * press for away, take, copy and merge. Every edit zeros those counters.
 */
package ddd.dispair.eu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import alerts.MinusRepeater;
import alerts.MinusTouchListener;
import alerts.PlusRepeater;
import alerts.PlusTouchListener;
import alerts.StatusDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class SelectDialog {

	/**
	 * Host activity. It supplies the preferences context, parents every status dialog and is
	 * checked for destruction both before the dialog is built and before it is shown.
	 */
	public final Activity activity;
	/**
	 * Stays null when features is null or the activity was already destroyed at construction,
	 * which is why dismissDialog tests it; the other methods expect it set.
	 */
	public Dialog dialog = null;
	/**
	 * Must be assigned before any field text is written, because the colour watchers call
	 * updatePreview, which reads this grid's children by position.
	 */
	public GridLayout grid;
	/**
	 * Re-entry guard for performAction: 1 while an action runs, 0 otherwise. dismissDialog and
	 * each early return in performAction put it back to 0.
	 */
	public short state = 0;
	/**
	 * Press counters for away, take, copy and merge. A press at counter 0 only shows the repeat
	 * prompt and zeros the other three; a second press in a row performs the action. Any edit in
	 * the dialog zeros all four, so the prompt must be answered again.
	 */
	public short takeRepeats = 0;
	public short awayRepeats = 0;
	public short copyRepeats = 0;
	public short mergeRepeats = 0;
	/**
	 * Spans as read from the feature string. updateSpans scales these originals by the current
	 * rate, so scaling several times does not compound.
	 */
	public double spanX = 0.0;
	public double spanY = 0.0;
	public double spanZ = 0.0;
	/**
	 * Two-decimal, US-symbol formatter shared by the constructor, the listeners and the rate
	 * methods; its output must stay readable by Float.parseFloat, which accepts only '.' as the
	 * decimal point.
	 */
	public DecimalFormat formatter;

	static {
		// Loaded at class initialisation, so the native set_select and setBody are bound before
		// any action can run.
		System.loadLibrary("My3D");
	}

	/**
	 * Ends the dialog and clears the re-entry guard. The null check lets it run after the
	 * constructor returned early; the take, copy and merge paths call it twice.
	 */
	public final void dismissDialog() {
		this.state = 0;
		if (dialog != null) {
			dialog.hide();
			dialog.dismiss();
			dialog.cancel();
		}
	}

	/**
	 * Writes the marker under "select" in the default shared preferences using commit, which
	 * writes synchronously. The constructor stores "0" once the dialog is shown, or "3" for a null
	 * features array; performAction stores "3" at its start.
	 */
	public final void saveSelection(String selectState) {

		// get preferences
		Context context = activity.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();

		// store select state
		editor.putString("select", selectState);
		editor.commit();
	}

	public SelectDialog(Activity activity, String[] features) {

		// actualize members
		this.activity = activity;

		// check activity alive
		if (activity.isDestroyed()) {
			// Returns with dialog still null, so no view is built for a destroyed activity.
			return;
		}

		// handle call error
		if (features == null) {
			// Nothing to edit: records "3", as performAction does, and returns without creating a
			// dialog.
			saveSelection("3");
			return;
		}

		// inflate select
		dialog = new Dialog(this.activity);
		dialog.setContentView(R.layout.select_dialog);
		grid = (GridLayout) dialog.findViewById(R.id.select_grid);
		final TextView rate = (TextView) dialog.findViewById(R.id.rate);
		final SeekBar seek = (SeekBar) dialog.findViewById(R.id.seek);

		// center to u.s. format
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// The US locale and the fixed pattern "##0.00" give texts such as 4000.0 -> "4000.00" and
		// 1.5 -> "1.50", with no grouping, which Float.parseFloat can read back in performAction,
		// decreaseRate and updateSpans.
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		formatter = (DecimalFormat) nf;
		formatter.applyPattern("##0.00");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		// US symbols keep ASCII digits on every device locale, and the separator is forced to
		// '.'.
		otherSymbols.setDecimalSeparator('.');
		formatter.setDecimalFormatSymbols(otherSymbols);

		// system text change listener
		((EditText) dialog.findViewById(R.id.body))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						// Editing anything cancels a pending confirm, so the next away, take, copy
						// or merge press shows the repeat prompt again. Every listener below
						// starts the same way.
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						EditText bod = (EditText) dialog.findViewById(R.id.body);
						// The filter is replaced on every change with one built from the text as
						// it stands now.
						bod.setFilters(new InputFilter[]{new SpaceInputFilter(bod
								.getText().toString())});
						// The font shrinks as the name grows: empty or over 28 characters gives
						// 13, 23 to 28 gives 16, 17 to 22 gives 19, 11 to 16 gives 22, and 1 to 10
						// gives 25. For example, a 12-character name gets size 22.
						float size = 25;
						if ((bod.getText().length() == 0)
								|| (bod.getText().length() > 28))
							size = 13;
						else if (bod.getText().length() > 22)
							size = 16;
						else if (bod.getText().length() > 16)
							size = 19;
						else if (bod.getText().length() > 10)
							size = 22;
						bod.setTextSize(size);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.bodyred))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.bodyred)).getText()
								.toString();
						// Caps the channel at 255. The setText call re-enters this watcher once,
						// where "255" passes the check, and both passes refresh the preview. An
						// empty field is left empty.
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.bodyred))
										.setText("255");
						// Index 6 is where updatePreview expects body red, green and blue,
						// followed by the cell to tint.
						updatePreview(SelectDialog.this, 6);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.bodygreen))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.bodygreen)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog
										.findViewById(R.id.bodygreen))
										.setText("255");
						updatePreview(SelectDialog.this, 6);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.bodyblue))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.bodyblue)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.bodyblue))
										.setText("255");
						updatePreview(SelectDialog.this, 6);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.bodyalph))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.bodyalph)).getText()
								.toString();
						// Alpha only gets the 255 cap and takes no part in the preview.
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.bodyalph))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		dialog.findViewById(R.id.check)
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						CheckBox box = (CheckBox) dialog.findViewById(R.id.check);
						// Only ticking the box, not unticking it, raises the "perform"
						// confirmation.
						if (box.isChecked())
							new StatusDialog().showStatus(activity, "perform",
									R.style.AlertConfirm);
					}
				});
		dialog.findViewById(R.id.centro)
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggling this box does nothing except cancel a pending confirm.
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
					}
				});
		((TextView) dialog.findViewById(R.id.rate))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						// A rate change, from the seek bar or from the rate methods, also cancels
						// a pending confirm; the rate text is part of what take and copy send.
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.ixs))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog.findViewById(R.id.ixs))
								.getText().toString();
						// Sizes are capped at 4000 and rewritten as "4000.00". An empty field or a
						// lone "." is skipped because Float.parseFloat would reject it; yps and
						// zet below behave the same.
						if (!(check.equals("") || check.equals(".")))
							if (Float.parseFloat(check) > 4000)
								((EditText) dialog.findViewById(R.id.ixs))
										.setText(formatter.format(4000.0));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.yps))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog.findViewById(R.id.yps))
								.getText().toString();
						if (!(check.equals("") || check.equals(".")))
							if (Float.parseFloat(check) > 4000)
								((EditText) dialog.findViewById(R.id.yps))
										.setText(formatter.format(4000.0));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.zet))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.zet)).getText().toString();
						if (!(check.equals("") || check.equals(".")))
							if (Float.parseFloat(check) > 4000)
								((EditText) dialog.findViewById(R.id.zet))
										.setText(formatter.format(4000.0));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		// Tapping any of the six span views recomputes the shown spans from the current rate. The
		// span texts are not refreshed when the rate alone changes.
		dialog.findViewById(R.id.spanx).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		dialog.findViewById(R.id.spany).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		dialog.findViewById(R.id.spanz).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		dialog.findViewById(R.id.xspan).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		dialog.findViewById(R.id.yspan).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		dialog.findViewById(R.id.zspan).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						updateSpans(SelectDialog.this);
					}
				});
		((EditText) dialog.findViewById(R.id.areared))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areared)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog
										.findViewById(R.id.areared)).setText("255");
						// The area colour fields start at grid child 31 for updatePreview.
						updatePreview(SelectDialog.this, 31);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areagreen))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areagreen)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog
										.findViewById(R.id.areagreen))
										.setText("255");
						updatePreview(SelectDialog.this, 31);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areablue))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areablue)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areablue))
										.setText("255");
						updatePreview(SelectDialog.this, 31);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areaalph))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areaalph)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areaalph))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areatra))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areatra)).getText()
								.toString();
						// The four area parameter fields are capped at 255 because performAction
						// packs each one into a single byte of areaParams.
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areatra))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areaspe))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areaspe)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areaspe))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areadif))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areadif)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areadif))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		((EditText) dialog.findViewById(R.id.areaamb))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						mergeRepeats = 0;
						copyRepeats = 0;
						awayRepeats = 0;
						takeRepeats = 0;
						String check = ((EditText) dialog
								.findViewById(R.id.areaamb)).getText()
								.toString();
						if (!check.equals(""))
							if (Integer.parseInt(check) > 255)
								((EditText) dialog.findViewById(R.id.areaamb))
										.setText("255");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

		// button transition listeners
		dialog.findViewById(R.id.canc).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Button codes: canc 0, away 1, take 2, next 3, copy 4, merg 5.
						// performAction switches on these.
						performAction(SelectDialog.this, 0);
					}
				});
		dialog.findViewById(R.id.away).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						performAction(SelectDialog.this, 1);
					}
				});
		dialog.findViewById(R.id.take).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						performAction(SelectDialog.this, 2);
					}
				});

		// progress maps to rate, 50 at 0 and 200 at 200
		seek.setProgress(67);
		// This listener is attached after setProgress(67), so that initial position does not write
		// the rate text.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				float progr = progress;
				float dist = 200;
				// Simplifies to 50 + 0.75 * progress: 67 gives 100.25 and 100 gives 125.00.
				float res = (dist - progr) * 50 / dist + progr;
				rate.setText(formatter.format(res));
			}
		});
		dialog.findViewById(R.id.next).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						performAction(SelectDialog.this, 3);
					}
				});
		dialog.findViewById(R.id.copy).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						performAction(SelectDialog.this, 4);
					}
				});
		dialog.findViewById(R.id.merg).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						performAction(SelectDialog.this, 5);
					}
				});

		// parse user selection
		String nr = features[0].substring(
				features[0].indexOf("&nr=") + 4, features[0].indexOf("&dif="));
		// features[0] must hold the keys in the order &name=, &nr=, &dif=, &x=, &y=, &z=, &sort=,
		// &col=, &mask=, &sx=, &sy=, &sz=, &par=, &end. Each value is the text between its key and
		// the next key, so nr is cut from between &nr= and &dif=. Only the first array element is
		// read.
		if (nr.equals("9980")) {
			// For number 9980, the name field, the size fields, copy, merge and both check boxes
			// are disabled and greyed, and the next button is greyed.
			dialog.findViewById(R.id.body).setBackgroundColor(
					Color.LTGRAY);
			dialog.findViewById(R.id.body).setEnabled(false);
			dialog.findViewById(R.id.next).setBackgroundColor(
					Color.GRAY);
			dialog.findViewById(R.id.copy).setEnabled(false);
			dialog.findViewById(R.id.copy).setBackgroundColor(
					Color.GRAY);
			dialog.findViewById(R.id.merg).setEnabled(false);
			dialog.findViewById(R.id.merg).setBackgroundColor(
					Color.GRAY);
			((EditText) dialog.findViewById(R.id.ixs)).setEnabled(false);
			dialog.findViewById(R.id.ixs).setBackgroundColor(
					Color.LTGRAY);
			((EditText) dialog.findViewById(R.id.yps)).setEnabled(false);
			dialog.findViewById(R.id.yps).setBackgroundColor(
					Color.LTGRAY);
			((EditText) dialog.findViewById(R.id.zet)).setEnabled(false);
			dialog.findViewById(R.id.zet).setBackgroundColor(
					Color.LTGRAY);
			((CheckBox) dialog.findViewById(R.id.check)).setEnabled(false);
			((CheckBox) dialog.findViewById(R.id.centro)).setEnabled(false);
		}
		((EditText) dialog.findViewById(R.id.body)).setText(features[0]
				.substring(features[0].indexOf("&name=") + 6,
						features[0].indexOf("&nr=")));
		((TextView) dialog.findViewById(R.id.bodyzahl)).setText(nr);
		// Sizes are parsed as float, widened and shown with two decimals. Any value above 4000 is
		// cut back by the size watchers as soon as it is written.
		double x = Float.parseFloat(features[0].substring(
				features[0].indexOf("&x=") + 3, features[0].indexOf("&y=")));
		((EditText) dialog.findViewById(R.id.ixs)).setText(formatter.format(x));
		double y = Float.parseFloat(features[0].substring(
				features[0].indexOf("&y=") + 3, features[0].indexOf("&z=")));
		((EditText) dialog.findViewById(R.id.yps)).setText(formatter.format(y));
		double z = Float.parseFloat(features[0].substring(
				features[0].indexOf("&z=") + 3, features[0].indexOf("&sort=")));
		((EditText) dialog.findViewById(R.id.zet)).setText(formatter.format(z));
		// &dif= holds the body colour as one packed number. The alpha field shows 255 minus the
		// top byte, and red, green and blue show the next three bytes. For example, 4281558681
		// (0xFF336699) shows alpha 0, red 51, green 102 and blue 153. performAction rebuilds the
		// same number from these fields.
		long col = Long.parseLong(features[0].substring(
				features[0].indexOf("&dif=") + 5, features[0].indexOf("&x=")));
		((EditText) dialog.findViewById(R.id.bodyalph)).setText(String
				.valueOf(255 - ((col & ~0xFFFFFFL) >> 24)));
		((EditText) dialog.findViewById(R.id.bodyred)).setText(String
				.valueOf(((col & 0xFF0000L) >> 16)));
		((EditText) dialog.findViewById(R.id.bodygreen)).setText(String
				.valueOf(((col & 0xFF00L) >> 8)));
		((EditText) dialog.findViewById(R.id.bodyblue)).setText(String
				.valueOf(col & 0xFFL));
		((TextView) dialog.findViewById(R.id.areazahl)).setText(features[0]
				.substring(features[0].indexOf("&sort=") + 6,
						features[0].indexOf("&col=")));
		// &col= is the area colour, packed the same way as the body colour.
		col = Long.parseLong(features[0].substring(
				features[0].indexOf("&col=") + 5, features[0].indexOf("&mask=")));
		((EditText) dialog.findViewById(R.id.areaalph)).setText(String
				.valueOf(255 - ((col & ~0xFFFFFFL) >> 24)));
		((EditText) dialog.findViewById(R.id.areared)).setText(String
				.valueOf(((col & 0xFF0000L) >> 16)));
		((EditText) dialog.findViewById(R.id.areagreen)).setText(String
				.valueOf(((col & 0xFF00L) >> 8)));
		((EditText) dialog.findViewById(R.id.areablue)).setText(String
				.valueOf(col & 0xFFL));
		((TextView) dialog.findViewById(R.id.areazahl)).setText(features[0]
				.substring(features[0].indexOf("&sort=") + 6,
						features[0].indexOf("&col=")));
		// Bit 0x80000 of &mask= ticks check and bit 0x400000 ticks centro; performAction sends
		// these back as X/N and x/n, not as bits.
		long msk = Long.parseLong(features[0].substring(
				features[0].indexOf("&mask=") + 6, features[0].indexOf("&sx")));
		((CheckBox) dialog.findViewById(R.id.check))
				.setChecked((msk & 0x80000L) == 0x80000L);
		((CheckBox) dialog.findViewById(R.id.centro))
				.setChecked((msk & 0x400000L) == 0x400000L);
		// The raw spans are kept in the fields for updateSpans and shown unscaled at first.
		spanX = Float.parseFloat(features[0].substring(
				features[0].indexOf("&sx=") + 4, features[0].indexOf("&sy=")));
		((TextView) dialog.findViewById(R.id.xspan)).setText(formatter
				.format(spanX));
		spanY = Float.parseFloat(features[0].substring(
				features[0].indexOf("&sy=") + 4, features[0].indexOf("&sz=")));
		((TextView) dialog.findViewById(R.id.yspan)).setText(formatter
				.format(spanY));
		spanZ = Float.parseFloat(features[0].substring(
				features[0].indexOf("&sz=") + 4, features[0].indexOf("&par=")));
		((TextView) dialog.findViewById(R.id.zspan)).setText(formatter
				.format(spanZ));
		// &par= packs four bytes shown directly, without the 255-minus inversion: the top byte
		// goes to areatra, then areaspe, areadif and areaamb.
		col = Long.parseLong(features[0].substring(
				features[0].indexOf("&par=") + 5, features[0].indexOf("&end")));
		((EditText) dialog.findViewById(R.id.areatra)).setText(String
				.valueOf((col & ~0xFFFFFFL) >> 24));
		((EditText) dialog.findViewById(R.id.areaspe)).setText(String
				.valueOf((col & 0xFF0000L) >> 16));
		((EditText) dialog.findViewById(R.id.areadif)).setText(String
				.valueOf((col & 0xFF00L) >> 8));
		((EditText) dialog.findViewById(R.id.areaamb)).setText(String
				.valueOf(col & 0xFFL));

		// show only if activity alive
		if (activity.isDestroyed()) {
			// Checked again because the activity can be destroyed while the form is filled. In
			// that case the dialog exists but is never shown.
			return;
		}
		// Filling the form above has already fired every watcher once, so the previews are tinted
		// before the dialog appears.
		dialog.show();

		// save user selection
		saveSelection("0");

		// value change listeners
		MinusRepeater minusRepeat = new MinusRepeater(this);
		// Touch handling for minus and plus is passed to the repeater and touch-listener classes,
		// which receive this instance.
		dialog.findViewById(R.id.minus).setOnTouchListener(
				new MinusTouchListener(this, minusRepeat));
		PlusRepeater plusRepeat = new PlusRepeater(this);
		dialog.findViewById(R.id.plus).setOnTouchListener(
				new PlusTouchListener(this, plusRepeat));

	}

	/**
	 * Tints grid child startIndex+3 with the colour from children startIndex to startIndex+2 (red,
	 * green, blue), only when all three are non-empty. The text turns white when r+g+b is below
	 * 384 and green is below 191, otherwise black. For example, 200,50,50 sums to 300 with green
	 * 50 and gives white; 0,200,0 sums to 200 but green 200 gives black.
	 */
	public static void updatePreview(SelectDialog select, int startIndex) {

		// tint the preview cell with the entered rgb and keep its text readable
		if (!((EditText) select.grid.getChildAt(startIndex + 0)).getText().toString()
				.equals(""))
			if (!((EditText) select.grid.getChildAt(startIndex + 1)).getText()
					.toString().equals(""))
				if (!((EditText) select.grid.getChildAt(startIndex + 2)).getText()
						.toString().equals("")) {
					int rgb = Integer
							.parseInt(((EditText) select.grid.getChildAt(startIndex)).getText()
									.toString()) << 16;
					rgb += Integer.parseInt(((EditText) select.grid
							.getChildAt(startIndex + 1)).getText().toString()) << 8;
					rgb += Integer.parseInt(((EditText) select.grid
							.getChildAt(startIndex + 2)).getText().toString());
					// Adding 0xFF000000 fills the alpha byte, so the tint is opaque whatever the
					// alpha field says.
					select.grid.getChildAt(startIndex + 3).setBackgroundColor(
							rgb + 0xFF000000);
					int channelSum = (rgb & 0xFF0000) >> 16;
					channelSum += (rgb & 0xFF00) >> 8;
					channelSum += (rgb & 0xFF);
					if (channelSum < 384 && (rgb & 0xFF00) >> 8 < 191)
						((EditText) select.grid.getChildAt(startIndex + 3))
								.setTextColor(Color.WHITE);
					else
						((EditText) select.grid.getChildAt(startIndex + 3))
								.setTextColor(Color.BLACK);
				}
	}

	/**
	 * Runs the action for a button code. It rejects a re-entrant call or an empty name, asks for
	 * confirmation on the first away, take, copy or merge press, checks and packs the form for
	 * take and copy, then calls the native method and reports failures through StatusDialog.
	 */
	public static void performAction(SelectDialog select, int way) {

		// check up double click
		if (select.state != 0) {
			select.state--;
			return;
		}
		select.state = 1;

		// save user selection
		select.saveSelection("3");

		// check body name input
		if (((EditText) select.dialog.findViewById(R.id.body)).getText().toString()
				.equals("")) {
			// An empty name blocks every action, canc included. The guard is cleared so the next
			// press is handled.
			new StatusDialog().showStatus(select.activity, "namen", R.style.AlertIssue);
			select.state = 0;
			return;
		}

		// start action
		boolean success = false;
		String dataset = "";
		switch (way) {
			case 0:
				success = select.set_select(way);
				break;
			case 1:
				// Post-increment tests the old value. The first press sees 0, shows the prompt and
				// leaves the counter at 1; the second press sees 1 and performs.
				if (select.awayRepeats++ == 0) {
					select.takeRepeats = 0;
					select.mergeRepeats = 0;
					select.copyRepeats = 0;
					StatusDialog statusRep = new StatusDialog();
					statusRep.showStatus(select.activity, "repeat",
							R.style.AlertConfirm);
					select.state = 0;
					return;
				} else
					success = select.set_select(way);
				// A false result from the native call for away is reported as "basis".
				if (!success)
					new StatusDialog().showStatus(select.activity, "basis",
							R.style.AlertIssue);
				break;
			case 4:
			// Copy and take share checking and packing. They differ only in their counters and in
			// that only a failed copy is reported.
			case 2:
				dataset = "@"
						+ ((EditText) select.dialog.findViewById(R.id.body)).getText()
						.toString()
						+ "@"
						+ ((TextView) select.dialog.findViewById(R.id.rate)).getText()
						.toString();
				String check = ((EditText) select.dialog.findViewById(R.id.ixs))
						.getText().toString();
				// An empty or "." size is written back as "0.00" and then rejected as zero, like
				// any other zero size, with the "value" message.
				if (check.equals("") || check.equals(".")) {
					((EditText) select.dialog.findViewById(R.id.ixs))
							.setText("0.00");
					check = "0.00";
				}
				if (Float.parseFloat(check) == 0) {
					new StatusDialog().showStatus(select.activity, "value",
							R.style.AlertIssue);
					select.state = 0;
					return;
				}
				dataset += "@" + check;
				check = ((EditText) select.dialog.findViewById(R.id.yps)).getText()
						.toString();
				if (check.equals("") || check.equals(".")) {
					((EditText) select.dialog.findViewById(R.id.yps))
							.setText("0.00");
					check = "0.00";
				}
				if (Float.parseFloat(check) == 0) {
					new StatusDialog().showStatus(select.activity, "value",
							R.style.AlertIssue);
					select.state = 0;
					return;
				}
				dataset += "@" + check;
				check = ((EditText) select.dialog.findViewById(R.id.zet)).getText()
						.toString();
				if (check.equals("") || check.equals(".")) {
					((EditText) select.dialog.findViewById(R.id.zet))
							.setText("0.00");
					check = "0.00";
				}
				if (Float.parseFloat(check) == 0) {
					new StatusDialog().showStatus(select.activity, "value",
							R.style.AlertIssue);
					select.state = 0;
					return;
				}
				dataset += "@" + check;
				// Empty channel fields are set to "0" before parsing. Alpha is stored as 255 minus
				// the entry: alpha 0, red 51, green 102, blue 153 gives 255<<24 + 51<<16 + 102<<8
				// + 153 = 4281558681, the value the constructor unpacks.
				long bodyColor = 255;
				if (((EditText) select.dialog.findViewById(R.id.bodyalph)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.bodyalph)).setText("0");
				bodyColor -= (Long.parseLong(((EditText) select.dialog
						.findViewById(R.id.bodyalph)).getText().toString()));
				bodyColor <<= 24;
				if (((EditText) select.dialog.findViewById(R.id.bodyred)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.bodyred)).setText("0");
				bodyColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.bodyred))
						.getText().toString()) << 16);
				if (((EditText) select.dialog.findViewById(R.id.bodygreen)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.bodygreen)).setText("0");
				bodyColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.bodygreen))
						.getText().toString()) << 8);
				if (((EditText) select.dialog.findViewById(R.id.bodyblue)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.bodyblue)).setText("0");
				bodyColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.bodyblue))
						.getText().toString()));
				dataset += "@" + bodyColor;
				// Same encoding as bodyColor, for the area colour.
				long areaColor = 255;
				if (((EditText) select.dialog.findViewById(R.id.areaalph)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areaalph)).setText("0");
				areaColor -= (Long.parseLong(((EditText) select.dialog
						.findViewById(R.id.areaalph)).getText().toString()));
				areaColor <<= 24;
				if (((EditText) select.dialog.findViewById(R.id.areared)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areared)).setText("0");
				areaColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areared))
						.getText().toString()) << 16);
				if (((EditText) select.dialog.findViewById(R.id.areagreen)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areagreen)).setText("0");
				areaColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areagreen))
						.getText().toString()) << 8);
				if (((EditText) select.dialog.findViewById(R.id.areablue)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areablue)).setText("0");
				areaColor += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areablue))
						.getText().toString()));
				dataset += "@" + areaColor;
				// Packed without inversion: areatra 10, areaspe 20, areadif 30, areaamb 40 gives
				// 10<<24 + 20<<16 + 30<<8 + 40 = 169090600.
				long areaParams = 0;
				if (((EditText) select.dialog.findViewById(R.id.areatra)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areatra)).setText("0");
				areaParams = Long.parseLong(((EditText) select.dialog.findViewById(R.id.areatra))
						.getText().toString());
				areaParams <<= 24;
				if (((EditText) select.dialog.findViewById(R.id.areaspe)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areaspe)).setText("0");
				areaParams += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areaspe))
						.getText().toString()) << 16);
				if (((EditText) select.dialog.findViewById(R.id.areadif)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areadif)).setText("0");
				areaParams += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areadif))
						.getText().toString()) << 8);
				if (((EditText) select.dialog.findViewById(R.id.areaamb)).getText()
						.toString().equals(""))
					((EditText) select.dialog.findViewById(R.id.areaamb)).setText("0");
				areaParams += (Long.parseLong(((EditText) select.dialog.findViewById(R.id.areaamb))
						.getText().toString()));
				dataset += "@" + areaParams;
				// dataset ends as "@name@rate@x@y@z@bodyColor@areaColor@areaParams@X|N@x|n@".
				dataset += (((CheckBox) select.dialog
						.findViewById(R.id.check)).isChecked() ? "@X" : "@N")
						+ (((CheckBox) select.dialog.findViewById(R.id.centro))
						.isChecked() ? "@x@" : "@n@");
				// Take and copy check their confirm counters only after the form passes, so a
				// rejected form never arms the confirm.
				if (way == 2) {
					if (select.takeRepeats++ == 0) {
						select.mergeRepeats = 0;
						select.copyRepeats = 0;
						select.awayRepeats = 0;
						new StatusDialog().showStatus(select.activity, "repeat",
								R.style.AlertConfirm);
						select.state = 0;
						return;
					}
				}
				if (way == 4) {
					if (select.copyRepeats++ == 0) {
						select.mergeRepeats = 0;
						select.takeRepeats = 0;
						select.awayRepeats = 0;
						new StatusDialog().showStatus(select.activity, "repeat",
								R.style.AlertConfirm);
						select.state = 0;
						return;
					}
				}
				// The dialog is closed before the native call. A false result from take (2) is not
				// reported.
				select.dismissDialog();
				if (!select.setBody(dataset, (short) way))
					if (way == 4)
						new StatusDialog().showStatus(select.activity, "outoff",
								R.style.AlertIssue);
				break;
			case 3:
				success = select.set_select(way);
				break;
			case 5:
				// Merge needs the same two-press confirm as away.
				if (select.mergeRepeats++ == 0) {
					select.takeRepeats = 0;
					select.copyRepeats = 0;
					select.awayRepeats = 0;
					StatusDialog statusRep = new StatusDialog();
					statusRep.showStatus(select.activity, "repeat",
							R.style.AlertConfirm);
					select.state = 0;
					return;
				}
				// Merge closes the dialog before calling set_select, while away calls it with the
				// dialog still open. A false result is reported as "diffs".
				select.dismissDialog();
				success = select.set_select(way);
				if (!success)
					new StatusDialog().showStatus(select.activity, "diffs",
							R.style.AlertIssue);
				break;
			default:
				break;
		}

		// dispose dialog
		select.dismissDialog();
		// Counters are cleared on every path that reaches here, so a later run starts with no
		// pending confirm.
		select.takeRepeats = 0;
		select.mergeRepeats = 0;
		select.copyRepeats = 0;
		select.awayRepeats = 0;
	}

	/**
	 * Native call in My3D that takes the button code. performAction reports a false result as
	 * "basis" for away and "diffs" for merge; canc and next ignore it.
	 */
	private native boolean set_select(int cod);

	/**
	 * Native call that takes the packed '@' string and the code 2 or 4; a false result is reported
	 * only for 4.
	 */
	private native boolean setBody(String set, short act);

	/**
	 * Lowers the rate by 0.01 while it is above 50 and moves the seek bar to the matching position
	 * (factor - 50) * 4 / 3, truncated. For example, "100.00" becomes 99.99 with progress 66.
	 */
	public static void decreaseRate(SelectDialog select) {

		// read preset factor
		float factor = Float.parseFloat(((TextView) select.dialog
				.findViewById(R.id.rate)).getText().toString());

		// check lower boundary
		if (factor > 50) {
			// setProgress can fire the seek listener, which writes the coarse rate for the
			// truncated position; setting the text afterwards keeps the 0.01 step.
			factor -= 0.01f;
			((SeekBar) select.dialog.findViewById(R.id.seek)).setProgress((int) ((200.0f * factor - 10000.0f) / 150.0f));
			((TextView) select.dialog.findViewById(R.id.rate)).setText(select.formatter.format(factor));
		}
	}

	/**
	 * Raises the rate by 0.01 while it is below 200, using the same seek mapping as decreaseRate.
	 * For example, "150.00" becomes 150.01 with progress 133.
	 */
	public static void increaseRate(SelectDialog select) {

		// read preset factor
		float factor = Float.parseFloat(((TextView) select.dialog
				.findViewById(R.id.rate)).getText().toString());

		// check upper boundary
		if (factor < 200) {
			// The text is written after setProgress for the same reason as in decreaseRate.
			factor += 0.01f;
			((SeekBar) select.dialog.findViewById(R.id.seek)).setProgress((int) ((200.0f * factor - 10000.0f) / 150.0f));
			((TextView) select.dialog.findViewById(R.id.rate)).setText(select.formatter.format(factor));
		}
	}

	/**
	 * Shows each stored span multiplied by rate / 100. For example, rate "150.00" with spanX 2.0
	 * shows "3.00". The stored spans stay unchanged.
	 */
	public static void updateSpans(SelectDialog select) {

		// reset all repeats
		select.mergeRepeats = 0;
		// Recomputing the spans counts as an edit, so it also cancels a pending confirm.
		select.copyRepeats = 0;
		select.awayRepeats = 0;
		select.takeRepeats = 0;

		// read preset factor
		float factor = Float.parseFloat(((TextView) select.dialog
				.findViewById(R.id.rate)).getText().toString()) / 100.0f;

		// scale preset spans
		((TextView) select.dialog.findViewById(R.id.xspan)).setText(select.formatter.format(select.spanX * factor));
		((TextView) select.dialog.findViewById(R.id.yspan)).setText(select.formatter.format(select.spanY * factor));
		((TextView) select.dialog.findViewById(R.id.zspan)).setText(select.formatter.format(select.spanZ * factor));
	}

}
