/*
 * Builds and shows a dialog for choosing an entry from a catalogue, then inserting it with three
 * angles and an axis order, skipping it, or skipping everything. Catalogue strings are cut at the
 * markers "&name=", "&nr0=", "&nr1=" and "&end" into a list row and two numeric fields. Every
 * button goes through handleButton. There, a first click only arms the action and a second click
 * on the same button runs it through native code. The confirm counters are shared by the buttons
 * and every text watcher. Editing any field or arming another button sets them back to zero, so
 * two clicks only count if nothing happens in between.
 */
package ddd.dispair.eu;

import alerts.StatusDialog;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Each instance loads My3D, whose native methods do the copy work; the dialog only collects and
 * checks input.
 */
class CopiesDialog  {

    static {
        System.loadLibrary("My3D");
    }

    private native void freicopy();
    private native long get_copory();
    private native void copy_delete(short id, short index);
    private native void insertCopy(short nr, float[] angles, long order, short uvw_moduli);

    public final Activity activity;
    public Dialog dialog;
    /**
     * Catalogue strings. Each one is expected to contain the markers in the order "&name=",
     * "&nr0=", "&nr1=", "&end".
     */
    public String[] items;
    /**
     * US format "##0.00" with '.' as separator, used when an angle is rewritten: 5.5 becomes
     * "5.50".
     */
    public DecimalFormat formatter;
    /**
     * The order field's number is used as an index into this array. Valid orders are therefore 0
     * to 5; for example, 2 shows "v>w>u".
     */
    public final String[] axisOrders = {
            "w>v>u",
            "w>u>v",
            "v>w>u",
            "v>u>w",
            "u>w>v",
            "u>v>w"
    };
    /**
     * busy guards handleButton against being re-entered. Each confirm counter is 0 when its button
     * is not armed and 1 after a first click.
     */
    public short busy = 0, insertConfirms = 0, copyConfirms = 0, skipConfirms = 0;

    /**
     * Closes the dialog and clears busy. The dialog field is still kept, so its views can be read
     * afterwards. It tolerates the null dialog left by an early return from the constructor.
     */
    public final void reset() {
        busy = 0;
        if (dialog != null) {
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
        }
    }

    // button: 0 = insert, 1 = skip, 2 = skip all; each action has to be confirmed by a second click
    public static void handleButton(CopiesDialog copies, int button) {
        // Every path that completes without an exception leaves busy at 0. If a parse throws, busy
        // stays at 1; the next click then only lowers it to 0, and the click after that is
        // handled.
        if (copies.busy == 0) {
            copies.busy = 1;
            if (button == 0) {
                // Without a chosen entry the name is empty. In that case "namen" is shown and
                // nothing is armed.
                if (((TextView) copies.dialog.findViewById(R.id.body)).getText().toString().equals("")) {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "namen", R.style.AlertIssue);
                    copies.busy = 0;
                    return;
                }
                String a = (((EditText) copies.dialog.findViewById(R.id.x_u))).getText().toString();
                // A blank or lone "." angle becomes "0.00". This setText fires the field's
                // watcher, which zeroes all counters. It happens before the confirm check, so a
                // field is filled on the first click and stays filled for the second.
                if (a.equals("") || a.equals(".")) {
                    ((EditText) copies.dialog.findViewById(R.id.x_u)).setText("0.00");
                }
                String b = (((EditText) copies.dialog.findViewById(R.id.y_v))).getText().toString();
                if (b.equals("") || b.equals(".")) {
                    ((EditText) copies.dialog.findViewById(R.id.y_v)).setText("0.00");
                }
                String c = (((EditText) copies.dialog.findViewById(R.id.z_w))).getText().toString();
                if (c.equals("") || c.equals(".")) {
                    ((EditText) copies.dialog.findViewById(R.id.z_w)).setText("0.00");
                }
                float[] angles = {
                        Float.parseFloat(((EditText) copies.dialog.findViewById(R.id.x_u)).getText().toString()),
                        Float.parseFloat(((EditText) copies.dialog.findViewById(R.id.y_v)).getText().toString()),
                        Float.parseFloat(((EditText) copies.dialog.findViewById(R.id.z_w)).getText().toString())
                };
                String n = (((EditText) copies.dialog.findViewById(R.id.self))).getText().toString();
                if (n.equals("")) {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "value", R.style.AlertIssue);
                    copies.busy = 0;
                    return;
                }
                // The order is parsed before confirming, so a non-numeric order fails on the first
                // click.
                long order = Long.parseLong(n);
                // The post-increment tests the old value. First click: 0 becomes 1, the "repeat"
                // prompt shows, and the other buttons are disarmed. Second click: the old value is
                // 1, so the action proceeds. For example, insert, skip, insert never inserts.
                if (copies.insertConfirms++ == 0) {
                    copies.skipConfirms = copies.copyConfirms = 0;
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "repeat", R.style.AlertConfirm);
                    copies.busy = 0;
                    return;
                }
                // The dialog is closed first, but its views are still read for the entry numbers
                // passed to insertCopy.
                copies.reset();
                copies.insertCopy(Short.parseShort(((TextView)copies.dialog.findViewById(R.id.zahl)).getText().toString()), angles, order, Short.parseShort(((TextView)copies.dialog.findViewById(R.id.numb)).getText().toString()));
            } else if (button == 1) {
                if (((TextView) copies.dialog.findViewById(R.id.body)).getText().toString().equals("")) {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "namen", R.style.AlertIssue);
                    copies.busy = 0;
                    return;
                }
                // Same two-click pattern as insert. Only an entry name is required here, and no
                // angles or order.
                if (copies.copyConfirms++ == 0) {
                    copies.skipConfirms = copies.insertConfirms = 0;
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "repeat", R.style.AlertConfirm);
                    copies.busy = 0;
                    return;
                }
                copies.copy_delete(Short.parseShort(((TextView) copies.dialog.findViewById(R.id.zahl)).getText().toString()), Short.parseShort(((TextView)copies.dialog.findViewById(R.id.numb)).getText().toString()));
            } else if (button == 2) {
                // Skip all needs no chosen entry; only the confirmation applies.
                if (copies.skipConfirms++ == 0) {
                    copies.copyConfirms = copies.insertConfirms = 0;
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(copies.activity, "repeat", R.style.AlertConfirm);
                    copies.busy = 0;
                    return;
                }
                copies.freicopy();
            }
            // After any completed action the dialog closes and all counters start over. For
            // insert, reset therefore runs a second time.
            copies.reset();
            copies.skipConfirms = 0;
            copies.copyConfirms = 0;
            copies.insertConfirms = 0;
        }
        else copies.busy--;
    }

    /**
     * An early return on a destroyed activity leaves dialog and items null.
     */
    public CopiesDialog(final Activity act, String[] catalogue) {
        activity = act;
        if (activity.isDestroyed()) {
            return;
        }
        items = catalogue;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.copies_dialog);
        GridLayout gridLayout = (GridLayout) dialog.findViewById(R.id.copies_grid);
        gridLayout.setBackgroundColor(Color.parseColor("#BBBBBB"));
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
        formatter = (DecimalFormat) nf;
        formatter.applyPattern("##0.00");
        DecimalFormatSymbols symb = new DecimalFormatSymbols(Locale.US);
        symb.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symb);
        // The byte count uses grouping with the default locale's symbols, so 1234567 becomes
        // "1,234,567" where the separator is a comma.
        NumberFormat filesize = NumberFormat.getInstance();
        filesize.setMaximumFractionDigits(0);
        DecimalFormat sizeFormat = (DecimalFormat) filesize;
        sizeFormat.applyPattern("#,###");
        sizeFormat.setDecimalFormatSymbols(new DecimalFormatSymbols());
        (((TextView) dialog.findViewById(R.id.size))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                TextView sizeText = dialog.findViewById(R.id.size);
                // The font shrinks with text length: above 14 characters it is 18, above 12 it is
                // 22, above 10 it is 26, otherwise 30. The >8 branch also gives 30.
                if (sizeText.getText().length()!=0) {
                    if (sizeText.getText().length()>14)
                        sizeText.setTextSize(18.0F);
                    else if (sizeText.getText().length()>12)
                        sizeText.setTextSize(22.0F);
                    else if (sizeText.getText().length()>10)
                        sizeText.setTextSize(26.0F);
                    else if (sizeText.getText().length()>8)
                        sizeText.setTextSize(30.0F);
                    else sizeText.setTextSize(30.0F);
                } else sizeText.setTextSize(30.0F);
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void afterTextChanged(Editable s) { }
        });
        // set after the watcher is attached, so the size fits the byte count
        ((TextView) dialog.findViewById(R.id.size)).setText(activity.getString(R.string.bytes, sizeFormat.format(get_copory())));
        (((TextView) dialog.findViewById(R.id.body))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                TextView bodyText = dialog.findViewById(R.id.body);
                // An empty name and one over 28 characters both get 13; otherwise the size steps
                // up as the name gets shorter, to 25 for up to 10 characters.
                if (bodyText.getText().length()==0 || bodyText.getText().length()>28)
                    bodyText.setTextSize(13.0F);
                else if (bodyText.getText().length()>22)
                    bodyText.setTextSize(16.0F);
                else if (bodyText.getText().length()>16)
                    bodyText.setTextSize(19.0F);
                else if (bodyText.getText().length()>10)
                    bodyText.setTextSize(22.0F);
                else bodyText.setTextSize(25.0F);
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void afterTextChanged(Editable s) {

            }
        });
        (((TextView) dialog.findViewById(R.id.self))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                // The order text is parsed as a short and indexes axisOrders to show the
                // underlined label. Clearing the field leaves the previous label in place.
                if (!((EditText) dialog.findViewById(R.id.self)).getText().toString().equals("")) {
                    TextView uvwText = dialog.findViewById(R.id.uvw);
                    // The flag-taking fromHtml overload exists from API 24 on. Older devices use
                    // the single-argument form.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        uvwText.setText(Html.fromHtml("<u>"+axisOrders[Short.parseShort((((EditText) dialog.findViewById(R.id.self))).getText().toString())]+ "</u>", Html.FROM_HTML_MODE_LEGACY));
                    else
                        uvwText.setText(Html.fromHtml("<u>"+axisOrders[Short.parseShort((((EditText) dialog.findViewById(R.id.self))).getText().toString())]+ "</u>"));
                }
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public final void afterTextChanged(Editable s) { }
        });
        (((EditText) dialog.findViewById(R.id.x_u))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                // An angle of 360 or more is replaced by its remainder: 725 becomes "5.00". The
                // setText calls this watcher again with a value below 360, so it stops there.
                // Negative values are kept.
                if (!((EditText) dialog.findViewById(R.id.x_u)).getText().toString().equals("") && !((EditText) dialog.findViewById(R.id.x_u)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.x_u)).getText().toString());
                    if (value >= 360.0F)// wrap the angle below 360
                        ((EditText) dialog.findViewById(R.id.x_u)).setText(formatter.format(value % 360.0F));
                }
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        (((EditText) dialog.findViewById(R.id.y_v))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                if (!((EditText) dialog.findViewById(R.id.y_v)).getText().toString().equals("") && !((EditText) dialog.findViewById(R.id.y_v)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.y_v)).getText().toString());
                    if (value >= 360.0F)// wrap the angle below 360
                        ((EditText) dialog.findViewById(R.id.y_v)).setText(formatter.format(value % 360.0F));
                }
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        (((EditText) dialog.findViewById(R.id.z_w))).addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                skipConfirms = copyConfirms = insertConfirms = 0;
                if (!((EditText) dialog.findViewById(R.id.z_w)).getText().toString().equals("") && !((EditText) dialog.findViewById(R.id.z_w)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.z_w)).getText().toString());
                    if (value >= 360.0F)// wrap the angle below 360
                        ((EditText) dialog.findViewById(R.id.z_w)).setText(formatter.format(value % 360.0F));
                }
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        // The three buttons differ only in the code passed to handleButton: 0 inserts, 1 skips, 2
        // skips all.
        dialog.findViewById(R.id.insert).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CopiesDialog.handleButton(CopiesDialog.this, 0);
            }
        });
        dialog.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CopiesDialog.handleButton(CopiesDialog.this, 1);
            }
        });
        dialog.findViewById(R.id.skipall).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CopiesDialog.handleButton(CopiesDialog.this, 2);
            }
        });
        for (int i = 0; i < items.length; i++) {
            TextView text = new TextView(activity);
            // The row shows the text between "&name=" and "&nr0=".
            text.setText(items[i].substring(items[i].indexOf("&name=")+"&name=".length(),items[i].indexOf("&nr0=")));
            final int position = i;
            // Rows alternate between two colours: even indexes use zebraColor, odd ones
            // colorZebra.
            if (i%2==0)
                text.setBackgroundColor(activity.getResources().getColor(R.color.zebraColor));
            else
                text.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
            text.setTextColor(activity.getResources().getColor(R.color.colorProject));
            // The same length-to-size steps as the name field, with thresholds at 32, 24, 16 and 8
            // characters.
            if (text.getText().length()>32)
                text.setTextSize(13.0F);
            else if (text.getText().length()>24)
                text.setTextSize(16.0F);
            else if (text.getText().length()>16)
                text.setTextSize(19.0F);
            else if (text.getText().length()>8)
                text.setTextSize(22.0F);
            else text.setTextSize(25.0F);
            text.setPadding(8, 8, 8, 8);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.height = GridLayout.LayoutParams.WRAP_CONTENT;
            p.width = GridLayout.LayoutParams.MATCH_PARENT;
            // Each row spans four grid columns, so every entry fills a line of its own.
            p.columnSpec = GridLayout.spec(0, 4);
            text.setLayoutParams(p);
            gridLayout.addView(text);
            // A tap fills the name and both numbers from the entry. For
            // "x&name=Cube&nr0=3&nr1=2&end" it sets body "Cube", zahl "3" and numb "2". It also
            // disarms every button.
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    skipConfirms = copyConfirms = insertConfirms = 0;
                    (((TextView) dialog.findViewById(R.id.body))).setText(items[position].substring(items[position].indexOf("&name=")+"&name=".length(),items[position].indexOf("&nr0=")));
                    (((TextView) dialog.findViewById(R.id.zahl))).setText(items[position].substring(items[position].indexOf("&nr0=")+"&nr0=".length(),items[position].indexOf("&nr1=")));
                    (((TextView) dialog.findViewById(R.id.numb))).setText(items[position].substring(items[position].indexOf("&nr1=")+"&nr1=".length(),items[position].indexOf("&end")));
                }
            });
        }

        // Checked again before showing the dialog, because showing a dialog for a destroyed
        // activity fails.
        if (activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }
}
