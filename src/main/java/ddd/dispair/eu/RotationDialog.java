/*
 * Builds and runs an Android dialog for editing rotation records that come from the native My3D
 * library. The constructor takes records from native getAngles. The record numbered 2 fills fixed
 * views from the rotation_dialog layout, and every other record becomes a fifteen-view row
 * appended to the grid, followed by one change button. Text watchers wrap angle entries of 360 or
 * more and set repeatCount back to 0 on any edit. A click checks every row for empty values, self
 * links, cycles (via formsCycle) and unknown targets. A second click with no edit in between makes
 * collectAngles send one @-separated string to native setAngles, and reset then removes the
 * dialog. Grid children are addressed by fixed position throughout, so the order in which views
 * are added must not change.
 */
package ddd.dispair.eu;

import alerts.StatusDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import static android.text.Html.FROM_HTML_MODE_LEGACY;
import static android.widget.GridLayout.FILL;

// a class for the inner working of the (rotation dialog)
class RotationDialog
{
    //load library
    static { System.loadLibrary("My3D"); }

    /**
     * The dialog built from rotation_dialog. It stays null when the activity was already destroyed
     * at construction, and reset() checks for that null.
     */
    public  Dialog      dialog;
    /**
     * Activity that owns the dialog; it supplies the context and resources for every generated
     * view.
     */
    public final Activity    activity;
    /**
     * Grid taken from the layout. The generated rows and the change button are appended to it, and
     * both the click handler and collectAngles read its children by position.
     */
    public GridLayout  grid;
    /**
     * US-locale formatter shared by all angle fields; after the cast in the constructor it is the
     * same object as decimalFormat.
     */
    public NumberFormat numberFormat;
    /**
     * Formats angles with the pattern ##0.00, which gives exactly two decimals and no grouping, so
     * 5f becomes 5.00 and 270.5f becomes 270.50.
     */
    public DecimalFormat decimalFormat;
    /**
     * US symbols attached to decimalFormat so that formatted angles always use a dot as the
     * separator.
     */
    public DecimalFormatSymbols formatSymbols;
    /**
     * Records returned by getAngles. Each is cut with indexOf between the markers &name=, &nr0=,
     * &nr1=, &u=, &v=, &w=, &xu=, &yv=, &zw=, &uvw= and &end, in that order. reset() nulls the
     * entries but keeps the array.
     */
    public String[] angles;
    /**
     * Counts change-button presses that passed every check with no edit since. Every text watcher
     * sets it back to 0, so saving needs two presses with no typing between them.
     */
    public short repeatCount = 0;
    /**
     * Labels for the order digit: digit d from 0 to 5 shows orders[d], so 3 shows v>u>w. The
     * generated order fields accept only these six digits.
     */
    public final String[] orders = {"w>v>u",
                                     "w>u>v",
                                     "v>w>u",
                                     "v>u>w",
                                     "u>w>v",
                                     "u>v>w"};
    /**
     * 0 while the change button is idle. A click sets it to 1 while the checks run, and every
     * early return and reset() put it back to 0.
     */
    public short   phase = 0;

    /**
     * Builds the whole dialog and shows it. When getAngles returns no records, no watcher, row or
     * button is created and the dialog is never shown.
     */
    public RotationDialog( Activity current )
    {
        // Assigned before the destroyed check because the field is final and must be set on every
        // path.
        activity  = current;

        // A destroyed activity cannot host a dialog, so construction stops here with dialog, grid
        // and angles left null.
        if( activity.isDestroyed() )            return;
        dialog    = new Dialog(activity);
        dialog.setContentView( R.layout.rotation_dialog );
        ((GridLayout)dialog.findViewById( R.id.rotation_grid )).setBackgroundColor(Color.parseColor("#BBBBBB"));
        // Grouping is turned off and fractions are capped here. The pattern applied two lines down
        // then fixes both the minimum and the maximum fraction digits at 2.
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(2);
        // The cast relies on the US instance being a DecimalFormat, which is what the standard
        // library returns for this locale.
        decimalFormat = (DecimalFormat) numberFormat;
        decimalFormat.applyPattern("##0.00");
        // US symbols keep ASCII digits on every device locale; the separator is set explicitly
        // right after.
        formatSymbols = new DecimalFormatSymbols(Locale.US);
        formatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(formatSymbols);
        // Native call into My3D. A zero-length result skips every step below, including
        // dialog.show().
        angles    = getAngles();
        if( angles.length > 0 )
        {
        TextView messageBody = (TextView)dialog.findViewById(R.id.rdbody);
        messageBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {       }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the body text cancels a pending second confirmation press.
                repeatCount = 0;
                TextView messageBody = (TextView)dialog.findViewById(R.id.rdbody);
                // The font size steps down as the text grows. Empty text or more than 32
                // characters gets 13, 27 to 32 gets 17, 21 to 26 gets 21, 15 to 20 gets 25, and 1
                // to 14 gets 29. An 18-character name is shown at size 25.
                int length = messageBody.getText().length();
                messageBody.setTextSize(((length == 0) || (length > 32)) ? 13
                                   :(length > 26) ?  17
                                   :(length > 20) ?  21
                                   :(length > 14) ?  25 : 29);
            }
        });
        ((TextView)dialog.findViewById(R.id.self)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {       }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // An empty order text is skipped because Short.parseShort throws on it. Otherwise
                // the digit indexes orders, and the result is written underlined into the uvw
                // label through Html.
                if (!((TextView) dialog.findViewById(R.id.self)).getText().toString().equals("")) {
                    // Html.fromHtml with a flags argument exists from API level 24 (N); older
                    // devices use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((TextView) dialog.findViewById(R.id.uvw)).setText(Html.fromHtml("<u>" + orders[Short.parseShort(((TextView) dialog.findViewById(R.id.self)).getText().toString())] + "</u>", FROM_HTML_MODE_LEGACY));
                    } else {
                        ((TextView) dialog.findViewById(R.id.uvw)).setText(Html.fromHtml("<u>" + orders[Short.parseShort(((TextView) dialog.findViewById(R.id.self)).getText().toString())] + "</u>"));
                    }
                }
            }
        });
        ((EditText)dialog.findViewById(R.id.x_u)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {
            }       @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }       @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // Empty text and a lone dot are skipped because Float.parseFloat throws on both. A
                // lone dot is what remains when the digits around a formatted point are deleted.
                if (!((EditText) dialog.findViewById(R.id.x_u)).getText().toString().equals("")
                 && !((EditText) dialog.findViewById(R.id.x_u)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.x_u)).getText().toString());
                    // Values of 360 or more wrap by remainder, so 365 becomes 5.00 and 720 becomes
                    // 0.00. The setText call runs this watcher again with the smaller value, which
                    // then stops.
                    if (value >= 360f) {
                        ((EditText) dialog.findViewById(R.id.x_u)).setText(decimalFormat.format(value % 360f));
                    }
                }
            }
        });
        ((TextView)dialog.findViewById(R.id.y_v)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {     }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // This field is never left empty: clearing it writes 0.00, which runs the watcher
                // once more with non-empty text. Unlike x_u, it does not wrap values of 360 or
                // more.
                if (((TextView) dialog.findViewById(R.id.y_v)).getText().toString().equals("")) {
                    ((TextView) dialog.findViewById(R.id.y_v)).setText(decimalFormat.format(0));
                }
            }
        });
        ((TextView)dialog.findViewById(R.id.z_w)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {        }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // Same refill rule as y_v: cleared text becomes 0.00, and there is no wrapping.
                if (((TextView) dialog.findViewById(R.id.z_w)).getText().toString().equals("")) {
                    ((TextView) dialog.findViewById(R.id.z_w)).setText(decimalFormat.format(0));
                }
            }
        });
        ((EditText)dialog.findViewById(R.id.xu)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {      }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // Same guard as x_u: parsing only happens when the text is neither empty nor a
                // lone dot.
                if (!((EditText) dialog.findViewById(R.id.xu)).getText().toString().equals("")
                 && !((EditText) dialog.findViewById(R.id.xu)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.xu)).getText().toString());
                    // Same wrap as x_u, so 400 becomes 40.00.
                    if (value >= 360f) {
                        ((EditText) dialog.findViewById(R.id.xu)).setText(decimalFormat.format(value % 360f));
                    }
                }
            }
        });
        ((TextView)dialog.findViewById(R.id.yv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {
            }       @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }       @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // Cleared text becomes 0.00, as for y_v and z_w.
                if( ((TextView)dialog.findViewById(R.id.yv)).getText().toString().equals("") ) {
                    ((TextView) dialog.findViewById(R.id.yv)).setText(decimalFormat.format(0));
                }
            }
        });
        ((EditText)dialog.findViewById(R.id.zw)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ed) {
            }       @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }       @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatCount = 0;
                // Same guard and wrap as x_u and xu.
                if (!((EditText) dialog.findViewById(R.id.zw)).getText().toString().equals("")
                 && !((EditText) dialog.findViewById(R.id.zw)).getText().toString().equals(".")) {
                    float value = Float.parseFloat(((EditText) dialog.findViewById(R.id.zw)).getText().toString());
                    if (value >= 360f) {
                        ((EditText) dialog.findViewById(R.id.zw)).setText(decimalFormat.format(value % 360f));
                    }
                }
            }
        });
        // The grid is looked up after the watchers are attached. The layout's own children come
        // before anything added below, and the row positions used later count from there.
        grid      = (GridLayout)dialog.findViewById(R.id.rotation_grid);
        // Each record becomes either the fixed top block or one generated row, in the order
        // getAngles returned them.
        for( int i = 0; i < angles.length ; i++ )
        {
            // Cuts the text between markers; +5 skips the five characters of &nr0=. For a record
            // such as &name=Arm&nr0=7&nr1=2&u=-90&v=0&w=30&xu=0&yv=0&zw=0&uvw=3&end this yields 7.
            String number = angles[i].substring(angles[i].indexOf("&nr0=")+5, angles[i].indexOf("&nr1="));
            // The record numbered 2 fills the layout's fixed views instead of a generated row. If
            // several records carry 2, the last one overwrites the earlier ones.
            if( number.equals( "2" ) )
            {
                messageBody.setText( angles[i].substring( angles[i].indexOf("&name=")+6, angles[i].indexOf("&nr0=")));
                ((TextView)dialog.findViewById(R.id.zahl)).setText( angles[i].substring( angles[i].indexOf("&nr0=")+5, angles[i].indexOf("&nr1=")));
                ((TextView)dialog.findViewById(R.id.from)).setText( angles[i].substring( angles[i].indexOf("&nr1=")+5, angles[i].indexOf("&u=")));
                // Each marker must be present and in order. A missing one makes indexOf return -1,
                // and substring then throws.
                float value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&u=") + 3,   angles[i].indexOf("&v=")));
                // A negative angle gets one full turn added, so -90 becomes 270.00. The watchers
                // on these fields then only need to handle values of 360 and above.
                if (value < 0f) {
                    value += 360f;
                }
                ((EditText) dialog.findViewById(R.id.x_u)).setText(decimalFormat.format(value));
                value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&v=") + 3, angles[i].indexOf("&w=")));
                if (value < 0f) {
                    value += 360f;
                }
                ((TextView) dialog.findViewById(R.id.y_v)).setText(decimalFormat.format(value));
                value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&w=") + 3, angles[i].indexOf("&xu=")));
                if (value < 0f) {
                    value += 360f;
                }
                ((TextView) dialog.findViewById(R.id.z_w)).setText(decimalFormat.format(value));
                value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&xu=") + 4, angles[i].indexOf("&yv=")));
                if (value < 0f) {
                    value += 360f;
                }
                ((EditText) dialog.findViewById(R.id.xu)).setText(decimalFormat.format(value));
                value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&yv=") + 4, angles[i].indexOf("&zw=")));
                if (value < 0f) {
                    value += 360f;
                }
                ((TextView) dialog.findViewById(R.id.yv)).setText(decimalFormat.format(value));
                value = Float.parseFloat(angles[i].substring(angles[i].indexOf("&zw=") + 4, angles[i].indexOf("&uvw=")));
                if (value < 0f) {
                    value += 360f;
                }
                ((EditText) dialog.findViewById(R.id.zw)).setText(decimalFormat.format(value));
                ((TextView) dialog.findViewById(R.id.self)).setText(angles[i].substring(angles[i].indexOf("&uvw=") + 5, angles[i].indexOf("&end")));
            }
            else
            {
                // Generated row: exactly fifteen views are added per record, in this order: name,
                // number, over label, from edit, once label, u, v, w, mult label, xu, yv, zw,
                // order label, order edit, result label. The click handler and collectAngles
                // address them as offsets from the number view, so adding or reordering views
                // breaks both.
                TextView nameLine     = new TextView(      activity );
                nameLine.setText(angles[i].substring( angles[i].indexOf("&name=")+6, angles[i].indexOf("&nr0=")));
                nameLine.setTextColor( activity.getResources().getColor(R.color.colorBody));
                nameLine.setBackgroundColor( activity.getResources().getColor(R.color.zebraColor));
                // Same length ladder as the body text, except that an empty name falls through to
                // size 29.
                nameLine.setTextSize(( nameLine.getText().length() > 32) ? 13
                                   :( nameLine.getText().length() > 26) ?  17
                                   :( nameLine.getText().length() > 20) ?  21
                                   :( nameLine.getText().length() > 14) ?  25 : 29);
                nameLine.setPadding(4,4,4,4);
                nameLine.setTypeface(Typeface.DEFAULT_BOLD);
                nameLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                grid.setBackgroundColor(activity.getResources().getColor( R.color.colorZebra ));
                GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams();
                gridParam.height           =       GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width            =       GridLayout.LayoutParams.MATCH_PARENT;
                // The grid has four columns, 0 to 3, and the name header spans all of them. The
                // lines below split them as number, over (1-2), from; then label and three angles,
                // twice; then order label (0-1), order digit, result.
                gridParam.columnSpec       =       GridLayout.spec(0, 4);
                nameLine.setLayoutParams( gridParam );
                grid.addView(nameLine);
                // The number view is offset 1 of the fifteen, and the click handler reaches it at
                // 18, 33, 48 and so on. This means the layout contributes 17 children before the
                // first generated row.
                TextView numberLine    = new TextView(      activity );
                numberLine.setText(angles[i].substring( angles[i].indexOf("&nr0=")+5, angles[i].indexOf("&nr1=")));
                numberLine.setTextColor( activity.getResources().getColor(R.color.colorProject));
                numberLine.setBackgroundColor( activity.getResources().getColor(R.color.colorZebra));
                numberLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f );
                numberLine.setPadding(4,4,4,4);
                numberLine.setTypeface(Typeface.DEFAULT_BOLD);
                numberLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(0, 1, FILL);
                numberLine.setLayoutParams(gridParam);
                grid.addView(numberLine);
                TextView overView = new TextView(activity);
                overView.setText(R.string.over);
                overView.setTextColor(activity.getResources().getColor(R.color.colorOver));
                overView.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
                overView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
                overView.setPadding(4, 4, 4, 4);
                overView.setTypeface(Typeface.DEFAULT_BOLD);
                overView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam = new GridLayout.LayoutParams();
                gridParam.setMargins(0, 0, 0, 4);
                gridParam.height = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(1, 2, FILL);
                overView.setLayoutParams(gridParam);
                grid.addView(overView);
                // The from edit sits at number position + 2 and holds the number of the row that
                // this row links to.
                EditText fromEdit = new EditText(activity);
                fromEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                fromEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The row numbered 9980 accepts at most 2 here. A larger entry is replaced
                        // with 2, which runs the watcher once more with an allowed value. parseInt
                        // cannot overflow because the filter below allows at most five digits.
                        repeatCount = 0;
                        if (numberLine.getText().toString().equals("9980")) {
                            if (!s.toString().equals("")
                             && Integer.parseInt(s.toString()) > 2) {
                                fromEdit.setText("2");
                            }
                        }
                    }
                });
                // The watcher was attached first, so this initial value is also clamped for row
                // 9980.
                fromEdit.setText(angles[i].substring(angles[i].indexOf("&nr1=") + 5, angles[i].indexOf("&u=")));
                fromEdit.setTextColor(activity.getResources().getColor(R.color.colorFromText));
                fromEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                fromEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
                // Only digits can be typed, so from values are always whole numbers.
                fromEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                fromEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                fromEdit.setPadding(4, 4, 4, 4);
                fromEdit.setTypeface(Typeface.DEFAULT_BOLD);
                fromEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam = new GridLayout.LayoutParams();
                gridParam.setMargins(0, 0, 0, 4);
                gridParam.height = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(3, 1, FILL);
                fromEdit.setLayoutParams(gridParam);
                grid.addView(fromEdit);
                Integer.parseInt(angles[i].substring(angles[i].indexOf("&nr0=") + 5, angles[i].indexOf("&nr1=")));

                // Once label, at number position + 3; it is skipped by validation and collection.
                TextView onceLine  = new TextView(activity);
                onceLine.setText(R.string.once);
                onceLine.setTextColor(activity.getResources().getColor(R.color.colorOnce));
                onceLine.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
                onceLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                onceLine.setPadding(4, 4, 4, 4);
                onceLine.setTypeface(Typeface.DEFAULT_BOLD);
                onceLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam = new GridLayout.LayoutParams();
                gridParam.setMargins(0, 0, 0, 4);
                gridParam.height = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(0, 1, FILL);
                onceLine.setLayoutParams(gridParam);
                grid.addView(onceLine);
                // u edit, at number position + 4.
                EditText uEdit  = new EditText(activity);
                uEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                uEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same rules as the layout angle fields: empty text and a lone dot are
                        // skipped, and values of 360 or more wrap by remainder.
                        repeatCount = 0;
                        if( !uEdit.getText().toString().equals( "" )
                         && !uEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( uEdit.getText().toString() );
                            if (value >= 360f) {
                                uEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                uEdit.setHint( R.string.u_x );
                // Same marker parsing and single +360 correction as the fixed block. The watcher
                // is already attached, so a stored 400 is shown as 40.00.
                float value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&u=")+3, angles[i].indexOf("&v=")));
                if( value < 0f ) {
                    value += 360f;
                }
                uEdit.setText( decimalFormat.format( value ) );
                uEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                uEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                uEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                // Only digits can be typed, so decimals appear only through formatting. A typed
                // entry such as 365 is whole degrees before it wraps to 5.00.
                uEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                // Six characters fit the widest formatted value below 360, which is 359.99.
                uEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                uEdit.setPadding(2,4,2,4);
                uEdit.setTypeface(Typeface.DEFAULT_BOLD);
                uEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(1, 1, FILL);
                uEdit.setLayoutParams(gridParam);
                grid.addView(uEdit);
                // v edit, at number position + 5, with the same watcher and setup as u.
                EditText vEdit  = new EditText(activity);
                vEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                vEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        if( !vEdit.getText().toString().equals( "" )
                         && !vEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( vEdit.getText().toString() );
                            if (value >= 360f) {
                                vEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                vEdit.setHint( R.string.v_y );
                value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&v=")+3, angles[i].indexOf("&w=")));
                if( value < 0f) {
                    value += 360f;
                }
                vEdit.setText( decimalFormat.format( value ) );
                vEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                vEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                vEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                vEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                vEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                vEdit.setPadding(2,4,2,4);
                vEdit.setTypeface(Typeface.DEFAULT_BOLD);
                vEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                // Side margins only on the middle angle column, separating it from its neighbours.
                gridParam.rightMargin = 8;
                gridParam.leftMargin  = 8;
                gridParam.columnSpec = GridLayout.spec(2, 1, FILL);
                vEdit.setLayoutParams(gridParam);
                grid.addView(vEdit);
                // w edit, at number position + 6.
                EditText wEdit  = new EditText(activity);
                wEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                wEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        if( !wEdit.getText().toString().equals( "" )
                         && !wEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( wEdit.getText().toString() );
                            if (value >= 360f) {
                                wEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                wEdit.setHint( R.string.w_z );
                value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&w=")+3, angles[i].indexOf("&xu=")));
                if( value < 0f) {
                    value += 360f;
                }
                wEdit.setText( decimalFormat.format( value ) );
                wEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                wEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                wEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                wEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                wEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                wEdit.setPadding(2,4,2,4);
                wEdit.setTypeface(Typeface.DEFAULT_BOLD);
                wEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(3, 1, FILL);
                wEdit.setLayoutParams(gridParam);
                grid.addView(wEdit);
                // Mult label, at number position + 7; validation skips this offset.
                TextView multLine = new TextView(activity);
                multLine.setText(R.string.mult);
                multLine.setTextColor(activity.getResources().getColor(R.color.colorOnce));
                multLine.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
                multLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                multLine.setPadding(4, 4, 4, 4);
                multLine.setTypeface(Typeface.DEFAULT_BOLD);
                multLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam = new GridLayout.LayoutParams();
                gridParam.setMargins(0, 0, 0, 4);
                gridParam.height = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(0, 1, FILL);
                multLine.setLayoutParams(gridParam);
                grid.addView(multLine);
                // xu edit, at number position + 8.
                EditText xuEdit  = new EditText(activity);
                xuEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                xuEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        if( !xuEdit.getText().toString().equals( "" )
                         && !xuEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( xuEdit.getText().toString() );
                            if (value >= 360f) {
                                xuEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                xuEdit.setHint( R.string.u_x );
                value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&xu=")+4, angles[i].indexOf("&yv=")));
                if( value < 0f) {
                    value += 360f;
                }
                xuEdit.setText( decimalFormat.format( value ) );
                xuEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                xuEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                xuEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                xuEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                xuEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                xuEdit.setPadding(2,4,2,4);
                xuEdit.setTypeface(Typeface.DEFAULT_BOLD);
                xuEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(1, 1, FILL);
                xuEdit.setLayoutParams(gridParam);
                grid.addView(xuEdit);
                // yv edit, at number position + 9.
                EditText yvEdit  = new EditText(activity);
                yvEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                yvEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        if( !yvEdit.getText().toString().equals( "" )
                         && !yvEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( yvEdit.getText().toString() );
                            if (value >= 360f) {
                                yvEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                yvEdit.setHint( R.string.v_y );
                value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&yv=")+4, angles[i].indexOf("&zw=")));
                if( value < 0f) {
                    value += 360f;
                }
                yvEdit.setText( decimalFormat.format( value ) );
                yvEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                yvEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                yvEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                yvEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                yvEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                yvEdit.setPadding(2,4,2,4);
                yvEdit.setTypeface(Typeface.DEFAULT_BOLD);
                yvEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.rightMargin = 8;
                gridParam.leftMargin  = 8;
                gridParam.columnSpec = GridLayout.spec(2, 1, FILL);
                yvEdit.setLayoutParams(gridParam);
                grid.addView(yvEdit);
                // zw edit, at number position + 10.
                EditText zwEdit  = new EditText(activity);
                zwEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                zwEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        if( !zwEdit.getText().toString().equals( "" )
                         && !zwEdit.getText().toString().equals( ".")) {
                            float value = Float.parseFloat( zwEdit.getText().toString() );
                            if (value >= 360f) {
                                zwEdit.setText(decimalFormat.format(value % 360f));
                            }
                        }
                    }
                });
                zwEdit.setHint( R.string.w_z );
                value = Float.parseFloat( angles[i].substring( angles[i].indexOf("&zw=")+4, angles[i].indexOf("&uvw=")));
                if( value < 0f) {
                    value += 360f;
                }
                zwEdit.setText( decimalFormat.format( value ) );
                zwEdit.setTextColor(activity.getResources().getColor(R.color.colorBody));
                zwEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                zwEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.5f);
                zwEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                zwEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                zwEdit.setPadding(2,4,2,4);
                zwEdit.setTypeface(Typeface.DEFAULT_BOLD);
                zwEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.setGravity(Gravity.FILL);
                gridParam.setMargins(0,0,0,4);
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(3, 1, FILL);
                zwEdit.setLayoutParams(gridParam);
                grid.addView(zwEdit);
                // Order label, at number position + 11; validation skips this offset too.
                TextView   orderLine   = new TextView(  activity );
                orderLine.setText(R.string.order);
                orderLine.setTextColor( activity.getResources().getColor(R.color.colorOrder));
                orderLine.setBackgroundColor( activity.getResources().getColor(R.color.colorZebra));
                orderLine.setTextSize( TypedValue.COMPLEX_UNIT_SP,14f);
                orderLine.setPadding(0,4,2,4);
                orderLine.setTypeface(Typeface.DEFAULT_BOLD);
                orderLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.height     =                              GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      =                              GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec =                              GridLayout.spec(0, 2, FILL );
                orderLine.setLayoutParams( gridParam );
                grid.addView(orderLine);
                // Order edit, at number position + 12; collectAngles reads it as the row's order.
                EditText orderEdit  = new EditText( activity );
                orderEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The initial digit comes from between &uvw= and &end. It is used below as an
                // index into orders, so it must be a digit from 0 to 5.
                orderEdit.setText( angles[i].substring( angles[i].indexOf("&uvw=")+5, angles[i].indexOf("&end")));
                orderEdit.setTextColor(activity.getResources().getColor(R.color.colorOrder));
                orderEdit.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                orderEdit.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16f);
                // With digits 0 to 5 and a length of 1, every typed value indexes one of the six
                // orders entries.
                orderEdit.setKeyListener(DigitsKeyListener.getInstance("012345"));
                orderEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                orderEdit.setPadding(4,4,4,4);
                orderEdit.setTypeface(Typeface.DEFAULT_BOLD);
                orderEdit.setTextAlignment( View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.rightMargin = 8;
                gridParam.leftMargin  = 8;
                gridParam.columnSpec = GridLayout.spec(2, 1, FILL);
                orderEdit.setLayoutParams(gridParam);
                grid.addView(orderEdit);
                // Result label, the fifteenth and last view of the row.
                TextView resultLine = new TextView(activity);
                // The label is filled directly here because the watcher is attached only after
                // this point and would not see the initial text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resultLine.setText(Html.fromHtml("<u>" + orders[Short.parseShort(orderEdit.getText().toString())] + "</u>", FROM_HTML_MODE_LEGACY));
                } else {
                    resultLine.setText(Html.fromHtml("<u>" + orders[Short.parseShort(orderEdit.getText().toString())] + "</u>"));
                }
                resultLine.setTextColor(activity.getResources().getColor( R.color.colorOrder));
                resultLine.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
                resultLine.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
                resultLine.setPadding(4,4,4,4);
                resultLine.setTypeface(Typeface.DEFAULT_BOLD);
                resultLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                gridParam        = new GridLayout.LayoutParams();
                gridParam.height     = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.width      = GridLayout.LayoutParams.WRAP_CONTENT;
                gridParam.columnSpec = GridLayout.spec(3, 1, FILL);
                resultLine.setLayoutParams(gridParam);
                grid.addView(resultLine);
                // Attached after resultLine exists because the watcher writes into it.
                orderEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable ed) {
                    }       @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }       @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        repeatCount = 0;
                        // Deleting the single digit leaves empty text, which is skipped, so the
                        // label keeps its last order.
                        if( !orderEdit.getText().toString().equals( ""))
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                resultLine.setText(Html.fromHtml("<u>" + orders[Short.parseShort(orderEdit.getText().toString())] + "</u>", FROM_HTML_MODE_LEGACY));
                            } else {
                                resultLine.setText(Html.fromHtml("<u>" + orders[Short.parseShort(orderEdit.getText().toString())] + "</u>"));
                            }
                        }
                    }
                });
            }
        }
        // Added after all rows, so it is always the grid's last child; setLastChildVisibility
        // depends on that.
        Button    changeButton = new Button( activity );
        changeButton.setText( activity.getResources().getText(R.string.take) );
        changeButton.setTextColor( activity.getResources().getColor(R.color.colorWhite));
        changeButton.setBackgroundColor(activity.getResources().getColor(R.color.colorChange));
        changeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
        changeButton.setTypeface(Typeface.DEFAULT_BOLD);
        changeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        changeButton.setAllCaps(false);
        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams();
        gridParam.height           = GridLayout.LayoutParams.WRAP_CONTENT;
        gridParam.width            = GridLayout.LayoutParams.WRAP_CONTENT;
        // The button spans all four columns.
        gridParam.columnSpec       = GridLayout.spec(0, 4, FILL );
        changeButton.setLayoutParams(gridParam);
        grid.addView(changeButton);
        changeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Phase 0 runs the checks and possibly the save; phase 1 only steps back to 0.
                switch( phase )
                {
                    case 0:
                    {
                        // Phase 1 and the hidden button cover the checks below. Each failure
                        // restores both before returning.
                        phase = 1;
                        setLastChildVisibility( RotationDialog.this, View.INVISIBLE );
                        // Children 6, 11 and 13 of the fixed block, which collectAngles reads as
                        // u, xu and zw, must not be empty or a lone dot. Otherwise the value
                        // status is shown and the click ends.
                        if( ((EditText)grid.getChildAt( 6 )).getText().toString().equals( "" ) || (((EditText)grid.getChildAt( 6 )).getText().toString().equals( "."))) {
                            StatusDialog statusDialog = new StatusDialog();
                            statusDialog.showStatus(activity, "value", R.style.AlertIssue);
                            setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                            phase = 0;
                            return;
                        }
                        if( ((EditText)grid.getChildAt( 11 )).getText().toString().equals( "" ) || (((EditText)grid.getChildAt( 11 )).getText().toString().equals( ".")))  {
                            StatusDialog statusDialog = new StatusDialog();
                            statusDialog.showStatus(activity, "value", R.style.AlertIssue);
                            setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                            phase = 0;
                            return;
                        }
                        if( ((EditText)grid.getChildAt( 13 )).getText().toString().equals( "" ) || (((EditText)grid.getChildAt( 13 )).getText().toString().equals( ".")))  {
                            StatusDialog statusDialog = new StatusDialog();
                            statusDialog.showStatus(activity, "value", R.style.AlertIssue);
                            setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                            phase = 0;
                            return;
                        }
                        // The stride of 15 equals the views added per record, so i visits each
                        // row's number view. Rows are checked top to bottom, and the first failure
                        // ends the click.
                        for( int i = 18; i < grid.getChildCount(); i += 15 ) {                                                      // field row index of first number
                            if( !((TextView)grid.getChildAt( i )).getText().toString().equals("") ) {                               // number in place?
                                if( !((EditText)grid.getChildAt( i + 2 )).getText().toString().equals( "" ) ) {                     // number to or from in above number place?
                                    // line is this row's own number and link is the row it points
                                    // to; both must be non-empty to get here.
                                    int line = Integer.parseInt(((TextView)grid.getChildAt( i )).getText().toString() );            // first number
                                    int link = Integer.parseInt(( (EditText)grid.getChildAt( i + 2 )).getText().toString() );       // second number
                                    // A row may not point to itself.
                                    if( link == line ) {
                                        StatusDialog statusDialog = new StatusDialog();
                                        statusDialog.showStatus(activity, "illegal", R.style.AlertIssue);
                                        setLastChildVisibility(RotationDialog.this, View.VISIBLE);
                                        phase = 0;
                                        return;
                                    }
                                    // Example: if row 5 points to 7 and row 7 points to 5,
                                    // checking row 5 calls formsCycle(7, 5). That call finds row 7
                                    // pointing at 5 and reports a cycle.
                                    if( formsCycle( link, line )) {
                                        StatusDialog statusDialog = new StatusDialog();
                                        statusDialog.showStatus(activity, "cycle", R.style.AlertIssue);
                                        setLastChildVisibility(RotationDialog.this, View.VISIBLE);
                                        phase = 0;
                                        return;
                                    }

                                    // Targets 1 and 2 are accepted without a matching row; 2 is
                                    // the record shown in the fixed block. Any other target must
                                    // equal the number of some generated row.
                                    boolean exists = link == 1 || link == 2;
                                    if( ! exists ) {
                                        for( int j = 18; j < grid.getChildCount(); j += 15 ) { // field row index of first number
                                            if( ((TextView) grid.getChildAt( j + 0 )).getText().toString().equals(String.valueOf(link))) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if( ! exists ) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertIssue);
                                        // The missing number is passed as the format argument of
                                        // R.string.number.
                                        builder.setMessage(activity.getString(R.string.number, link));
                                        AlertDialog lookDialog = builder.create();
                                        lookDialog.show();
                                        setLastChildVisibility(RotationDialog.this, View.VISIBLE);
                                        phase = 0;
                                        return;
                                    }
                                    // Offsets 4 to 12, minus 7 and 11, are the six angle edits and
                                    // the order edit. Offsets 7 and 11 are the mult and order
                                    // labels, which hold no input.
                                    for( int j = 4; j < 13; j++ ) {
                                        if(( j != 7 ) && ( j != 11 )) {
                                            if (((EditText) grid.getChildAt( i + j )).getText().toString().equals("")
                                             || ((EditText) grid.getChildAt( i + j )).getText().toString().equals(".")) {
                                                StatusDialog statusDialog = new StatusDialog();
                                                statusDialog.showStatus(activity, "value", R.style.AlertIssue);
                                                setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                                                phase = 0;
                                                return;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Reached when the row has a number but its from field is
                                    // empty.
                                    StatusDialog statusDialog = new StatusDialog();
                                    statusDialog.showStatus(activity, "missing", R.style.AlertIssue);
                                    setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                                    phase = 0;
                                    return;
                                }
                            }
                            else
                            {
                                // Reached when a row's number view is empty.
                                StatusDialog statusDialog = new StatusDialog();
                                statusDialog.showStatus(activity, "missing", R.style.AlertIssue);
                                setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                                phase = 0;
                                return;
                            }
                        }
                        // The first press that passes every check after an edit only shows the
                        // repeat confirmation. For example: edit, press (repeat shown, count 1),
                        // press again (saved).
                        if( repeatCount == 0 )
                        {
                            repeatCount++;
                            StatusDialog statusDialog = new StatusDialog();
                            statusDialog.showStatus(activity, "repeat", R.style.AlertConfirm );
                            setLastChildVisibility( RotationDialog.this, View.VISIBLE );
                            phase = 0;
                            return;
                        }
                        repeatCount = 0;
                        // collectAngles must run before reset, because reset removes the views it
                        // reads.
                        RotationDialog.collectAngles( RotationDialog.this );
                        reset();
                        StatusDialog statusDialog = new StatusDialog();
                        // On success the button is not made visible again, because reset has
                        // already removed it with everything else.
                        statusDialog.showStatus(activity, "bingo", R.style.AlertConfirm );
                        break;
                    }
                    case 1:
                    {
                        // A click while phase is 1 returns it to 0 without running the checks.
                        phase--;
                        break;
                    }
                }
            }
        });
        // Checked again right before showing; if the activity is destroyed, the fully built dialog
        // is left unshown.
        if( activity.isDestroyed() )            return;
            dialog.show();
        }
    }

    /**
     * Releases the records and views and closes the dialog. Afterwards the grid has no children
     * and angles holds only nulls, so this instance cannot be checked or collected again.
     */
    public final void reset()                                      // free memory
    {
        // Entries are set to null in place; the array length stays the same.
        for( int i = angles.length - 1; i > -1; i-- ) {
             angles[i] = null;
        }
        if( grid != null ) {
            // Removes from the last position down, which also removes the layout's own children,
            // not just the generated rows.
            for (int i = grid.getChildCount() - 1; i > -1; i-- ) {
                grid.removeViewAt(i);
            }
        }
        phase = 0;
        // dialog is null when construction stopped at the destroyed check.
        if( dialog != null ) {
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
        }
    }


    /**
     * Toggles the change button, which the constructor adds last. INVISIBLE keeps its space in the
     * grid, so the layout does not shift. The grid must be non-null and non-empty; it is empty
     * after reset.
     */
    public static void setLastChildVisibility( RotationDialog rotationDialog, int visibility )
    {
        int last = rotationDialog.grid.getChildCount() - 1;
        View view = rotationDialog.grid.getChildAt( last );
        view.setVisibility( visibility );
    }

    /**
     * Turns the dialog's contents into one string for native setAngles. The string starts with @,
     * and every field is followed by @. First come nine fixed fields from children 1, 3, 6, 7, 8,
     * 11, 12, 13 and 15 (name, number, six angles, order), then nine per row (number, from, six
     * angles, order). One row therefore gives 19 @ signs.
     */
    public static void collectAngles( RotationDialog dialog )
    {
        // The leading @ comes before the first field, so the string has one more @ than it has
        // fields.
        StringBuffer        buffer = new StringBuffer("@");
        TextView name         = (TextView)dialog.grid.getChildAt( 1 );
        buffer.append( name.getText().toString() );
        buffer.append( "@" );
        TextView number       = (TextView)dialog.grid.getChildAt( 3 );
        buffer.append( number.getText().toString() );
        buffer.append( "@" );
        TextView u            = (TextView)dialog.grid.getChildAt( 6 );
        buffer.append( u.getText().toString() );
        buffer.append( "@" );
        TextView v            = (TextView)dialog.grid.getChildAt( 7 );
        buffer.append( v.getText().toString() );
        buffer.append( "@" );
        TextView w            = (TextView)dialog.grid.getChildAt( 8 );
        buffer.append( w.getText().toString() );
        buffer.append( "@" );
        TextView xu           = (TextView)dialog.grid.getChildAt( 11);
        buffer.append( xu.getText().toString() );
        buffer.append( "@" );
        TextView yv           = (TextView)dialog.grid.getChildAt( 12 );
        buffer.append( yv.getText().toString() );
        buffer.append( "@" );
        TextView zw           = (TextView)dialog.grid.getChildAt( 13 );
        buffer.append( zw.getText().toString() );
        buffer.append( "@" );
        TextView uvw           = (TextView)dialog.grid.getChildAt( 15 );
        buffer.append( uvw.getText().toString() );
        buffer.append( "@" );
        // Same stride and offsets as the click handler's checks, starting at the first row's
        // number view.
        for( int i = 18; i < dialog.grid.getChildCount(); i += 15 ) {
            TextView number2 = (TextView) dialog.grid.getChildAt( i + 0 );
            buffer.append( number2.getText().toString() );
            buffer.append( "@" );                       // number
            TextView from2    = (             TextView) dialog.grid.getChildAt( i + 2 );
            buffer.append( from2.getText().toString() );
            buffer.append( "@" );                       // from
            TextView u2       = (             TextView) dialog.grid.getChildAt( i + 4 );
            buffer.append( u2.getText().toString() );
            buffer.append( "@" );                       // u
            TextView v2       = (TextView)              dialog.grid.getChildAt( i + 5 );
            buffer.append( v2.getText().toString() );
            buffer.append( "@" );                       // v
            TextView w2       = (             TextView) dialog.grid.getChildAt( i + 6 );
            buffer.append( w2.getText().toString() );
            buffer.append( "@" );                       // w
            TextView xu2      = (             TextView) dialog.grid.getChildAt( i + 8 );
            buffer.append( xu2.getText().toString() );
            buffer.append( "@" );                       // xu
            TextView yv2      = (TextView)              dialog.grid.getChildAt( i + 9 );
            buffer.append( yv2.getText().toString() );
            buffer.append( "@" );                       // yv
            TextView zw2      = (             TextView) dialog.grid.getChildAt( i + 10 );
            buffer.append( zw2.getText().toString() );
            buffer.append( "@" );                       // zw
            TextView order   = (TextView)               dialog.grid.getChildAt( i + 12 );
            buffer.append( order.getText().toString() );
            buffer.append( "@" );
        }
        // Text is taken as displayed, so angles arrive with two decimals, for example 270.00, and
        // orders arrive as single digits.
        String completeString = buffer.toString();
        dialog.setAngles( completeString );
    }                                           // collect angles array

    /**
     * Implemented in My3D. Returns the marker-delimited records that the constructor parses.
     */
    private native       String[] getAngles();

    /**
     * Implemented in My3D. Receives the @-separated string built by collectAngles.
     */
    private native       void     setAngles( String angles );

    /**
     * Reports whether link can be reached from line by walking to the rows whose from equals line,
     * then the rows pointing at those, and so on. If it can, letting line point to link would
     * close a loop. With rows 5 from 7 and 7 from 5, formsCycle(7, 5) reaches row 7, and then
     * formsCycle(7, 7) returns true.
     */
    public final boolean          formsCycle( int  link, int  line)
    {
        boolean myCycle = false;
        // Base case: the walk has arrived at link.
        if( line == link )      return true;
        for( int i = 18; i < grid.getChildCount(); i += 15 ) {
            // A row whose from text equals line points at it, so the walk continues from that
            // row's own number.
            if (((EditText) grid.getChildAt(i + 2)).getText().toString().equals(String.valueOf(line))) {
                myCycle = formsCycle( link, Integer.parseInt(((TextView) grid.getChildAt( i + 0 )).getText().toString() ));
                if( myCycle )       return true;
            }
        }
        // No chain of from links leads from line back to link.
        return false;
    }
}
