/*
 * Builds a dialog that lists the scene records returned by the native getColors call and lets the
 * user edit the ambient colour, the trace depth, body colours and light entries, then either saves
 * them back or saves them and starts a background trace. Each record is parsed by cutting text
 * between markers such as &name=, &nr0= and &mask=. Records whose mask has the 8 bit set become
 * 15-view light rows, and the rest become 13-view body rows, all added to one GridLayout.
 * onAction, saveState, updateColor and the checkbox handlers find every field only by its child
 * index counted back from the end of that grid, so changing how many views a row or button pair
 * adds shifts every offset. The counters transfer, save, insert and delete make each button act
 * only on a second press, and the text watchers and checkbox clicks set up here clear them.
 * TraceThread then computes pixels natively and stores each one in the traycing table and on
 * BoardView.
 */
package ddd.dispair.eu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import alerts.BoardView;
import alerts.StatusDialog;
import app.database.AppDatabase;

/**
 * Holds the dialog, its grid and the state shared by the click handlers, the text watchers and
 * TraceThread.
 */
class TraycingDialog {

  /**
   * Stays null when the constructor returns early because the activity was already destroyed;
   * close checks for that.
   */
  public Dialog  dialog;
  /**
   * The ambient watchers call updateColor(1), which reads grid children 1 to 3 as red, green and
   * blue and tints child 4. The body rows, the trace buttons, the light rows and the insert and
   * delete buttons follow in the order the constructor adds them.
   */
  public GridLayout  grid;

  /**
   * rounds and sampleCount bound TraceThread's two loops. actionDepth is onAction's reentry guard:
   * it is 1 while an action runs and 0 when idle.
   */
  public short rounds, actionDepth=0;
  /**
   * These are confirmation counters, one per button. With a counter at 0, the next press only
   * shows the repeat notice and raises it to 1; a press with it at 1 goes ahead. Any edit clears
   * all four, so a change between two presses asks for confirmation again.
   */
  public  short transfer=0, save=0, insert=0, delete=0;
  /**
   * Set from the width argument; each trace round computes this many pixels.
   */
  public short sampleCount;
  /**
   * Holds one record string per scene item. The row builders read their start values from it by
   * record index.
   */
  public String[] lightData;

  /**
   * Opened at the end of the constructor and used by TraceThread, which closes both only when the
   * trshow preference is "0".
   */
  public AppDatabase dbHelper=null;
  public SQLiteDatabase database=null;

  /**
   * TraceThread sets this once the activity is destroyed or the stopped preference reads "1";
   * nothing shown here sets it back to false.
   */
  public boolean     cancelled=false;

  /**
   * Supplies views, resources and preferences, and is checked with isDestroyed both before
   * building and during tracing.
   */
  public final Activity activity;

  static {
    // Loads the native library when the class loads, before any of the native methods below can
    // run.
    System.loadLibrary("My3D");
  }

  /**
   * Its result gates the whole grid build: the dialog is shown and the database opened only when
   * the value is above zero.
   */
  private native long  get_memory();
  /**
   * Returns the records listed by the constructor; an empty array ends construction before any
   * listener is added.
   */
  private native String[]  getColors();
  /**
   * Receives the @-separated scene string built by saveState.
   */
  private native void  setColors(String coldata);
  /**
   * onAction uses this to accept a light's count value as a body id.
   */
  private native boolean               findBody(short bodyid);
  /**
   * A false result makes onAction show the basis notice and keep that row in the grid.
   */
  private native boolean               deleteLight(short bodyid);
  /**
   * Returns the new light's id, or 0 when nothing was inserted.
   */
  private native short                 insertLight(String name);
  /**
   * Called with the round index and the sample index; TraceThread keeps the low 32 bits of the
   * result as the pixel colour.
   */
  private native long                  raytrace(short x, short y);
  /**
   * Called from saveState with the packed ambient colour and the depth read back from preferences.
   */
  private native void                  transfer(int ambientLight, short maxRays);

  /**
   * Stores the trace size before anything else, so it is set even when a destroyed activity or an
   * empty record list ends construction early; in either case no dialog is shown. Otherwise it
   * wires the ambient and depth watchers, seeds missing preferences and fills the grid with body
   * rows, the trace buttons, light rows and the insert and delete buttons. It then shows the
   * dialog and opens the database.
   */
  public TraycingDialog(Activity activity, short rounds, short width) {

    this.rounds=rounds;
    this.sampleCount =width;

    this.activity=activity;
    // Returning here leaves dialog, grid, lightData and the database all null.
    if (activity.isDestroyed()) {
      return;
    }

    dialog=new Dialog(activity);
    dialog.setContentView(R.layout.traycing_dialog);

    grid=dialog.findViewById(R.id.traycing_grid);
    grid.setBackgroundColor(Color.parseColor("#BBBBBB"));

    lightData=getColors();
    // With no records the dialog is created but never shown, and the database is never opened.
    if (lightData.length==0) {
      return;
    }

    EditText ambr=dialog.findViewById(R.id.ambr);
    EditText ambg=dialog.findViewById(R.id.ambg);
    EditText ambb=dialog.findViewById(R.id.ambb);
    EditText tiefen=dialog.findViewById(R.id.tiefe);

    // Each ambient watcher clears the four confirmation counters, clamps values above 255 and
    // refreshes the ambient swatch.
    ambr.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;
      // Setting "255" fires this watcher again, and the second pass finds nothing left to clamp.
      String tmp=((EditText)dialog.findViewById(R.id.ambr)).getText().toString();
      if (!tmp.equals("") && Integer.parseInt(tmp)>255) {
        ((EditText)dialog.findViewById(R.id.ambr)).setText("255");
      }
      // updateColor does nothing while any of the three ambient fields is empty.
      updateColor(1);
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    ambg.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        transfer=0;
        save=0;
        insert=0;
        delete=0;
        String tmp=((EditText)dialog.findViewById(R.id.ambg)).getText().toString();
        if (!tmp.equals("") && Integer.parseInt(tmp)>255) {
          ((EditText)dialog.findViewById(R.id.ambg)).setText("255");
        }
        updateColor(1);
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    ambb.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;
      String tmp=((EditText)dialog.findViewById(R.id.ambb)).getText().toString();
      if (!tmp.equals("") && Integer.parseInt(tmp)>255) {
        ((EditText)dialog.findViewById(R.id.ambb)).setText("255");
      }
      updateColor(1);
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // The depth field only clears the counters; saveState reads its value later.
    tiefen.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // getPreference returns "" for a missing key, so these two blocks seed first-run defaults
    // before the fields are filled.
    String lightstring=getPreference("ambient");
    if (lightstring.equals("")) {
      setPreference("ambient","8355711");
    }

    lightstring=getPreference("depth");
    if (lightstring.equals("")) {
      setPreference("depth","4");
    }

    // The ambient preference holds r<<16 + g<<8 + b as a decimal string. For the default 8355711
    // (0x7F7F7F), the three fields receive 127, 127 and 127. Each setText fires that field's
    // watcher.
    int color=(int)Long.parseLong(getPreference("ambient"));

    ambr.setText(String.valueOf((color&0x00FF0000)>>16));
    ambg.setText(String.valueOf((color&0x0000FF00)>>8));
    ambb.setText(String.valueOf(color&0xFF));

    tiefen.setText(getPreference("depth"));

    if (activity.isDestroyed()) {
      return;
    }

    TextView txtfield;

    // Everything from here through the database opening runs only when get_memory reports a
    // positive value.
    if (get_memory() > 0) {

    // This first pass adds body rows only, in record order. Each adds exactly 13 views: name, id,
    // refraction label and field, colour swatch, four icons and four colour fields.
    for (int z=0; z<lightData.length; z++) {

      // The mask is the text between &mask= and &dif=. A record whose mask has the 8 bit set, such
      // as 12, is a light and is skipped here.
      if (((int)Long.parseLong(lightData[z].substring(lightData[z].indexOf("&mask=")+6, lightData[z].indexOf("&dif=")))&8)>0) {
        continue;
      }

      // Body names are added read-only.
      addNameField(z, false);
      addIdField(z);

      addLabel(R.string.refract, activity.getResources().getColor(R.color.colorBlack), 1, 1);
      // The refraction value is the text after &rfr= (5 characters long) up to &x=. It is shown
      // with pattern 0.00 in column 2 and limited to 4 typed characters.
      addFormattedField(z, "0.00", R.string.onedutn, "&rfr=", "&x=", 5,4, 2, 1.9f);

      txtfield=new TextView(activity);
      txtfield.setText(R.string.rgb);

      // The &dif= value ORed with 0xFF000000 becomes opaque, and the text and the background get
      // the same colour.
      color=(int)(0xFF000000|Long.parseLong(lightData[z].substring(lightData[z].indexOf("&dif=")+5, lightData[z].indexOf("&par="))));
      txtfield.setTextColor(color);
      txtfield.setBackgroundColor(color);
      txtfield.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
      txtfield.setPadding(4,4,4,4);
      txtfield.setTypeface(Typeface.DEFAULT_BOLD);
      txtfield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

      GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
      layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.columnSpec=GridLayout.spec(3, 1, GridLayout.FILL);
      layoutParams.setMargins(0,8,0,4);

      txtfield.setLayoutParams(layoutParams);
      grid.addView(txtfield);

      // Adds four icons, one above each body colour column from 0 to 3.
      addIconView(0);
      addIconView(1);
      addIconView(2);
      addIconView(3);

      // The &par= value is split into four bytes, shown in columns 0 to 3 as bits 0-7, 16-23,
      // 24-31 and 8-15. For example, 0x11223344 gives 68, 34, 17 and 51.
      long longcolor=Long.parseLong (lightData[z].substring(lightData[z].indexOf("&par=")+5, lightData[z].indexOf("&rfl=")));

      addColorField(0, (int)(longcolor&0x00FF), false);
      addColorField(1, (int)((longcolor&0x00FF0000)>>16), false);
      // The int literal 0xFF000000 widens to a long with all upper bits set, so this yields
      // exactly bits 24 to 31 only while the parsed number is non-negative and below 2^32.
      addColorField(2, (int)((longcolor&0xFF000000)>>24), false);
      addColorField(3, (int)((longcolor&0x0000FF00)>>8), false);

      // With preview false, a body colour field is only clamped to 255; no preview is redrawn.
      addRangeWatcher(grid.getChildCount()-4, false);
      addRangeWatcher(grid.getChildCount()-3, false);
      addRangeWatcher(grid.getChildCount()-2, false);
      addRangeWatcher(grid.getChildCount()-1, false);
    }

    // These two buttons sit between the body rows and the light rows. A step of 15 back from the
    // first light's checkbox skips over them and lands on the last body's refraction field, which
    // is how the backward walks in onAction and saveState reach the bodies.
    addButton(R.id.traycing, R.string.trayce, R.color.colorProject, 0);
    addButton(R.id.transfer, R.string.modify,  R.color.colorChange, 2);

    dialog.findViewById(R.id.traycing).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAction(0);
      }
    });
    dialog.findViewById(R.id.transfer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAction(1);
      }
    });

    // This second pass adds light rows only, 15 views each: name, two labels, checkbox, id, over
    // label, count, centre label, x, y, z, red, green, blue and a disabled swatch.
    for (int z=0; z<lightData.length; z++) {

      if (((int)Long.parseLong(lightData[z].substring(lightData[z].indexOf("&mask=")+6, lightData[z].indexOf("&dif=")))&8)==0) {
        continue;
      }

      addNameField(z, true);
      addLabel(R.string.leer, activity.getResources().getColor(R.color.colorBlack), 0, 1);
      addLabel(R.string.marked, activity.getResources().getColor(R.color.colorBlack), 1,2);

      // The checkbox marks the row for removal. Its fixed position, offset 3 in the row, is what
      // the index walks test with instanceof CheckBox.
      CheckBox checkbox=new CheckBox(activity);
      checkbox.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
      checkbox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

      GridLayout.LayoutParams lparams=new GridLayout.LayoutParams();
      lparams.setGravity(Gravity.CENTER);
      lparams.height=GridLayout.LayoutParams.WRAP_CONTENT;
      lparams.width=GridLayout.LayoutParams.WRAP_CONTENT;
      lparams.columnSpec=GridLayout.spec(3, 1, GridLayout.FILL);
      lparams.setMargins(0,8,0,0);  // left,top,right,bottom

      checkbox.setLayoutParams(lparams);
      checkbox.setChecked(false);
      // A click clears the counters and shows the last grid child, the delete button, only while
      // some checkbox is checked. The walk starts at the last row's checkbox, 14 from the end, and
      // steps back 15.
      checkbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          delete=0;
          insert=0;
          save=0;
          transfer=0;
          grid.getChildAt(grid.getChildCount()-1).setVisibility(View.INVISIBLE);
          for (int x=grid.getChildCount()-14;  x>0;  x-=15) {
            if (grid.getChildAt(x) instanceof CheckBox) {
              if (((CheckBox) grid.getChildAt(x)).isChecked()) {
                grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.VISIBLE);
                break;
              }
            }
          }
        }
      });
      grid.addView(checkbox);

      // The id sits at offset 4. The count field after the over label takes the text between &nr1=
      // and &mask=.
      addIdField(z);
      addLabel(R.string.over, activity.getResources().getColor(R.color.colorOver), 1, 2);
      addCountField(z);

      long color0=Long.parseLong(lightData[z].substring(lightData[z].indexOf("&dif=")+5, lightData[z].indexOf("&par=")));

      addLabel(R.string.center, activity.getResources().getColor(R.color.colorBlack), 0,1);
      // The centre coordinates are the text after &x=, &y= and &z= up to the next key. They use
      // pattern ###0.00, allow up to 8 typed characters and go in columns 1 to 3.
      addFormattedField(z, "###0.00", R.string.ixs, "&x=", "&y=", 3,8, 1, 4000.0f);
      addFormattedField(z, "###0.00", R.string.yps, "&y=", "&z=", 3,8, 2, 4000.0f);
      addFormattedField(z, "###0.00", R.string.zet, "&z=", "&end", 3,8, 3, 4000.0f);

      // A light's &dif= value feeds red, green, blue and the swatch as bits 16-23, 8-15, 0-7 and
      // the low 24 bits. For 0x336699 that gives 51, 102, 153 and a swatch of 0x336699.
      addColorField(0, (int)((color0&0x00FF0000)>>16), true);
      addColorField(1, (int)((color0&0x0000FF00)>>8), true);
      addColorField(2, (int)(color0&0x000000FF), true);
      addColorField(3, (int)(color0&0x00FFFFFF), true);

      // Only red, green and blue get watchers; the swatch at count-1 is disabled and is tinted
      // only through updateColor.
      addRangeWatcher(grid.getChildCount()-4, true);
      addRangeWatcher(grid.getChildCount()-3, true);
      addRangeWatcher(grid.getChildCount()-2, true);

      // Ids above 9980 lock the name, count and coordinate fields. With this row just added,
      // count-15 is its name, count-9 its count and count-7 to count-5 its x, y and z. Its colours
      // stay editable.
      int id=Integer.parseInt(lightData[z].substring(lightData[z].indexOf("&nr0=")+5, lightData[z].indexOf("&nr1=")));
      if (id > 9980) {
        ((EditText) grid.getChildAt(grid.getChildCount()-15)).setBackgroundColor(Color.LTGRAY);
        ((EditText) grid.getChildAt(grid.getChildCount()-15)).setEnabled(false);
        ((EditText) grid.getChildAt(grid.getChildCount()-9)).setBackgroundColor(Color.LTGRAY);
        ((EditText) grid.getChildAt(grid.getChildCount()-9)).setEnabled(false);
        ((EditText) grid.getChildAt(grid.getChildCount()-7)).setBackgroundColor(Color.LTGRAY);
        ((EditText) grid.getChildAt(grid.getChildCount()-7)).setEnabled(false);
        ((EditText) grid.getChildAt(grid.getChildCount()-6)).setBackgroundColor(Color.LTGRAY);
        ((EditText) grid.getChildAt(grid.getChildCount()-6)).setEnabled(false);
        ((EditText) grid.getChildAt(grid.getChildCount()-5)).setBackgroundColor(Color.LTGRAY);
        ((EditText) grid.getChildAt(grid.getChildCount()-5)).setEnabled(false);
      }
    }

    // Insert and delete are the last two grid children. onAction(2) removes them and adds them
    // again around a new row so that this stays true.
    addButton(R.id.inserten, R.string.insert,  R.color.colorSelect, 0);
    addButton(R.id.loeschen, R.string.away,  R.color.colorDelete, 2);
    dialog.findViewById(R.id.inserten).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAction(2);
      }
    });
    dialog.findViewById(R.id.loeschen).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAction(3);
      }
    });

    // The delete button starts hidden, and since every checkbox was just set unchecked, the loop
    // leaves it hidden.
    grid.getChildAt(grid.getChildCount()-1).setVisibility(View.INVISIBLE);
    for (int x=grid.getChildCount()-14;  x>0;  x-=15) {
      if (grid.getChildAt(x) instanceof CheckBox) {
        if (((CheckBox)grid.getChildAt(x)).isChecked()) {
          grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.VISIBLE);
          break;
        }
      }
    }

    dialog.show();

    // The writable database is opened after show and kept for TraceThread.
    dbHelper=AppDatabase.getInstance(activity);
    database=dbHelper.getWritableDatabase();

    }

  }

  /**
   * Runs one button action: 0 traces, 1 saves, 2 inserts a light and 3 deletes the marked lights.
   * Actions 0 and 1 first validate every row from the end of the grid backwards and stop at the
   * first invalid light. Each action acts only on its second press, as long as no edit comes
   * between the presses.
   */
  public void onAction(int method) {

    long   allDone=0;
    short handle=0;
    int count=0;

    // While actionDepth is nonzero, a call only decrements it and does nothing else. Every path
    // that returns sets it back to 0.
    if (actionDepth == 0) {

      actionDepth=1;

      if (method==0 || method==1) {
        // light rows are 15 views apart, body rows 13
        int step=15;
        // The walk starts at the last light row's checkbox. Going backwards meets every light
        // before any body row, so step changes to 13 only once.
        int z=grid.getChildCount()-14;
        while (z > 0) {
          // A view that is not a checkbox here is a body's refraction field, and z+6 to z+9 are
          // its four colour fields. Empty ones become 0 so saveState can parse them.
          if (!(grid.getChildAt(z) instanceof CheckBox)) {
            for (int v=0; v<4; v++) {
              if (allDone==0 && ((EditText)grid.getChildAt(z+6+v)).getText().toString().equals("")) {
                ((EditText)grid.getChildAt(z+6+v)).setText("0");
              }
            }
            step=13;
            z-=step;
            continue;
          }
          // Rows marked for deletion are not validated.
          if (((CheckBox) grid.getChildAt(z)).isChecked()) {
            z-=step;
            continue;
          }
          // z-3 is the light's name field; an empty name stops the walk.
          if ((((EditText)grid.getChildAt(z-3)).getText().toString()).equals("")) {
            new StatusDialog().showStatus(activity, "namen", R.style.AlertIssue);
          } else {
            // z+3 is the count field. Its value must be 1 or an id that findBody accepts; five
            // digits may pass a short, and such a count is no body.
            if (!(((EditText)grid.getChildAt(z+3)).getText().toString()).equals("")) {
              count=Integer.parseInt(((EditText)grid.getChildAt(z+3)).getText().toString());
              handle=(short)count;
              // For example, count 40000 casts to handle -25536, so handle==count fails and
              // findBody is never called. Count 1 passes without any lookup.
              boolean found=handle==count && findBody(handle);
              if (found || count==1) {
                // z+5 to z+7 are x, y and z. An empty, lone-point or zero coordinate shows one
                // value notice; later rows then skip this check, but the walk goes on.
                for (int v=0; v<3 && allDone==0; v++) {
                  if (((EditText)grid.getChildAt(z+5+v)).getText().toString().equals("") ||
                      ((EditText)grid.getChildAt(z+5+v)).getText().toString().equals(".") ||
                      Float.parseFloat((((EditText)grid.getChildAt(z+5+v)).getText().toString()))==0) {
                    new StatusDialog().showStatus(activity, "value", R.style.AlertIssue);
                    allDone=1;
                  }
                }
                // z+8 to z+10 are red, green and blue.
                for (int v=0; v<3; v++) {
                  if (allDone==0 && ((EditText)grid.getChildAt(z+8+v)).getText().toString().equals("")) {
                    ((EditText)grid.getChildAt(z+8+v)).setText("0");
                  }
                }
                z-=step;
                continue;
              }
            }
            // A count that is neither 1 nor a found body id appears in the number message; an
            // empty count shows the missing notice instead.
            if (!((EditText)grid.getChildAt(z+3)).getText().toString().equals("")) {
              AlertDialog.Builder missing=new AlertDialog.Builder(activity, R.style.AlertIssue);
              missing.setMessage(activity.getString(R.string.number, count));
              missing.create().show();
            } else {
              new StatusDialog().showStatus(activity, "missing", R.style.AlertIssue);
            }
          }
          // Any failing light ends the walk with allDone set, so no action follows.
          allDone=1;
          break;
        }

        if (allDone==0) {
          // On the first press, save is marked pending, the other counters are cleared and the
          // user is asked to repeat. The post-increment lets the second press fall through.
          if (method == 1 && save++ == 0) {
            delete=0;
            insert=0;
            transfer=0;
            new StatusDialog().showStatus(activity, "repeat", R.style.AlertConfirm);
            actionDepth=0;
            return;
          }
          if (method == 1) {
            // Checked lights are deleted in the native scene and then their views are removed. The
            // walk goes from high indices down, so removals never shift rows still to be visited.
            for (z=grid.getChildCount()-14; z>0; z-=15) {
              if (allDone==0 && grid.getChildAt(z) instanceof CheckBox) {
                if (((CheckBox) grid.getChildAt(z)).isChecked()) {
                  // z+1 is the row's id TextView.
                  handle=Short.parseShort(((TextView) grid.getChildAt(z + 1)).getText().toString());
                  if (!deleteLight(handle)) {
                    // Focus goes to count-6, which is the red field of the last light row while
                    // one remains.
                    grid.getChildAt(grid.getChildCount()-6).requestFocus();
                    new StatusDialog().showStatus(activity, "basis", R.style.AlertIssue);
                    allDone=1;
                    break;
                  }
                  // v runs from 11 down to -3, removing offsets z+11 to z-3, which is the whole
                  // 15-view row. Removing the highest index first keeps each index pointing at the
                  // intended view.
                  for (int v=11; v>-4; v--) {
                    grid.removeViewAt(z + v);
                  }
                }
              }
            }

            // The scene is saved only when every marked light was deleted.
            if (allDone == 0) {
              saveState();
              close();
            }
          } else {
            // Tracing uses the same two-press confirmation through transfer.
            if (transfer++ == 0) {
              delete=0;
              insert=0;
              save=0;
              new StatusDialog().showStatus(activity, "repeat", R.style.AlertConfirm);
              actionDepth=0;
              return;
            }

            for (z=grid.getChildCount()-14; z  >  0; z=z-15) {
              if (allDone == 0 && grid.getChildAt(z) instanceof CheckBox) {
                if (((CheckBox) grid.getChildAt(z)).isChecked()) {
                  handle=Short.parseShort(((TextView) grid.getChildAt(z+1)).getText().toString());
                  if (!deleteLight(handle)) {
                    grid.getChildAt(grid.getChildCount()-6).requestFocus();
                    new StatusDialog().showStatus(activity, "basis", R.style.AlertIssue);
                    allDone=1;
                    break;
                  }
                  for (int v=11; v  > -4; v--) {
                    grid.removeViewAt(z+v);
                  }
                }
              }
            }

            // trayce is 1 while the thread runs and returns to 0 at its end. The traycing table is
            // emptied and stopped is cleared before the thread starts, because the thread cancels
            // as soon as stopped reads "1".
            if (allDone==0) {
              saveState();
              close();
              setPreference("trayce", "1");
              database.delete("traycing", null, null);
              setPreference("stopped", "0");
              new StatusDialog().showStatus(activity, "stand", R.style.AlertConfirm);
              // The thread works on this object's rounds, sampleCount, database and activity.
              new TraceThread().start();
            }
          }
        }
      } else if (method == 2) {
        // Here the guard is cleared before the confirmation check, unlike in actions 0 and 1.
        actionDepth=0;
        if (insert++ == 0) {
          delete=0;
          save=0;
          transfer=0;
          new StatusDialog().showStatus(activity, "repeat", R.style.AlertConfirm);
          actionDepth=0;
          return;
        }

        // The native call names the light with the licht string. A result of 0 means nothing was
        // added, and the grid stays unchanged.
        short light=insertLight(activity.getResources().getString(R.string.licht));
        if (light == 0) {
          new StatusDialog().showStatus(activity, "outoff", R.style.AlertIssue);
        } else {
          // Removing the insert and delete buttons first lets the new row follow the last light
          // row; both are added again below.
          grid.removeViewAt(grid.getChildCount() - 1);
          grid.removeViewAt(grid.getChildCount() - 1);
          // The builders read start values from lightData[0]. These are overwritten right after
          // with the new light's name, its id, count 2 and coordinates 0.00.
          addNameField(0, true);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText(R.string.licht);
          addLabel(R.string.leer, activity.getResources().getColor(R.color.colorBlack), 0, 1);
          addLabel(R.string.marked, activity.getResources().getColor(R.color.colorBlack), 1,2);

          CheckBox checkbox=new CheckBox(activity);
          checkbox.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
          checkbox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

          GridLayout.LayoutParams lparams=new GridLayout.LayoutParams();
          lparams.setGravity(Gravity.CENTER);
          lparams.height=GridLayout.LayoutParams.WRAP_CONTENT;
          lparams.width=GridLayout.LayoutParams.WRAP_CONTENT;
          lparams.columnSpec=GridLayout.spec(3, 1, GridLayout.FILL);
          lparams.setMargins(0,8,0,0);  // left,top,right,bottom

          checkbox.setLayoutParams(lparams);
          checkbox.setChecked(false);
          // This listener works the same way as the one in the constructor, hiding or showing the
          // delete button from the checkbox states.
          checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              delete=0;
              insert=0;
              save=0;
              transfer=0;
              grid.getChildAt(grid.getChildCount()-1).setVisibility(View.INVISIBLE);
              for (int x=grid.getChildCount()-14;  x>0;  x-=15) {
                if (grid.getChildAt(x) instanceof CheckBox) {
                  if (((CheckBox) grid.getChildAt(x)).isChecked()) {
                    grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.VISIBLE);
                    break;
                  }
                }
              }
            }
          });
          grid.addView(checkbox);

          addIdField(0);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText(String.valueOf(light));
          addLabel(R.string.over, activity.getResources().getColor(R.color.colorOver), 1, 2);
          addCountField(0);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText("2");
          addLabel(R.string.center, activity.getResources().getColor(R.color.colorBlack), 0,1);
          addFormattedField(0, "###0.00", R.string.ixs, "&x=", "&y=", 3,8, 1, 4000.0f);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText("0.00");
          addFormattedField(0, "###0.00", R.string.yps, "&y=", "&z=", 3,8, 2, 4000.0f);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText("0.00");
          addFormattedField(0, "###0.00", R.string.zet, "&z=", "&end", 3,8, 3, 4000.0f);
          ((TextView)grid.getChildAt(grid.getChildCount() - 1)).setText("0.00");

          // A new light starts white: 255, 255 and 255, with a swatch of 0xFFFFFF.
          addColorField(0, 255, true);
          addColorField(1, 255, true);
          addColorField(2, 255, true);
          addColorField(3, 16777215, true);

          addRangeWatcher(grid.getChildCount()-4, true);
          addRangeWatcher(grid.getChildCount()-3, true);
          addRangeWatcher(grid.getChildCount()-2, true);

          addButton(R.id.inserten, R.string.insert,  R.color.colorSelect, 0);
          addButton(R.id.loeschen, R.string.away,  R.color.colorDelete, 2);
          dialog.findViewById(R.id.inserten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onAction(2);
            }
          });
          dialog.findViewById(R.id.loeschen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onAction(3);
            }
          });

          // The new row is unchecked, so the delete button's visibility follows the other rows'
          // checkboxes.
          grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.INVISIBLE);
          for (int x=grid.getChildCount()-14; x>0; x-=15) {
            if (grid.getChildAt(x) instanceof CheckBox) {
              if (((CheckBox) grid.getChildAt(x)).isChecked()) {
                grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.VISIBLE);
                break;
              }
            }
          }

          // count-4 is now the new row's blue field, placed just before the swatch, insert and
          // delete.
          grid.getChildAt(grid.getChildCount()-4).requestFocus();
        }
      } else if (method == 3) {
        actionDepth=0;
        // Deletion uses the same two-press confirmation through delete.
        if (delete++ == 0) {
          insert=0;
          save=0;
          transfer=0;
          new StatusDialog().showStatus(activity, "repeat", R.style.AlertConfirm);
          actionDepth=0;
          return;
        }

        // Here allDone means every marked light was deleted. One failure sets it to 0, leaves that
        // row in place and keeps the delete button visible.
        allDone=1;
        for (int z=grid.getChildCount()-14; z>0; z-=15) {
          if (grid.getChildAt(z) instanceof CheckBox) {
            if (((CheckBox) grid.getChildAt(z)).isChecked()) {
              handle=Short.parseShort(((TextView)grid.getChildAt(z + 1)).getText().toString());
              if (deleteLight(handle)) {
                // This is the same 15-view removal as in actions 0 and 1.
                for (int v=11; v>-4; v--) {
                  grid.removeViewAt(z + v);
                }
              } else {
                new StatusDialog().showStatus(activity, "basis", R.style.AlertIssue);
                allDone=0;
              }
            }
          }
        }

        if (allDone == 1) {
          grid.getChildAt(grid.getChildCount() - 1).setVisibility(View.INVISIBLE);
        }

        // After the removals, count-6 is the last light row's red field when a light row remains.
        grid.getChildAt(grid.getChildCount()-6).requestFocus();
      }

      // A finished or failed action clears every pending confirmation and the guard.
      delete=0;
      insert=0;
      save=0;
      transfer=0;
      actionDepth=0;
    } else {
      actionDepth--;
    }
  }

  /**
   * Writes the dialog back. Empty ambient and depth fields become 0, and ambient and depth go both
   * to preferences and to the native transfer call. Every row is then serialised into one
   * @-separated string for setColors. Rows are visited from the last light backwards, so lights
   * come first in reverse grid order, followed by the bodies, also in reverse.
   */
  public final void saveState() {
    if ((((EditText)dialog.findViewById(R.id.ambr)).getText().toString()).equals("")) {
      ((EditText)dialog.findViewById(R.id.ambr)).setText("0");
    }
    if ((((EditText)dialog.findViewById(R.id.ambg)).getText().toString()).equals("")) {
      ((EditText)dialog.findViewById(R.id.ambg)).setText("0");
    }
    if ((((EditText)dialog.findViewById(R.id.ambb)).getText().toString()).equals("")) {
      ((EditText)dialog.findViewById(R.id.ambb)).setText("0");
    }
    if ((((EditText)dialog.findViewById(R.id.tiefe)).getText().toString()).equals("")) {
      ((EditText)dialog.findViewById(R.id.tiefe)).setText("0");
    }

    // Ambient is packed as r<<16 + g<<8 + b. For example, 255, 128 and 0 give 16711680 + 32768 + 0
    // = 16744448.
    String ambient=((EditText)dialog.findViewById(R.id.ambr)).getText().toString();
    int tmp=Integer.parseInt(ambient)<<16;
    ambient=((EditText)dialog.findViewById(R.id.ambg)).getText().toString();
    tmp+=Integer.parseInt(ambient)<<8;
    ambient=((EditText)dialog.findViewById(R.id.ambb)).getText().toString();
    tmp+=Integer.parseInt(ambient);
    setPreference("ambient", String.valueOf(tmp));

    String deep=((EditText)dialog.findViewById(R.id.tiefe)).getText().toString();
    setPreference("depth", deep);

    // Depth is read back from the preference just written; a value outside the short range makes
    // parseShort throw NumberFormatException.
    transfer(tmp, Short.parseShort(getPreference("depth")));

    // The string starts with @. Each light adds id@1@name@count@x@y@z@r@g@b@ and each body adds
    // id@0@refraction@ its four colour fields and three dummy entries, so every record has ten
    // fields.
    String stringcol="@";
    // light rows are 15 views apart, body rows 13
    int step=15;
    for (int z=grid.getChildCount()-14; z>0; z-=step) {
      if (grid.getChildAt(z) instanceof CheckBox) {
        // For a light, z+1 is the id, z-3 the name, z+3 the count, z+5 to z+7 the centre and z+8
        // to z+10 the colour. The swatch is not saved.
        stringcol+=((TextView) grid.getChildAt(z+1)).getText().toString();
        stringcol+="@1@";

        stringcol+=((EditText) grid.getChildAt(z-3)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+3)).getText().toString();
        stringcol+="@";

        stringcol+=((EditText) grid.getChildAt(z+5)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+6)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+7)).getText().toString();
        stringcol+="@";

        stringcol+=((EditText) grid.getChildAt(z+8)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+9)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+10)).getText().toString();
        stringcol+="@";
      } else {
        step=13;
        // For a body, z is the refraction field, so z-2 is the id and z+6 to z+9 are the four
        // colour fields in column order.
        stringcol+=((TextView) grid.getChildAt(z-2)).getText().toString();
        stringcol+="@0@";

        stringcol+=((EditText) grid.getChildAt(z)).getText().toString();
        stringcol+="@";

        stringcol+=((EditText) grid.getChildAt(z+6)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+7)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+8)).getText().toString();
        stringcol+="@";
        stringcol+=((EditText) grid.getChildAt(z+9)).getText().toString();
        stringcol+="@";

        // The three dummy entries pad body records to the length of light records.
        stringcol+="dummy";
        stringcol+="@";
        stringcol+="dummy";
        stringcol+="@";
        stringcol+="dummy";
        stringcol+="@";
      }
    }

    setColors(stringcol);
  }

  /**
   * Tints the swatch at z+3 from the red, green and blue fields at z to z+2, and does nothing
   * while any of them is empty. For 51, 102 and 153 the background becomes 0xFF336699, and the
   * text colour gets the same value without an alpha byte.
   */
  public void updateColor(int z) {
    if ((!(((EditText)grid.getChildAt(z)).getText().toString()).equals("")) &&
        (!(((EditText)grid.getChildAt(z+1)).getText().toString()).equals("")) &&
        (!(((EditText)grid.getChildAt(z+2)).getText().toString()).equals(""))) {
      int teint=Integer.parseInt(((EditText)grid.getChildAt(z)).getText().toString())<<16;
      teint+=Integer.parseInt(((EditText)grid.getChildAt(z+1)).getText().toString())<<8;
      teint+=Integer.parseInt(((EditText)grid.getChildAt(z+2)).getText().toString());
      grid.getChildAt(z+3).setBackgroundColor(0xFF000000+teint);
      ((TextView)grid.getChildAt(z+3)).setTextColor(teint);
    }
  }

  /**
   * Appends one colour field in column which. With mode true it is a light field: columns 0 to 2
   * show the value on a red, green or blue background, and column 3 is a disabled swatch painted
   * with rgba that gets no text. With mode false it is a plain white body field.
   */
  public final void addColorField(int which, int rgba, boolean mode) {

    EditText efield=new EditText(activity);
    efield.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);

    if (mode) {
      if (which == 0 || which == 1 || which == 2) {
        if (which==1) {
          efield.setTextColor(activity.getResources().getColor(R.color.colorBlack));
        } else {
          efield.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        }
        // Shifting 255 left by 16, 8 or 0 gives pure red, green or blue. addRangeWatcher later
        // tells the three fields apart by this background.
        efield.setBackgroundColor(0xFF000000|(255<<(16-8*which)));
        efield.setText(String.valueOf(rgba));
        efield.setHint(R.string.rgb);
      } else {
        efield.setEnabled(false);
        efield.setBackgroundColor(0xFF000000|rgba);
      }
    } else {
      efield.setTextColor(activity.getResources().getColor(R.color.colorFromText));
      efield.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
      efield.setText(String.valueOf(rgba));
      efield.setHint(R.string.rgb);
    }
    efield.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
    // Input is limited to digits and at most 3 characters, so a typed value can reach 999 until
    // the range watcher clamps it to 255.
    efield.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    efield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
    efield.setPadding(4,4,4,4);
    efield.setTypeface(Typeface.DEFAULT_BOLD);
    efield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.columnSpec=GridLayout.spec(which, 1, GridLayout.FILL);
    layoutParams.setMargins(0, 0, 0, 8);

    efield.setLayoutParams(layoutParams);
 
    grid.addView(efield);
  }

  /**
   * Appends a light's count field in column 3, taking up to 5 digits from the text between &nr1=
   * and &mask= of record z. Each edit clears the confirmation counters.
   */
  public final void addCountField(int z) {

    EditText efield=new EditText(activity);

    efield.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
    efield.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    efield.setText(lightData[z].substring(lightData[z].indexOf("&nr1=")+5, lightData[z].indexOf("&mask=")));
    efield.setTextColor(activity.getResources().getColor(R.color.colorFromText));
    efield.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
    efield.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    efield.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    efield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
    efield.setPadding(4,4,4,4);
    efield.setTypeface(Typeface.DEFAULT_BOLD);
    efield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.columnSpec=GridLayout.spec(3, 1, GridLayout.FILL);
    layoutParams.setMargins(0,8,0,0);  // top

    efield.setLayoutParams(layoutParams);
 
    grid.addView(efield);
  }

  /**
   * Appends a numeric field in column where. Its value is the text between trigger0 and trigger1,
   * skipping clipover characters of the key, parsed as a float and formatted. limit caps the typed
   * length. The multiplier and formatter go to DecimalFieldWatcher, which is attached before the
   * first setText and so also sees the start value.
   */
  public final void addFormattedField(int z, String format, int hinting, String trigger0, String trigger1, int clipover, int limit, int where, float multiplier) {

    DecimalFormat formatter=(DecimalFormat)NumberFormat.getInstance(Locale.US);
    formatter.setGroupingUsed(false);
    formatter.setMaximumFractionDigits(2);
    // The pattern sets the digit counts: ###0.00 turns 3.5 into 3.50 and 1234.567 into 1234.57.
    formatter.applyPattern(format);
    // US symbols keep ASCII digits on every device locale, and the separator is set to '.'.
    DecimalFormatSymbols symbols=new DecimalFormatSymbols(Locale.US);
    symbols.setDecimalSeparator('.');
    formatter.setDecimalFormatSymbols(symbols);

    EditText efield=new EditText(activity);
    efield.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
    efield.addTextChangedListener(new DecimalFieldWatcher(this, efield, multiplier, formatter));
    efield.setHint(hinting);
    efield.setText(formatter.format(Float.parseFloat(lightData[z].substring(lightData[z].indexOf(trigger0)+clipover, lightData[z].indexOf(trigger1)))));

    efield.setTextColor(activity.getResources().getColor(R.color.colorBlack));
    efield.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
    efield.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
    // The key listener accepts only digits, so a decimal point reaches the field only through
    // setText, such as with the formatted start value.
    efield.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    efield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    efield.setPadding(2,4,2,4);
    efield.setTypeface(Typeface.DEFAULT_BOLD);
    efield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.setMargins(0,8,0,8);
    layoutParams.columnSpec=GridLayout.spec(where, 1, GridLayout.FILL);

    efield.setLayoutParams(layoutParams);
 
    grid.addView(efield);
  }

  /**
   * Appends the record's id, the text between &nr0= and &nr1=, as a read-only TextView in column
   * 0. onAction reads it back with parseShort, and saveState copies it as text.
   */
  public final void addIdField(int z) {

    TextView rfield=new TextView(activity);
    rfield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
    rfield.setText(lightData[z].substring(lightData[z].indexOf("&nr0=")+5, lightData[z].indexOf("&nr1=")));
    rfield.setTextColor(activity.getResources().getColor(R.color.colorProject));
    rfield.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
    rfield.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
    rfield.setPadding(4,4,4,4);
    rfield.setTypeface(Typeface.DEFAULT_BOLD);
    rfield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.columnSpec=GridLayout.spec(0, 1, GridLayout.FILL);
    layoutParams.setMargins(0,4,0,4);  // top/bottom

    rfield.setLayoutParams(layoutParams);
 
    grid.addView(rfield);
  }

  /**
   * Appends a caption in column where spanning span columns. Captions hold no data but take up
   * grid positions that every index offset counts.
   */
  public final void addLabel(int hinting, int tintColor, int where, int span) {

    TextView lfield=new TextView(activity);
    lfield.setText(hinting);
    lfield.setTextColor(tintColor);
    lfield.setBackgroundColor(activity.getResources().getColor(R.color.colorZebra));
    lfield.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.5f);
    lfield.setPadding(4,4,4,4);
    lfield.setTypeface(Typeface.DEFAULT_BOLD);
    lfield.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.setGravity(Gravity.CENTER);
    layoutParams.columnSpec=GridLayout.spec(where, span, GridLayout.FILL);
    layoutParams.setMargins(8,4,8,4);

    lfield.setLayoutParams(layoutParams);
 
    grid.addView(lfield);
  }

  /**
   * editable enables editing, and only light names get it. The watcher is attached before the initial
   * setText, so loading a name runs it too.
   */
  public final void addNameField(int z, boolean editable) {

    final EditText nfield=new EditText(activity);
    nfield.setHint(R.string.body);
    nfield.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    nfield.setEnabled(editable);
    // The watcher runs for every change, including the initial setText below.
    nfield.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Saves the text and its length before each change for the check in afterTextChanged.
        previousText=nfield.getText().toString();
        previousLength=s.length();
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;

      String rawstring=nfield.getText().toString();
      // Each change replaces the whole filter array with a SpaceFilter built from the current
      // text, so the 30-character LengthFilter set after loading stays in force only until the
      // first change.
      nfield.setFilters(new InputFilter[]{new SpaceFilter(rawstring)});

      // While typing, the size drops as the name grows: up to 10 characters gives 25, 11 gives 22,
      // 17 gives 19, 23 gives 16 and over 28 gives 13. An empty field also gets 13.
      float nfieldtextsize=(nfield.getText().length()==0)  ?  13.0f: (nfield.getText().length()>28) ? 13.0f :
            (nfield.getText().length()>22) ? 16.0f : (nfield.getText().length() > 16) ? 19.0f : (nfield.getText().length()>10) ? 22.0f : 25.0f;

        nfield.setTextSize(nfieldtextsize);
      }
      public int previousLength;
      public String previousText;
      public void afterTextChanged(Editable s) {
        // Only growth is checked. The first character not in R.string.digits brings back the
        // earlier text with the cursor at that position, or at its end when it is shorter.
        if (s.length() > previousLength) {
          int length=s.length();
          for (int z=0; z<length; z++) {
            String check = activity.getResources().getString(R.string.digits);
            if (!check.contains(s.subSequence(z, z + 1))) {
              nfield.setText(previousText);
              nfield.setSelection(Math.min(z, nfield.length()));
              break;
            }
          }
        }
      } });

    // The name is the text between &name= and &nr0=.
    nfield.setText(lightData[z].substring(lightData[z].indexOf("&name=")+6, lightData[z].indexOf("&nr0=")));
    nfield.setTextColor(activity.getResources().getColor(R.color.colorBody));
    nfield.setBackgroundColor(activity.getResources().getColor(editable ? R.color.colorWhite: R.color.zebraColor));
    // On load the steps differ: up to 14 characters gives 29, 15 gives 25, 21 gives 21, 27 gives
    // 17 and over 32 gives 13. This overrides the size the watcher set during setText.
    float nfieldtextsize=(nfield.getText().length() > 32) ? 13.0f : (nfield.getText().length()>26) ? 17.0f :
          (nfield.getText().length()>20) ? 21.0f : (nfield.getText().length() > 14) ? 25.0f : 29.0f;
    nfield.setTextSize(nfieldtextsize);
    nfield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
    nfield.setPadding(4,4,4,4);
    nfield.setTypeface(Typeface.DEFAULT_BOLD);
    nfield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    // The name spans all four columns.
    layoutParams.width=GridLayout.LayoutParams.MATCH_PARENT;
    layoutParams.columnSpec=GridLayout.spec(0, 4);

    nfield.setLayoutParams(layoutParams);
 
    grid.addView(nfield);
  }

  /**
   * Clamps the colour field at child index z to 255 and clears the counters on each change; with
   * preview set, it also refreshes the light's swatch. The field is captured once, so the watcher
   * keeps working after removals shift its index.
   */
  public final void addRangeWatcher(int z, boolean preview) {

    final EditText ecolor=(EditText) grid.getChildAt(z);
    ecolor.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      transfer=0;
      save=0;
      insert=0;
      delete=0;
      if (!(ecolor.getText().toString().equals(""))) {
        // Three digits always fit a short. Setting "255" fires the watcher again, which then finds
        // nothing to clamp.
        if (Short.parseShort(ecolor.getText().toString())>255) {
          ecolor.setText("255");
        }
      }

      if (preview) {
        int offset=0;
        // The index is looked up at change time rather than taken from z, because inserts and
        // removals move rows.
        int index=grid.indexOfChild(ecolor);
        int background=((ColorDrawable)(ecolor.getBackground())).getColor();
        // The field's own background tells which colour it holds: blue 0x0000FF gives offset 2,
        // green 0x00FF00 gives 1 and red gives 0. So index-offset is always the row's red field,
        // and updateColor tints the swatch three places after it.
        if ((background&0x00FFFFFF)==255) {
          offset=2;
        } else if ((background&0x00FFFFFF)==65280) {
          offset=1;
        }
        updateColor(index-offset);
      }
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Appends a button 100 pixels high spanning two columns from where, with the given id so the
   * constructor and onAction can attach its click listener through findViewById.
   */
  public final void addButton(int controlid, int hinting, int buttonColor, int where) {

    Button button=new Button(activity);
    button.setId(controlid);
    button.setText(activity.getResources().getText(hinting));
    button.setTextColor(activity.getResources().getColor(R.color.colorWhite));
    button.setBackgroundColor(activity.getResources().getColor(buttonColor));
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    button.setAllCaps(false);

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=100;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.columnSpec=GridLayout.spec(where, 2, GridLayout.FILL);

    button.setLayoutParams(layoutParams);
 
    grid.addView(button);
  }

  /**
   * Appends one of four icons in column z; a value outside 0 to 3 adds a view with no background
   * set.
   */
  public final void addIconView(int z) {

    TextView image=new TextView(activity);
    switch (z) {
      case 0: image.setBackground(activity.getResources().getDrawable(R.drawable.saicon));
              break;
      case 1: image.setBackground(activity.getResources().getDrawable(R.drawable.ssicon));
              break;
      case 2: image.setBackground(activity.getResources().getDrawable(R.drawable.sticon));
              break;
      case 3: image.setBackground(activity.getResources().getDrawable(R.drawable.sdicon));
              break;
    }

    GridLayout.LayoutParams layoutParams=new GridLayout.LayoutParams();
    layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.setGravity(Gravity.CENTER);
    layoutParams.columnSpec=GridLayout.spec(z, 1, GridLayout.FILL);
    layoutParams.setMargins(4,4,4,4);

    image.setLayoutParams(layoutParams);
 
    grid.addView(image);
  }

  /**
   * Resets the action guard and dismisses the dialog when one exists; a constructor that returned
   * early leaves it null.
   */
  public final void close() {
    actionDepth=0;
    if (dialog != null) {
      dialog.hide();
      dialog.dismiss();
      dialog.cancel();
    }
  }

  /**
   * Reads a string from the default shared preferences and returns "" for a missing key, which is
   * how the constructor detects a first run.
   */
  public final String getPreference(String keyword) {
    return  PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(keyword,"");
  }
  public final void setPreference(String keyword, String value) {
    SharedPreferences.Editor prefeditor=PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
    prefeditor.putString(keyword, value);
    // commit applies the change before returning, so a following getPreference sees the new value.
    prefeditor.commit();
  }

    /**
     * Computes rounds × sampleCount pixels through raytrace, storing each one in the traycing
     * table and on BoardView, with one transaction per round. p counts pixels across rounds, so
     * pixel (m, l) goes to index m*sampleCount+l; with sampleCount 320, m 2 and l 5 that is 645.
     */
    public final class TraceThread extends Thread {

    /**
     * The most recently computed pixel colour.
     */
    public int color;
    @Override
    public void run() {
      super.run();

      int p=0;
      for (int m=0; m<rounds; m++) {
        try {
          // A non-exclusive transaction batches each round's inserts. An exception inside a round
          // skips setTransactionSuccessful, so endTransaction rolls back that round's rows, while
          // pixels already drawn stay on the board.
          database.beginTransactionNonExclusive();
          for (int l=0; (l<sampleCount)&&(!cancelled);  l++) {
            // Checked before every pixel: a destroyed activity or the stopped preference at "1"
            // cancels the run.
            if (activity.isDestroyed() || getPreference("stopped").equals("1")) {
              cancelled=true;
            }
            if (!cancelled) {
              color=(int) raytrace((short)m, (short)l);
              ContentValues values=new ContentValues();
              values.put("color", color);
              database.insert("traycing", null, values);
              values.clear();
              BoardView.setPixel(p++, color);
            }
          }
          database.setTransactionSuccessful();
        } catch (Exception e) {
          // something went wrong
        } finally {
          database.endTransaction();
        }
        // A cancel ends the round loop once the current transaction has been closed.
        if (cancelled) break;
      }
      // The database and its helper are closed only when trshow is "0"; otherwise both stay open.
      if (getPreference("trshow").equals("0")) {
        if (database != null) {
          database.close();
        }
        if (dbHelper != null) {
          dbHelper.close();
        }
      }
      // The finished notice is posted to the UI thread, and only for a complete run while the
      // activity is alive.
      if (!cancelled && !activity.isDestroyed()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            new StatusDialog().showStatus(activity, "image", R.style.AlertConfirm);
          }
        });
      }
      // trayce goes back to 0 after the loop, whether or not the run was cancelled.
      setPreference("trayce", "0");
    }
  }

}
