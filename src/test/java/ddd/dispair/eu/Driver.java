package ddd.dispair.eu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user and the device would: starts MainActivity, starts the activities the
 * app asks for, taps the screen, clicks and types into the views shown, and lets queued work run.
 */
public class Driver {
    public final List<Activity> stack = new ArrayList<>();
    /** The intents for other apps (links, the permission request) the app started, oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    public Driver() {
        backend.Backend.start();
        // Each test is a fresh process: the engine's scene and the purchase lists start empty.
        my3d.My3D.setElements("", (short) 1);
        ddd.dispair.eu.billing.CheckPurchases.skuDetails = null;
        ddd.dispair.eu.billing.CheckPurchases.purchases = null;
        ddd.dispair.eu.billing.CheckPurchases.subscriptions = null;
        ddd.dispair.eu.billing.CheckPurchases.cloudRows.clear();
        // the device id is read again from the app's files: a new one in each test
        alerts.DeviceRegistrar.instid = null;
        com.android.billingclient.api.a_2.owned.clear();
        // the database helper singleton would still point at the last test's files
        app.database.AppDatabase.instance = null;
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
    }

    /** Runs steps on a device set to Arabic-Indic digits, then sets the digits back. */
    public static void withArabicIndicDigits(Runnable steps) {
        Locale.setDefault(Locale.forLanguageTag("en-US-u-nu-arab"));
        try {
            steps.run();
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper and the background work the app started, then follows activity changes. */
    public void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(40);
            // the app's server requests run one after another on the AsyncTask executor: wait for them
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            // an intent without a component (a link, the permission request) is the host's: recorded only
            if (next != null && next.getComponent() == null) outside.add(next);
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.add(Robolectric.buildActivity(type, next).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (stack.size() > 1 && top().isFinishing()) stack.remove(stack.size() - 1);
        }
    }

    /** A finger down and up at screen point x, y on the top activity. */
    public void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            top().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** The dialogs on screen, oldest first. */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(d);
        return shown;
    }

    /** The window a user sees on top: the newest dialog, else the top activity. */
    public View screen() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? top().getWindow().getDecorView() : shown.get(shown.size() - 1).getWindow().getDecorView();
    }

    /** Clicks the first shown view whose text is label. */
    public void click(String label) {
        View view = find(screen(), label);
        if (view == null) throw new AssertionError("no view shows " + label + " in " + texts());
        view.performClick();
        settle();
    }

    /** Types value into the field with the resource id name. */
    public void type(String idName, String value) {
        int id = top().getResources().getIdentifier(idName, "id", "ddd.dispair.eu");
        EditText field = screen().findViewById(id);
        field.setText(value);
        settle();
    }

    /** The texts of the window on top, in view order. */
    public List<String> texts() {
        return textsOf(screen());
    }

    public static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** Closes every dialog, as pressing its button would. */
    public void dismissAll() {
        for (Dialog d : dialogs()) d.dismiss();
        settle();
    }

    /** Closes the dialog on top, as its OK button would. */
    public void closeTop() {
        List<Dialog> shown = dialogs();
        shown.get(shown.size() - 1).dismiss();
        settle();
    }

    /** The texts of the dialog on top, joined by "|"; the dialog is then closed. */
    public String popup() {
        String texts = String.join("|", texts());
        closeTop();
        return texts;
    }

    /** The texts of all dialogs shown, oldest first, each dialog's followed by "|". */
    public String allTexts() {
        StringBuilder texts = new StringBuilder();
        for (Dialog d : dialogs()) texts.append(textsOf(d.getWindow().getDecorView())).append('|');
        return texts.toString();
    }

    /** The text of the view with that id in the window on top. */
    public String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Types value into that field. */
    public void put(View field, String value) {
        ((EditText) field).setText(value);
        settle();
    }

    /** Clicks the view with the resource id name in the window on top. */
    public void clickId(String idName) {
        screen().findViewById(top().getResources().getIdentifier(idName, "id", "ddd.dispair.eu")).performClick();
        settle();
    }

    /** The app's preference under key, "" when unset. */
    public String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(top()).getString(key, "");
    }

    /**
     * Fills the shown ObjectDialog for a box named name at x, y, z with all three sizes edge and no
     * parent, presses insert, closes the "repeat" status and presses insert again.
     */
    public void insertBox(String name, String x, String y, String z, String edge) {
        type("body", name);
        type("ixs", x);
        type("yps", y);
        type("zet", z);
        type("dix", edge);
        type("dyp", edge);
        type("dzt", edge);
        type("self", "0");
        pressTwice(top().getString(R.string.insert));
    }

    /** Clicks the button labelled label, closes the "repeat" status it shows and clicks it again. */
    public void pressTwice(String label) {
        click(label);
        closeTop();
        click(label);
    }

    /**
     * On a 100 × 160 screen, from the main board's top-right cell onto the 3D screen, inserting one box
     * per name with ObjectDialog: all three sizes edge, the first at x, each next one step further right.
     */
    public DDD_Thailand boxes(int x, int step, String edge, String... names) {
        dismissAll();
        for (int i = 0; i < names.length; i++) {
            // main board top-right cell, then the 3D screen's top-right cell
            tap(90, 10);
            insertBox(names[i], String.valueOf(x + step * i), "100", "80", edge);
        }
        // a tap on the middle redraws
        tap(50, 80);
        return (DDD_Thailand) top();
    }

    /** The faces drawn: the sections of a vector() list up to its end mark. */
    public static int faces(int[] vector) {
        int n = 0;
        for (int i = 0; i < vector.length && vector[i] > 0; i += 6 + 2 * vector[i]) n++;
        return n;
    }

    /** Saves what the screen shows: the top activity with its dialogs drawn over it. */
    public void save(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View view = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
