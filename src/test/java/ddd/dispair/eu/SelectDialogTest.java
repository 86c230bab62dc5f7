/*
 * Drives a DDD_Thailand screen holding one or two boxes through Driver taps and typed fields, then
 * checks what SelectDialog does to the stored bodies, the "select" preference and the drawn
 * sections. Every test starts from openWithBox, arms selection with the bottom-left cell and picks
 * the body at the screen centre; a turn step and a forced frame then come before the same cell
 * opens the dialog. Drawn output is read from vertexIndices, a flat int array of sections, each a
 * point count, a material, four more ints and two ints per point. Take and Copy act only on their
 * second press, the first showing a repeat prompt.
 */
package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14 and J29: selecting a body by tap on the 3D screen, and SelectDialog's actions on it. */
@RunWith(RobolectricTestRunner.class)
public class SelectDialogTest {

    @Test
    public void tapSelectsTheBodyOutlinedThenTheCellOpensSelectDialog() {
        Driver driver = new Driver();
        DDD_Thailand screen = ThailandTest.openWithBox(driver, "Box");
        // The first tap on the bottom-left cell only sets selectState to 1; further down, the same
        // cell opens the dialog once a body is selected and drawn.
        driver.tap(5, 465); // arms selection
        assertEquals(1, screen.selectState);
        // With selection armed, this centre tap picks the box lying there.
        driver.tap(160, 235);
        driver.tap(5, 235); // a turn step redraws
        // The turn step and the forced draw make the outline visible before the materials and the
        // select preference are read.
        frame(driver);
        // the selected body's faces are drawn as material 1, the tapped face as 2
        assertEquals("[1, 1, 1, 1, 1, 2]", sorted(screen.vertexIndices));
        // The preference reads "2" while a body is selected; the Cancel test shows it becoming
        // "3".
        assertEquals("2", screen.getPref("select"));
        driver.tap(5, 465);
        // The dialog shows the body name, the material 2 and the inserted box values with two
        // decimals; on failure the message lists every text found.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(java.util.List.of("Box", "2", "160.00", "100.00", "240.00")));
        assertEquals("100.00", field(screen, R.id.xspan));
    }

    @Test
    public void takeChangesTheBodyOnTheSecondPress() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        driver.type("bodyred", "255");
        driver.type("bodygreen", "0");
        driver.type("bodyblue", "0");
        String before = DDD_Thailand.getObjectsOf(screen)[0];
        // The first press of Take only asks for a repeat and leaves the stored body as it was;
        // closeTop dismisses that prompt so the second press reaches the dialog.
        driver.click(screen.getString(R.string.take));
        assertTrue(driver.texts().contains(screen.getString(R.string.repeat)));
        assertEquals(before, DDD_Thailand.getObjectsOf(screen)[0]);
        driver.closeTop();
        driver.click(screen.getString(R.string.take));
        // The second press stores the change and leaves no dialog open.
        assertTrue(driver.texts().toString(), driver.dialogs().isEmpty());
        driver.tap(5, 235);
        // the body's faces turn red; the tapped face keeps the area colour
        int[] v = screen.vertexIndices;
        // Walks the sections with a stride of 6 + 2 × count and counts those of material 1 whose
        // int at offset 3 is positive and the next two are zero, which fits the typed 255, 0, 0;
        // five faces qualify, the sixth being the tapped face of material 2.
        int red = 0;
        for (int k = 0; k < v.length; k += 6 + 2 * v[k])
            if (v[k + 1] == 1 && v[k + 3] > 0 && v[k + 4] + v[k + 5] == 0) red++;
        assertEquals(5, red);
    }

    @Test
    public void copyAddsABodyOnTheSecondPressAndAwayDeletesIt() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        // The x value 60 set here is read back later to tell the copy from the first box.
        driver.type("ixs", "60");
        driver.click("Copy");
        assertTrue(driver.texts().contains(screen.getString(R.string.repeat)));
        // After the first Copy press getCopiesOf still has one entry.
        assertEquals(1, DDD_Thailand.getCopiesOf(screen).length);
        driver.closeTop();
        driver.click("Copy");
        driver.tap(5, 235);
        // Twelve sections: five of material 1 and one of 2 for the selected body, six of 0 for the
        // other box.
        assertEquals("[1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0]", sorted(screen.vertexIndices));
        // the copy is selected now: away removes it and leaves the first box
        openSelectDialog(driver, screen);
        // 60.00 in ixs shows that the dialog now holds the copy.
        assertEquals("60.00", field(screen, R.id.ixs));
        driver.pressTwice(screen.getString(R.string.away));
        driver.tap(5, 235);
        // All six remaining sections are material 0, so the unsorted order needs no sorting.
        assertEquals("[0, 0, 0, 0, 0, 0]", materials(screen.vertexIndices));
    }

    @Test
    public void nextSelectsTheOtherBody() {
        Driver driver = new Driver();
        DDD_Thailand screen = ThailandTest.openWithBox(driver, "One");
        // The top-right cell opens ObjectDialog, and the second box is inserted with the same
        // values as the first.
        driver.tap(315, 5);
        driver.insertBox("Two", "160", "100", "240", "100");
        select(driver, screen);
        // Both boxes share one place, so which body the centre tap picks is not fixed; the check
        // only needs Next to switch to the other name.
        String first = field(screen, R.id.body);
        driver.click("Next");
        assertTrue(driver.dialogs().isEmpty());
        openSelectDialog(driver, screen);
        assertEquals(first.equals("One") ? "Two" : "One", field(screen, R.id.body));
    }

    @Test
    public void mergeJoinsTheBodyIntoTheOther() {
        Driver driver = new Driver();
        DDD_Thailand screen = ThailandTest.openWithBox(driver, "Stays");
        driver.tap(315, 5);
        driver.insertBox("Joins", "160", "100", "240", "100");
        select(driver, screen);
        // Merge, like Take, acts on its second press.
        driver.pressTwice("Merge");
        driver.tap(5, 235);
        // one body, selected, holds all twelve faces
        assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2]", sorted(screen.vertexIndices));
        assertEquals(1, DDD_Thailand.getCopiesOf(screen).length);
    }

    @Test
    public void cancelClosesAndUnselectsThenTheCellOnlyStoresTheSelectPref() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        driver.click("Cancel");
        assertTrue(driver.dialogs().isEmpty());
        // Cancel moves the select preference from "2" to "3".
        assertEquals("3", screen.getPref("select"));
        // the screen still shows the last outline, so the cell opens the dialog on what is selected: nothing
        frame(driver);
        driver.tap(5, 465);
        // With nothing selected the cell neither shows nor creates a dialog, and the preference
        // stays "3".
        assertTrue(driver.dialogs().isEmpty());
        assertNull(screen.selectDialog.dialog);
        assertEquals("3", screen.getPref("select"));
    }

    @Test
    public void rateFollowsSeekBarPlusRepeatsWhileHeldAndSpansScale() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        ((SeekBar) screen.selectDialog.dialog.findViewById(R.id.seek)).setProgress(100);
        assertEquals("125.00", field(screen, R.id.rate));
        View plus = screen.selectDialog.dialog.findViewById(R.id.plus);
        press(plus, MotionEvent.ACTION_DOWN);
        // held: one step at once, then one after the long-press timeout and every 100 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 250));
        press(plus, MotionEvent.ACTION_UP);
        // Another 500 ms after ACTION_UP must add nothing, so the release stops the repetition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("125.04", field(screen, R.id.rate));
        // Span x copies the rate into both the x and the z span.
        driver.click("Span x");
        assertEquals("125.04", field(screen, R.id.xspan));
        assertEquals("125.04", field(screen, R.id.zspan));
    }

    @Test
    public void emptyNameAndZeroCoordinateAreRefused() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        driver.type("body", "");
        driver.click(screen.getString(R.string.take));
        // An empty name is refused with the namen message.
        assertTrue(driver.texts().contains(screen.getString(R.string.namen)));
        driver.closeTop();
        driver.type("body", "Box");
        driver.type("yps", "0");
        driver.click(screen.getString(R.string.take));
        // A y of 0 is refused with the value message.
        assertTrue(driver.texts().contains(screen.getString(R.string.value)));
        driver.closeTop();
        // the dialog stays, the body is unchanged
        assertTrue(screen.selectDialog.dialog.isShowing());
        // The stored body string still carries the inserted y of 100.
        assertTrue(DDD_Thailand.getObjectsOf(screen)[0].contains("&y=100&"));
    }

    @Test
    public void takeSendsInvertedAlphaOverRgbAndPlainMaterialBytes() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        String[][] typed = {{"bodyalph", "100"}, {"bodyred", "1"}, {"bodygreen", "2"}, {"bodyblue", "3"},
                {"areaalph", "0"}, {"areared", "255"}, {"areagreen", "128"}, {"areablue", "0"},
                {"areatra", "4"}, {"areaspe", "5"}, {"areadif", "6"}, {"areaamb", "7"}};
        // Fields are filled by id name: four for the body colour, four for the area colour and
        // four for the area's material bytes.
        for (String[] f : typed) driver.type(f[0], f[1]);
        driver.pressTwice(screen.getString(R.string.take));
        String stored = DDD_Thailand.getObjectsOf(screen)[0];
        // (255 - alpha) << 24 | rgb; alpha 0 gives 0xFF000000 and more, held in a long
        assertTrue(stored, stored.contains("&dif=" + (155L << 24 | 0x010203) + "&"));
        // Area alpha 0 puts 255 in the top byte, and red 255, green 128, blue 0 give 0xFF8000,
        // together 4294934528.
        assertTrue(stored, stored.contains("&col=" + (0xFF000000L | 0xFF8000) + "&"));
        // tra, spe, dif and amb give 4, 5, 6, 7 from the high byte down, 0x04050607 = 67438087,
        // with no inversion.
        assertTrue(stored, stored.contains("&par=" + 0x04050607 + "&"));
        // shown back the same way when the dialog opens again
        openSelectDialog(driver, screen);
        // Reopening shows the alphas as typed, so the inversion is undone for display.
        assertEquals("100", field(screen, R.id.bodyalph));
        assertEquals("0", field(screen, R.id.areaalph));
    }

    @Test
    public void plusAndMinusStepAHundredthWithinFiftyAndTwoHundred() {
        Driver driver = new Driver();
        DDD_Thailand screen = selected(driver);
        SelectDialog dialog = screen.selectDialog;
        View plus = dialog.dialog.findViewById(R.id.plus), minus = dialog.dialog.findViewById(R.id.minus);
        // One plus tap adds 0.01 to the default 100.00 and moves the bar to progress 66.
        tap(plus);
        assertEquals("100.01", field(screen, R.id.rate));
        assertEquals(66, ((SeekBar) dialog.dialog.findViewById(R.id.seek)).getProgress());
        tap(minus);
        tap(minus);
        // Two minus taps take 100.01 to 99.99.
        assertEquals("99.99", field(screen, R.id.rate));
        ((SeekBar) dialog.dialog.findViewById(R.id.seek)).setProgress(200);
        tap(plus);
        // From progress 200 a plus tap stays at the upper limit 200.00.
        assertEquals("200.00", field(screen, R.id.rate));
        ((SeekBar) dialog.dialog.findViewById(R.id.seek)).setProgress(0);
        tap(minus);
        // From progress 0 a minus tap stays at the lower limit 50.00.
        assertEquals("50.00", field(screen, R.id.rate));
    }

    @Test
    public void sizesKeepAsciiDigitsWithArabicIndicDigits() {
        Driver.withArabicIndicDigits(() -> {
            DDD_Thailand screen = selected(new Driver());
            // Under Arabic-Indic digits the span still shows ASCII digits and a dot.
            assertEquals("100.00", field(screen, R.id.xspan));
        });
    }

    /** A box on the 3D screen, selected by tap, with SelectDialog open on it. */
    private static DDD_Thailand selected(Driver driver) {
        DDD_Thailand screen = ThailandTest.openWithBox(driver, "Box");
        select(driver, screen);
        return screen;
    }

    /** Arms the selection, taps the body at the centre and opens SelectDialog. */
    private static void select(Driver driver, DDD_Thailand screen) {
        driver.tap(5, 465);
        driver.tap(160, 235);
        openSelectDialog(driver, screen);
    }

    /** A turn step redraws the outline, the display shows it, then the bottom-left cell opens the dialog. */
    private static void openSelectDialog(Driver driver, DDD_Thailand screen) {
        driver.tap(5, 235);
        frame(driver);
        driver.tap(5, 465);
        // Stops the test here if the cell did not open the dialog.
        assertTrue(screen.selectDialog.dialog.isShowing());
    }

    /** The display draws the 3D screen once, as it does after an invalidate. */
    private static void frame(Driver driver) {
        View root = driver.top().getWindow().getDecorView();
        // Drawing the decor view into a bitmap of the window's size runs the views' draw code;
        // createBitmap rejects a zero width or height, so the window must already be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String field(DDD_Thailand screen, int id) {
        // Needs SelectDialog's dialog to be set, since the view is looked up in it.
        return ((TextView) screen.selectDialog.dialog.findViewById(id)).getText().toString();
    }

    /** The material of each drawn section, in drawing order. */
    private static String materials(int[] data) {
        StringBuilder s = new StringBuilder();
        // Steps 6 header ints plus two per point and stops at the end or at a count that is not
        // positive; a 4-corner face takes 14 ints.
        for (int k = 0; k < data.length && data[k] > 0; k += 6 + 2 * data[k])
            s.append(s.length() == 0 ? "" : ", ").append(data[k + 1]);
        return "[" + s + "]";
    }

    private static String sorted(int[] data) {
        String m = materials(data);
        // Strips the brackets and splits on the separator that materials wrote.
        String[] parts = m.substring(1, m.length() - 1).split(", ");
        java.util.Arrays.sort(parts, java.util.Collections.reverseOrder());
        // Puts "0" after every other material and orders the rest by string comparison, so
        // materials 0, 2, 1 come out as [1, 2, 0].
        java.util.Arrays.sort(parts, (a, b) -> a.equals("0") == b.equals("0") ? a.compareTo(b) : a.equals("0") ? 1 : -1);
        return java.util.Arrays.toString(parts);
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (1, 1) inside the view, with down time and event time both now.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        // recycle hands the event back to the pool once it has been dispatched.
        event.recycle();
    }

    private static void tap(View view) {
        press(view, MotionEvent.ACTION_DOWN);
        press(view, MotionEvent.ACTION_UP);
    }
}
