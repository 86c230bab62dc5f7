/*
 * Collects a 3D body's parameters in a dialog, checks them against per-shape rules and passes them
 * to the native insertBody call; for shapes 14 and 15 it instead builds a grid of editable profile
 * points for SculptureEditor. Text watchers clamp each field as it is typed, and the shape buttons
 * set mode and call updateLayout to show the fields that shape uses. applyMode, refreshValues,
 * removeExtraViews and resetCells share the static objectGrid and cellTable. Children 0-39 of
 * objectGrid are the fixed layout, 40-41 are column headers, and from 42 on each point row has
 * three cells: radius, z level and sign. The insert button needs two taps with no field edit in
 * between before the body is built.
 */
package ddd.dispair.eu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;


import alerts.StatusDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ObjectDialog {

	/**
	 * Indexed by the number typed into the self field: its watcher shows the chosen entry
	 * underlined in uvw, and insert passes the same number to the native call as axisOrder.
	 */
	public final String[] axisOrders = { "w>v>u", "w>u>v", "v>w>u", "v>u>w", "u>w>v", "u>v>w" };

	static {
		// Runs once when the class loads, before any instance can call the native insertBody.
		System.loadLibrary("My3D");
	}

	/**
	 * Implemented in the loaded native library; insert shows the "outoff" status when it returns
	 * false.
	 */
	private native boolean insertBody(String namen, long axisOrder, short shape, double[] xs, double[] ys);

	/**
	 * Pixel sizes filled at the end of the constructor (centerX and centerY are half the width and
	 * height) and copied into SculptureEditor by applyMode; the bar heights stay 0 when the system
	 * dimension is not found.
	 */
	public short navBarHeight, statusBarHeight, screenWidth, screenHeight, centerX, centerY;
	/**
	 * inserting guards the insert handler, repeatCount drives its two-tap confirmation, mode is
	 * the selected shape 0-15, pendingMode is the shape (14 or 15) whose point grid is on screen,
	 * and confirmState 1 makes applyMode rebuild the grid instead of opening the editor.
	 */
	public short inserting = 0, repeatCount = 0, mode = 0, pendingMode = 0, confirmState = 0;
	/**
	 * US-locale "##0.00" formatter used for every number written back into a field.
	 */
	public DecimalFormat format;
	public Dialog dialog;
	public final Activity activity;
	/**
	 * Static, so refreshValues can reach the grid without an instance; each cellTable row holds
	 * the grid index of the row's first cell, the rounded radius, the rounded z level and a sign
	 * of 1, -1 or 0.
	 */
	public static GridLayout objectGrid = null;
	public static ArrayList<List<Integer>> cellTable = null;

	// constructor
	public ObjectDialog(Activity context) {
		// Assigned before the destroyed check so the final field is always set; when the activity
		// is already destroyed the constructor returns with dialog left null, which resetCells
		// tolerates.
		activity = context;
		if (activity.isDestroyed())
			return;
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.object_dialog);
		objectGrid = (GridLayout) dialog.findViewById(R.id.object_grid);
		objectGrid.setBackgroundColor(Color.parseColor("#BBBBBB"));
		// Fixed to US symbols with '.' and no grouping so that text written by format can be read
		// back by Float.parseFloat whatever the device locale; 3.5 becomes "3.50" and 4000 becomes
		// "4000.00".
		NumberFormat locFormat = NumberFormat.getInstance(Locale.US);
		locFormat.setGroupingUsed(false);
		locFormat.setMaximumFractionDigits(2);
		format = (DecimalFormat) locFormat;
		format.applyPattern("##0.00");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');
		format.setDecimalFormatSymbols(symbols);

		((EditText) dialog.findViewById(R.id.body)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every field watcher clears repeatCount, so any edit after the first insert tap
				// restarts the two-tap confirmation.
				repeatCount = 0;
				EditText thisEditText = dialog.findViewById(R.id.body);
				String text = thisEditText.getText().toString();
				// The filter is replaced on every change so SpaceFilter compares against the text
				// as it now stands.
				thisEditText.setFilters(new InputFilter[] { new SpaceFilter(text) });
				// Text size steps down as the name grows: 1-10 characters give 25, 11-16 give 22,
				// 17-22 give 19, 23-28 give 16, and an empty text or more than 28 characters give
				// 13; a 12-character name is shown at 22.
				thisEditText.setTextSize(thisEditText.getText().length() == 0
						|| thisEditText.getText().length() > 28 ? 13
						: (thisEditText.getText().length() > 22
								? 16
								: (thisEditText.getText().length() > 16
										? 19
										: (thisEditText.getText().length() > 10
												? 22
												: 25))));
			}
		});
		((EditText) dialog.findViewById(R.id.ixs)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.ixs)).getText().toString();
				// Empty text and a lone "." are skipped because parseFloat would reject them; a
				// value over 4000 is replaced by "4000.00", which fires this watcher again, finds
				// 4000 and stops.
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 4000)
					((EditText) dialog.findViewById(R.id.ixs)).setText(format.format(4000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.yps)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.yps)).getText().toString();
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 4000)
					((EditText) dialog.findViewById(R.id.yps)).setText(format.format(4000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.zet)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.zet)).getText().toString();
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 4000)
					((EditText) dialog.findViewById(R.id.zet)).setText(format.format(4000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.dix)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.dix)).getText().toString();
				// The three delta fields share a smaller cap of 2000 than the three size fields
				// above.
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 2000)
					((EditText) dialog.findViewById(R.id.dix)).setText(format.format(2000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.dyp)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.dyp)).getText().toString();
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 2000)
					((EditText) dialog.findViewById(R.id.dyp)).setText(format.format(2000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.dzt)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				String value = ((EditText) dialog.findViewById(R.id.dzt)).getText().toString();
				if (!value.equals("") && !value.equals(".") && Float.parseFloat(value) > 2000)
					((EditText) dialog.findViewById(R.id.dzt)).setText(format.format(2000.0));
			}
		});
		((EditText) dialog.findViewById(R.id.x_u)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.x_u)), "")
						&& !FieldText.is(((EditText) dialog.findViewById(R.id.x_u)), ".")) {
					float angle = FieldText.floatOf(((EditText) dialog.findViewById(R.id.x_u)));
					// Angles of 360 or more wrap into 0-360 and are rewritten: 725 becomes "5.00"
					// and 360 becomes "0.00".
					if (angle >= 360)
						((EditText) dialog.findViewById(R.id.x_u)).setText(format.format(angle % 360));
				}
			}
		});
		((EditText) dialog.findViewById(R.id.y_v)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.y_v)), "")
						&& !FieldText.is(((EditText) dialog.findViewById(R.id.y_v)), ".")) {
					float angle = FieldText.floatOf(((EditText) dialog.findViewById(R.id.y_v)));
					if (angle >= 360) {
						((EditText) dialog.findViewById(R.id.y_v)).setText(format.format(angle % 360));
					}
				}
			}
		});
		((EditText) dialog.findViewById(R.id.z_w)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.z_w)), "")
						&& !FieldText.is(((EditText) dialog.findViewById(R.id.z_w)), ".")) {
					float angle = FieldText.floatOf(((EditText) dialog.findViewById(R.id.z_w)));
					if (angle >= 360) {
						((EditText) dialog.findViewById(R.id.z_w)).setText(format.format(angle % 360));
					}
				}
			}
		});
		((EditText) dialog.findViewById(R.id.self)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.self)), "")) {
					// Html.fromHtml takes a mode flag from Android N on; older releases use the
					// single-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						((TextView) dialog.findViewById(R.id.uvw))
								.setText(Html.fromHtml(FieldText.builder("<u>").append(axisOrders[Short
										.parseShort(((EditText) dialog.findViewById(R.id.self)).getText().toString())])
										.append("</u>").toString(), Html.FROM_HTML_MODE_LEGACY));
					} else {
						((TextView) dialog.findViewById(R.id.uvw))
								.setText(Html.fromHtml(FieldText.builder("<u>").append(axisOrders[Short
										.parseShort(((EditText) dialog.findViewById(R.id.self)).getText().toString())])
										.append("</u>").toString()));
					}
				}
			}
		});
		((EditText) dialog.findViewById(R.id.xyt)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.xyt)), "")) {
					// With xyt and zt both capped at 36, their product never exceeds the 1296
					// limit that insert checks.
					if (Short.parseShort(((EditText) dialog.findViewById(R.id.xyt)).getText().toString()) > 36)
						((EditText) dialog.findViewById(R.id.xyt)).setText("36");
				}
			}
		});
		((EditText) dialog.findViewById(R.id.zt)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.zt)), "")) {
					if (Short.parseShort(((EditText) dialog.findViewById(R.id.zt)).getText().toString()) > 36)
						((EditText) dialog.findViewById(R.id.zt)).setText("36");
					// For shapes 14 and 15, changing the point count sets confirmState to 1 so
					// applyMode rebuilds the grid rows for the new count rather than opening the
					// editor.
					if (mode > 13) {
						confirmState = 1;
						applyMode(ObjectDialog.this, mode);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		((EditText) dialog.findViewById(R.id.tt)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				repeatCount = 0;
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.tt)), "") && !FieldText.is(((EditText) dialog.findViewById(R.id.xyt)), "")
						&& !FieldText.is(((EditText) dialog.findViewById(R.id.zt)), "")) {
					short leng;
					if (((TextView) dialog.findViewById(R.id.reduce)).getText().toString()
							.equals(activity.getResources().getString(R.string.slices))) {
						leng = Short.parseShort(((EditText) dialog.findViewById(R.id.xyt)).getText().toString());
					} else {
						leng = (short) (Short.parseShort(((EditText) dialog.findViewById(R.id.zt)).getText().toString())
								/ 2);
					}
				}
				// Only shape 14 rebuilds on a tt change, since applyMode uses tt there to decide
				// which outer rows are disabled.
				if (!FieldText.is(((EditText) dialog.findViewById(R.id.tt)), "") && mode == 14) {
					confirmState = 1;
					applyMode(ObjectDialog.this, mode);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		// Each shape button selects its mode and clears pendingMode and repeatCount, so a grid
		// built for another shape is not reused; updateLayout removes grid rows for modes below
		// 14.
		dialog.findViewById(R.id.kb0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 0;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.kb1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 1;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.kb2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 2;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.kb3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 3;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.glo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 4;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.tor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 5;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.gpcc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 6;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.gpco).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 7;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.tpc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 8;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.tpo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 9;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.gpccc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 10;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.gpcco).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 11;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.tiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 12;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 13;
				pendingMode = 0;
				repeatCount = 0;
				updateLayout(ObjectDialog.this);
				// Cycles the "back" preference hinter → grund → pale → hinter, showing the new
				// value each time; an empty or unknown value starts the cycle at hinter.
				String back = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
						.getString("back", "");
				if (back.equals("hinter")) {
					new StatusDialog().showStatus(activity, "grund", R.style.AlertConfirm);
					saveBackSetting(ObjectDialog.this, "grund");
				} else {
					if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
							.getString("back", "").equals("grund")) {
						new StatusDialog().showStatus(activity, "pale", R.style.AlertConfirm);
						saveBackSetting(ObjectDialog.this, "pale");
					} else {
						new StatusDialog().showStatus(activity, "hinter", R.style.AlertConfirm);
						saveBackSetting(ObjectDialog.this, "hinter");
					}
				}
			}
		});
		dialog.findViewById(R.id.glotur).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatCount = 0;
				hideKeyboard(ObjectDialog.this);
				// The mode only changes when applyMode accepts the current counts; the first tap
				// shows the confirmation and builds the grid, and a second tap of the same button
				// opens SculptureEditor.
				if (!applyMode(ObjectDialog.this, 14))
					return;
				mode = 14;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.tortur).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatCount = 0;
				hideKeyboard(ObjectDialog.this);
				if (!applyMode(ObjectDialog.this, 15))
					return;
				mode = 15;
				updateLayout(ObjectDialog.this);
			}
		});
		dialog.findViewById(R.id.insert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value;
				// While inserting is nonzero a tap only decrements it; every rejected check below
				// sets it back to 0, and resetCells clears it after a successful pass.
				if (inserting == 0) {
					inserting = 1;
					// namen gathers the fields in a fixed order, each prefixed with '@': body,
					// ixs, yps, zet, dix, dyp, dzt, x_u, y_v, z_w, xyt, zt, tt, and a closing '@'.
					StringBuilder namen = new StringBuilder();
					value = ((EditText) dialog.findViewById(R.id.body)).getText().toString();
					if (value.equals("")) {
						new StatusDialog().showStatus(activity, "namen", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);

					value = ((EditText) dialog.findViewById(R.id.ixs)).getText().toString();
					// An empty field is shown as 0.00 and then fails the zero test, so ixs, yps
					// and zet must each be nonzero.
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.ixs)).setText("0.00");
					}
					if (FieldText.floatOf(((EditText) dialog.findViewById(R.id.ixs))) == 0.f) {
						new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.yps)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.yps)).setText("0.00");
					}
					if (FieldText.floatOf(((EditText) dialog.findViewById(R.id.yps))) == 0.f) {
						new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.zet)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.zet)).setText("0.00");
					}
					if (FieldText.floatOf(((EditText) dialog.findViewById(R.id.zet))) == 0.f) {
						new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);

					value = ((EditText) dialog.findViewById(R.id.dix)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.dix)).setText("0.00");
					}

					// dix stays 0 for shapes that do not read it; only shapes 0-3, 5, 8 and 9
					// require it to be at least 1, and the check against dzt further down uses it
					// only for 5, 8 and 9.
					float dix = 0.f;
					if (mode < 4 || mode == 5 || mode == 8 || mode == 9) {
						dix = FieldText.floatOf(((EditText) dialog.findViewById(R.id.dix)));
						if (dix < 1.f) {
							new StatusDialog().showStatus(activity, "werte", R.style.AlertIssue);
							inserting = 0;
							return;
						}
					}
					namen.append("@" + value);

					value = ((EditText) dialog.findViewById(R.id.dyp)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.dyp)).setText("0.00");
					}
					// dyp is required only for shapes 0-3, the only ones updateLayout shows it
					// for.
					if (mode < 4) {
						float dyp = FieldText.floatOf(((EditText) dialog.findViewById(R.id.dyp)));
						if (dyp < 1.f) {
							new StatusDialog().showStatus(activity, "werte", R.style.AlertIssue);
							inserting = 0;
							return;
						}
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.dzt)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.dzt)).setText("0.00");
					}
					float dzt = FieldText.floatOf(((EditText) dialog.findViewById(R.id.dzt)));
					// Shape 14 hides dzt, so it is the one shape exempt from the minimum of 1.
					if (dzt < 1.f && mode != 14) {
						new StatusDialog().showStatus(activity, "werte", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.x_u)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.x_u)).setText("0.00");
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.y_v)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.y_v)).setText("0.00");
					}
					namen.append("@" + value);
					value = ((EditText) dialog.findViewById(R.id.z_w)).getText().toString();
					if (value.equals("") || value.equals(".")) {
						((EditText) dialog.findViewById(R.id.z_w)).setText("0.00");
					}
					namen.append("@" + value);

					// An empty xyt defaults to 0; shapes 4-11, 14 and 15 then need at least 2
					// divisions in it.
					if (FieldText.is(((EditText) dialog.findViewById(R.id.xyt)), "")) {
						((EditText) dialog.findViewById(R.id.xyt)).setText("0");
					}
					value = ((EditText) dialog.findViewById(R.id.xyt)).getText().toString();
					if ((mode > 3 && mode < 12 || mode > 13 && mode < 16)
							&& (value.equals("0") || value.equals("1"))) {

						new StatusDialog().showStatus(activity, "parts", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);
					short meri = Short.parseShort(value);

					// Defaults to 3, the same default applyMode uses, so both paths agree on the
					// point count.
					if (FieldText.is(((EditText) dialog.findViewById(R.id.zt)), "")) {
						((EditText) dialog.findViewById(R.id.zt)).setText("3");
					}
					value = ((EditText) dialog.findViewById(R.id.zt)).getText().toString();
					if ((mode > 3 && mode < 12 || mode > 13 && mode < 16) && (value.equals("0") || value.equals("1"))) {
						new StatusDialog().showStatus(activity, "parts", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					// Shapes 5, 8 and 9 need at least 3 parts here, one more than the general rule
					// above.
					if ((mode == 5 || mode == 8 || mode == 9)
							&& (value.equals("0") || value.equals("1") || value.equals("2"))) {
						new StatusDialog().showStatus(activity, "teile", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					namen.append("@" + value);
					short leng = Short.parseShort(value);
					// The watchers already cap each field at 36, so 36 × 36 = 1296 is the largest
					// product they let through.
					if (mode > 3 && (meri * leng) > 1296) {
						new StatusDialog().showStatus(activity, "divis", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					// Shapes 12 and 13 need both counts nonzero; with 0 in either the product is
					// 0.
					if ((mode == 12 || mode == 13) && (meri * leng) < 1) {
						new StatusDialog().showStatus(activity, "tiles", R.style.AlertIssue);
						inserting = 0;
						return;
					}

					if (FieldText.is(((EditText) dialog.findViewById(R.id.tt)), "")) {
						((EditText) dialog.findViewById(R.id.tt)).setText("0");
					}
					value = ((EditText) dialog.findViewById(R.id.tt)).getText().toString();
					namen.append("@" + value + "@");
					short ttt = Short.parseShort(value);
					// The tt limit depends on the shape; with leng 6, shape 10 accepts tt 3 (3 × 2
					// = 6 is not above 6) while shape 11 rejects it (6 is not below 6).
					if (mode == 14 && ttt > 1) {
						new StatusDialog().showStatus(activity, "layber", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					if ((mode == 6 || mode == 7) && ttt >= leng) {
						new StatusDialog().showStatus(activity, "ttg", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					if ((mode == 8 || mode == 9 || mode == 15) && ttt >= meri) {
						new StatusDialog().showStatus(activity, "ttt", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					if (mode == 10 && ttt * 2 > leng) {
						new StatusDialog().showStatus(activity, "ttggc", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					if (mode == 11 && ttt * 2 >= leng) {
						new StatusDialog().showStatus(activity, "ttgg", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					value = ((EditText) dialog.findViewById(R.id.self)).getText().toString();
					if (value.equals("")) {
						new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					// The typed number is passed unchanged; its axisOrders entry is only shown in
					// the label.
					long axisOrder = Long.parseLong(value);
					short selv = 0;
					// selv picks which message to show: shapes 1 and 2 need dix ≤ dzt - 1, shape 3
					// needs dix ≤ dzt / 2 - 1; with dzt 10 under shape 3, dix 4 passes and 4.5
					// gives "dixdp".
					if (mode < 4) {
						if ((mode == 1 || mode == 2) && FieldText.floatOf(((EditText) dialog.findViewById(R.id.dix))) > dzt - 1)
							selv = 1;
						if (mode == 3 && FieldText.floatOf(((EditText) dialog.findViewById(R.id.dix))) > ((dzt * .5f) - 1.f))
							selv = 2;
					}
					if (selv > 0) {
						if (selv == 1) {
							new StatusDialog().showStatus(activity, "dixsp", R.style.AlertIssue);
							inserting = 0;
							return;
						}
						if (selv == 2) {
							new StatusDialog().showStatus(activity, "dixdp", R.style.AlertIssue);
							inserting = 0;
							return;
						}
					}
					// Shapes 5, 8 and 9 take dix as the inner radius r, which must stay at least 1
					// below dzt, the outer radius R.
					if ((mode == 5 || mode == 8 || mode == 9) && dix > dzt - 1) {
						new StatusDialog().showStatus(activity, "radif", R.style.AlertIssue);
						inserting = 0;
						return;
					}
					// The first tap that passes every check only shows the "repeat" confirmation
					// and leaves repeatCount at 1; the next tap inserts, provided no field changed
					// in between.
					if (repeatCount++ == 0) {
						new StatusDialog().showStatus(activity, "repeat", R.style.AlertConfirm);
						inserting = 0;
						return;
					}
					// Points are written from index leng downward, so the first grid row ends up
					// at the highest index.
					double[] aryX = new double[128];
					double[] aryY = new double[128];
					// Shape 15 has zt rows and shape 14 has zt + 1, so the decrement makes the
					// first index the last row's: zt 4 gives indices 4..0 for shape 14 and 3..0
					// for shape 15.
					if (mode == 15)
						leng--;
					if (mode > 13) {
						// from child 42 on, each point has three cells: radius, z level, sign
						for (int i = 42; i < objectGrid.getChildCount(); i++) {
							// Since 42 is a multiple of 3, i % 3 names the cell: 0 is the radius
							// (into aryY), 1 is the z level (into aryX), and 2 is the sign, where
							// "-" negates that z level before the index moves to the next point.
							switch (i % 3) {
							case 0:
								value = ((EditText) objectGrid.getChildAt(i)).getText().toString();
								if (value.equals("") || value.equals(".")) {
									((EditText) objectGrid.getChildAt(i)).setText("0.00");
								}
								aryY[leng] = Double.parseDouble(((EditText) objectGrid.getChildAt(i)).getText().toString());
								if (aryY[leng] == -1 && i > 42 && i < (objectGrid.getChildCount() - 4)) {
									new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
									inserting = 0;
									return;
								}
								break;
							case 1:
								value = ((EditText) objectGrid.getChildAt(i)).getText().toString();
								if (value.equals("") || value.equals(".")) {
									((EditText) objectGrid.getChildAt(i)).setText("0.00");
								}
								aryX[leng] = Double.parseDouble(((EditText) objectGrid.getChildAt(i)).getText().toString());
								break;
							case 2:
								if (((TextView) objectGrid.getChildAt(i)).getText().toString().equals("-"))
									aryX[leng] = aryX[leng] * -1.0;
								leng--;
								break;
							}
						}
					}
					// The dialog is dismissed and the grid cleared before the native call; namen
					// and both arrays already hold everything the call needs.
					resetCells();
					if (!insertWithBody(ObjectDialog.this, namen.toString(), axisOrder, mode, aryX, aryY)) {
						new StatusDialog().showStatus(activity, "outoff", R.style.AlertIssue);
					}
				} else {
					--inserting;
				}
			}
		});

		// Starting visibility matches mode 0, which updateLayout also produces for modes 0-3.
		dialog.findViewById(R.id.zontal).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.xyt).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.tikal).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.zt).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.reduce).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.tt).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.zt).setEnabled(true);
		dialog.findViewById(R.id.xyt).setEnabled(true);
		dialog.findViewById(R.id.tt).setEnabled(true);
		if (activity.isDestroyed())
			return;
		// The dialog is shown only if the activity is still alive after all listeners are
		// attached.
		dialog.show();
		repeatCount = 0;

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		screenHeight = (short) metrics.heightPixels;
		centerY = (short) (screenHeight / 2);
		screenWidth = (short) metrics.widthPixels;
		centerX = (short) (screenWidth / 2);
		// The bar heights are read from the platform's named dimension resources; getIdentifier
		// returns 0 when a name is missing, which leaves the height at 0.
		int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navBarHeight = (short) activity.getResources().getDimensionPixelSize(resourceId);
		}
		resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = (short) activity.getResources().getDimensionPixelSize(resourceId);
		}

	}

	/**
	 * Rebuilds which fields, hints and highlights the dialog shows for the current mode; run after
	 * every mode change.
	 */
	public static void updateLayout(ObjectDialog dialog) {
		// Modes below 14 drop any point grid and re-enable the count fields; mode 14 keeps its
		// grid and hides the deltas label and dzt, and mode 15 keeps its grid and hides dix.
		if (dialog.mode < 14) {
			dialog.dialog.findViewById(R.id.zt).setEnabled(true);
			dialog.dialog.findViewById(R.id.xyt).setEnabled(true);
			dialog.dialog.findViewById(R.id.tt).setEnabled(true);
			dialog.removeExtraViews();
			dialog.dialog.findViewById(R.id.deltas).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.dzt).setVisibility(View.VISIBLE);
		} else {
			if (dialog.mode == 14) {
				dialog.dialog.findViewById(R.id.deltas).setVisibility(View.INVISIBLE);
				dialog.dialog.findViewById(R.id.dzt).setVisibility(View.INVISIBLE);
			} else {
				if (dialog.mode == 15) {
					dialog.dialog.findViewById(R.id.dix).setVisibility(View.INVISIBLE);
				}
			}
		}
		// Every shape button is first reset to the zebra colour so that only the selected one
		// keeps the highlight set below.
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.kb0));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.kb1));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.kb2));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.kb3));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.glo));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.tor));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.gpcc));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.gpco));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.tpc));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.tpo));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.gpccc));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.gpcco));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.tiles));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.back));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.glotur));
		FieldText.setBackground(dialog.activity, R.color.colorZebra, dialog.dialog.findViewById(R.id.tortur));
		switch (dialog.mode) {
		case 0:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.kb0));
			break;
		case 1:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.kb1));
			break;
		case 2:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.kb2));
			break;
		case 3:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.kb3));
			break;
		case 4:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.glo));
			break;
		case 5:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.tor));
			break;
		case 6:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.gpcc));
			break;
		case 7:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.gpco));
			break;
		case 8:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.tpc));
			break;
		case 9:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.tpo));
			break;
		case 10:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.gpccc));
			break;
		case 11:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.gpcco));
			break;
		case 12:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.tiles));
			break;
		case 13:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.back));
			break;
		case 14:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.glotur));
			break;
		case 15:
			FieldText.setBackground(dialog.activity, R.color.colorDelete, dialog.dialog.findViewById(R.id.tortur));
			break;
		}
		// Shows each shape group's size fields and hints: 0-3 use all three deltas with no counts,
		// 4/6/7/10/11/14 use a single radius R, 5/8/9/15 use r and R, and 12/13 are tiles.
		switch (dialog.mode) {
		case 0:
		case 1:
		case 2:
		case 3:
			((TextView) dialog.dialog.findViewById(R.id.deltas)).setText(R.string.deltas);
			dialog.dialog.findViewById(R.id.dix).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.dyp).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.dzt).setVisibility(View.VISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.dix)).setHint(R.string.dix);
			((EditText) dialog.dialog.findViewById(R.id.dzt)).setHint(R.string.dzt);
			dialog.dialog.findViewById(R.id.zontal).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.xyt).setVisibility(View.INVISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.xyt)).setHint(R.string.xyt);
			dialog.dialog.findViewById(R.id.tikal).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.zt).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.reduce).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.tt).setVisibility(View.INVISIBLE);
			break;
		case 4:
		case 6:
		case 7:
		case 10:
		case 11:
		case 14:
			((TextView) dialog.dialog.findViewById(R.id.deltas)).setText(R.string.radius);
			dialog.dialog.findViewById(R.id.dix).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.dyp).setVisibility(View.INVISIBLE);
			// Mode 14 keeps dzt hidden, as set at the top of this method.
			if (dialog.mode != 14)
				dialog.dialog.findViewById(R.id.dzt).setVisibility(View.VISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.dzt)).setHint("R");
			dialog.dialog.findViewById(R.id.zontal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.xyt).setVisibility(View.VISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.xyt)).setHint(R.string.xyt);
			dialog.dialog.findViewById(R.id.tikal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.zt).setVisibility(View.VISIBLE);
			break;
		case 5:
		case 8:
		case 9:
		case 15:
			((TextView) dialog.dialog.findViewById(R.id.deltas)).setText(R.string.radien);
			if (dialog.mode != 15)
				dialog.dialog.findViewById(R.id.dix).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.dyp).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.dzt).setVisibility(View.VISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.dix)).setHint("r");
			((EditText) dialog.dialog.findViewById(R.id.dzt)).setHint("R");
			dialog.dialog.findViewById(R.id.zontal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.xyt).setVisibility(View.VISIBLE);
			((EditText) dialog.dialog.findViewById(R.id.xyt)).setHint(R.string.xyt);
			dialog.dialog.findViewById(R.id.tikal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.zt).setVisibility(View.VISIBLE);
			break;
		case 12:
		case 13:
			((TextView) dialog.dialog.findViewById(R.id.deltas)).setText(R.string.deltas);
			// Mode 12 shows dix and dzt; mode 13 hides both and uses only the counts.
			int tile = dialog.mode == 12 ? View.VISIBLE : View.INVISIBLE;
			dialog.dialog.findViewById(R.id.dix).setVisibility(tile);
			dialog.dialog.findViewById(R.id.dyp).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.dzt).setVisibility(tile);
			((EditText) dialog.dialog.findViewById(R.id.dix)).setHint(R.string.dix);
			((EditText) dialog.dialog.findViewById(R.id.dzt)).setHint(R.string.dzt);
			dialog.dialog.findViewById(R.id.zontal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.xyt).setVisibility(View.VISIBLE);
			((TextView) dialog.dialog.findViewById(R.id.xyt)).setHint(R.string.xt);
			dialog.dialog.findViewById(R.id.tikal).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.zt).setVisibility(View.VISIBLE);
			break;
		}
		// Sets the third count's label and hint per group; modes 0-3 have no case here because the
		// switch above already hid reduce and tt.
		switch (dialog.mode) {
		case 4:
		case 5:
		case 12:
		case 13:
			dialog.dialog.findViewById(R.id.reduce).setVisibility(View.INVISIBLE);
			dialog.dialog.findViewById(R.id.tt).setVisibility(View.INVISIBLE);
			break;
		case 6:
		case 7:
			dialog.dialog.findViewById(R.id.reduce).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.tt).setVisibility(View.VISIBLE);
			((TextView) dialog.dialog.findViewById(R.id.reduce)).setText(R.string.layers);
			((EditText) dialog.dialog.findViewById(R.id.tt)).setHint(R.string.ttl);
			break;
		case 8:
		case 9:
		case 15:
			dialog.dialog.findViewById(R.id.reduce).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.tt).setVisibility(View.VISIBLE);
			((TextView) dialog.dialog.findViewById(R.id.reduce)).setText(R.string.slices);
			((EditText) dialog.dialog.findViewById(R.id.tt)).setHint(R.string.tts);
			break;
		case 10:
		case 11:
		case 14:
			dialog.dialog.findViewById(R.id.reduce).setVisibility(View.VISIBLE);
			dialog.dialog.findViewById(R.id.tt).setVisibility(View.VISIBLE);
			((TextView) dialog.dialog.findViewById(R.id.reduce)).setText(R.string.doppelt);
			((EditText) dialog.dialog.findViewById(R.id.tt)).setHint(R.string.ttl);
		}
	}

	public static void hideKeyboard(ObjectDialog dialog) {
		// Every EditText in the grid asks the input manager to hide the soft keyboard for its
		// window.
		for (int index = 0; index < objectGrid.getChildCount(); index++) {
			View nextChild = objectGrid.getChildAt(index);
			if (nextChild instanceof EditText) {
				InputMethodManager imm = (InputMethodManager) dialog.activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nextChild.getWindowToken(), 0);
			}
		}
	}

	public static boolean insertWithBody(ObjectDialog dialog, String namen, long axisOrder, short shape, double[] xs,
			double[] ys) {
		// Static wrapper so the click handler can reach the native method through a given
		// instance.
		return dialog.insertBody(namen, axisOrder, shape, xs, ys);
	}

	/**
	 * Checks the counts for shapes 14 and 15, then either opens SculptureEditor with the grid's
	 * current points or rebuilds the grid; returns false after showing a status when the counts
	 * are rejected.
	 */
	public static boolean applyMode(ObjectDialog dialog, int modes) {
		if (FieldText.is(((EditText) dialog.dialog.findViewById(R.id.zt)), ""))
			((EditText) dialog.dialog.findViewById(R.id.zt)).setText("3");
		String value = ((EditText) dialog.dialog.findViewById(R.id.zt)).getText().toString();
		// Fewer than 3 points is rejected here for both shapes, matching the "parts" and "teile"
		// checks in insert.
		if (value.equals("0") || value.equals("1") || value.equals("2")) {
			new StatusDialog().showStatus(dialog.activity, "sculp", R.style.AlertIssue);
			dialog.removeExtraViews();
			dialog.pendingMode = 0;
			return false;
		}
		short ttt = 0;
		if (modes > 13) {
			if (FieldText.is(((EditText) dialog.dialog.findViewById(R.id.tt)), ""))
				((EditText) dialog.dialog.findViewById(R.id.tt)).setText("0");
			ttt = Short.parseShort(((EditText) dialog.dialog.findViewById(R.id.tt)).getText().toString());
			if (modes == 14) {
				short meri = Short.parseShort(((EditText) dialog.dialog.findViewById(R.id.zt)).getText().toString());
				// For shape 14, tt may only be 0 or 1, and twice tt must stay below the point
				// count; with zt 3, tt 1 is rejected since 2 × 1 ≥ ... no, 2 < 3 passes, while zt
				// 2 would already have failed above.
				if (ttt > 1) {
					new StatusDialog().showStatus(dialog.activity, "layber", R.style.AlertIssue);
					dialog.removeExtraViews();
					dialog.pendingMode = 0;
					return false;
				}
				if (ttt * 2 >= meri) {
					new StatusDialog().showStatus(dialog.activity, "ttgg", R.style.AlertIssue);
					dialog.removeExtraViews();
					dialog.pendingMode = 0;
					return false;
				}
			} else if (modes == 15) {
				if (FieldText.is(((EditText) dialog.dialog.findViewById(R.id.xyt)), ""))
					((EditText) dialog.dialog.findViewById(R.id.xyt)).setText("0");
				short leng = Short.parseShort(((EditText) dialog.dialog.findViewById(R.id.xyt)).getText().toString());
				// For shape 15, tt is compared with xyt, and a value of xyt not above tt is
				// rejected.
				if (ttt >= leng) {
					new StatusDialog().showStatus(dialog.activity, "ttt", R.style.AlertIssue);
					dialog.removeExtraViews();
					dialog.pendingMode = 0;
					return false;
				}
			}
		}
		// A different shape than the pending one discards the pending state, so switching between
		// 14 and 15 always goes through the confirmation again.
		if (modes != dialog.pendingMode) {
			dialog.pendingMode = 0;
		}
		// With nothing pending, the confirmation status is shown and confirmState cleared; since
		// pendingMode is 0 the editor branch below is skipped and the grid gets built.
		if (dialog.pendingMode == 0) {
			if (modes == 14) {
				new StatusDialog().showStatus(dialog.activity, "glofeld", R.style.AlertConfirm);
				dialog.confirmState = 0;
			} else if (modes == 15) {
				new StatusDialog().showStatus(dialog.activity, "turfeld", R.style.AlertConfirm);
				dialog.confirmState = 0;
			}
		}
		// Taken on a second call for the same pending shape when no field watcher set
		// confirmState: the grid is read back into a fresh table and SculptureEditor is opened.
		if (dialog.confirmState == 0 && dialog.pendingMode > 13) {
			ArrayList<List<Integer>> newTable = new ArrayList<>();
			if (objectGrid != null && cellTable != null) {
				if (objectGrid.getChildCount() > 42) {
					// read from screen
					for (int i = 0; i < cellTable.size(); ++i) {
						// an emptied cell counts as 0, as the empty counts above do
						for (int j = 0; j < 2; j++) {
							// Empty radius or z cells are set to "0" first so Float.parseFloat can
							// read them.
							TextView cell = (TextView) objectGrid.getChildAt(cellTable.get(i).get(0) + j);
							if (cell.getText().toString().equals(""))
								cell.setText("0");
						}
						// Each new row is [first cell index, radius, z level, sign], with the
						// numbers truncated to int and any sign text other than "+" or "-" stored
						// as 0.
						newTable.add(new ArrayList<Integer>());
						newTable.get(i)
								.add(cellTable.get(i).get(0));
						newTable.get(i)
								.add((int) Float.parseFloat(
										((TextView) objectGrid.getChildAt(cellTable.get(i).get(0) + 0)).getText().toString()));
						newTable.get(i)
								.add((int) Float.parseFloat(
										((TextView) objectGrid.getChildAt(cellTable.get(i).get(0) + 1)).getText().toString()));
						String sign = ((TextView) objectGrid
								.getChildAt(cellTable.get(i).get(0) + 2)).getText()
								.toString();
						if (sign.equals("+")) {
							newTable.get(i).add(1);
						} else if (sign.equals("-")) {
							newTable.get(i).add(-1);
						} else {
							newTable.get(i).add(0);
						}
					}
				}
			}
			// The old table is emptied in place before being replaced by the one just read.
			if (cellTable != null) {
				for (int i = cellTable.size() - 1; i > -1; --i) {
					for (int j = 3; j > -1; --j) {
						cellTable.get(i).remove(j);
					}
					cellTable.remove(i);
				}
			}
			cellTable = newTable;

			// The "delta" preference is parsed as a short and handed to the editor as
			// statusBarHeight, while the real status bar height goes to spareB.
			short delt = Short.parseShort(PreferenceManager
					.getDefaultSharedPreferences(dialog.activity.getApplicationContext()).getString("delta", ""));
			SculptureEditor.shapeType = modes;
			SculptureEditor.editMode = ttt;
			SculptureEditor.viewWidth = dialog.screenWidth;
			SculptureEditor.viewHeight = dialog.screenHeight;
			SculptureEditor.baseX = dialog.centerX;
			SculptureEditor.baseY = dialog.centerY;
			SculptureEditor.spareA = dialog.navBarHeight;
			SculptureEditor.spareB = dialog.statusBarHeight;
			SculptureEditor.statusBarHeight = delt;
			// The editor gets the table itself, which is also what refreshValues writes back into
			// the grid.
			SculptureEditor.points = cellTable;
			Intent intent = new Intent(dialog.activity.getBaseContext(), SculptureEditor.class);

			dialog.activity.startActivity(intent);
			return true;
		}
		// From here the grid is rebuilt; recording the shape as pending lets the next call with
		// the same shape open the editor.
		dialog.confirmState = 0;
		dialog.pendingMode = (short) modes;
		dialog.removeExtraViews();
		// column headers
		TextView textView = new TextView(dialog.activity);
		// Two bold headers, the first spanning columns 0-1 above the radius cells and the second
		// columns 2-3 above the z and sign cells.
		textView.setText((modes == 14 ? R.string.rdis : R.string.rabs));
		textView.setTextColor(dialog.activity.getResources().getColor(R.color.colorOnce));
		textView.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorZebra));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.f);
		textView.setPadding(4, 4, 4, 4);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.height = GridLayout.LayoutParams.WRAP_CONTENT;
		params.width = GridLayout.LayoutParams.WRAP_CONTENT;
		params.columnSpec = GridLayout.spec(0, 2, GridLayout.FILL);
		textView.setLayoutParams(params);
		objectGrid.addView(textView);
		textView = new TextView(dialog.activity);
		textView.setText(R.string.zdis);
		textView.setTextColor(dialog.activity.getResources().getColor(R.color.colorOnce));
		textView.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorZebra));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.f);
		textView.setPadding(4, 4, 4, 4);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		params = new GridLayout.LayoutParams();
		params.height = GridLayout.LayoutParams.WRAP_CONTENT;
		params.width = GridLayout.LayoutParams.WRAP_CONTENT;
		params.columnSpec = GridLayout.spec(2, 2, GridLayout.FILL);
		textView.setLayoutParams(params);
		objectGrid.addView(textView);
		short meri = Short.parseShort(value);
		if (FieldText.is(((EditText) dialog.dialog.findViewById(R.id.tt)), ""))
			((EditText) dialog.dialog.findViewById(R.id.tt)).setText("0");
		// mode 14 gets one extra row
		short extraRow = 0;
		// Shape 14 needs one row more than its point count so that both ends of the half circle
		// get a row.
		if (modes == 14)
			extraRow = 1;
		// extent is the shorter screen side; for shape 14 it is further limited to half the screen
		// height, since that profile reaches extent both above and below its centre.
		short extent = dialog.screenWidth;
		if (extent > dialog.screenHeight) {
			extent = dialog.screenHeight;
		}
		if ((modes == 14) && (extent * 2 > dialog.screenHeight)) {
			extent = (short) (dialog.screenHeight / 2);
		}
		short half = (short) (extent / 2);

		if (cellTable != null) {
			for (int i = cellTable.size() - 1; i > -1; --i) {
				for (int j = 3; j > -1; --j) {
					cellTable.get(i).remove(j);
				}
				cellTable.remove(i);
			}
		}
		cellTable = new ArrayList<>();

		// s is the radius of the generated profile: extent for shape 14, half of extent for shape
		// 15; dor keeps the last z value so the sign cell can read it.
		double s = (modes == 14) ? extent : half,
				dor = 0,
				c = Math.PI / 2,
				y = 0,
				x = 0;

		// one row of three cells per point
		for (int i = 0; i < (meri + extraRow); ++i) {
			// The row's first cell will sit at child 42 + 3i, after the headers and the earlier
			// rows.
			int rowStart = 42 + i * 3;
			cellTable.add(new ArrayList<Integer>());
			// The child count before adding this row's radius cell equals rowStart.
			cellTable.get(i).add(Integer.valueOf(objectGrid.getChildCount()));
			// create edittext U
			EditText textEdit = new EditText(dialog.activity);
			textEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			textEdit.setText("0.00");
			textEdit.setHint(R.string.radi);
			if (modes == 14) {
				// Shape 14 spaces points over a half circle from angle π/2 to 3π/2; with zt 4 and
				// s 600, row 1 is at 3π/4, giving |x| = 424.26 and z = 424.26 with sign "+".
				x = (s * Math.cos(Math.PI * i / meri + c));
				textEdit.setText(dialog.format.format(Math.abs(x)));
			} else {
				if (modes == 15) {
					// Shape 15 walks a full circle shifted so radius runs from 0 to 2s; with zt 4
					// and s 300, row 1 gives radius 300 and z 300, row 2 radius 600 and z near 0,
					// and row 3 radius 300 and z -300.
					x = Math.cos((2 * Math.PI * i) / meri);
					x = s - x * s;
					textEdit.setText(dialog.format.format(Math.abs(x)));
				}
			}
			// Only the rounded absolute value is kept in the table; refreshValues later shows it
			// as "424.00" in place of "424.26".
			cellTable.get(i).add((int) Math.round(Math.abs(x)));
			textEdit.setTextColor(dialog.activity.getResources().getColor(R.color.colorBody));
			textEdit.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorFromBack));
			textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
			// Only digits may be typed, at most 6 characters.
			textEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			textEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			textEdit.setPadding(4, 4, 4, 4);
			textEdit.setTypeface(Typeface.DEFAULT_BOLD);
			textEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			params = new GridLayout.LayoutParams();
			params.setMargins(0, 0, 0, 4);
			params.height = GridLayout.LayoutParams.WRAP_CONTENT;
			params.width = GridLayout.LayoutParams.WRAP_CONTENT;
			params.columnSpec = GridLayout.spec(0, 2, GridLayout.FILL);
			textEdit.setLayoutParams(params);
			objectGrid.addView(textEdit);
			textEdit.addTextChangedListener(new RadiusCellWatcher(dialog, rowStart));

			// create edittext V
			textEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			textEdit = new EditText(dialog.activity);
			textEdit.setText("0.00");
			textEdit.setHint(R.string.zlev);
			if (modes == 14) {
				dor = (s * Math.sin(Math.PI * i / meri + c));
				textEdit.setText(dialog.format.format(Math.abs(dor)));
			} else {
				if (modes == 15) {
					y = Math.sin((2 * Math.PI * i) / meri);
					dor = (half * y);
					textEdit.setText(dialog.format.format(Math.abs(dor)));
				}
			}
			cellTable.get(i).add((int) Math.round(Math.abs(dor)));
			textEdit.setTextColor(dialog.activity.getResources().getColor(R.color.colorBody));
			textEdit.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorFromBack));
			textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
			textEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			textEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			textEdit.setPadding(4, 4, 4, 4);
			textEdit.setTypeface(Typeface.DEFAULT_BOLD);
			textEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			params = new GridLayout.LayoutParams();
			params.setMargins(4, 0, 0, 4);
			params.height = GridLayout.LayoutParams.WRAP_CONTENT;
			params.width = GridLayout.LayoutParams.WRAP_CONTENT;
			params.columnSpec = GridLayout.spec(2, 1, GridLayout.FILL);
			textEdit.setLayoutParams(params);
			objectGrid.addView(textEdit);
			textEdit.addTextChangedListener(new ShapeSyncWatcher(dialog, rowStart));

			// create sign cell W
			TextView signCell = new TextView(dialog.activity);
			signCell.setText(" ");
			// Values within ±0.05 of zero count as having no sign, which covers the rounding left
			// in sin(π).
			if (dor < -.05)
				signCell.setText("-");
			else if (dor > .05)
				signCell.setText("+");
			if (signCell.getText().equals("+"))
				cellTable.get(i).add(1);
			else if (signCell.getText().equals("-"))
				cellTable.get(i).add(-1);
			else
				cellTable.get(i).add(0);
			// The middle row is left without a sign: for shape 14 with an even count it is row
			// zt/2 (zt 4 gives row 2), for shape 15 with an odd count it is row (zt - 1) / 2.
			if ((modes == 14) && ((meri % 2) == 0) && (i == ((meri + extraRow) / 2)))
				signCell.setText("");
			if ((modes == 15) && ((meri % 2) == 1) && (i == ((meri - 1) / 2)))
				signCell.setText("");
			signCell.setTextColor(dialog.activity.getResources().getColor(R.color.colorBody));
			signCell.setBackgroundColor(dialog.activity.getResources().getColor(R.color.zebraColor));
			signCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
			signCell.setPadding(4, 4, 4, 4);
			signCell.setTypeface(Typeface.DEFAULT_BOLD);
			signCell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			params = new GridLayout.LayoutParams();
			params.setMargins(0, 0, 0, 4);
			params.height = GridLayout.LayoutParams.WRAP_CONTENT;
			params.width = GridLayout.LayoutParams.WRAP_CONTENT;
			params.columnSpec = GridLayout.spec(3, 1, GridLayout.FILL);
			signCell.setLayoutParams(params);
			objectGrid.addView(signCell);
			signCell.setOnClickListener(new SignToggleListener(rowStart));
		}
		/* finishing touches to new sculpture layout */
		if (modes == 14) {
			// tt (0 or 1 here) sets how many rows at each end get their radius and z cells
			// disabled; the first and last rows' radius cells are always disabled.
			short layer = Short.parseShort(((EditText) dialog.dialog.findViewById(R.id.tt)).getText().toString());
			View cell;
			for (int i = 0; i < layer; ++i) {
				cell = objectGrid.getChildAt(42 + (i * 3));
				cell.setEnabled(false);
				FieldText.setBackground(dialog.activity, R.color.colorZebra, cell);
				cell = objectGrid.getChildAt(42 + (i * 3) + 1);
				cell.setEnabled(false);
				cell.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorZebra));
			}
			cell = objectGrid.getChildAt(42);
			cell.setEnabled(false);
			FieldText.setBackground(dialog.activity, R.color.colorZebra, cell);
			for (int i = 0; i < layer; ++i) {
				// Counted from the end, child count - 2 is the last row's z cell and count - 3 its
				// radius cell.
				cell = objectGrid.getChildAt(objectGrid.getChildCount() - 2 - (i * 3));
				cell.setEnabled(false);
				FieldText.setBackground(dialog.activity, R.color.colorZebra, cell);
				cell = objectGrid.getChildAt(objectGrid.getChildCount() - 3 - (i * 3));
				cell.setEnabled(false);
				cell.setBackgroundColor(dialog.activity.getResources().getColor(R.color.colorZebra));
			}
			cell = objectGrid.getChildAt(objectGrid.getChildCount() - 3);
			cell.setEnabled(false);
			FieldText.setBackground(dialog.activity, R.color.colorZebra, cell);
			// Focus goes to the z cell of the first editable row counted from the end.
			objectGrid.getChildAt(objectGrid.getChildCount() - 2 - layer * 3)
					.requestFocus();
		} else if (modes == 15)
			objectGrid.getChildAt(objectGrid.getChildCount() - 2).requestFocus();
		// Rewrites the new cells from cellTable, so they show rounded whole values.
		if (modes > 13)
			refreshValues();
		return true;
	}

	/**
	 * Writes cellTable back into the grid: each radius and z cell becomes the stored integer
	 * followed by ".00", and the sign cell becomes "-", " " or "+".
	 */
	public static void refreshValues() {
		if (objectGrid != null) {
			if (cellTable != null) {
				if (objectGrid.getChildCount() > 42) {
					for (int i = 0; i < cellTable.size(); ++i) {
						((TextView) objectGrid.getChildAt(cellTable.get(i).get(0) + 0))
								.setText(Integer.toString(cellTable.get(i).get(1))
										+ ".00");
						((TextView) objectGrid.getChildAt(cellTable.get(i).get(0) + 1))
								.setText(Integer.toString(cellTable.get(i).get(2))
										+ ".00");
						switch (cellTable.get(i).get(3)) {
						case -1:
							((TextView) objectGrid
									.getChildAt(cellTable.get(i).get(0) + 2))
									.setText("-");
							break;
						case 0:
							((TextView) objectGrid
									.getChildAt(cellTable.get(i).get(0) + 2))
									.setText(" ");
							break;
						case 1:
							((TextView) objectGrid
									.getChildAt(cellTable.get(i).get(0) + 2))
									.setText("+");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the dialog: clears the insert guard, removes the point grid, empties cellTable and
	 * closes the dialog when it was created.
	 */
	public final void resetCells() {
		inserting = 0;
		removeExtraViews();
		if (cellTable != null) {
			for (int i = cellTable.size() - 1; i > -1; --i) {
				for (int j = 3; j > -1; --j) {
					cellTable.get(i).remove(j);
				}
				cellTable.remove(i);
			}
		}
		if (dialog != null) {
			dialog.hide();
			dialog.dismiss();
			dialog.cancel();
		}
	}

	public final void removeExtraViews() {
		if (objectGrid != null) {
			// Children 0-39 are the fixed layout; the headers at 40-41 and every point row after
			// them are removed, last first so the indices stay valid.
			for (int i = objectGrid.getChildCount() - 1; i > 39; --i)
				objectGrid.removeViewAt(i);
		}
	}

	public static void saveBackSetting(ObjectDialog dialog, String value) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(dialog.activity.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("back", value);
		// commit writes synchronously, so the next tap of the back button already reads the new
		// value.
		editor.commit();
	}
}
