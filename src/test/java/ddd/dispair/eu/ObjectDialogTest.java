package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25 to J28: ObjectDialog inserts bodies and sculptures, SculptureEditor edits the profile, back. */
@RunWith(RobolectricTestRunner.class)
public class ObjectDialogTest {

    /** Main board's bodies cell (runCheck 1) opens the 3D screen with ObjectDialog on it. */
    private static Driver openFromBoard() {
        Driver driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        driver.dismissAll();
        driver.tap(main.width - 5, Integer.parseInt(main.getPref("delta")) + 5);
        assertTrue(driver.top() instanceof DDD_Thailand);
        return driver;
    }

    /** Types each pair "id", "text" into the dialog on top, in order. */
    private static void fill(Driver driver, String... fields) {
        for (int i = 0; i < fields.length; i += 2) ((EditText) field(driver, fields[i])).setText(fields[i + 1]);
        driver.settle();
    }

    private static TextView field(Driver driver, String idName) {
        return driver.screen().findViewById(driver.top().getResources().getIdentifier(idName, "id", "ddd.dispair.eu"));
    }

    private static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** The body records ("typ[]=K") the engine holds. */
    private static List<String> bodies() {
        List<String> out = new ArrayList<>();
        for (String r : my3d.My3D.getBodies((short) 0, (short) 9999)) if (r != null && r.contains("&typ[]=K")) out.add(r);
        return out;
    }

    private static boolean hasPoint(double r, double z) {
        for (String rec : my3d.My3D.getBodies((short) 0, (short) 9999))
            if (rec != null && rec.contains("&typ[]=P") && rec.contains("&col06[]=" + (int) r + "&col07[]=0&col08[]=" + (int) z + "&")) return true;
        return false;
    }

    @Test
    public void insertsEachShapeAndDrawsIt() {
        Driver driver = openFromBoard();
        DDD_Thailand ddd = (DDD_Thailand) driver.top();
        String[] shapes = {"kb0", "kb1", "kb2", "kb3", "glo", "tor", "gpcc", "gpco", "tpc", "tpo", "gpccc", "gpcco", "tiles"};
        for (String shape : shapes) {
            if (driver.dialogs().isEmpty()) driver.tap(ddd.width - 5, 5);
            driver.click(shape);
            fill(driver, "body", shape, "ixs", "100", "yps", "40", "zet", "60", "dix", "2", "dyp", "3", "dzt", "10",
                    "x_u", "10", "y_v", "20", "z_w", "30", "self", "4", "xyt", "8", "zt", "6", "tt", "1");
            driver.click("Insert");
            assertEquals(shape, text(R.string.repeat), driver.popup());
            driver.click("Insert");
            assertTrue(shape, driver.dialogs().isEmpty());
        }
        List<String> stored = bodies();
        assertEquals(shapes.length, stored.size());
        for (int i = 0; i < shapes.length; i++) assertTrue(stored.get(i), stored.get(i).contains("&col06[]=" + shapes[i] + "&"));
        // a tap on the middle of the 3D screen redraws it: the bodies' faces are drawn
        driver.tap(ddd.halfWidth, ddd.halfHeight);
        assertTrue(ddd.vertexIndices.length > 6 && ddd.vertexIndices[0] > 2);
    }

    @Test
    public void insertChecksShowTheirKeys() {
        Driver driver = openFromBoard();
        driver.click("Insert");
        assertEquals(text(R.string.namen), driver.popup());
        fill(driver, "body", "Checked", "ixs", "0");
        driver.click("Insert");
        assertEquals(text(R.string.value), driver.popup());
        fill(driver, "ixs", "10", "yps", "10", "zet", "10", "dix", "0.5", "dyp", "3", "dzt", "10", "self", "0");
        driver.click("Insert");
        assertEquals(text(R.string.werte), driver.popup());
        driver.click("kb1");
        fill(driver, "dix", "10");
        driver.click("Insert");
        assertEquals(text(R.string.dixsp), driver.popup());
        driver.click("glo");
        fill(driver, "xyt", "1", "zt", "6");
        driver.click("Insert");
        assertEquals(text(R.string.parts), driver.popup());
        fill(driver, "xyt", "");
        driver.click("tortur");
        assertEquals(text(R.string.ttt), driver.popup());
        assertTrue(bodies().isEmpty());
    }

    @Test
    public void fieldsWrapAnglesAndCapSizesAndCounts() {
        Driver driver = openFromBoard();
        fill(driver, "x_u", "370", "ixs", "5000", "dzt", "2500", "xyt", "40");
        assertEquals("10.00", field(driver, "x_u").getText().toString());
        assertEquals("4000.00", field(driver, "ixs").getText().toString());
        assertEquals("2000.00", field(driver, "dzt").getText().toString());
        assertEquals("36", field(driver, "xyt").getText().toString());
        // a slice count typed while zt is empty
        fill(driver, "zt", "", "tt", "1");
        assertEquals("1", field(driver, "tt").getText().toString());
    }

    @Test
    public void sculptureTableOpensEditorAndInsertsItsProfile() {
        Driver driver = openFromBoard();
        DDD_Thailand ddd = (DDD_Thailand) driver.top();
        // tor shows the segment count that tortur checks its slices against
        driver.click("tor");
        fill(driver, "body", "Ring", "zt", "4", "xyt", "8");
        // tortur lays out zt rows, glotur zt + 1
        driver.click("tortur");
        assertEquals(text(R.string.turfeld), driver.popup());
        assertEquals(42 + 4 * 3, ObjectDialog.objectGrid.getChildCount());
        driver.click("glotur");
        assertEquals(text(R.string.glofeld), driver.popup());
        assertEquals(42 + 5 * 3, ObjectDialog.objectGrid.getChildCount());
        // the half circle of radius 235 (half the screen height): top row on the axis at +235
        assertEquals("0.00|235.00|+", cells(0));
        // a second press opens the editor with the table
        driver.click("glotur");
        assertTrue(driver.top() instanceof SculptureEditor);
        assertTrue(driver.popup().startsWith(text(R.string.editor)));
        assertEquals(5, SculptureEditor.points.size());
        leave(driver);
        ((EditText) ObjectDialog.objectGrid.getChildAt(42 + 3)).setText("150");
        fill(driver, "ixs", "100", "yps", "100", "zet", "100", "self", "0");
        driver.click("Insert");
        assertEquals(text(R.string.repeat), driver.popup());
        driver.click("Insert");
        assertEquals(1, bodies().size());
        // row 1 (radius 150 at +166) is the second point from the top
        assertTrue(hasPoint(150, 166));
        driver.tap(ddd.halfWidth, ddd.halfHeight);
        assertTrue(ddd.vertexIndices.length > 6);
    }

    @Test
    public void editorDragMovesPointAndLeavingWritesTable() {
        Driver driver = openFromBoard();
        driver.click("glotur");
        driver.popup();
        driver.click("glotur");
        driver.popup();
        List<Integer> row = SculptureEditor.points.get(1);
        int x = SculptureEditor.viewWidth - row.get(1) - SculptureEditor.offsetX, y = SculptureEditor.baseY - row.get(2) * row.get(3);
        drag(x, y, x - 20, y - 20);
        int radius = row.get(1), level = row.get(2);
        assertEquals(SculptureEditor.viewWidth - (x - 20) - SculptureEditor.offsetX, radius);
        assertEquals(text(R.string.radi) + ": " + radius, SculptureEditor.editorView.title);
        leave(driver);
        assertEquals(radius + ".00|" + level + ".00|+", cells(1));
    }

    @Test
    public void glotursFirstAndLastRowsKeepTheSameLevel() {
        Driver driver = openFromBoard();
        driver.click("glotur");
        driver.popup();
        ((EditText) ObjectDialog.objectGrid.getChildAt(43)).setText("200");
        int last = ObjectDialog.objectGrid.getChildCount() - 2;
        assertEquals("200", ((EditText) ObjectDialog.objectGrid.getChildAt(last)).getText().toString());
        // an emptied cell counts as 0 when the second press opens the editor
        ((EditText) ObjectDialog.objectGrid.getChildAt(43)).setText("");
        driver.click("glotur");
        assertTrue(driver.top() instanceof SculptureEditor);
        assertEquals(0, (int) SculptureEditor.points.get(0).get(2));
    }

    @Test
    public void backCyclesBackgroundAndScreenFollows() {
        Driver driver = openFromBoard();
        DDD_Thailand ddd = (DDD_Thailand) driver.top();
        // from glotur's table, Background takes its own fields and the table goes
        driver.click("glotur");
        driver.popup();
        String[][] cycle = {{"pale", text(R.string.pale)}, {"hinter", text(R.string.hinter)}, {"grund", text(R.string.grund)}};
        for (int i = 0; i < cycle.length; i++) {
            driver.click("Background");
            assertEquals(cycle[i][1], driver.popup());
            assertEquals(cycle[i][0], ddd.getPref("back"));
        }
        assertEquals(40, ObjectDialog.objectGrid.getChildCount());
        assertEquals(View.VISIBLE, field(driver, "deltas").getVisibility());
        // one more press to pale; a tap on the 3D screen redraws it with that background
        driver.click("Background");
        driver.dismissAll();
        driver.tap(ddd.halfWidth, ddd.halfHeight);
        assertSame(ddd.getDrawable(R.drawable.backgroundpale).getConstantState(), DDD_Thailand.glView.getBackground().getConstantState());
    }

    /** One point row of the table: radius, level and sign cells. */
    private static String cells(int row) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < 3; k++)
            out.append(k > 0 ? "|" : "").append(((TextView) ObjectDialog.objectGrid.getChildAt(42 + row * 3 + k)).getText());
        return out.toString();
    }

    /** A finger down at x0, y0, moved to x1, y1 and lifted, on the editor's graph. */
    private static void drag(float x0, float y0, float x1, float y1) {
        float[][] steps = {{MotionEvent.ACTION_DOWN, x0, y0}, {MotionEvent.ACTION_MOVE, x0, y0}, {MotionEvent.ACTION_MOVE, x1, y1}, {MotionEvent.ACTION_UP, x1, y1}};
        long now = SystemClock.uptimeMillis();
        for (float[] s : steps) {
            MotionEvent e = MotionEvent.obtain(now, now, (int) s[0], s[1], s[2], 0);
            SculptureEditor.editorView.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The user presses back in the editor, and the device ends it. */
    private static void leave(Driver driver) {
        Activity editor = driver.top();
        editor.onBackPressed();
        new Instrumentation().callActivityOnDestroy(editor);
        driver.settle();
        assertTrue(driver.top() instanceof DDD_Thailand);
    }
}
