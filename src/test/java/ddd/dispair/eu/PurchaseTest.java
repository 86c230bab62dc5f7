package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alerts.DeviceRegistrar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import ddd.dispair.eu.billing.CheckPurchases;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3 and J10: the purchase check in front of the 3D screen, PurchaseDialog, and the rules of CheckPurchases. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    public void withoutCloudAnswerTheCheckFails() {
        // the device is offline from the start, so the cloud never answered
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Driver driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        driver.dismissAll();
        tapProjects(driver);
        assertTrue(driver.allTexts(), driver.allTexts().contains(main.getString(R.string.failed)));
        assertEquals(1, driver.stack.size());
    }

    @Test
    public void recentDeviceOpensThe3DScreenFromEachRegion() {
        Driver driver = start();
        MainActivity main = (MainActivity) driver.top();
        tapProjects(driver);
        assertEquals("0", opened(driver));
        // bodies: the top-right cell
        driver.tap(main.width - 5, 5);
        assertEquals("1", opened(driver));
        // copies: the cell below it, once the scene holds a body that can be copied
        my3d.My3D.setElements("@1@0@box@0@255@0@0@0@0@0@0@0@0@0@0@0@0@0@<br>", (short) 1);
        driver.tap(main.width - 5, main.halfHeight / 4 + 5);
        assertEquals("2", opened(driver));
    }

    @Test
    public void deviceSeenNineDaysAgoGetsPurchaseCardsAndBuyEndsUnbought() {
        Driver driver = start();
        // the server first saw this device nine days ago; the app starts again
        backend.Backend.firstSeen.put(DeviceRegistrar.getDeviceId(driver.top()), LocalDateTime.now().minusDays(9).format(DATE));
        driver = start();
        MainActivity main = (MainActivity) driver.top();
        tapProjects(driver);
        // no 3D screen, but the card of the one product due, with its buy button
        assertEquals(1, driver.stack.size());
        assertEquals(Arrays.asList("No cloud", "Uses the app without cloud storage, with local projects only.", "1.99 €", main.getString(R.string.kaufen)), driver.texts());
        assertEquals("1", driver.pref("retry"));
        // buying starts the purchase flow, which ends unbought, and closes the dialog
        Dialog dialog = driver.dialogs().get(driver.dialogs().size() - 1);
        driver.click(main.getString(R.string.kaufen));
        assertFalse(dialog.isShowing());
        assertTrue(CheckPurchases.purchases.isEmpty());
    }

    @Test
    public void pricesListEveryProductInOrderWithColoursAndHeadlines() {
        Driver driver = start();
        MainActivity main = (MainActivity) driver.top();
        openPrices(driver, main);
        GridLayout grid = driver.screen().findViewById(R.id.prices_grid);
        // the legend, then 21 cards: trial is never shown, no_cloud not while the storage is the cloud
        assertEquals(Arrays.asList(main.getString(R.string.legend), main.getString(R.string.bought)), Driver.textsOf(grid.getChildAt(0)));
        String[] titles = {"Start with 1 device", "Start with 2 devices", "Start with 4 devices", "Start with 8 devices",
            "From 1 to 2 devices", "From 1 to 4 devices", "From 1 to 8 devices", "From 2 to 4 devices", "From 2 to 8 devices", "From 4 to 8 devices",
            "1 MB more", "2 MB more", "4 MB more", "8 MB more",
            "4 MB for 6 months", "8 MB for 6 months", "16 MB for 6 months", "4 MB for 12 months", "8 MB for 12 months", "16 MB for 12 months", "Carefree"};
        int[] colours = {0xAAAAFF, 0x9999FF, 0x8888FF, 0x7777FF, 0xBBBBFF, 0xAAAAFF, 0x9999FF, 0x8888FF, 0x7777FF, 0x6666FF,
            0xAAAAFF, 0x9999FF, 0x8888FF, 0x7777FF, 0xAAAAFF, 0x9999FF, 0x8888FF, 0x9999FF, 0x8888FF, 0x7777FF, 0xFFFF44};
        assertEquals(1 + titles.length, grid.getChildCount());
        List<String> headlines = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            View card = grid.getChildAt(i + 1);
            List<String> texts = Driver.textsOf(card);
            assertEquals(0xFF000000 | colours[i], ((ColorDrawable) card.getBackground()).getColor());
            // title, description and price; a group's first card starts with its headline and hint
            assertEquals(titles[i], texts.get(texts.size() - 3));
            if (texts.size() == 5) headlines.add(i + 1 + ":" + texts.get(0));
            assertFalse(texts.contains(main.getString(R.string.kaufen)));
        }
        assertEquals(Arrays.asList("1:" + main.getString(R.string.initial), "5:" + main.getString(R.string.expand), "11:" + main.getString(R.string.addon),
            "15:" + main.getString(R.string.subsix), "18:" + main.getString(R.string.subsex), "21:" + main.getString(R.string.sorglos)), headlines);
    }

    @Test
    public void boughtProductShowsOwnedInGreen() {
        // the first start, each dialog answered with OK; the account then buys the pack
        Driver driver = new Driver();
        for (int i = 0; i < 50 && driver.pref("instid").isEmpty(); i++) driver.settle();
        for (Dialog d : driver.dialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        driver = start();
        MainActivity main = (MainActivity) driver.top();
        a_2.owned.add(purchase("start_1_device"));
        // the check loads what is bought; a recent device goes on to the 3D screen
        tapProjects(driver);
        assertEquals("0", opened(driver));
        openPrices(driver, main);
        View card = ((GridLayout) driver.screen().findViewById(R.id.prices_grid)).getChildAt(1);
        assertEquals(0xFFAAFFAA, ((ColorDrawable) card.getBackground()).getColor());
        assertTrue(Driver.textsOf(card).toString(), Driver.textsOf(card).contains(main.getString(R.string.bought)));
    }

    @Test
    public void eligibleSkusFollowTheCloudAnswer() {
        CheckPurchases check = usableCloud();
        String recent = LocalDateTime.now().format(DATE), old = LocalDateTime.now().minusDays(9).format(DATE);
        // no answer from the cloud
        CheckPurchases.cloudRows.clear();
        assertNull(check.getEligibleSkus(4, null, null));
        // a device seen within 8 days, without account, uses the app for free
        answer(row("aid", "", recent), row("GPUID_switched_off"));
        assertEquals(List.of(), check.getEligibleSkus(4, null, null));
        // later it has to buy the use without cloud
        answer(row("aid", "", old), row("GPUID_switched_off"));
        assertEquals(List.of("no_cloud"), check.getEligibleSkus(4, null, null));
        // an account with one device and no projects: the starter packs
        answer(row("aid", "", old), row("me@example.org", "", "", "0", "", "1"));
        assertEquals(List.of("start_1_device", "start_2_device", "start_3_device", "start_8_device", "sorglos"), check.getEligibleSkus(4, null, null));
        // with a stored project the device tier decides, from the smallest pack up
        answer(row("aid", "", old), row("1", "0", "Tower", "me@example.org", "1", "300000"), row("me@example.org", "", "", "300000", "", "1"));
        assertEquals(List.of("start_8_device", "start_3_device", "start_2_device", "start_1_device", "sorglos"), check.getEligibleSkus(4, null, null));
    }

    @Test
    public void tierValueSumsTheBoughtPacks() {
        CheckPurchases check = usableCloud();
        assertEquals(0, owning(check).getTierValue());
        assertEquals(8, owning(check, "start_1_device", "more_12_device", "more_23_device", "more_38_device").getTierValue());
        assertEquals(8, owning(check, "start_1_device", "more_13_device", "more_38_device").getTierValue());
        assertEquals(8, owning(check, "start_2_device", "more_28_device").getTierValue());
        assertEquals(16, owning(check, "start_3_device", "more_38_device", "start_8_device").getTierValue());
        assertEquals(32, owning(check, "sorglos").getTierValue());
    }

    @Test
    public void paidPurchasesChangeWhatIsDue() {
        CheckPurchases check = usableCloud();
        String old = LocalDateTime.now().minusDays(9).format(DATE);
        // one device paid with 1 MB, but 3 MB stored: more memory is due
        owning(check, "start_1_device");
        answer(row("aid", "", old), row("1", "0", "Tower", "me@example.org", "1", "3000000"), row("me@example.org", "", "", "3000000", "", "1"));
        assertEquals(List.of("more_2_mb", "more_4_mb", "more_8_mb", "sorglos"), check.getEligibleSkus(4, null, null));
        // carefree covers an old device without account
        owning(check, "sorglos");
        answer(row("aid", "", old), row("GPUID_switched_off"));
        assertEquals(List.of(), check.getEligibleSkus(4, null, null));
    }

    /** A started app whose answer came from the cloud, its dialogs closed. */
    private static Driver start() {
        Driver driver = new Driver();
        for (int i = 0; i < 50 && CheckPurchases.cloudRows.isEmpty(); i++) driver.settle();
        driver.dismissAll();
        return driver;
    }

    /** A purchase check on a device that agreed to everything and shares its account. */
    private static CheckPurchases usableCloud() {
        Driver driver = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((MainActivity) driver.top()).putPref("accept", "1");
        ((MainActivity) driver.top()).putPref("consent", "1");
        return new CheckPurchases(driver.top());
    }

    /** Makes the billing stand-in own exactly these products, and the check load them. */
    private static CheckPurchases owning(CheckPurchases check, String... skus) {
        a_2.owned.clear();
        for (String sku : skus) a_2.owned.add(purchase(sku));
        check.queryPurchases();
        return check;
    }

    private static Purchase purchase(String sku) {
        try {
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"acknowledged\":true}");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts rows into the check's cloud answer as CloudCheckTask reads them: six fields each. */
    @SafeVarargs
    private static void answer(List<String>... rows) {
        CheckPurchases.cloudRows.clear();
        for (List<String> row : rows) CheckPurchases.cloudRows.add(new ArrayList<>(row));
    }

    private static List<String> row(String... fields) {
        List<String> row = new ArrayList<>(Arrays.asList(fields));
        while (row.size() < 6) row.add("");
        return row;
    }

    private static void tapProjects(Driver driver) {
        driver.tap(5, 5);
    }

    private static void openPrices(Driver driver, MainActivity main) {
        // basics: the left cell below the projects cell
        driver.tap(5, main.halfHeight / 4 + 5);
        driver.clickId("prices");
    }

    /** The values extra of the 3D screen on top, which is then closed again. */
    private static String opened(Driver driver) {
        assertTrue(driver.top().toString(), driver.top() instanceof DDD_Thailand);
        String values = driver.top().getIntent().getStringExtra("values");
        driver.dismissAll();
        driver.top().finish();
        driver.settle();
        return values;
    }

    /** The texts of all dialogs shown. */}
