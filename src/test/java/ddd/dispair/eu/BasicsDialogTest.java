/*
 * Robolectric tests that drive MainActivity and the 3D screen through Driver. They open the basics
 * dialog by tapping a board cell, tick its boxes, press its buttons and answer the accounts and
 * contacts permission request with code 6. They then check the stored preferences, the device
 * record the server returns, the browser intents and the notice dialogs. The private helpers
 * settle pending work after each click and answer, so sent requests are done before the asserts
 * read their results.
 */
package ddd.dispair.eu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alerts.DeviceRegistrar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ddd.dispair.eu.billing.CheckPurchases;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 to J9: BasicsDialog's storage, consent, removal, links and notices, and the permission answer. */
@RunWith(RobolectricTestRunner.class)
public class BasicsDialogTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own app and takes main
     * from the activity on top.
     */
    private final Driver driver = new Driver();
    private final MainActivity main = (MainActivity) driver.top();

    @Test
    public void permissionAnswerStoresAccountAndSendsConsentInOrder() throws Exception {
        driver.dismissAll();
        openBasics();
        tick(R.string.basics_accept);
        tick(R.string.basics_account);
        click(R.string.okay);
        // playid without contacts access asks for accounts and contacts with code 6
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        // The account is added before the answer because the answer handler reads the device's
        // accounts; without one it ends in the denied notice, as the 3D screen test shows.
        addAccount("j5.main@gmail.com");
        answer(main, true);
        assertEquals("j5.main@gmail.com", driver.pref("GPUID"));
        assertEquals("1", driver.pref("consent"));
        // the server holds policy = accept 1, playID 1, geraet = device 0 and the account
        String[] record = device();
        assertEquals("j5.main@gmail.com", record[4]);
        assertEquals("1", record[6]);
        assertEquals("1", record[7]);
        assertEquals("0", record[8]);
    }

    @Test
    public void permissionAnswerOnThe3DScreen() throws Exception {
        DDD_Thailand screen = open3DScreen();
        // Taps the basics cell on the 3D screen; open3DScreen has already closed its dialogs.
        driver.tap(5, screen.halfHeight / 3);
        tick(R.string.basics_account);
        click(R.string.okay);
        assertEquals(6, shadowOf(screen).getLastRequestedPermission().requestCode);
        // granted, but no Google account on the device
        answer(screen, true);
        // A grant without a Google account still shows the denied notice and keeps consent at 0;
        // the second answer, after an account is added, succeeds.
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.denied)));
        assertEquals("0", driver.pref("consent"));
        driver.dismissAll();
        addAccount("j5.screen@gmail.com");
        answer(screen, true);
        assertEquals("j5.screen@gmail.com", driver.pref("GPUID"));
        assertEquals("1", driver.pref("consent"));
        assertEquals("j5.screen@gmail.com", device()[4]);
    }

    @Test
    public void refusedPermissionShowsDenied() throws Exception {
        driver.dismissAll();
        openBasics();
        tick(R.string.basics_account);
        click(R.string.okay);
        addAccount("j5.refused@gmail.com");
        // The refusal reports PERMISSION_DENIED for both permissions and grants nothing, though an
        // account now exists.
        answer(main, false);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.denied)));
        assertEquals("0", driver.pref("consent"));
        // Index 7, playID, stays 0 on the server after the refusal.
        assertEquals("0", device()[7]);
    }

    @Test
    public void storageRadiosStoreTheChoiceAndCloudShowsTheAccount() throws Exception {
        consentWithAccount("j6.storage@gmail.com");
        // 2500000 bytes are stored for the account, which the cloud check later shows as 2.50.
        storeProject("j6.storage@gmail.com", "J6 storage", 2500000);
        driver.dismissAll();
        openBasics();
        click(R.string.local);
        assertEquals("local", driver.pref("storage"));
        // local storage hides the account consent
        assertFalse(driver.texts().contains(main.getString(R.string.basics_account)));
        assertFalse(driver.texts().contains(main.getString(R.string.basics_consent)));
        driver.dismissAll();
        openBasics();
        click(R.string.cloudes);
        assertEquals("cloud", driver.pref("storage"));
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.basics_account)));
        // the switch from local ran the cloud check: one device, one project of 2.5 MB
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.numbers, "1", 1, "2.50")));
    }

    @Test
    public void liposShowsLightsAsPointsOnThe3DScreen() throws Exception {
        // Loads one element into the engine before the 3D screen opens, so the taps below have
        // something to draw.
        my3d.My3D.setElements("@1@1@Lamp@8@16777215@" + main.halfWidth + "@0@" + main.halfHeight + "@0@0@0@0@0@0@0@0@0@1@<br>", (short) 1);
        DDD_Thailand screen = open3DScreen();
        // A step before lipos is set must give draw data with no point record.
        driver.tap(screen.halfWidth, screen.halfHeight * 0.6f);
        assertFalse(drawsPoint(DDD_Thailand.glView.drawData));
        driver.tap(5, screen.halfHeight / 3);
        click(R.string.basics_lipos);
        assertEquals("1", driver.pref("lipos"));
        // the next step draws the light as a single point
        driver.tap(screen.halfWidth, screen.halfHeight * 0.6f);
        // Same tap as before; only the lipos pref has changed, so the point record comes from it.
        assertTrue(drawsPoint(DDD_Thailand.glView.drawData));
    }

    @Test
    public void consentBoxesShowOkayAndOkaySendsTheConsent() throws Exception {
        driver.dismissAll();
        openBasics();
        // Okay stays hidden until a consent box is ticked.
        assertFalse(driver.texts().contains(main.getString(R.string.okay)));
        click(R.string.basics_accept);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.agreed)));
        // closeTop dismisses the agreed notice so that the basics dialog's own texts are visible
        // again.
        driver.closeTop();
        assertTrue(driver.texts().contains(main.getString(R.string.okay)));
        tick(R.string.basics_device);
        click(R.string.okay);
        assertEquals("1", driver.pref("accept"));
        assertEquals("1", driver.pref("device"));
        // Consent stays 0 because the account box was never ticked, which is also why no
        // permission request is made.
        assertEquals("0", driver.pref("consent"));
        // ConsentLoader mode 2 registered policy and geraet with the device's name, no account
        String[] record = device();
        assertEquals("1", record[6]);
        assertEquals("0", record[7]);
        assertEquals("1", record[8]);
        // Index 10 holds the device's name and must be filled, not the text null.
        assertFalse(record[10].equals("null"));
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void removeSendsModeOneThenOkRemovesTheAccountData() throws Exception {
        consentWithAccount("j8.remove@gmail.com");
        storeProject("j8.remove@gmail.com", "J8 remove", 1000);
        driver.dismissAll();
        openBasics();
        // Remove first shows the entfernt notice; closing it and pressing okay sends mode 1.
        click(R.string.basics_remove);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.entfernt)));
        driver.closeTop();
        click(R.string.okay);
        // mode 1 counts: no other device, one project, no bodies
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.erfolga, 0, "", 1, "", 0, "") + main.getString(R.string.erfolgo)));
        // The second okay confirms: the remove pref is cleared, consent falls back to 0 and the
        // server's gpuID becomes empty.
        click(R.string.okay);
        assertEquals("", driver.pref("remove"));
        assertEquals("0", driver.pref("consent"));
        assertEquals("", device()[4]);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.erfolgp)));
    }

    @Test
    public void linksStartTheBrowserAndStopATrace() throws Exception {
        driver.dismissAll();
        // Each entry pairs a link's label with the exact URL that the browser intent must carry.
        String[][] links = {
            {main.getString(R.string.basics_manual), "https://www.manual-host.example/3D/handbuch.php?local=U&schutz=ACCESS_KEY_PLACEHOLDER"},
            {main.getString(R.string.basics_tutorial), "https://www.manual-host.example/3D/tutorium.php?local=U&schutz=ACCESS_KEY_PLACEHOLDER"},
            {main.getString(R.string.basics_online), "https://www.manual-host.example/3D/Privacy%20Policy.php?local=e&schutz=ACCESS_KEY_PLACEHOLDER"}};
        // The trace pref is set to 1 before each link, since following a link stops the trace and
        // leaves only the stopped notice.
        for (String[] link : links) {
            // a trace runs
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("trayce", "1").commit();
            openBasics();
            driver.click(link[0]);
            // driver.outside collects the intents that leave the app; the last one comes from this
            // click.
            Intent browser = driver.outside.get(driver.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getDataString());
            assertEquals(main.getString(R.string.stopped), String.join("", driver.texts()));
            driver.dismissAll();
        }
    }

    @Test
    public void pricesAndNoticesShowTheirDialogs() throws Exception {
        driver.dismissAll();
        openBasics();
        click(R.string.abos);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.preise)));
        driver.dismissAll();
        openBasics();
        click(R.string.privacy);
        assertTrue(driver.allTexts(), driver.allTexts().contains("What this app stores"));
        driver.dismissAll();
        // the product list is complete: the full price list
        openBasics();
        click(R.string.prices);
        // With a full product list, the basics dialog's SKU dialog is shown instead of a notice.
        assertTrue(main.basicsDialog.skuDialog.dialog.isShowing());
        driver.dismissAll();
        // while the product list is incomplete: the notice
        openBasics();
        // A null skuDetails makes the product list count as incomplete.
        CheckPurchases.skuDetails = null;
        click(R.string.prices);
        assertTrue(driver.allTexts(), driver.allTexts().contains("The price list is not loaded yet."));
    }

    /** Taps the main board's second left cell. */
    private void openBasics() {
        // x = 5 hits the left column.
        driver.tap(5, main.halfHeight / 3);
    }

    /** Ticks a consent box and closes the "agreed" notice it shows. */
    private void tick(int label) throws Exception {
        click(label);
        driver.closeTop();
    }

    /** The bodies cell: runCheck starts the 3D screen, whose ObjectDialog is closed. */
    private DDD_Thailand open3DScreen() {
        // dismissAll runs twice: first so that the tap reaches the board, then to close what the
        // started 3D screen shows.
        driver.dismissAll();
        driver.tap(main.width - 5, 5);
        driver.dismissAll();
        return (DDD_Thailand) driver.top();
    }

    /** The device consents to sharing its Google account mail, as J5 grants it. */
    private void consentWithAccount(String mail) throws Exception {
        driver.dismissAll();
        openBasics();
        tick(R.string.basics_accept);
        tick(R.string.basics_account);
        click(R.string.okay);
        addAccount(mail);
        answer(main, true);
    }

    /** Saves a project of that size for the account on the project server. */
    private static void storeProject(String mail, String name, int size) throws Exception {
        // Spaces in the name become %20 in the query; the stream is opened only so that the
        // request is sent, then closed.
        new URL("https://www.projects.example/project.php?mode=2&email=" + mail + "&project=" + name.replace(" ", "%20")
                + "&read=r&save=s&size=" + size + "&open=0&GPUID=" + mail).openStream().close();
    }

    private static boolean drawsPoint(int[] data) {
        // Walks records of count*2+6 ints, with the count at data[i]; a zero or negative count
        // ends the walk. A record whose count is 1 and next value is 3 is the point, and with
        // count 1 the next record starts 8 ints later.
        for (int i = 0; i < data.length && data[i] > 0; i += data[i] * 2 + 6)
            if (data[i] == 1 && data[i + 1] == 3) return true;
        return false;
    }

    /** Clicks the view with that text and waits for the requests it sends. */
    private void click(int label) throws Exception {
        driver.click(main.getString(label));
        driver.settle();
    }

    private void addAccount(String mail) {
        shadowOf(AccountManager.get(main)).addAccount(new Account(mail, "com.google"));
    }

    /** The user's answer to the request with code 6 on activity. */
    private void answer(Activity activity, boolean granted) throws Exception {
        String[] asked = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
        // Granting goes through the application's shadow so later permission checks see it; a
        // refusal grants nothing.
        if (granted) shadowOf(main.getApplication()).grantPermissions(asked);
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Calls the handler directly with code 6, the code both screens use for this request, and
        // one result for both permissions.
        activity.onRequestPermissionsResult(6, asked, new int[]{result, result});
        driver.settle();
    }

    /** The server's record of this device: 4 gpuID, 6 policy, 7 playID, 8 geraet, 9 removal entry. */
    private String[] device() throws Exception {
        // Settles first so the requests sent by the last action reach the server before its record
        // is read.
        driver.settle();
        // Mode 1 returns this device's record, looked up by the id that DeviceRegistrar gives for
        // main.
        URL url = new URL("https://www.app-backend.example/3D4UIDneu.php?schutz=&mode=1&AID=" + DeviceRegistrar.getDeviceId(main));
        try (InputStream in = url.openStream()) {
            // Limit -1 keeps trailing empty fields, so every index the tests read exists even when
            // its value is empty.
            return new String(in.readAllBytes(), UTF_8).split("@#€", -1);
        }
    }
}
