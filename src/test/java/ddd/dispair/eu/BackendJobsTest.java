package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;

import ddd.dispair.eu.billing.CheckPurchases;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 and J12 against the backend stand-in: the cloud account dialog and the popup records. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    @Test
    public void cloudAccountDialogCountsDevicesAndProjects() throws Exception {
        String mail = "cloud" + System.nanoTime() + "@example.org";
        Driver driver = started();
        MainActivity main = (MainActivity) driver.top();
        driver.dismissAll();
        // Basics: the user shares the account, then allows the access the app asks for
        driver.tap(5, main.halfHeight / 4 + 5);
        View basics = driver.screen();
        basics.findViewById(R.id.playid).performClick();
        basics.findViewById(R.id.okay).performClick();
        driver.settle();
        shadowOf(AccountManager.get(main)).addAccount(new Account(mail, "com.google"));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(6, new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, new int[] {0, 0});
        driver.settle();
        // another device of the account stored a project of 250 kB
        try (InputStream in = new URL("https://www.projects.example/project.php?mode=2&email=" + mail + "&project=Tower&read=r&save=s&size=250000&open=0&GPUID=" + mail).openStream()) {
            in.readAllBytes();
        }
        // the next start shows what the cloud holds for the account
        driver = started();
        main = (MainActivity) driver.top();
        String texts = driver.allTexts();
        assertTrue(texts, texts.contains(main.getString(R.string.cloudes)));
        assertTrue(texts, texts.contains(main.getString(R.string.numbers, "1", 1, "0.25")));
    }

    @Test
    public void popupRecordsShowNotesAndStoreTheirValues() throws Exception {
        Driver driver = started();
        String texts = awaitText(driver, "Thank you for using the app.");
        // the note is shown; version 3.9.2 is not newer than the app's, so it shows nothing
        assertTrue(texts, texts.contains("Thank you for using the app."));
        assertFalse(texts, texts.contains("A newer version"));
        // open: the cloud state and its key are stored and handed to the engine
        assertEquals("open", driver.pref("cloud"));
        assertEquals("open-key", driver.pref("schutz"));
        assertEquals("open-key", engineKey());
        // AIDs and promo only store their messages
        assertEquals("none", driver.pref("siegfried"));
        assertEquals("<p>New sculpture shapes are waiting in the object dialog.</p>", driver.pref("promo"));
    }

    @Test
    public void newerVersionAndLockedCloudShowTheirDialogs() throws Exception {
        String[] version = {"3D4U", "Version", "<p>Version 4.0 is out.</p>", "4.0"};
        String[] patch = {"3D4U", "Version", "<p>Version 3.9.10 is out.</p>", "3.9.10"};
        String[] locked = {"3D4U schutz", "locked", "<p>The cloud is closed for repairs.</p>", "lock-key"};
        backend.Backend.popups.add(version);
        backend.Backend.popups.add(locked);
        backend.Backend.popups.add(patch);
        try {
            Driver driver = started();
            String texts = awaitText(driver, "The cloud is closed for repairs.");
            assertTrue(texts, texts.contains("Version 4.0 is out."));
            assertTrue(texts, texts.contains("Version 3.9.10 is out."));
            assertTrue(texts, texts.contains("The cloud is closed for repairs."));
            assertEquals("locked", driver.pref("cloud"));
            assertEquals("lock-key", driver.pref("schutz"));
            assertEquals("lock-key", engineKey());
        } finally {
            backend.Backend.popups.remove(version);
            backend.Backend.popups.remove(locked);
            backend.Backend.popups.remove(patch);
        }
    }

    /** A started app once the cloud answered and the popup records were handled. */
    private static Driver started() {
        Driver driver = new Driver();
        for (int i = 0; i < 50 && (CheckPurchases.cloudRows.isEmpty() || driver.pref("instid").isEmpty()); i++) driver.settle();
        return driver;
    }

    /** The dialogs' texts once one shows text, or after a while: a late answer of an earlier test may also have set the prefs. */
    private static String awaitText(Driver driver, String text) {
        for (int i = 0; i < 50 && !driver.allTexts().contains(text); i++) driver.settle();
        return driver.allTexts();
    }

    /** The key the engine was given through set_schutz. */
    private static Object engineKey() throws Exception {
        Field schutz = my3d.My3D.class.getDeclaredField("schutz");
        schutz.setAccessible(true);
        return schutz.get(null);
    }
}
