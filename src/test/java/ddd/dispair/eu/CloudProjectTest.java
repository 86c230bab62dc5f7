package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alerts.DeviceRegistrar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import ddd.dispair.eu.billing.CheckPurchases;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16 to J20: cloud projects through ProjectDialog and BodiesSave against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudProjectTest {
    private Driver driver;
    private final String mail = "user" + System.nanoTime() + "@mail.example";

    @Test
    public void saveShowsCreatedThenChangedAndUnlocks() {
        startWithBoxAndConsent();
        openProjects();
        fill("House", "r1", "w1");
        press("Save", R.string.unlocked);
        assertTrue(statuses().toString(), statuses().contains(text(R.string.created)));
        openProjects();
        press("Save", R.string.unlocked);
        assertTrue(statuses().toString(), statuses().contains(text(R.string.changed)));
    }

    @Test
    public void readDrawsTheSavedBodyAgainAfterARestart() {
        startWithBoxAndConsent();
        openProjects();
        fill("Tower", "r2", "w2");
        press("Save", R.string.unlocked);
        restart();
        // the new process has an empty scene: nothing is drawn
        DDD_Thailand screen = redraw();
        assertEquals(0, screen.vertexIndices.length);
        // the project dialog opens with the fields kept from the save
        openProjects();
        press("Read", R.string.unlocked);
        screen = redraw();
        // the box's six faces, each a section of four corners
        assertEquals(6, sections(screen.vertexIndices, 4));
    }

    @Test
    public void listShowsTheMailsProjectsAndATapFillsTheForm() {
        startWithBoxAndConsent();
        openProjects();
        fill("Shed", "r3", "w3");
        press("Save", R.string.unlocked);
        String saved = text(R.string.bytes, String.format("%,d", my3d.My3D.get_memory()));
        // after a restart the scene is empty; the list still knows the project and the size stored
        restart();
        assertEquals(text(R.string.bytes, "0"), field(R.id.size));
        type("name", "");
        click("List");
        waitFor(() -> rows().size() > 0);
        assertEquals(List.of("Shed"), rows());
        click("Shed");
        assertEquals("Shed", field(R.id.name));
        assertEquals(saved, field(R.id.size));
    }

    @Test
    public void awayDeletesTheProjectSoNeitherListNorReadFindIt() {
        startWithBoxAndConsent();
        openProjects();
        fill("Barn", "r4", "w4");
        press("Save", R.string.unlocked);
        openProjects();
        press("Delete", R.string.delete);
        // a later list shows no row, only that the project was deleted
        openProjects();
        click("List");
        waitFor(() -> statuses().contains(text(R.string.delete)));
        assertEquals(List.of(), rows());
        // reading it is refused the same way
        press("Read", R.string.delete);
    }

    @Test
    public void freeUnlocksAProjectTheServerReportsLocked() {
        startWithBoxAndConsent();
        openProjects();
        fill("Mill", "r5", "w5");
        press("Save", R.string.unlocked);
        // the connection drops while a read is under way: its unlock is never sent
        openProjects();
        click("Read");
        closeStatuses();
        ConnectivityManager network = (ConnectivityManager) driver.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        projectView().findViewById(R.id.lese).performClick();
        shadowOf(network).setActiveNetworkInfo(null);
        waitFor(() -> statuses().contains(text(R.string.online)));
        shadowOf(network).setActiveNetworkInfo(online);
        // after a restart the server reports the project locked, and the form offers free
        restart();
        press("Read", R.string.locked);
        openProjects();
        assertEquals(View.VISIBLE, projectView().findViewById(R.id.free).getVisibility());
        press("Free", R.string.unlocked);
        // read again: no longer locked
        openProjects();
        press("Read", R.string.unlocked);
        assertFalse(statuses().toString(), statuses().contains(text(R.string.locked)));
    }

    @Test
    public void readWithAWrongPasswordShowsWrread() {
        startWithBoxAndConsent();
        openProjects();
        // an & in a password stays part of it
        fill("Hut", "r6&x", "w6");
        press("Save", R.string.unlocked);
        openProjects();
        type("read", "r6&y");
        press("Read", R.string.wrread);
    }

    @Test
    public void harmlessMistakesShowTheirMessageAndKeepTheForm() {
        start();
        tapMain(10, 10);
        fill("", "r7", "w7");
        click("Read");
        assertTrue(statuses().toString(), statuses().contains(text(R.string.noname)));
        fill("Cabin", "r7", "w7");
        type("mail", "no-mail");
        click("Read");
        assertTrue(statuses().toString(), statuses().contains(text(R.string.wrmail)));
        type("mail", mail);
        click("Read");
        assertTrue(statuses().toString(), statuses().contains(text(R.string.repeat)));
        assertTrue(projectView().findViewById(R.id.lese).isShown());
    }

    @Test
    public void purchaseCheckOpensPurchaseDialogForADueDevice() {
        start();
        tapMain(10, 10);
        driver.dismissAll();
        // the device was first seen 30 days ago; switching storage to device and back to cloud asks the cloud again
        String aid = DeviceRegistrar.getDeviceId(driver.top());
        String old = LocalDateTime.now().minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        backend.Backend.firstSeen.put(aid, old);
        DDD_Thailand screen = (DDD_Thailand) driver.top();
        driver.tap(10, screen.halfHeight * 3 / 8);
        clickId("local");
        clickId("cloud");
        waitFor(() -> CheckPurchases.cloudRows.get(0).get(2).equals(old));
        driver.dismissAll();
        openProjects();
        click("List");
        assertEquals("1", driver.pref("retry"));
        assertEquals(null, projectView());
        assertTrue(driver.dialogs().stream().anyMatch(d -> d.findViewById(R.id.prices_grid) != null));
    }

    @Test
    public void purchaseCheckWithoutCloudAnswerShowsFailed() {
        start();
        // Android brings the 3D screen back in a new process, before the cloud has answered it
        CheckPurchases.cloudRows.clear();
        driver.stack.add(Robolectric.buildActivity(DDD_Thailand.class,
            new Intent(driver.top(), DDD_Thailand.class).putExtra("values", "0")).setup().get());
        driver.settle();
        click("List");
        assertTrue(statuses().toString(), statuses().contains(text(R.string.failed)));
        assertEquals(null, projectView());
    }

    /** Starts the app with a Google account on the device and waits for the cloud's answer. */
    private void start() {
        driver = new Driver();
        shadowOf(AccountManager.get(driver.top())).addAccount(new Account(mail, "com.google"));
        String aid = DeviceRegistrar.getDeviceId(driver.top());
        waitFor(() -> CheckPurchases.cloudRows.size() > 0 && CheckPurchases.cloudRows.get(0).get(0).equals(aid));
        driver.dismissAll();
    }

    /** Starts the app, inserts a box through ObjectDialog and gives consent in BasicsDialog. */
    private void startWithBoxAndConsent() {
        start();
        // main board top-right cell: the 3D screen with ObjectDialog
        tapMain(driver.top().getResources().getDisplayMetrics().widthPixels - 10, 10);
        click("kb0");
        driver.insertBox("Box", "160", "100", "235", "100");
        DDD_Thailand screen = (DDD_Thailand) driver.top();
        driver.tap(10, screen.halfHeight * 3 / 8);
        clickId("check"); clickId("claro"); clickId("playid"); clickId("okay");
        // the user allows contacts access when asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        driver.dismissAll();
    }

    /** Another process: the engine's scene is empty, the preferences and the server keep their state. */
    private void restart() {
        driver.dismissAll();
        start();
        tapMain(10, 10);
    }

    /** Main board top-left cell, y in board coordinates. */
    private void tapMain(float x, float y) {
        driver.tap(x, y + Integer.parseInt(driver.pref("delta")));
    }

    /** 3D screen top-left cell: ProjectDialog. */
    private void openProjects() {
        driver.dismissAll();
        driver.tap(10, 10);
    }

    /** A tap in the middle of the 3D screen redraws it. */
    private DDD_Thailand redraw() {
        closeStatuses();
        DDD_Thailand screen = (DDD_Thailand) driver.top();
        driver.tap(screen.halfWidth + 10, screen.halfHeight);
        return screen;
    }

    private void fill(String name, String read, String writ) {
        type("name", name);
        type("mail", mail);
        type("read", read);
        type("writ", writ);
    }

    private void click(String label) {
        closeStatuses();
        driver.click(label);
    }

    private void type(String idName, String value) {
        closeStatuses();
        driver.type(idName, value);
    }

    /** Two presses of a ProjectDialog button, then waits for the status expected at the end. */
    private void press(String label, int expected) {
        click(label);
        assertTrue(statuses().toString(), statuses().contains(text(R.string.repeat)));
        click(label);
        waitFor(() -> statuses().contains(text(expected)));
    }

    /** Settles until done, giving the server real time to answer. */
    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            driver.settle();
        }
        assertTrue(statuses().toString(), done.getAsBoolean());
    }

    /** The ProjectDialog's window, null when it is not shown. */
    private View projectView() {
        for (Dialog d : driver.dialogs()) if (d.findViewById(R.id.project_grid) != null) return d.getWindow().getDecorView();
        return null;
    }

    private String field(int id) {
        return ((TextView) projectView().findViewById(id)).getText().toString();
    }

    /** The project rows listed after the grid's twelve fixed children. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        GridLayout grid = projectView().findViewById(R.id.project_grid);
        for (int i = 12; i < grid.getChildCount(); i++) out.add(((TextView) grid.getChildAt(i)).getText().toString());
        return out;
    }

    /** The texts of the status dialogs shown. */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Dialog d : driver.dialogs()) if (d instanceof AlertDialog) out.addAll(Driver.textsOf(d.getWindow().getDecorView()));
        return out;
    }

    /** Closes the status dialogs, as a tap beside them does. */
    private void closeStatuses() {
        for (Dialog d : driver.dialogs()) if (d instanceof AlertDialog) d.cancel();
        driver.settle();
    }

    private void clickId(String idName) {
        closeStatuses();
        driver.clickId(idName);
    }

    private String text(int id, Object... args) {
        return driver.top().getString(id, args);
    }

    /** Counts the drawn sections of n corners in vector()'s [n, material, a, r, g, b, x1, y1 …] list. */
    private static int sections(int[] v, int n) {
        int count = 0;
        for (int i = 0; i < v.length && v[i] > 0; i += 6 + 2 * v[i]) if (v[i] == n) count++;
        return count;
    }
}
