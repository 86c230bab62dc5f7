package ddd.dispair.eu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alerts.BoardView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.GridLayout;

import app.database.AppDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J32, J33, J15 and J4: raytracing the scene, its colours and lights, and the saved image, on a 100 × 160 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w100dp-h160dp")
public class TraycingTest {

    @Test
    public void traceFillsTableAndBoardThenShowsImage() throws Exception {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        light(driver);
        driver.click(screen.getString(R.string.trayce));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.trayce));
        assertTrue(driver.allTexts(), driver.allTexts().contains(screen.getString(R.string.stand)));
        waitForTrace(driver);
        assertTrue(driver.allTexts(), driver.allTexts().contains(screen.getString(R.string.image)));
        // every pixel went into table traycing and onto the board: x 0..99 by y 0..159 (y up)
        int[] colors = table(screen);
        assertEquals(100 * 160, colors.length);
        for (int p = 0; p < colors.length; p++)
            assertEquals(0xFF000000 | colors[p], BoardView.pixels[100 * (159 - p % 160) + p / 160]);
        // the ambient colour where nothing is, a box in the middle of the left half
        assertEquals(8355711, colors[0]);
        assertNotEquals(8355711, colors[35 * 160 + 80]);
    }

    @Test
    public void stoppingTheScreenMidTraceShowsStopped() throws Exception {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left");
        traycing(driver);
        trace(driver);
        assertEquals(100 * 160, table(screen).length);
        driver.dismissAll();
        traycing(driver);
        driver.click(screen.getString(R.string.trayce));
        driver.popup();
        // the confirm press clears the table; the screen is stopped at once
        screen.traycingDialog.dialog.findViewById(R.id.traycing).performClick();
        new android.app.Instrumentation().callActivityOnStop(screen);
        waitForTrace(driver);
        assertTrue(driver.allTexts(), driver.allTexts().contains(screen.getString(R.string.stopped)));
        assertFalse(driver.allTexts(), driver.allTexts().contains(screen.getString(R.string.image)));
        assertTrue(table(screen).length < 100 * 160);
    }

    @Test
    public void leftCellShowsTracedImage() throws Exception {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        trace(driver);
        driver.dismissAll();
        int[] colors = table(screen);
        // the polygons are drawn until the left cell at 1.5 to 1.75 of the half height is tapped
        assertNull(board(driver));
        driver.tap(10, 130);
        Bitmap drawn = board(driver);
        for (int x : new int[]{0, 35, 65, 99})
            for (int y : new int[]{0, 80, 159})
                assertEquals(0xFF000000 | colors[x * 160 + 159 - y], drawn.getPixel(x, y));
    }

    @Test
    public void restartReadsCachedImage() throws Exception {
        Driver driver = new Driver();
        driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        trace(driver);
        int[] traced = Arrays.copyOf(BoardView.pixels, 100 * 160);
        // the app starts again: MainActivity reads table traycing into the board
        driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        for (int i = 0; i < 200 && main.loading; i++) Thread.sleep(50);
        assertArrayEquals(traced, Arrays.copyOf(BoardView.pixels, 100 * 160));
        // and the 3D screen's left cell shows it
        driver.dismissAll();
        driver.tap(90, 10);
        driver.dismissAll();
        driver.tap(10, 130);
        assertEquals(traced[100 * 80 + 35], board(driver).getPixel(35, 80));
    }

    @Test
    public void modifiedAmbientDepthAndLightAreStoredAndTraced() throws Exception {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        // the body rows and the ambient colour and depth from the preferences
        assertTrue(driver.texts().toString(), driver.texts().containsAll(Arrays.asList("Left", "Right", "127", "4")));
        light(driver);
        GridLayout grid = screen.traycingDialog.grid;
        driver.put(grid.getChildAt(45), "0");
        driver.put(grid.getChildAt(46), "0");
        driver.type("ambr", "10");
        driver.type("ambg", "20");
        driver.type("ambb", "30");
        driver.type("tiefe", "2");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.modify));
        assertTrue(driver.allTexts(), driver.dialogs().isEmpty());
        assertEquals("660510", driver.pref("ambient"));
        assertEquals("2", driver.pref("depth"));
        assertTrue(Arrays.asList(my3d.My3D.getColors()).toString(), Arrays.asList(my3d.My3D.getColors()).contains(
                "&name=Light&nr0=4&nr1=2&mask=8&dif=16711680&par=0&rfl=0&rfr=1&x=50&y=20&z=150&end"));
        // the next trace shows the ambient colour where nothing is
        traycing(driver);
        assertEquals("10", driver.text(R.id.ambr));
        trace(driver);
        assertEquals(660510, table(screen)[0]);
    }

    @Test
    public void colourFieldsOfBodyRowsArePackedForSetColors() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left");
        traycing(driver);
        GridLayout grid = screen.traycingDialog.grid;
        // Left's row: refraction, then ambient, specular, transparency and diffuse
        driver.put(grid.getChildAt(8), "1.5");
        driver.put(grid.getChildAt(14), "10");
        driver.put(grid.getChildAt(15), "20");
        driver.put(grid.getChildAt(16), "30");
        driver.put(grid.getChildAt(17), "40");
        driver.pressTwice(screen.getString(R.string.modify));
        String left = my3d.My3D.getColors()[0];
        assertTrue(left, left.contains("&par=" + (30 << 24 | 20 << 16 | 40 << 8 | 10) + "&"));
        assertTrue(left, left.contains("&rfr=1.5&"));
    }

    @Test
    public void lightChecksShowTheirKeys() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        light(driver);
        GridLayout grid = screen.traycingDialog.grid;
        driver.put(grid.getChildAt(33), "");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.namen), driver.popup());
        driver.put(grid.getChildAt(33), "Lamp");
        driver.put(grid.getChildAt(39), "");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.missing), driver.popup());
        driver.put(grid.getChildAt(39), "77");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.number, 77), driver.popup());
        driver.put(grid.getChildAt(39), "40000");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.number, 40000), driver.popup());
        // a pasted name with a character not allowed is taken back whole
        ((EditText) grid.getChildAt(33)).append("ab#");
        assertEquals("Lamp", ((EditText) grid.getChildAt(33)).getText().toString());
        driver.put(grid.getChildAt(39), "2");
        driver.put(grid.getChildAt(43), "0");
        driver.click(screen.getString(R.string.modify));
        assertEquals(screen.getString(R.string.value), driver.popup());
        // nothing was sent
        assertTrue(Arrays.asList(my3d.My3D.getColors()).toString(), Arrays.asList(my3d.My3D.getColors()).contains(
                "&name=Light&nr0=4&nr1=2&mask=8&dif=16777215&par=0&rfl=0&rfr=1&x=0&y=0&z=0&end"));
    }

    @Test
    public void lightIsPlacedWithArabicIndicDigits() {
        Driver.withArabicIndicDigits(() -> {
            Driver driver = new Driver();
            DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
            traycing(driver);
            light(driver);
            driver.pressTwice(screen.getString(R.string.modify));
            String colors = Arrays.asList(my3d.My3D.getColors()).toString();
            assertTrue(colors, colors.contains("&name=Light&nr0=4&nr1=2&mask=8&dif=16777215&par=0&rfl=0&rfr=1&x=50&y=20&z=150&end"));
        });
    }

    @Test
    public void checkedLightIsDeletedAndFullSceneTakesNoLight() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(35, 30, "20", "Left", "Right");
        traycing(driver);
        driver.pressTwice(screen.getString(R.string.insert));
        assertTrue(driver.texts().toString(), driver.texts().contains(screen.getString(R.string.licht)));
        // the delete button shows once a light is checked
        screen.traycingDialog.grid.getChildAt(36).performClick();
        driver.click(screen.getString(R.string.away));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.away));
        assertFalse(driver.texts().toString(), driver.texts().contains(screen.getString(R.string.licht)));
        assertEquals(2, my3d.My3D.getColors().length);
        // a loaded project that takes every body number leaves no room for a light
        StringBuilder rows = new StringBuilder();
        for (int nr = 2; nr <= 9980; nr++) rows.append("@" + nr + "@1@B" + nr + "@0@0@0@0@0@0@0@0@0@0@0@0@1@0@1@<br>");
        my3d.My3D.setElements(rows.toString(), (short) 1);
        driver.pressTwice(screen.getString(R.string.insert));
        assertEquals(screen.getString(R.string.outoff), driver.popup());
    }

    /** The 3D screen's right cell at 1.5 to 1.75 of the half height. */
    private static void traycing(Driver driver) {
        driver.tap(90, 130);
    }

    /** Inserts a light in the open TraycingDialog and places it in front of the boxes, over them. */
    private static void light(Driver driver) {
        driver.pressTwice(driver.top().getString(R.string.insert));
        GridLayout grid = ((DDD_Thailand) driver.top()).traycingDialog.grid;
        driver.put(grid.getChildAt(41), "50");
        driver.put(grid.getChildAt(42), "20");
        driver.put(grid.getChildAt(43), "150");
    }

    /** Presses Trace twice in the open TraycingDialog and waits for the trace to end. */
    private static void trace(Driver driver) throws InterruptedException {
        driver.pressTwice(driver.top().getString(R.string.trayce));
        waitForTrace(driver);
    }

    private static void waitForTrace(Driver driver) throws InterruptedException {
        for (int i = 0; i < 1200 && driver.pref("trayce").equals("1"); i++) Thread.sleep(50);
        driver.settle();
    }

    /** The colours in table traycing, in the order stored. */
    private static int[] table(DDD_Thailand screen) {
        android.database.Cursor rows = AppDatabase.getInstance(screen).getReadableDatabase().rawQuery("select color from traycing", null);
        int[] colors = new int[rows.getCount()];
        for (int i = 0; rows.moveToNext(); i++) colors[i] = rows.getInt(0);
        rows.close();
        return colors;
    }

    /** The image the 3D screen's board draws over its polygons, null when none. */
    private static Bitmap board(Driver driver) {
        Bitmap[] image = new Bitmap[1];
        DDD_Thailand.glView.onDraw(new Canvas(Bitmap.createBitmap(100, 160, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                image[0] = bitmap;
            }
        });
        return image[0];
    }
}
