/*
 * An activity that hosts a BoardView and drives a scene held in the native library. onCreate caps
 * the font scale, resets preference flags, sets the initial native scene values, wires up touch
 * and pinch input, and may open one dialog chosen by the "values" intent extra. refreshView and
 * onResume both recompute the scene through a fixed order of native calls and pass the vector()
 * result to the view. Default shared preferences hold state shared with the dialogs and other
 * classes, such as "stopped", "select", "trayce" and "trshow". The static wrappers at the end
 * expose private native methods to other classes.
 */
package ddd.dispair.eu;

import alerts.ConsentLoader;
import alerts.DeviceRegistrar;
import alerts.BoardView;
import alerts.PollTask;
import alerts.StatusDialog;
import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import base.BaseActivity;


import java.util.Locale;

public class DDD_Thailand extends BaseActivity {
    /**
     * Static, so refreshView can reach it without an instance. Each new activity replaces it in
     * onCreate.
     */
    public static BoardView glView;
    public ProjectDialog projectDialog = null;
    public LocalDialog localDialog = null;
    public BasicsDialog basicsDialog = null;
    public ObjectDialog objectDialog = null;
    public CopiesDialog copiesDialog = null;
    public RotationDialog rotationDialog = null;
    public SelectDialog selectDialog = null;
    public TraycingDialog traycingDialog = null;
    /**
     * These native calls run while the instance is built. The static block has already loaded the
     * library during class initialisation, so the calls are valid here.
     */
    public final short width = breite(), height = hoehe(), halfWidth = brhalb(), halfHeight = hohalb();
    /**
     * Steps applied by refreshView: zoomStep is added to faktor, and the other three go to turn_u,
     * turn_w and augen. selectState becomes 2 when the "select" preference is "2".
     */
    public short zoomStep = 1, turnUStep = 1, turnWStep = 1, augenStep = 1, selectState = 0;
    public int[] vertexIndices;
    public String[] names;
    public ScaleGestureDetector scaleDetector;
    public DisplayMetrics displayMetrics = null; public Configuration configuration = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A font scale above 0.8 is cut to 0.8, so 1.15 becomes 0.8 while 0.7 is left as it is.
        // onResume repeats the same cap.
        configuration = getResources().getConfiguration();
        float fontScale = configuration.fontScale;
        displayMetrics = getResources().getDisplayMetrics();
        if (fontScale > 0.8f) {
            configuration.fontScale = 0.8f;
            configuration.setTo(configuration);
            getResources().updateConfiguration(configuration, displayMetrics);
        }
        // "stopped" is "0" while the activity runs; onStop and onDestroy set it to "1".
        putPref("stopped","0");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ddd);
        // The lock, selection, free, trace and show flags start cleared on each creation.
        putPref("lock", "unlocked");
        selectState = 0;
        putPref("select","0");
        putPref("free","0");
        putPref("trayce","0");
        putPref("trshow","0");
        if (getPref("lipos").equals("1")) setlipos(true); else setlipos(false);
        glView = new BoardView(this, (short) 0, (short) 0);
        glView.setBackgroundColor(Color.WHITE);
        // An unset background defaults to "grund". Any value other than "grund" or "hinter" gives
        // the pale background, and refreshView makes the same choice.
        if(getPref("back").equals("")) putPref("back", "grund");
        if(getPref("back").equals("grund")) glView.setBackground(getResources().getDrawable(R.drawable.frontx));
        else if(getPref("back").equals("hinter")) glView.setBackground(getResources().getDrawable(R.drawable.backgroundgray));
        else glView.setBackground(getResources().getDrawable(R.drawable.backgroundpale));
        ((RelativeLayout)findViewById(R.id.ddd_layout)).addView(glView);

        // Hidden at start. Its id lets other code find it through R.id.progressBar.
        final ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
        progressBar.setId(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout)findViewById(R.id.ddd_layout)).addView(progressBar,params);

        // The native scene state is set here, before the first refresh reads it, and faktor starts
        // at 0.
        riss(1);
        eyes(halfWidth, -4000.0, halfHeight);
        axes(0.0, 0.0, 0.0);
        licht(0.0, 0.0, 0.0, -10, -30.0, 20.0);
        faktor(0);
        // Created once and shared with the touch listener below.
        PollTask pullTask = new PollTask(this);

        glView.setOnTouchListener(new TrayTouchListener(this, pullTask));

        // store the Google account name as GPUID when contacts access is granted
        if(checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            // Only the first Google account is stored.
            if(accounts.length > 0) putPref("GPUID", accounts[0].name);
        } else {
            // Without the permission, "consent" falls back to "0" and "remove" is cleared.
            putPref("consent", "0");
            putPref("remove", "");
        }

        // The "accept", "device" and "consent" preferences are parsed as shorts here, so they must
        // hold numeric text at this point.
        new ConsentLoader(this, (short) 2, DeviceRegistrar.getDeviceId(this), Locale.getDefault().getDisplayLanguage(), Short.parseShort(getPref("accept")), Short.parseShort(getPref("device")), Short.parseShort(getPref("consent")));

        if (getIntent().getExtras() == null) return;
        // The "values" extra picks one dialog. "0" opens the project dialog when storage is
        // "cloud" and the local dialog otherwise. "1" opens the object dialog. "2" opens the
        // copies dialog, filled from the native getCopies.
        if(getIntent().getExtras().getString("values").equals("0") && projectDialog == null) {
            if (getPref("storage").equals("cloud")) projectDialog = new ProjectDialog(this);
            else localDialog = new LocalDialog(this);
        }
        if(getIntent().getExtras().getString("values").equals("1") && objectDialog == null) {
            objectDialog = new ObjectDialog(this);
        }
        if(getIntent().getExtras().getString("values").equals("2") && copiesDialog == null) {
            copiesDialog = new CopiesDialog(this, getCopies());
        }

        // lastDistance is set when the gesture begins and again after each applied step, so each
        // event compares against the span of the last step. The span is squared, so a ratio of 4
        // means the span doubled. For example, 100 to 200 px gives 40000/10000 = 4, which is one
        // augen step.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private double lastDistance = 0.0;
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // All steps are reset, so the refreshView below adds 0 to faktor and applies only
                // the augen step.
                augenStep = turnWStep = turnUStep = zoomStep = 0;
                int ratio = 0;
                double distance = ((double) detector.getCurrentSpanX())*((double) detector.getCurrentSpanX()) + ((double) detector.getCurrentSpanY()) * ((double) detector.getCurrentSpanY());
                // Equal spans leave both ratio and augenStep at 0, so nothing turns.
                if(distance > lastDistance) {
                    ratio = (int) (distance/lastDistance);
                    augenStep = 1;
                } else if(distance < lastDistance) {
                    ratio = (int) (lastDistance/distance);
                    augenStep = -1;
                }
                // Besides the turns made here, refreshView calls augen once more with augenStep. A
                // ratio of 9 gives 2 turns, so augen is called three times in all. A ratio of 3
                // gives no turns here and leaves lastDistance unchanged, so the span keeps being
                // measured against the old value.
                int turns = ratio / 4;
                for(int i=0; i<turns; i++) {
                    augen(augenStep);
                }
                if(turns > 0) lastDistance = distance;
                refreshView(DDD_Thailand.this);
                return true;
            }
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastDistance = ((double) detector.getCurrentSpanX())*((double) detector.getCurrentSpanX()) + ((double) detector.getCurrentSpanY()) * ((double) detector.getCurrentSpanY());
                return true;
            }
        });
    }

    /**
     * Recomputes the scene. faktor restarts at 0 when "loaded" is "nix" and otherwise grows by
     * zoomStep, so 5 plus 1 gives 6. Writing "old" afterwards means the reset happens only on the
     * first refresh after "nix" is stored. The rotation steps, then thai, einzel, ergebnis and
     * noveks run in this order before vector() is read and handed to the view together with
     * hoehe().
     */
    static public void refreshView(DDD_Thailand main) {
        if (main.getPref("back").equals("grund")) glView.setBackground(main.getResources().getDrawable(R.drawable.frontx));
        else if (main.getPref("back").equals("hinter")) glView.setBackground(main.getResources().getDrawable(R.drawable.backgroundgray));
        else glView.setBackground(main.getResources().getDrawable(R.drawable.backgroundpale));
        glView.invalidate();
        if(main.getPref("loaded").equals("nix")) main.faktor(0);
        else main.faktor(main.get_faktor() + main.zoomStep);
        main.putPref("loaded","old");
        main.turn_u(main.turnUStep); main.turn_w(main.turnWStep); main.augen(main.augenStep); main.thai(); main.einzel(); main.ergebnis(); main.noveks();
        main.vertexIndices = main.vector();
        glView.setData(main.vertexIndices, main.hoehe());
        // Any other "select" value leaves selectState as it was.
        if (main.getPref("select").equals("2")) main.selectState = 2;
    }

    /**
     * Missing keys read as "", so the equals checks in this class never see null.
     */
    public String getPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, "");
    }
    public void putPref(String key, String value) {
        // save value in preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor putSp = sp.edit();
        putSp.putString(key, value);
        // commit writes synchronously, so other code reading the same preferences sees the value
        // at once.
        putSp.commit();
    }

    static {
        // Runs when the class is initialised, before the field initialisers above call breite,
        // hoehe, brhalb and hohalb.
        System.loadLibrary("My3D");
    }
    /**
     * Implemented in the library loaded above. Other classes reach them through the static
     * wrappers at the end.
     */
    private native void riss(int mode);
    private native short breite();
    private native short hoehe();
    private native short brhalb();
    private native short hohalb();
    private native void eyes(double x, double y, double z);
    private native void axes(double x, double y, double z);
    private native void licht(double x, double y, double z, double xVector, double yVector, double zVector);
    private native void faktor(int wert);
    private native void turn_u(int wert);
    private native void turn_w(int wert);
    private native void augen(int wert);
    private native void thai();
    private native void einzel();
    private native void ergebnis();
    private native void noveks();
    private native boolean setlipos(boolean bool);
    private native int get_faktor();
    private native int[] vector();
    private native String[] getCopies();
    private native String[] getObject();
    private native void select(float x, float y);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each open dialog is released through its own method and its field is cleared. "stopped"
        // is then set to "1", as in onStop.
        if(projectDialog != null) projectDialog.dismissDialog();
        projectDialog = null;
        if(localDialog != null) localDialog.close();
        localDialog = null;
        if(basicsDialog != null) basicsDialog.close();
        basicsDialog = null;
        if(objectDialog != null) objectDialog.resetCells();
        objectDialog = null;
        if(copiesDialog != null) copiesDialog.reset();
        copiesDialog = null;
        if(rotationDialog != null) rotationDialog.reset();
        rotationDialog = null;
        if(selectDialog != null) selectDialog.dismissDialog();
        selectDialog = null;
        if(traycingDialog != null) traycingDialog.close();
        traycingDialog = null;
        putPref("stopped","1");
    }

    @Override
    public void onRequestPermissionsResult(int permissionsCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(permissionsCode, permissions, grantResult);
        short consent = 0;
        // Only request code 6 is handled. For any other code, consent stays 0 and no preference
        // changes.
        switch(permissionsCode) {
            case 6:
                // consent becomes 1 only when the permission is granted and a Google account
                // exists. In every other case "consent" is set to "0", "remove" is cleared and a
                // "denied" status is shown.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    AccountManager accountManager = AccountManager.get(this);
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if(accounts.length > 0) { putPref("GPUID", accounts[0].name); putPref("consent", "1"); consent = 1; }
                    else {
                        putPref("consent", "0"); putPref("remove", "");
                        StatusDialog noAccount = new StatusDialog();
                        noAccount.showStatus(this, "denied", R.style.AlertIssue);
                    }
                } else {
                    putPref("consent", "0"); putPref("remove", "");
                    StatusDialog nwStatus = new StatusDialog();
                    nwStatus.showStatus(this, "denied", R.style.AlertIssue);
                }
                break;
        }
        // A ConsentLoader is created for every result. It uses the consent computed above, not the
        // stored preference.
        new ConsentLoader(DDD_Thailand.this, (short) 2, DeviceRegistrar.getDeviceId(this), Locale.getDefault().getDisplayLanguage(), Short.parseShort(getPref("accept")), Short.parseShort(getPref("device")), consent);
    }

    @Override
    public void onResume() {
        super.onResume();
        putPref("stopped","0");
        // The same font cap as in onCreate. The configuration and metrics are read again only when
        // they are still null.
        if(configuration == null) configuration = getResources().getConfiguration();
        float fontScale = configuration.fontScale;
        if(displayMetrics == null) displayMetrics = getResources().getDisplayMetrics();
        if (fontScale > 0.8f) {
            configuration.fontScale = 0.8f;
            configuration.setTo(configuration);
            getResources().updateConfiguration(configuration, displayMetrics);
        }
        // While "trshow" is "1", the scene is not recomputed on resume.
        if(getPref("trshow").equals("1")) {
            return;
        }
        glView.invalidate();
        // Reapplies faktor at its current value and passes 0 to the turn and augen calls instead
        // of the stored steps, then runs the same fixed call order as refreshView.
        faktor(get_faktor());
        turn_u(0); turn_w(0); augen(0); thai(); einzel(); ergebnis(); noveks();
        vertexIndices = vector();
        glView.setData(vertexIndices, hoehe());
    }

    @Override
    public void onStop() {
        super.onStop();
        // A status dialog is shown on stop only while "trshow" or "trayce" is "1". The flags are
        // read before "stopped" is set, because a running trace clears "trayce" once it sees it.
        if(getPref("trshow").equals("1") || getPref("trayce").equals("1")) {
            StatusDialog redraw = new StatusDialog();
            redraw.showStatus(this, "stopped", R.style.AlertConfirm);
        }
        putPref("stopped","1");
    }

    /**
     * Static wrappers that let other classes reach the private native methods through an instance
     * passed in.
     */
    static public void rotateAugen(DDD_Thailand main, int augenStep) { main.augen(augenStep); }
    static public String[] getCopiesOf(DDD_Thailand main) { return main.getCopies();}
    static public String[] getObjectsOf(DDD_Thailand main) { return main.getObject();}
    static public void selectAt(DDD_Thailand main, float x, float y) { main.select(x,y); }
}
