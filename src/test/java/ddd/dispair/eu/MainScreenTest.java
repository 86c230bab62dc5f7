package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alerts.DeviceRegistrar;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 and J2: the main board's start and its hint regions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsBoardDeviceIdAndFirstRunDialogs() {
        Driver driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        // the board holds the coloured cells, and the first run wrote the device id file
        assertTrue(main.boardView.drawData.length > 0);
        assertTrue(new File(main.getFilesDir(), "DisPair").exists());
        String texts = driver.allTexts();
        assertTrue(texts, texts.contains(main.getString(R.string.privacy)));
        assertTrue(texts, texts.contains(main.getString(R.string.abos)));
        // ConsentLoader mode 3 read the device back from the server, then the popup fetch stored the id
        assertEquals(DeviceRegistrar.getDeviceId(main), PreferenceManager.getDefaultSharedPreferences(main).getString("instid", ""));
    }

    @Test
    public void hintRegionShowsItsStatusDialog() {
        Driver driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        driver.dismissAll();
        // bottom-left cell: the "changes" hint
        driver.tap(10, main.height - 5);
        assertEquals(1, driver.dialogs().size());
        assertTrue(driver.texts().toString(), driver.texts().contains(main.getString(R.string.changes)));
    }
}
