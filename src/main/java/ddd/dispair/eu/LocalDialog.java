/*
 * Shows a dialog for listing, reading, saving and deleting 3D projects in a local SQLite database,
 * and moves their data between the native My3D library and the bodies, points, faces and corners
 * tables. The four buttons all call handleAction with an action code. Reading, saving and deleting
 * need a non-empty name and two presses of the same button in a row, tracked by the confirm
 * counters. Reading turns each table into '@'-separated text for setElements. Saving pulls bodies
 * from getBodies in packs of 64 and writes them through saveBodies inside one transaction.
 * Reading, saving and deleting end with close(), which releases billing, the database and the
 * dialog.
 */
package ddd.dispair.eu;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import alerts.ConsentLoader;
import alerts.DeviceRegistrar;
import alerts.ItemClickListener;
import alerts.StatusDialog;

import app.database.AppDatabase;

import ddd.dispair.eu.billing.CheckPurchases;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the dialog, the cached project list and the open database that every action shares; after
 * close() the database handle is closed.
 */
public class LocalDialog {
    static {
        // The native methods below resolve against this library, so it must load before any of
        // them is called.
        System.loadLibrary("My3D");
    }

    public final Activity activity;
    /**
     * The save loop reads slots 0 and 63 of the result, so it expects an array of at least 64
     * entries with null in the slots after the last body.
     */
    private native String[] getBodies(short start,short count);
    /**
     * The value is shown as bytes in the size field and stored as the project's size on save.
     */
    private native long get_memory();
    /**
     * Called with the project number just before the bodies are fetched for saving.
     */
    private native void set_nummer( int nummer );
    /**
     * A false return is reported to the user as a memory problem and stops the remaining groups
     * from being sent.
     */
    private native boolean setElements(String data, short typ);

    public Dialog dialog;
    public GridLayout projectGrid;
    /**
     * 0 means idle; handleAction sets it to 1 while it runs, and a click that arrives while it is
     * not 0 only counts it down and does nothing else.
     */
    public short state = 0;
    /**
     * Each counter counts presses of one button: the first press only asks for a repeat, the
     * second one acts; pressing another button or editing a text field sets all three back to 0.
     */
    public short saveConfirms = 0;
    public short deleteConfirms = 0;
    public short readConfirms = 0;

    /**
     * One entry per project row, sorted by name, each holding name, size and number as strings in
     * that order.
     */
    public final ArrayList<ArrayList<String>> projects = new ArrayList<>();

    public CheckPurchases purchases = null;

    public AppDatabase dbHelper = null;
    public SQLiteDatabase db = null;

    /**
     * Set by a save to true when an existing project row was updated and to false when a new one
     * was inserted; it picks the message shown afterwards.
     */
    public boolean wasUpdated = true;

    /**
     * If the activity is already destroyed, it returns at once and dialog, db and purchases stay
     * null; if it is destroyed later, the dialog is built but neither shown nor connected to
     * billing or the database.
     */
    public LocalDialog( Activity activity ) {
        this.activity = activity;
        if ( activity.isDestroyed() )
            return;

        dialog = new Dialog( activity );
        dialog.setContentView( R.layout.project_dialog );
        projectGrid = dialog.findViewById( R.id.project_grid );
        projectGrid.setBackgroundColor( Color.parseColor( "#BBBBBB" ) );
        // The layout's source, open, read, writ and free controls are hidden here, so only the
        // name, size, mail and four action buttons remain in use.
        dialog.findViewById( R.id.source ).setVisibility( View.GONE );
        dialog.findViewById( R.id.open   ).setVisibility( View.GONE );
        dialog.findViewById( R.id.read   ).setVisibility( View.GONE );
        dialog.findViewById( R.id.writ   ).setVisibility( View.GONE );
        dialog.findViewById( R.id.free   ).setVisibility( View.GONE );
        EditText projectName = dialog.findViewById( R.id.name );
        // Every edit of the name resets the confirm counters, so a pending "repeat" question no
        // longer applies to a different name.
        projectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                readConfirms = saveConfirms = deleteConfirms = 0;
                EditText nameField = dialog.findViewById( R.id.name );
                String originalInput = nameField.getText().toString();
                // The filter receives the text as it stands now, so it can check for spaces next
                // to the insertion point; setFilters replaces any filters set earlier, including
                // ones from the layout.
                nameField.setFilters( new InputFilter[]{new SpaceInputFilter( originalInput )} );
                final float normal = 29f;
                final float limit4 = 25f;
                final float limit3 = 21f;
                final float limit2 = 17f;
                final float limit1 = 13f;
                // Longer text gets a smaller font: empty or over 32 chars gives 13, 27 to 32 gives
                // 17, 21 to 26 gives 21, 15 to 20 gives 25 and 1 to 14 gives 29; an 18-char name
                // is shown at 25.
                float size = nameField.getText().length() == 0 || nameField.getText().length() > 32 ? limit1 :
                        nameField.getText().length() > 26 ? limit2 :
                                nameField.getText().length() > 20 ? limit3 :
                                        nameField.getText().length() > 14 ? limit4 : normal;
                nameField.setTextSize(size);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Restores the last used name; setting it fires the watcher above, which installs the
        // filter and sizes the text.
        projectName.setText(getPreference( "name" ) );

        TextView fileSize = dialog.findViewById( R.id.size );
        // The size field scales too: empty or up to 10 chars stays at 30, 11 to 12 gives 26, 13 to
        // 14 gives 22, over 14 gives 18.
        fileSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                readConfirms = saveConfirms = deleteConfirms = 0;
                final float normal = 30f;
                final float limit4 = 26f;
                final float limit3 = 22f;
                final float limit2 = 18f;
                TextView fileSize = dialog.findViewById( R.id.size );
                float size = normal;
                if ( fileSize.getText().length() != 0 ) {
                    if ( fileSize.getText().length() > 14 )
                        size = limit2;
                    else if ( fileSize.getText().length() > 12 )
                        size = limit3;
                    else if ( fileSize.getText().length() > 10 )
                        size = limit4;
                    else
                        size = normal;
                }
                fileSize.setTextSize(size);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // With the contacts permission the first account of type "com.google" is stored under
        // "GPUID"; without it "consent" is set to "0" and "remove" is emptied.
        if ( activity.checkSelfPermission(Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED ) {
            Account[] accounts = AccountManager.get( activity ).getAccountsByType("com.google");
            if ( accounts.length > 0 )
                setPreference("GPUID", accounts[0].name);
        } else {
            setPreference("consent", "0");
            setPreference("remove", "");
        }
        // Short.parseShort throws on an empty string, and getPreference returns "" for missing
        // keys, so "accept", "device" and "consent" must already hold numbers here.
        new ConsentLoader( activity, (short)2, DeviceRegistrar.getDeviceId( activity ),
                Locale.getDefault().getDisplayLanguage(), Short.parseShort( getPreference("accept") ),
                Short.parseShort( getPreference("device") ), Short.parseShort( getPreference("consent") ) );

        // The cast to DecimalFormat relies on getInstance returning one; the "#,###" pattern
        // groups thousands with no decimals, so 1234567 becomes "1,234,567" with English symbols.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits( 0 );
        DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        decimalFormat.applyPattern("#,###");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalFormat.setDecimalFormatSymbols(symbols);

        ( (TextView) dialog.findViewById( R.id.size ) ).setText( activity.getString( R.string.bytes, decimalFormat.format( get_memory() ) ) );

        EditText localMail = dialog.findViewById( R.id.mail );
        // Same reset and the same length thresholds as the name field, but with sizes 25, 22, 19,
        // 16 and 13.
        localMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                readConfirms = saveConfirms = deleteConfirms = 0;
                final float normal = 25f;
                final float limit4 = 22f;
                final float limit3 = 19f;
                final float limit2 = 16f;
                final float limit1 = 13f;

                EditText localMail = dialog.findViewById( R.id.mail );
                float size = localMail.getText().length() == 0 || localMail.getText().length() > 32 ? limit1 :
                        localMail.getText().length() > 26 ? limit2 :
                                localMail.getText().length() > 20 ? limit3 :
                                        localMail.getText().length() > 14 ? limit4 : normal;
                localMail.setTextSize(size);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The mail field only shows the local label and is disabled, so the user cannot edit it.
        localMail.setText( R.string.local );
        dialog.findViewById(R.id.mail).setEnabled( false );
        // Button to action code: more lists projects (0), lese reads (1), save saves (2), away
        // deletes (3).
        dialog.findViewById( R.id.more ).setOnClickListener( v-> handleAction( this, 0 ) );
        dialog.findViewById( R.id.lese ).setOnClickListener( v-> handleAction( this, 1 ) );
        dialog.findViewById( R.id.save ).setOnClickListener( v-> handleAction( this, 2 ) );
        dialog.findViewById( R.id.away ).setOnClickListener( v-> handleAction( this, 3 ) );
        // The activity can be destroyed while the dialog is being set up; in that case it is not
        // shown and billing and the database are not opened.
        if ( activity.isDestroyed() )
            return;
        dialog.show();
        purchases = new CheckPurchases( activity );
        purchases.connect( new PurchaseCallback() );
        purchases.loadInAppPurchases();
        purchases.loadSubscriptions();
        // All actions use this writable handle; close() closes both it and the helper.
        dbHelper = AppDatabase.getInstance( activity );
        db = dbHelper.getWritableDatabase();
    }

    /**
     * The buttons are hidden while an action runs, so no second action can start from them until
     * it is done.
     */
    public final void setButtonsVisibility( int v ) {
        dialog.findViewById( R.id.more ).setVisibility( v );
        dialog.findViewById( R.id.lese ).setVisibility( v );
        dialog.findViewById( R.id.save ).setVisibility( v );
        dialog.findViewById( R.id.away ).setVisibility( v );
    }

    /**
     * Clears the listed rows first, then either counts down a busy state or runs the action: a
     * name check for codes 1 to 3, the two-press confirmation, and then the list, read, save or
     * delete branch, each of which sets state back to 0 and shows the buttons again.
     */
    public static void handleAction( LocalDialog local, int act ) {
        // act: 0 -> init, 1 -> read, 2 -> save, 3 -> delete
        local.clearProjects();
        short i;
        // A click during a running action is dropped; the decrement lets the next click act again.
        if ( local.state != 0 ) {
            local.state--;
        } else {
            local.state = 1;
            local.setButtonsVisibility( View.INVISIBLE );
            String name = null;
            // Read, save and delete work on the typed name, so an empty name shows "noname" and
            // resets everything without acting.
            if ( act > 0 ) {
                name = ( (EditText) local.dialog.findViewById( R.id.name ) ).getText().toString();
                if ( name.equals( "" ) ) {
                    local.readConfirms = local.saveConfirms = local.deleteConfirms = 0;
                    new StatusDialog().showStatus( local.activity, "noname", R.style.AlertIssue );
                    local.setButtonsVisibility(View.VISIBLE);
                    local.state = 0;
                    return;
                }
            }
            if ( act == 1 ) {
                // The post-increment means the first press sees 0, raises the counter to 1 and
                // only asks for a repeat; the second press sees 1 and goes on, and zeroing the
                // other counters makes only consecutive presses of the same button count.
                if ( local.readConfirms++ == 0 ) {
                    local.saveConfirms = local.deleteConfirms = 0;
                    new StatusDialog().showStatus( local.activity, "repeat", R.style.AlertConfirm );
                    local.setButtonsVisibility(View.VISIBLE);
                    local.state = 0;
                    return;
                }
            } else if ( act == 2 ) {
                if ( local.saveConfirms++ == 0 ) {
                    local.readConfirms = local.deleteConfirms = 0;
                    new StatusDialog().showStatus( local.activity, "repeat", R.style.AlertConfirm );
                    local.setButtonsVisibility(View.VISIBLE);
                    local.state = 0;
                    return;
                }
            } else if ( act == 3 ) {
                if ( local.deleteConfirms++ == 0 ) {
                    local.readConfirms = local.saveConfirms = 0;
                    new StatusDialog().showStatus( local.activity, "repeat", R.style.AlertConfirm );
                    local.setButtonsVisibility(View.VISIBLE);
                    local.state = 0;
                    return;
                }
            }

            // Built here because each listed row's click handler gets it along with the row index.
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits( 0 );
            DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
            decimalFormat.applyPattern("#,###");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            decimalFormat.setDecimalFormatSymbols(symbols);

            switch ( act ) {
                case 0:
                    //init
                    local.readConfirms = local.deleteConfirms = local.saveConfirms = 0;
                    // Listing needs no confirmation; each project becomes a clickable row whose
                    // handler gets the row index i.
                    local.loadProjects();
                    if ( local.projects.size() == 0 )
                        new StatusDialog().showStatus( local.activity, "nones", R.style.AlertIssue );
                    else {
                        for (i = 0; i < local.projects.size(); i++) {
                            TextView projectView = new TextView( local.activity );
                            projectView.setText( local.projects.get(i).get(0) );
                            // Rows alternate between the two zebra colours.
                            projectView.setBackgroundColor( i % 2 == 0 ?
                                local.activity.getResources().getColor( R.color.zebraColor )
                              : local.activity.getResources().getColor( R.color.colorZebra ) );
                            projectView.setTextColor( local.activity.getResources().getColor( R.color.colorProject ) );
                            final float normal = 25f;
                            final float limit4 = 22f;
                            final float limit3 = 19f;
                            final float limit2 = 16f;
                            final float limit1 = 13f;
                            // Row fonts shrink with name length: up to 8 chars gives 25, 9 to 16
                            // gives 22, 17 to 24 gives 19, 25 to 32 gives 16 and over 32 gives 13;
                            // a 10-char name is shown at 22.
                            float size = projectView.getText().length() > 32 ? limit1 :
                                    projectView.getText().length() > 24 ? limit2 :
                                    projectView.getText().length() > 16 ? limit3 :
                                    projectView.getText().length() > 8 ? limit4 : normal;
                            projectView.setTextSize(size);
                            projectView.setTypeface( Typeface.DEFAULT_BOLD );
                            projectView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                            projectView.setPadding( 8, 8, 8, 8 );
                            local.projectGrid = local.dialog.findViewById( R.id.project_grid );
                            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                            params.width = GridLayout.LayoutParams.MATCH_PARENT;
                            // Start at column 0 and span 4 columns, so each project row fills the
                            // grid's width.
                            params.columnSpec = GridLayout.spec(0,4);
                            projectView.setLayoutParams( params );
                            local.projectGrid.addView( projectView );
                            projectView.setOnClickListener(
                                    new ItemClickListener( local, projectView, decimalFormat, i ) );
                        }
                    }
                    // Only stores the field's text as the name when no name has been stored yet.
                    if ( local.getPreference("name").equals("") )
                        local.setPreference( "name", ( (EditText) local.dialog.findViewById(R.id.name) ).getText().toString() );
                    local.state = 0;
                    local.setButtonsVisibility( View.VISIBLE );
                    break;
                case 1:
                    //read
                    local.readConfirms = local.deleteConfirms = local.saveConfirms = 0;
                    // findProjectNumber reloads the list and returns -1 when no project has
                    // exactly this name.
                    int nummer = local.findProjectNumber( name );
                    if ( nummer < 0 )
                        new StatusDialog().showStatus( local.activity, "none", R.style.AlertIssue );
                    else {
                        int projectSize = 0;
                        // The project's size is looked up by its number; a size of 0 is treated
                        // like a missing project and shows "none".
                        for ( ArrayList<String> project : local.projects ) {
                            if ( Integer.parseInt( project.get(2) ) == nummer ) {
                                projectSize = Integer.parseInt( project.get(1) );
                                break;
                            }
                        }
                        if ( projectSize != 0 ) {
                            boolean okay = true;
                            StringBuilder data;
                            // Groups 1 to 4 are bodies, points, faces and corners, sent in that
                            // order; after a failure okay is false, so later groups are still
                            // queried but setElements is skipped by the short-circuit.
                            for (short group = 1; group < 5; group++ ) {
                                if ( group == 1 ) {
                                    data = new StringBuilder();
                                    // The number comes from parseInt, so only digits are
                                    // concatenated into the SQL.
                                    Cursor query = local.db.rawQuery("select * from bodies WHERE project="+nummer+
                                            " ORDER BY body ASC", null);
                                    // On an empty result the cursor is already after the last row,
                                    // so the loop is skipped and an empty string is sent.
                                    query.moveToFirst();
                                    while (!query.isAfterLast()) {
                                        // Each field is preceded by '@' and each row ends with
                                        // "@<br>"; for points, a row 2, 5, 0, 1, 2, 3 becomes
                                        // "@2@5@0@1@2@3@<br>".
                                        data.append( "@" ).append( query.getString( query.getColumnIndex( "body" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "parent" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "name" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "mask" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "color" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "xyzx" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "xyzy" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "xyzz" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "iniu" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "iniv" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "iniw" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "incu" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "incv" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "incw" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "paramet" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "reflect" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "reserve" ) ) )
                                            .append( "@" ).append( query.getString( query.getColumnIndex( "refract" ) ) )
                                            .append( "@<br>" );
                                        query.moveToNext();
                                    }
                                    query.close();
                                    if ( okay && !local.setElements( data.toString(), group ) ) {
                                        new StatusDialog().showStatus(local.activity, "memory", R.style.AlertIssue);
                                        okay = false;
                                    }
                                } else if ( group == 2 ) {
                                    data = new StringBuilder();
                                    Cursor query = local.db.rawQuery("select * from points WHERE project="+nummer+
                                            " ORDER BY body ASC, point ASC", null);
                                    query.moveToFirst();
                                    while ( !query.isAfterLast() ) {
                                        data.append("@")
                                            .append(query.getString(query.getColumnIndex("body")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("point")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("mask")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("basx")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("basy")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("basz")))
                                            .append("@<br>");
                                        query.moveToNext();
                                    }
                                    query.close();
                                    if ( okay && !local.setElements( data.toString(), group ) ) {
                                        new StatusDialog().showStatus(local.activity, "memory", R.style.AlertIssue);
                                        okay = false;
                                    }
                                } else if ( group == 3 ) {
                                    data = new StringBuilder();
                                    Cursor query = local.db.rawQuery("select * from faces WHERE project="+nummer+
                                            " ORDER BY body ASC, face ASC", null);
                                    query.moveToFirst();
                                    while ( !query.isAfterLast() ) {
                                        data.append("@")
                                            .append(query.getString(query.getColumnIndex("body")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("face")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("mask")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("color")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("paramet")))
                                            .append("@<br>");
                                        query.moveToNext();
                                    }
                                    query.close();
                                    if ( okay && !local.setElements( data.toString(), group ) ) {
                                        new StatusDialog().showStatus(local.activity, "memory", R.style.AlertIssue);
                                        okay = false;
                                    }
                                } else if ( group == 4 ) {
                                    data = new StringBuilder();
                                    Cursor query = local.db.rawQuery("select * from corners WHERE project="+nummer+
                                            " ORDER BY body ASC, face ASC, ecke ASC", null);
                                    query.moveToFirst();
                                    while ( !query.isAfterLast() ) {
                                        data.append("@")
                                            .append(query.getString(query.getColumnIndex("body")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("face")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("ecke")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("point")))
                                            .append("@")
                                            .append(query.getString(query.getColumnIndex("mask")))
                                            .append("@<br>");
                                        query.moveToNext();
                                    }
                                    query.close();
                                    if ( okay && !local.setElements( data.toString(), group ) ) {
                                        new StatusDialog().showStatus(local.activity, "memory", R.style.AlertIssue);
                                        okay = false;
                                    }
                                }
                            }
                            // "loaded" is set to "new" only when all four groups were accepted,
                            // while "select" is set to "3" either way.
                            if ( okay ) {
                                new StatusDialog().showStatus(local.activity, "gelesen", R.style.AlertConfirm);
                                local.setPreference("loaded","new");
                            }
                            local.setPreference( "select", "3" );
                        } else
                            new StatusDialog().showStatus( local.activity, "none", R.style.AlertIssue );
                    }
                    // The typed name is stored and the dialog closed whatever the outcome of the
                    // read.
                    local.setPreference( "name", ( (EditText) local.dialog.findViewById(R.id.name) ).getText().toString() );
                    local.state = 0;
                    local.setButtonsVisibility( View.VISIBLE );
                    local.close();
                    break;
                case 2:
                    //save
                    local.readConfirms = local.deleteConfirms = local.saveConfirms = 0;
                    ContentValues cv = new ContentValues();
                    // A failed save rolls back all of it, the project row and the removal of the old rows too.
                    local.db.beginTransaction();
                    nummer = local.findProjectNumber( name );
                    // An existing project only gets its size updated, matched by name, and keeps
                    // its number.
                    if ( nummer > 0 ) {
                        cv.put("size", local.get_memory());
                        local.db.update("project", cv, "name=?", new String[]{name});
                        local.wasUpdated = true;
                    } else {
                        // pick the lowest project number not yet in use
                        nummer = 1;
                        // Each pass rescans all projects for the candidate; with numbers 1, 2 and
                        // 4 in use it tries 1 and 2, finds them taken and settles on 3.
                        if ( local.projects.size() != 0 ) {
                            boolean found = true;
                            while (found) {
                                found = false;
                                for ( ArrayList<String> project : local.projects )
                                    if ( Integer.parseInt( project.get(2) ) == nummer )
                                        found = true;
                                if ( found )
                                    nummer++;
                            }
                        }
                        cv.put("name", name);
                        cv.put("nummer",nummer);
                        cv.put("size", local.get_memory());
                        local.db.insert("project", null, cv);
                        local.wasUpdated = false;
                    }

                    // The old rows for this number are removed before writing, so a save replaces
                    // the project's content instead of adding to it.
                    local.deleteProjectRows( nummer );

                    // The first field of each fetched string is what saveBodies writes to the
                    // project column of every row.
                    local.set_nummer( nummer );
                    i = 0;
                    boolean saved = false;
                    try {
                        String[] pak;
                        // The loop fetches 64 bodies at a time and goes on only while the last
                        // slot is filled; with 130 bodies the third pack holds 2 and ends it, with
                        // exactly 128 the third pack is empty, is skipped, and ends it.
                        do {
                            pak = local.getBodies( i, (short) 64 );
                            i+=64;
                            if ( pak[0] != null )
                                local.saveBodies( pak );
                        } while( pak[63] != null );
                        // Reached only after every pack is written; any exception from parsing or
                        // SQL skips it.
                        local.db.setTransactionSuccessful();
                        saved = true;
                    } catch (Exception e ) {
                        // the transaction stays unmarked and is rolled back, the old rows stay
                    } finally {
                        local.db.endTransaction();
                    }
                    local.setPreference( "name", ( (EditText) local.dialog.findViewById(R.id.name) ).getText().toString() );
                    // "sqladd" when the transaction was rolled back, otherwise "angelegt" for a
                    // new project and "modified" for an updated one.
                    if ( !saved )
                        new StatusDialog().showStatus( local.activity, "sqladd", R.style.AlertIssue );
                    else if ( !local.wasUpdated )
                        new StatusDialog().showStatus( local.activity, "angelegt",R.style.AlertConfirm );
                    else
                        new StatusDialog().showStatus( local.activity, "modified",R.style.AlertConfirm );

                    local.state = 0;
                    local.setButtonsVisibility( View.VISIBLE );
                    local.close();
                    break;
                case 3: {
                    //delete
                    local.readConfirms = local.deleteConfirms = local.saveConfirms = 0;
                    // Both calls reload the list; the project's rows in the four data tables go
                    // first, then its project row by name.
                    if (local.findProjectNumber(name) < 0)
                        new StatusDialog().showStatus(local.activity, "none", R.style.AlertIssue);
                    else {
                        nummer = local.findProjectNumber( name );
                        if ( nummer >= 0 ) {
                            local.deleteProjectRows( nummer );
                            local.db.delete("project", "name = ?", new String[]{name});
                            new StatusDialog().showStatus(local.activity, "deleted", R.style.AlertConfirm);
                        }
                    }
                    local.setPreference( "name", ( (EditText) local.dialog.findViewById(R.id.name) ).getText().toString() );
                    local.state = 0;
                    local.setButtonsVisibility( View.VISIBLE );
                    local.close();
                    break;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Expects db and dbHelper to be set, which happens only when the constructor ran to its end;
     * it clears the list, resets state and releases billing, the database and the dialog.
     */
    public final void close() {
        clearProjects();
        state = 0;
        if ( purchases != null )
            purchases.disconnect();
        purchases = null;
        db.close();
        dbHelper.close();
        if ( dialog != null ) {
            dialog.hide();
            dialog.dismiss();
            dialog.cancel();
        }
    }

    /**
     * Replaces the list with one entry per project row, sorted by name; every column is read as a
     * string, so numbers are parsed where they are used.
     */
    public final void loadProjects() {
        clearProjects();

        Cursor query = db.rawQuery("select * from project ORDER BY name ASC", null);
        short i = 0;
        query.moveToFirst();
        while (!query.isAfterLast()) {
            projects.add( i , new ArrayList<>() );
            projects.get(i).add( query.getString(query.getColumnIndex("name")));
            projects.get(i).add( query.getString(query.getColumnIndex("size")));
            projects.get(i).add( query.getString(query.getColumnIndex("nummer")) );
            query.moveToNext();
            i++;
        }
        query.close();
    }

    /**
     * Reloads the list on every call, so the list also reflects the database afterwards; the match
     * is exact and case-sensitive, the first match wins, and -1 means not found.
     */
    public final int findProjectNumber( String name ) {
        loadProjects();
        for (ArrayList<String> s: projects) {
            if (s.get(0).equals(name))
                return Integer.parseInt(s.get(2));
        }
        return -1;
    }

    /**
     * Returns "" for a key that was never stored.
     */
    public final String getPreference( String what ) {
        return PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() ).getString(what, "" );
    }

    public final void setPreference( String where, String what ) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        prefs.putString(where, what);
        // commit() writes at once and waits for the write to finish before returning.
        prefs.commit();
    }

    /**
     * Empties each inner list and then the list itself, and removes grid children from the end
     * down to index 12, so the first 12 children stay; with 15 children, indexes 14, 13 and 12 go.
     */
    public final void clearProjects() {
        short i;
        for (i = (short) (projects.size()-1);i>-1;i--)
            projects.get(i).clear();
        projects.clear();
        if ( projectGrid != null ) {
            for (i = (short) (projectGrid.getChildCount() - 1); i > 11; i--)
                projectGrid.removeViewAt(i);
        }
    }

    /**
     * The number is an int, so only digits go into the where clauses; all four data tables lose
     * their rows for this project.
     */
    public final void deleteProjectRows( int nummer ) {
        db.delete("corners", "project=" + nummer, null);
        db.delete("faces", "project=" + nummer, null);
        db.delete("points", "project=" + nummer, null);
        db.delete("bodies", "project=" + nummer, null);
    }

    /**
     * Each non-null string holds 20 fields behind markers "&num[]=", "&typ[]=", "&mask[]=",
     * "&nr0[]=", "&nr1[]=" and "&col06[]=" to "&col20[]=", in that order; a missing marker makes
     * indexOf return -1 and substring throw, which during a save rolls the whole save back.
     */
    public final void saveBodies( String[] pak ) {
        final String bodySql = "insert into bodies (project,body,parent,name,mask,color,xyzx,xyzy,xyzz,iniu,iniv,iniw,incu,incv,incw,paramet,reflect,reserve,refract) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        final String pointSql = "insert into points (project,body,point,mask,basx,basy,basz) values (?,?,?,?,?,?,?)";
        final String faceSql = "insert into faces (project,body,face,mask,color,paramet) values (?,?,?,?,?,?)";
        final String cornerSql = "insert into corners (project,ecke,point,body,mask,face) values (?,?,?,?,?,?)";
        int j = 0;
        short k;
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        for (String adata: pak )	{
            if ( adata != null ) {
                data.add(j, new ArrayList<>());
                // Field k-1 is the text between marker k and marker k+1, and the last one runs to
                // the end; the offsets 7, 8 and 9 are the marker lengths, so "&num[]=3&typ[]=P..."
                // gives "3" and "P" as the first two fields.
                for (k=1;k<21;k++) {
                    switch (k) {
                        case 1:
                            data.get(j).add( adata.substring( adata.indexOf("&num[]=")+7, adata.indexOf("&typ[]=") ) );
                            break;
                        case 2:
                            data.get(j).add( adata.substring( adata.indexOf("&typ[]=")+7, adata.indexOf("&mask[]=") ) );
                            break;
                        case 3:
                            data.get(j).add( adata.substring( adata.indexOf("&mask[]=")+8, adata.indexOf("&nr0[]=") ) );
                            break;
                        case 4:
                            data.get(j).add( adata.substring( adata.indexOf("&nr0[]=")+7, adata.indexOf("&nr1[]=") ) );
                            break;
                        case 5:
                            data.get(j).add( adata.substring( adata.indexOf("&nr1[]=")+7, adata.indexOf("&col06[]=") ) );
                            break;
                        case 6:
                            data.get(j).add( adata.substring( adata.indexOf("&col06[]=")+9, adata.indexOf("&col07[]=") ) );
                            break;
                        case 7:
                            data.get(j).add( adata.substring( adata.indexOf("&col07[]=")+9, adata.indexOf("&col08[]=") ) );
                            break;
                        case 8:
                            data.get(j).add( adata.substring( adata.indexOf("&col08[]=")+9, adata.indexOf("&col09[]=") ) );
                            break;
                        case 9:
                            data.get(j).add( adata.substring( adata.indexOf("&col09[]=")+9, adata.indexOf("&col10[]=") ) );
                            break;
                        case 10:
                            data.get(j).add( adata.substring( adata.indexOf("&col10[]=")+9, adata.indexOf("&col11[]=") ) );
                            break;
                        case 11:
                            data.get(j).add( adata.substring( adata.indexOf("&col11[]=")+9, adata.indexOf("&col12[]=") ) );
                            break;
                        case 12:
                            data.get(j).add( adata.substring( adata.indexOf("&col12[]=")+9, adata.indexOf("&col13[]=") ) );
                            break;
                        case 13:
                            data.get(j).add( adata.substring( adata.indexOf("&col13[]=")+9, adata.indexOf("&col14[]=") ) );
                            break;
                        case 14:
                            data.get(j).add( adata.substring( adata.indexOf("&col14[]=")+9, adata.indexOf("&col15[]=") ) );
                            break;
                        case 15:
                            data.get(j).add( adata.substring( adata.indexOf("&col15[]=")+9, adata.indexOf("&col16[]=") ) );
                            break;
                        case 16:
                            data.get(j).add( adata.substring( adata.indexOf("&col16[]=")+9, adata.indexOf("&col17[]=") ) );
                            break;
                        case 17:
                            data.get(j).add( adata.substring( adata.indexOf("&col17[]=")+9, adata.indexOf("&col18[]=") ) );
                            break;
                        case 18:
                            data.get(j).add( adata.substring( adata.indexOf("&col18[]=")+9, adata.indexOf("&col19[]=") ) );
                            break;
                        case 19:
                            data.get(j).add( adata.substring( adata.indexOf("&col19[]=")+9, adata.indexOf("&col20[]=") ) );
                            break;
                        default:
                            data.get(j).add( adata.substring( adata.indexOf("&col20[]=")+9 ) );
                            break;
                    }
                }
                j++;
            }
        }
        ArrayList<String[]> cornerRows = new ArrayList<>();
        ArrayList<String[]> faceRows = new ArrayList<>();
        ArrayList<String[]> pointRows = new ArrayList<>();
        ArrayList<String[]> bodyRows = new ArrayList<>();
        for ( ArrayList<String> dat: data )
        {
            // Rows are sorted by type into corners (E), faces (F), points (P) and bodies (K), with
            // fields reordered to match each insert's column list; any other type is dropped.
            switch ( dat.get(1) ) { // 1 -> typ (KFPE)
                case "E":
                    // Corner columns: project from num, ecke from nr0, point from nr1, body from
                    // col06, mask, face from col07.
                    cornerRows.add( new String[]{ dat.get(0), dat.get(3), dat.get(4), dat.get(5), dat.get(2), dat.get(6) } );
                    break;
                case "F":
                    // Face columns: project from num, body from nr1, face from nr0, mask, color
                    // from col06, paramet from col07.
                    faceRows.add( new String[]{ dat.get(0), dat.get(4), dat.get(3), dat.get(2), dat.get(5), dat.get(6) } );
                    break;
                case "P":
                    // Point columns: project from num, body from nr1, point from nr0, mask, then
                    // basx, basy and basz from col06 to col08.
                    pointRows.add( new String[]{ dat.get(0), dat.get(4), dat.get(3), dat.get(2), dat.get(5), dat.get(6), dat.get(7) } );
                    break;
                case "K":
                    // Body columns: project from num, body from nr0, parent from nr1, name from
                    // col06, mask, then color to refract from col07 to col20.
                    bodyRows.add( new String[]{ dat.get(0), dat.get(3), dat.get(4), dat.get(5), dat.get(2), dat.get(6), dat.get(7), dat.get(8), dat.get(9), dat.get(10), dat.get(11), dat.get(12), dat.get(13), dat.get(14), dat.get(15), dat.get(16), dat.get(17), dat.get(18), dat.get(19) } );
                    break;
            }
        }
        for (k=(short)(data.size()-1);k>-1;k--)
            data.get(k).clear();
        data.clear();
        // Rows are inserted as bodies, points, faces and corners, each value bound as a string
        // argument.
        for ( String[] row : bodyRows )
            db.execSQL( bodySql, row );
        for ( String[] row : pointRows )
            db.execSQL( pointSql, row );
        for ( String[] row : faceRows )
            db.execSQL( faceSql, row );
        for ( String[] row : cornerRows )
            db.execSQL( cornerSql, row );
    }
}
