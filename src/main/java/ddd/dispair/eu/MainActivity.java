/*
 * Sets up the start screen. It caps the font scale, loads the native My3D library and gives it the
 * screen size, then draws a BoardView split into fourteen colored rectangles with text labels, and
 * turns a touch in each rectangle into an action. Most zones only open a StatusDialog with a key
 * string. The two top corners and the right copies zone go through runCheck, which queries
 * CheckPurchases and then either offers a PurchaseDialog or starts DDD_Thailand. A worker thread
 * fills the board from the traycing table and keeps the volatile loading flag raised until it is
 * done. Lifecycle methods pass settings to each other as default SharedPreferences strings through
 * getPref and putPref.
 */
package ddd.dispair.eu;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import alerts.BoardView;
import alerts.ConsentLoader;
import alerts.DeviceRegistrar;
import alerts.StatusDialog;

import app.billing.PurchaseDialog;
import app.database.AppDatabase;

import base.BaseActivity;

import ddd.dispair.eu.billing.CheckPurchases;

import java.util.List;
import java.util.Locale;

import state.ProcessState;

/**
 * The touch listener and the static runCheck share the screen geometry, the purchase helper and
 * the open dialog through these public fields; runCheck reaches them through the activity it is
 * passed.
 */
public class MainActivity extends BaseActivity {

    /**
     * At most one BasicsDialog is kept here; every path that opens a new one, or that runs
     * runCheck or onResume, first calls close() and sets this to null.
     */
    public BasicsDialog basicsDialog = null;
    /**
     * Created in onCreate, but runCheck and the basics zone disconnect it and set it to null, so
     * later code must check for null or recreate it as runCheck does.
     */
    public CheckPurchases checkPurchases;
    public BoardView boardView;
    /**
     * Screen size in pixels, cut to 16 bits; the halves use integer division, so a height of 2149
     * gives halfHeight 1074. Every touch zone, label and board rectangle is a fraction of these
     * four values.
     */
    public short height, halfHeight, halfWidth, width;

    /**
     * Kept so onResume can reapply the font cap without fetching them again.
     */
    public DisplayMetrics displayMetrics = null;
    public Configuration configuration = null;

    /**
     * Stay 0 when the platform has no matching dimen resource.
     */
    public short navBarHeight, statusBarHeight;

    /**
     * True while the worker thread copies cached rows into the board; volatile so runCheck on the
     * UI thread sees the false the worker writes.
     */
    public volatile boolean loading = false;

    public static final int ARG_NONE = 0;

    static { System.loadLibrary("My3D"); }

    /**
     * Native entry points from My3D; init gets the screen size in onCreate before the BoardView is
     * built.
     */
    private native void init(short nSX, short nSY);
    /**
     * Reached only through copiesOf; the touch handler treats an empty array as nothing to copy.
     */
    private native String[] getCopies();
    /**
     * Called by runCheck after the purchase helper is disconnected and before it decides whether
     * to start the next activity.
     */
    private native void freiscen();

    /**
     * Builds the screen in a fixed order: font cap, purchase checks, window flags, layout,
     * geometry, native init, board view, cached pixels, touch zones, and a ConsentLoader.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Scale fonts down ...
        configuration = getResources().getConfiguration();
        // The scale is read from the live configuration, which is then edited in place and pushed
        // back with updateConfiguration.
        float fontScale = configuration.fontScale;
        displayMetrics = getResources().getDisplayMetrics();
        // Caps the user's font scale: 1.15 becomes 0.80, while 0.75 is kept. This runs before
        // setContentView, so the inflated layout already uses the capped scale.
        if (fontScale > 0.80f)
        {
            configuration.fontScale = 0.80f;
            configuration.setTo(configuration);
            getResources().updateConfiguration(configuration, displayMetrics);
        }

        // check subscriptions ...
        checkPurchases = new CheckPurchases(this);
        // Cloud status, in-app purchases and subscriptions are requested in this order right after
        // the helper is created.
        checkPurchases.checkCloud();
        checkPurchases.loadInAppPurchases();
        checkPurchases.loadSubscriptions();

        // Android requires window features to be requested before setContentView and throws if one
        // is requested afterwards, so these two calls must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ddd);

        // The lock value is reset on every create. The storage value is set only when absent,
        // because getPref returns an empty string for a missing key.
        putPref("lock", "unlocked");
        if (getPref("storage").equals(""))
            putPref("storage", "cloud");

        // Example: a 1080 x 2148 display gives width 1080, halfWidth 540, height 2148, halfHeight
        // 1074.
        height = (short)displayMetrics.heightPixels;
        halfHeight = (short)(height / 2);
        width = (short)displayMetrics.widthPixels;
        halfWidth = (short)(width / 2);

        // The native side receives the same 16-bit size that the touch zones use.
        init(width, height);

        // getIdentifier returns 0 when no such resource exists, which leaves navBarHeight and
        // statusBarHeight at 0.
        int resourceid = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceid > 0) navBarHeight = (short)getResources().getDimensionPixelSize(resourceid);
        resourceid = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceid > 0) statusBarHeight = (short)getResources().getDimensionPixelSize(resourceid);

        Point sizePoint = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(sizePoint);
        // Compares the real display height with the reported height. Example: real 2340, nav bar
        // 126, reported 2148 gives 2340 - 126 - 2148 = 66. If the status bar is 66 high, delta is
        // 66; otherwise it is 0.
        short delta = ((short)sizePoint.y - navBarHeight - height) == statusBarHeight ? statusBarHeight : 0;
        // Stored as text, like every other preference in this class.
        putPref("delta", String.valueOf(delta));

        // The board fills the layout; labels added in onResume go into the same layout after it
        // and so draw on top of it.
        boardView = new BoardView(this, width, height);
        boardView.setBackgroundColor(Color.WHITE);
        RelativeLayout layout = findViewById(R.id.ddd_layout);
        layout.addView(boardView);

        // Load cached traycing "canvas" ...

        loading = true;

        // loading is raised just above on the UI thread before the worker starts, so a touch that
        // arrives first already sees it.
        Cursor traycing = null;
        SQLiteDatabase dataBase = null;
        // If either step yields null, traycing stays null and the thread only clears loading.
        AppDatabase appDatabase = AppDatabase.getInstance(this);
        if (appDatabase != null)
            dataBase = appDatabase.getReadableDatabase();

        // The query is issued on the UI thread; only the row walk happens on the worker.
        if (dataBase != null)
            traycing = dataBase.rawQuery("select * from traycing", null);

        {
            // An anonymous Runnable can only capture an effectively final local, hence this copy.
            final Cursor traycing_final = traycing;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each row's color goes to BoardView.setPixel with a running index from 0, so
                    // the row order of the select decides the pixel: the third row sets index 2.
                    // The column index is looked up once, on the first row.
                    if (traycing_final != null)
                        if (traycing_final.getCount() > 0) {
                            int index = 0;
                            int column_color = -1;
                            if (traycing_final.moveToFirst()) {
                                do {
                                    if (column_color < 0)
                                        column_color = traycing_final.getColumnIndex("color");
                                    BoardView.setPixel(index++, traycing_final.getInt(column_color));
                                } while (traycing_final.moveToNext());
                            }
                        }
                    // The cursor is closed and loading is cleared on every path, including a null
                    // or empty cursor.
                    if (traycing_final != null)
                        traycing_final.close();
                    loading = false;
                }
            })).start();
        }

        // Listener for all touch events in MainView ...
        {
            // Captured copies for the listener; this local height shadows the field but holds the
            // same value.
            final short height = this.height;
            final short delta1 = delta;
            boardView.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are screen-relative, so delta is subtracted to line the
                    // touch up with the view coordinates used by the zones and board rectangles.
                    float iY = event.getRawY();
                    iY -= delta1;
                    // Only ACTION_DOWN is acted on, and the first matching branch wins. All
                    // comparisons are strict, so a touch exactly on a zone border matches no
                    // branch and does nothing. With a 1080 x 2148 screen the borders fall at x 270
                    // and 810 and at y 268, 537, 805, 1342, 1611 and 1880.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getRawX() < halfWidth / 2 && iY < halfHeight / 4) {
                            // Top-left corner, x below halfWidth/2 and y below halfHeight/4; it
                            // runs the purchase check with argument 0. The top-right corner uses
                            // argument 1.
                            runCheck(MainActivity.this, 0);
                        }
                        else if (event.getRawX() < width && event.getRawX() > halfWidth / 2 + halfWidth && iY < halfHeight / 4 && iY > 0) {
                            runCheck(MainActivity.this, 1);
                        }
                        else if (event.getRawX() < width && event.getRawX() > halfWidth / 2 + halfWidth && iY < halfHeight / 2 && iY > halfHeight / 4) {
                            // The right band between halfHeight/4 and halfHeight/2 shows the kopie
                            // status when the native copy list is empty; otherwise it runs the
                            // check with argument 2.
                            if (copiesOf(MainActivity.this).length == 0)
                                (new StatusDialog()).showStatus(MainActivity.this, "kopie", R.style.AlertConfirm);
                            else
                            runCheck(MainActivity.this, 2);
                        }
                        else if (event.getRawX() < halfWidth / 2 && iY > height - halfHeight / 4) {
                            (new StatusDialog()).showStatus(MainActivity.this, "changes", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > width - halfWidth / 2 && iY > height - halfHeight / 4) {
                            (new StatusDialog()).showStatus(MainActivity.this, "rotations", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth / 2 && event.getRawX() < width - halfWidth / 2 && iY < halfHeight / 2) {
                            (new StatusDialog()).showStatus(MainActivity.this, "back", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth / 2 && event.getRawX() < width - halfWidth / 2 && iY > height - halfHeight / 2) {
                            (new StatusDialog()).showStatus(MainActivity.this, "front", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() < halfWidth / 2 && iY < height - halfHeight / 2 && iY > halfHeight / 2) {
                            (new StatusDialog()).showStatus(MainActivity.this, "left", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth + halfWidth / 2 && iY < height - halfHeight / 2 && iY > halfHeight / 2) {
                            (new StatusDialog()).showStatus(MainActivity.this, "right", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth - halfWidth / 2 && event.getRawX() < halfWidth + halfWidth / 2 && iY > halfHeight - halfHeight / 2 && iY < halfHeight - halfHeight / 4) {
                            (new StatusDialog()).showStatus(MainActivity.this, "down", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth - halfWidth / 2 && event.getRawX() < halfWidth + halfWidth / 2 && iY > halfHeight / 4 + halfHeight && iY < height - halfHeight / 2) {
                            (new StatusDialog()).showStatus(MainActivity.this, "up", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth / 2 && event.getRawX() < halfWidth && iY > (halfHeight - halfHeight / 4) && iY < (halfHeight + halfHeight / 4)) {
                            (new StatusDialog()).showStatus(MainActivity.this, "moveneg", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth && event.getRawX() < width - halfWidth / 2 && iY > (halfHeight - halfHeight / 4) && iY < (halfHeight + halfHeight / 4)) {
                            (new StatusDialog()).showStatus(MainActivity.this, "movepos", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() < halfWidth / 2 && iY < halfHeight / 2 && iY > halfHeight / 4) {
                            // Left band between halfHeight/4 and halfHeight/2: any open dialog is
                            // closed and the purchase helper is disconnected and dropped, then a
                            // fresh BasicsDialog opens. The show and trac zones below it are the
                            // bands from 1.5 to 1.75 halfHeight at each side edge.
                            if (basicsDialog != null) {
                                basicsDialog.close();
                                basicsDialog = null;
                            }
                            if (checkPurchases != null) {
                                checkPurchases.disconnect();
                            }
                            checkPurchases = null;
                            if (basicsDialog == null)
                                basicsDialog = new BasicsDialog(MainActivity.this);
                        }
                        else if (event.getRawX() < halfWidth * 0.5f && iY > halfHeight * 1.5f  && iY < halfHeight * 1.75f) {
                            (new StatusDialog()).showStatus(MainActivity.this, "show", R.style.AlertConfirm);
                        }
                        else if (event.getRawX() > halfWidth * 1.5f && iY > halfHeight * 1.5f && iY < halfHeight * 1.75f) {
                            (new StatusDialog()).showStatus(MainActivity.this, "trac", R.style.AlertConfirm);
                        }
                 }
                    // Every event is consumed, including moves and ups, which no branch handles.
                    return true;
                }
            });
        }

        // Built with mode 3, the device id, the display language and three zeros;
        // onRequestPermissionsResult builds one with 2 and stored values.
        new ConsentLoader(this, (short)3, DeviceRegistrar.getDeviceId(this), Locale.getDefault().getDisplayLanguage(), (short)0, (short)0, (short)0);
    }

    /**
     * Runs after onCreate and on each return to the screen: it reapplies the font cap, settles
     * trace and consent preferences, and then lays out the labels, board data and first-run
     * dialogs.
     */
    @Override
    public final void onResume() {

        super.onResume();

        // The fields are normally set by onCreate; these fallbacks fetch them if they are not.
        if (configuration == null)
            configuration = getResources().getConfiguration();
        float fontScale = configuration.fontScale;

        if (displayMetrics == null)
            displayMetrics = getResources().getDisplayMetrics();

        // Same 0.80 cap as in onCreate, applied again on every resume.
        if (fontScale > 0.80f)
        {
            configuration.fontScale = 0.80f;
            configuration.setTo(configuration);
            getResources().updateConfiguration(configuration, displayMetrics);
        }

        // If either trace preference was left at "1", the stopped status is shown once; both are
        // reset to "0" so it does not repeat.
        if (getPref("trshow").equals("1") || getPref("trayce").equals("1"))
            (new StatusDialog()).showStatus(MainActivity.this, "stopped", R.style.AlertConfirm);
        putPref("trayce", "0");
        putPref("trshow", "0");

        // The Google account name is stored only when READ_CONTACTS is granted, an account of that
        // type exists and consent is already "1". If the permission is granted but there is no
        // account, nothing changes. If it is not granted, consent is cleared.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0)
                if (getPref("consent").equals("1")) {
                     putPref("GPUID", accounts[0].name);
             }
        }
        else {
                putPref("consent", "0");
                putPref("remove", "");
        }

        // Any BasicsDialog still open when the screen returns is closed.
        if (basicsDialog != null) {
            basicsDialog.close();
            basicsDialog = null;
        }

        // Finally, start displaying the menu on View ...
        RelativeLayout relativeLayout = findViewById(R.id.ddd_layout);
        // Labels are 45 px high and halfWidth*3/8 wide. With halfWidth 540 that is 202 px, with a
        // left margin of halfWidth/20 = 27 and a top of halfHeight/12 = 89, so the label sits
        // inside its top-left zone.
        TextView dynamicTextView1 = new TextView(this); dynamicTextView1.setText(R.string.projects); dynamicTextView1.setTypeface(Typeface.DEFAULT_BOLD); dynamicTextView1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER); dynamicTextView1.setTextSize(15);
        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl1.leftMargin = halfWidth / 10 / 2; rl1.rightMargin = rl1.leftMargin; rl1.topMargin = halfHeight / 12;
        relativeLayout.addView(dynamicTextView1, rl1);
        TextView dynamicTextView2 = new TextView(this); dynamicTextView2.setText(R.string.basics); dynamicTextView2.setTypeface(Typeface.DEFAULT_BOLD); dynamicTextView2.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER); dynamicTextView2.setTextSize(15);
        RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl2.leftMargin = halfWidth / 10 / 2; rl2.rightMargin = rl2.leftMargin; rl2.topMargin = halfHeight / 12 + halfHeight / 4;
        relativeLayout.addView(dynamicTextView2, rl2);
        TextView dynamicTextView3 = new TextView(this); dynamicTextView3.setText(R.string.bodies); dynamicTextView3.setTypeface(Typeface.DEFAULT_BOLD); dynamicTextView3.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER); dynamicTextView3.setTextSize(15);
        RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        // Right-column labels start at width - halfWidth/2 + halfWidth/20, so 1080 - 270 + 27 =
        // 837, inside the right zones.
        rl3.leftMargin = width - (halfWidth / 2) + halfWidth / 10 / 2; rl3.rightMargin = halfWidth / 10 / 2; rl3.topMargin = halfHeight / 12;
        relativeLayout.addView(dynamicTextView3, rl3);
        TextView dynamicTextView4 = new TextView(this); dynamicTextView4.setText(R.string.copies);  dynamicTextView4.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView4.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView4.setTextSize(15);
        RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl4.leftMargin = width - (halfWidth / 2) + halfWidth / 10 / 2; rl4.rightMargin = halfWidth / 10 / 2; rl4.topMargin = halfHeight / 12 + halfHeight / 4;
        relativeLayout.addView(dynamicTextView4, rl4);
        TextView dynamicTextView5 = new TextView(this); dynamicTextView5.setText(R.string.rays);  dynamicTextView5.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView5.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView5.setTextSize(15);
        RelativeLayout.LayoutParams rl5 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        // Bottom-left band label, placed halfHeight/12 below the band's top at height -
        // halfHeight/2.
        rl5.leftMargin = halfWidth / 10 / 2; rl5.rightMargin = rl5.leftMargin; rl5.topMargin = height - halfHeight / 2 + halfHeight / 12;
        relativeLayout.addView(dynamicTextView5, rl5);
        TextView dynamicTextView6 = new TextView(this); dynamicTextView6.setText(R.string.chang);  dynamicTextView6.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView6.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView6.setTextSize(15);
        RelativeLayout.LayoutParams rl6 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        // The corner labels in the bottom quarter are raised a further 4 px.
        rl6.leftMargin = halfWidth / 10 / 2; rl6.rightMargin = rl6.leftMargin; rl6.topMargin = height - halfHeight / 4 + halfHeight / 12 - 4;
        relativeLayout.addView(dynamicTextView6, rl6);
        // This second rays label, on the right, is drawn in white.
        TextView dynamicTextView7 = new TextView(this); dynamicTextView7.setText(R.string.rays);  dynamicTextView7.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView7.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView7.setTextSize(15);dynamicTextView7.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams rl7 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl7.leftMargin = width - (halfWidth / 2) + halfWidth / 10 / 2; rl7.rightMargin = halfWidth / 10 / 2; rl7.topMargin = height - halfHeight / 2 + halfHeight / 12;
        relativeLayout.addView(dynamicTextView7, rl7);
        TextView dynamicTextView8 = new TextView(this); dynamicTextView8.setText(R.string.rotat);  dynamicTextView8.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView8.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView8.setTextSize(15);
        // The right corner label gets the full zone width of halfWidth/2 instead of 3/8 of
        // halfWidth.
        RelativeLayout.LayoutParams rl8 = new RelativeLayout.LayoutParams(halfWidth / 2, 45);
        rl8.leftMargin = width - (halfWidth / 2) + halfWidth / 10 / 2; rl8.rightMargin = halfWidth / 10 / 2; rl8.topMargin = height - halfHeight / 4 + halfHeight / 12 - 4;
        relativeLayout.addView(dynamicTextView8, rl8);
        TextView dynamicTextView9 = new TextView(this); dynamicTextView9.setText(R.string.weg);  dynamicTextView9.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView9.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView9.setTextSize(15);
        RelativeLayout.LayoutParams rl9 = new RelativeLayout.LayoutParams(halfWidth / 2, 45);
        // Centred label: left margin halfWidth - halfWidth/4 with width halfWidth/2 spans 405 to
        // 675 for halfWidth 540, centred on 540.
        rl9.leftMargin = halfWidth - halfWidth / 4; rl9.topMargin = halfHeight / 5;
        relativeLayout.addView(dynamicTextView9, rl9);
        TextView dynamicTextView10 = new TextView(this); dynamicTextView10.setText(R.string.ahead);  dynamicTextView10.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView10.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView10.setTextSize(15);
        RelativeLayout.LayoutParams rl10 = new RelativeLayout.LayoutParams(halfWidth / 2, 45);
        rl10.leftMargin = halfWidth - halfWidth / 4; rl10.topMargin = height - halfHeight / 2 + halfHeight / 5;
        relativeLayout.addView(dynamicTextView10, rl10);
        TextView dynamicTextView11 = new TextView(this); dynamicTextView11.setText(R.string.links);  dynamicTextView11.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView11.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView11.setTextSize(15);
        RelativeLayout.LayoutParams rl11 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        // The side and middle labels share a top of halfHeight - halfHeight/32, just above the
        // vertical centre line.
        rl11.leftMargin = halfWidth / 16; rl11.topMargin = halfHeight - (halfHeight / 16) / 2;
        relativeLayout.addView(dynamicTextView11, rl11);
        TextView dynamicTextView12 = new TextView(this); dynamicTextView12.setText(R.string.rechts);  dynamicTextView12.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView12.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView12.setTextSize(15);
        RelativeLayout.LayoutParams rl12 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl12.leftMargin = width - (halfWidth / 2) + (halfWidth / 16); rl12.topMargin = halfHeight - (halfHeight / 16) / 2;
        relativeLayout.addView(dynamicTextView12, rl12);
        TextView dynamicTextView13 = new TextView(this); dynamicTextView13.setText(R.string.minus);  dynamicTextView13.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView13.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView13.setTextSize(15);
        RelativeLayout.LayoutParams rl13 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        // The minus and plus labels sit in the two middle halves, one on each side of halfWidth.
        rl13.leftMargin = halfWidth / 2 + (halfWidth / 16); rl13.topMargin = halfHeight - (halfHeight / 16) / 2;
        relativeLayout.addView(dynamicTextView13, rl13);
        TextView dynamicTextView14 = new TextView(this); dynamicTextView14.setText(R.string.plus);  dynamicTextView14.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView14.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView14.setTextSize(15);
        RelativeLayout.LayoutParams rl14 = new RelativeLayout.LayoutParams(halfWidth * 3 / 8, 45);
        rl14.leftMargin = halfWidth + (halfWidth / 16); rl14.topMargin = halfHeight - (halfHeight / 16) / 2;
        relativeLayout.addView(dynamicTextView14, rl14);
        TextView dynamicTextView15 = new TextView(this); dynamicTextView15.setText(R.string.down);  dynamicTextView15.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView15.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView15.setTextSize(15);
        // The down and up labels are 60 px tall instead of 45.
        RelativeLayout.LayoutParams rl15 = new RelativeLayout.LayoutParams(halfWidth / 2, 60);
        rl15.leftMargin = halfWidth - halfWidth / 4; rl15.topMargin = halfHeight / 2 + halfHeight / 12;
        relativeLayout.addView(dynamicTextView15, rl15);
        TextView dynamicTextView16 = new TextView(this); dynamicTextView16.setText(R.string.up);  dynamicTextView16.setTypeface(Typeface.DEFAULT_BOLD);dynamicTextView16.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);dynamicTextView16.setTextSize(15);
        RelativeLayout.LayoutParams rl16 = new RelativeLayout.LayoutParams(halfWidth / 2, 60);
        rl16.leftMargin = halfWidth - halfWidth / 4; rl16.topMargin = halfHeight + halfHeight / 4 + halfHeight / 12;
        relativeLayout.addView(dynamicTextView16, rl16);

        // Colored areas of the board, starting in the upper left corner ...

        int board[] = new int[14 * 16];

        // The array holds exactly 14 records of 16 ints: the values 5 and 4, four byte values of
        // which the first is always 0xff, then five x,y pairs. The fifth pair repeats the first,
        // so each record traces an axis-aligned rectangle. Another record needs a larger array, or
        // the writes overflow it.
        int count = 0;

        // Top-left corner, 0..halfWidth/2 by 0..halfHeight/4, matching the zone that runs the
        // check with argument 0.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xff; board[count++] = 0xff;
        board[count++] = 0x80;
        board[count++] = 0;
        board[count++] = 0;
        board[count++] = halfWidth / 2;
        board[count++] = 0;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight / 4;
        board[count++] = 0;
        board[count++] = halfHeight / 4;
        board[count++] = 0;
        board[count++] = 0;

        // Top-right corner, 1.5 halfWidth..width by 0..halfHeight/4, matching the argument 1 zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xff; board[count++] = 0xc0;
        board[count++] = 0xc0;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = 0;
        board[count++] = width;
        board[count++] = 0;
        board[count++] = width;
        board[count++] = halfHeight / 4;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = halfHeight / 4;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = 0;

        // Bottom-right corner, matching the rotations zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xc0; board[count++] = 0xff;
        board[count++] = 0xc0;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = height;
        board[count++] = width;
        board[count++] = height;
        board[count++] = width;
        board[count++] = height - halfHeight / 4;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = height - halfHeight / 4;
        board[count++] = halfWidth / 2 + halfWidth;
        board[count++] = height;

        // Bottom-left corner, matching the changes zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xc0; board[count++] = 0xc0;
        board[count++] = 0xff;
        board[count++] = 0;
        board[count++] = height;
        board[count++] = halfWidth / 2;
        board[count++] = height;
        board[count++] = halfWidth / 2;
        board[count++] = height - halfHeight / 4;
        board[count++] = 0;
        board[count++] = height - halfHeight / 4;
        board[count++] = 0;
        board[count++] = height;

        // Left band halfHeight/4..halfHeight/2, matching the zone that reopens the BasicsDialog;
        // the short casts leave in-range values unchanged.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xd0; board[count++] = 0xa4;
        board[count++] = 0xd0;
        board[count++] = 0;
        board[count++] = halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = 0;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = 0;
        board[count++] = halfHeight / 4;

        // Right band halfHeight/4..halfHeight/2, matching the copies zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xd0; board[count++] = 0x40;
        board[count++] = 0xd0;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight / 4;
        board[count++] = width;
        board[count++] = halfHeight / 4;
        board[count++] = width;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight / 4;

        // Right band height - halfHeight/2..height - halfHeight/4. For an even height this equals
        // 1.5..1.75 halfHeight, the trac zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xe0; board[count++] = 0xff;
        board[count++] = 0xe0;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = height - halfHeight / 4;
        board[count++] = width;
        board[count++] = height - halfHeight / 4;
        board[count++] = width;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = height - halfHeight / 4;

        // Left band over the same range, matching the show zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xe0; board[count++] = 0xe0;
        board[count++] = 0xff;
        board[count++] = 0;
        board[count++] = height - halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = height - halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = 0;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = 0;
        board[count++] = height - halfHeight / 4;

        // Middle strip halfHeight/2..0.75 halfHeight, matching the down zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xc0; board[count++] = 0xc0;
        board[count++] = 0xc0;
        board[count++] = halfWidth / 2;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(halfHeight - halfHeight / 4);
        board[count++] = halfWidth / 2;
        board[count++] = (short)(halfHeight - halfHeight / 4);
        board[count++] = halfWidth / 2;
        board[count++] = (short)(halfHeight / 2);

        // Middle strip 1.25 halfHeight..height - halfHeight/2, matching the up zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xc0; board[count++] = 0xc0;
        board[count++] = 0xc0;
        board[count++] = halfWidth / 2;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(height - halfHeight / 2);
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = (short)(halfHeight + halfHeight / 4);
        board[count++] = halfWidth / 2;
        board[count++] = (short)(halfHeight + halfHeight / 4);
        board[count++] = halfWidth / 2;
        board[count++] = (short)(height - halfHeight / 2);

        // Left half of the centre block, halfWidth/2..halfWidth by 0.75..1.25 halfHeight, matching
        // moveneg.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xff; board[count++] = 0xe0;
        board[count++] = 0xe0;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight - halfHeight / 4;
        board[count++] = halfWidth;
        board[count++] = halfHeight - halfHeight / 4;
        board[count++] = halfWidth;
        board[count++] = halfHeight + halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight + halfHeight / 4;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight - halfHeight / 4;

        // Right half of the centre block, listed from its right edge, matching movepos.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xff; board[count++] = 0xe0;
        board[count++] = 0xe0;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight - halfHeight / 4;
        board[count++] = halfWidth;
        board[count++] = halfHeight - halfHeight / 4;
        board[count++] = halfWidth;
        board[count++] = halfHeight + halfHeight / 4;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight + halfHeight / 4;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight - halfHeight / 4;

        // Top middle, halfWidth/2..1.5 halfWidth by 0..halfHeight/2, matching the back zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xec; board[count++] = 0xec;
        board[count++] = 0xec;
        board[count++] = halfWidth / 2;
        board[count++] = 0;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = 0;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = halfHeight / 2;
        board[count++] = halfWidth / 2;
        board[count++] = halfHeight / 2;
        board[count++] = halfWidth / 2;
        board[count++] = 0;

        // Bottom middle, the mirror of the top, matching the front zone.
        board[count++] = 5;
        board[count++] = 4;
        board[count++] = 0xff; board[count++] = 0xec; board[count++] = 0xec;
        board[count++] = 0xec;
        board[count++] = halfWidth / 2;
        board[count++] = height;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = height;
        board[count++] = halfWidth + halfWidth / 2;
        board[count++] = height - halfHeight / 2;
        board[count++] = halfWidth / 2;
        board[count++] = height - halfHeight / 2;
        board[count++] = halfWidth / 2;
        board[count++] = height;

        boardView.invalidate();
        // The board gets the full record array and the screen height.
        boardView.setData(board, height);

        putPref("loaded", "new");

        // If no installation id or no consent yet ...

        if (getPref("instid").equals("") || getPref("okay").equals("")) {
            basicsDialog = new BasicsDialog(this);

            // Three dialogs are shown in this order, each in its own window, so the last one shown
            // sits on top. On API 24 and later the flag form of fromHtml is used, and the
            // one-argument form below it.
            String strTextMsg = getResources().getString(R.string.abos);
            (new AlertDialog.Builder(this, R.style.AlertConfirm)).setTitle(strTextMsg).setMessage(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml("<p><b>" + getResources().getString(R.string.preise) + "<p></b>", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml("<p><b>" + getResources().getString(R.string.preise) + "<p></b>")).show();

            (new AlertDialog.Builder(this, R.style.AlertConfirm)).setTitle(R.string.privacy).setMessage(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(getString(R.string.policy), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.policy))).show();
            (new AlertDialog.Builder(this, R.style.AlertConfirm)).setTitle(R.string.privacy).setMessage(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(getString(R.string.verstanden), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.verstanden))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Dismisses the dialog and records acceptance, which ends the first-run block for
                // the okay condition.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    putPref("okay", "okay");
                }
            }).show();
        }
    }

    /**
     * Handles only request code 6; any other code skips the switch and reports no consent.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Set to 1 only when the permission is granted and a Google account exists. The value goes
        // to a ConsentLoader with mode 2 and the accept and device preferences parsed as shorts;
        // both must hold numeric text, since parsing an empty string throws NumberFormatException.
        short consent_granted = 0;

        switch(requestCode)
        {
            case 6:
                // An empty grantResults, as for a cancelled request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AccountManager accountManager = AccountManager.get(this);
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length > 0) {
                        // The first account's name is stored, and consent is recorded as "1".
                        putPref("GPUID", accounts[0].name);
                        putPref("consent", "1");
                        consent_granted = 1;
                    }
                    else {
                        // A granted permission with no Google account is handled the same as a
                        // denial: consent cleared and the denied status shown.
                        putPref("consent", "0");
                        putPref("remove", "");
                        (new StatusDialog()).showStatus(MainActivity.this, "denied", R.style.AlertIssue);
                    }
                }
                else {
                    putPref("consent", "0");
                    putPref("remove", "");
                    (new StatusDialog()).showStatus(MainActivity.this, "denied", R.style.AlertIssue);
                }
                break;
        }

        // Update device for user consent ...

        new ConsentLoader(this, (short)2, DeviceRegistrar.getDeviceId(this), Locale.getDefault().getDisplayLanguage(),
                Short.valueOf(getPref("accept")), Short.parseShort(getPref("device")), consent_granted);
    }

    /**
     * Shared by the corner and copies zones. It reconnects the purchase helper, reads eligible
     * SKUs, then drops the helper and calls freiscen. The next activity starts only when the list
     * is non-null and empty.
     */
    public static void runCheck(MainActivity activity, int argument) {
        // Any open BasicsDialog is closed first, so only one dialog flow runs at a time.
        if (activity.basicsDialog != null) {
            activity.basicsDialog.close();
            activity.basicsDialog = null;
        }
        // The basics zone or an earlier call may have set the helper to null, so it is rebuilt
        // here.
        if (activity.checkPurchases == null)
            activity.checkPurchases = new CheckPurchases(activity);
        // A new ProcessState is passed for each connection, and purchases and subscriptions are
        // loaded again before the query.
        activity.checkPurchases.connect(new ProcessState());
        activity.checkPurchases.loadInAppPurchases();
        activity.checkPurchases.loadSubscriptions();

        // A null list shows the failed status and asks for a cloud check. A non-empty list sets
        // retry and opens a PurchaseDialog. An empty list leads to the activity start below.
        List<String> list = activity.checkPurchases.getEligibleSkus(4, null, null);
        if (list == null) {
            (new StatusDialog()).showStatus(activity, "failed", R.style.AlertIssue);
            activity.checkPurchases.checkCloud();
        } else if (list.size() > 0) {
            activity.putPref("retry", "1");
            new PurchaseDialog(activity, list);
        }

        // The helper is disconnected and set to null on every path, whatever the list held.
        if (activity.checkPurchases != null)
            activity.checkPurchases.disconnect();
        activity.checkPurchases = null;

        activity.freiscen();

        // With an empty list, a board still loading shows the warte status instead. Otherwise
        // DDD_Thailand starts with values set to the argument as text, e.g. 2 becomes "2".
        if (list != null)
            if (list.size() == 0) {
                if (activity.loading == true)
                    (new StatusDialog()).showStatus(activity, "warte", R.style.AlertConfirm);
                else
                    activity.startActivity(new Intent(activity.getBaseContext(), DDD_Thailand.class).putExtra("values", Integer.toString(argument)));
            }
    }

    /**
     * Static wrapper so the anonymous touch listener can reach the private native getCopies.
     */
    public static String[] copiesOf(MainActivity activity) {
        return activity.getCopies();
    }

    /**
     * Reads from default shared preferences and returns an empty string for a missing key, which
     * is why callers test with equals("").
     */
    public final String getPref(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, "");
    }

    /**
     * commit writes synchronously, so a getPref right after sees the new value; on the UI thread
     * it waits for the write.
     */
    public final void putPref(String key, String value)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
