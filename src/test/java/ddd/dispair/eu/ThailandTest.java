/*
 * Exercises the 3D screen through Driver taps at fixed places and checks the drawn sections in
 * glView.drawData, which dialogs open and close, the recomputation on pause and resume, and the
 * rows a local save writes to SQLite. openWithBox, also used by SelectDialogTest, opens the screen
 * from the main board and inserts one box; right after it drawData is empty, and a zoom step or a
 * pause and resume fills it. Sections are laid out as a point count, a material, four more ints
 * and two ints per point, and width measures their extent. pinch and event build two-finger
 * MotionEvents by hand.
 */
package ddd.dispair.eu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J13: the 3D screen, DDD_Thailand with its TrayTouchListener, on a box inserted through ObjectDialog. */
@RunWith(RobolectricTestRunner.class)
public class ThailandTest {

    @Test
    public void turnAndZoomStepsRedrawTheBody() {
        Driver driver = new Driver();
        DDD_Thailand screen = openWithBox(driver, "Box");
        // before any step the insert is not drawn yet
        assertEquals(0, DDD_Thailand.glView.drawData.length);
        driver.tap(120, 235); // zoom -1
        int[] before = DDD_Thailand.glView.drawData;
        // 84 = six faces of 14 ints each: 6 header ints plus 2 × 4 corners.
        assertEquals(6 * 14, before.length);
        driver.tap(200, 235); // zoom +1
        // Zoom +1 widens the drawn extent compared with zoom −1.
        assertTrue(width(DDD_Thailand.glView.drawData) > width(before));
        // turn u, turn w and the eye steps each draw the box anew
        for (float[] at : new float[][]{{5, 235}, {315, 235}, {160, 30}, {160, 450}, {160, 150}, {160, 320}}) {
            int[] last = DDD_Thailand.glView.drawData;
            driver.tap(at[0], at[1]);
            // glView draws from screen.vertexIndices itself, not a copy, and each tap must change
            // its contents.
            assertSame(screen.vertexIndices, DDD_Thailand.glView.drawData);
            assertFalse(Arrays.toString(at), Arrays.equals(last, DDD_Thailand.glView.drawData));
        }
    }

    @Test
    public void pinchApartZoomsIn() {
        Driver driver = new Driver();
        DDD_Thailand screen = openWithBox(driver, "Pinched");
        driver.tap(120, 235);
        int[] before = DDD_Thailand.glView.drawData;
        // augen is read by reflection before and after the pinch to count zoom steps.
        int steps = ReflectionHelpers.getStaticField(my3d.My3D.class, "augen");
        // The fingers move from (100,150),(220,320) to (0,0),(320,470): a span of about 208
        // growing to about 569, a ratio near 2.7.
        pinch(screen, new float[]{100, 150, 220, 320}, new float[]{0, 0, 320, 470});
        assertTrue(width(DDD_Thailand.glView.drawData) > width(before));
        // the span grew to more than twice and less than four times: one step, though the fingers rested there
        assertEquals(steps + 1, (int) ReflectionHelpers.getStaticField(my3d.My3D.class, "augen"));
    }

    @Test
    public void touchRegionsOpenTheirDialogsAndAMissClosesThem() {
        Driver driver = new Driver();
        DDD_Thailand screen = openWithBox(driver, "Router");
        driver.tap(160, 235);
        driver.tap(5, 5);
        // Each tap opens one more dialog and keeps the earlier ones, so the shown count rises from
        // 1 to 6.
        assertOpened(driver, 1, screen.projectDialog);
        driver.tap(5, 90);
        assertOpened(driver, 2, screen.basicsDialog);
        driver.tap(315, 5);
        assertOpened(driver, 3, screen.objectDialog);
        driver.tap(315, 90);
        assertOpened(driver, 4, screen.copiesDialog);
        driver.tap(315, 450);
        assertOpened(driver, 5, screen.rotationDialog);
        driver.tap(315, 380);
        assertOpened(driver, 6, screen.traycingDialog);
        // a tap on no button closes them all
        driver.tap(160, 235);
        assertNull(screen.projectDialog);
        assertNull(screen.objectDialog);
        assertNull(screen.traycingDialog);
        assertTrue(driver.dialogs().isEmpty());
    }

    @Test
    public void reopeningRecomputesTheScene() {
        Driver driver = new Driver();
        DDD_Thailand screen = openWithBox(driver, "Resumed");
        assertEquals(0, DDD_Thailand.glView.drawData.length);
        // the user leaves the app and comes back
        Instrumentation device = ReflectionHelpers.getField(screen, "mInstrumentation");
        device.callActivityOnPause(screen);
        device.callActivityOnResume(screen);
        // The resume draws the box again: 84 ints, as after a zoom step.
        assertEquals(6 * 14, DDD_Thailand.glView.drawData.length);
        assertEquals("0", screen.getPref("stopped"));
    }

    @Test
    public void localSaveFetchesBodiesPageByPageUpToTheNullSlot() {
        Driver driver = new Driver();
        DDD_Thailand screen = openWithBox(driver, "First");
        // a second box: 2 × (1 body, 8 points, 6 faces, 24 corners) = 78 records, two pages of 64
        driver.tap(315, 5);
        driver.insertBox("Second", "160", "100", "240", "100");
        // The cell at (5, 90) opens the basics dialog, where the local option is chosen.
        driver.tap(5, 90);
        driver.click(screen.getString(R.string.local));
        // All dialogs are closed before the project dialog is opened at (5, 5).
        driver.dismissAll();
        driver.tap(5, 5);
        driver.type("name", "paged");
        driver.pressTwice("Save");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("db3D4U.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Rows per table for the project named paged: 2 bodies, 2 × 8 points, 2 × 6 faces and 2 ×
        // 24 corners.
        assertArrayEquals(new long[]{2, 16, 12, 48}, new long[]{count(db, "bodies"), count(db, "points"), count(db, "faces"), count(db, "corners")});
        db.close();
    }

    /** Opens the 3D screen from the main board's top-right cell and inserts a 100 wide box at the screen centre. */
    static DDD_Thailand openWithBox(Driver driver, String name) {
        MainActivity main = (MainActivity) driver.top();
        // Open dialogs on the main board are closed so the tap reaches its top-right cell.
        driver.dismissAll();
        driver.tap(main.width - 5, 5);
        // Both test classes rely on these values, which SelectDialog shows as 160.00, 100.00 and
        // 240.00.
        driver.insertBox(name, "160", "100", "240", "100");
        return (DDD_Thailand) driver.top();
    }

    private static void assertOpened(Driver driver, int shown, Object dialog) {
        // The dialog field must be set and exactly shown dialogs must be open.
        assertNotNull(dialog);
        assertEquals(shown, driver.dialogs().size());
    }

    /** Width of what the sections cover on screen. */
    static int width(int[] data) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Reads only the first int of each coordinate pair and stops at a count that is not
        // positive; a 4-point face adds offsets 6, 8, 10 and 12 after its start.
        for (int k = 0; k < data.length && data[k] > 0; k += 6 + 2 * data[k])
            for (int i = 0; i < data[k]; i++) {
                lo = Math.min(lo, data[k + 6 + 2 * i]);
                hi = Math.max(hi, data[k + 6 + 2 * i]);
            }
        return hi - lo;
    }

    /** Two fingers from the points in from (x1, y1, x2, y2) to those in to. */
    private static void pinch(DDD_Thailand screen, float[] from, float[] to) {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, from, 1));
        // ACTION_POINTER_DOWN with index 1 shifted in marks the second finger landing; both
        // pointers are in the event.
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from, 2));
        // the first move starts the gesture, the second scales it, the fingers rest for the third
        float[] start = new float[4];
        // A tenth of the way from from to to: (100,150),(220,320) gives (90,135),(230,335).
        for (int i = 0; i < 4; i++) start[i] = from[i] + (to[i] - from[i]) / 10;
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, start, 2));
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, to, 2));
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, to, 2));
        // The second finger lifts first, then the first finger ends the gesture.
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to, 2));
        screen.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, to, 1));
    }

    private static MotionEvent event(long down, int action, float[] xy, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // The pointer id equals its index, and xy holds x, y pairs in finger order.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events of a gesture share down, so they form one stream; meta and button state,
        // device, edge flags, source and flags are 0, precisions 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static long count(SQLiteDatabase db, String table) {
        // Counts one table's rows for the project named paged; the table name is joined into the
        // query, and only fixed names are passed here.
        try (Cursor c = db.rawQuery("select count(*) from " + table + " where project = (select nummer from project where name = 'paged')", null)) {
            // count(*) always yields one row, and the try-with-resources closes the cursor.
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
