package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30 CopiesDialog and J31 RotationDialog, driven from the main board on a 100 × 160 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w100dp-h160dp")
public class CopiesRotationTest {

    @Test
    public void copiesRegionWithoutBodiesShowsKopie() {
        Driver driver = new Driver();
        MainActivity main = (MainActivity) driver.top();
        driver.dismissAll();
        // main board, second cell on the right
        driver.tap(90, 30);
        String shown = popup(driver);
        assertTrue(shown, shown.contains(main.getString(R.string.kopien)));
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void copyIsInsertedDrawnAndSkipped() {
        Driver driver = new Driver();
        DDD_Thailand screen = boxes(driver, "Cube");
        int faces = faces(screen.vertexIndices);
        // the 3D screen's second right cell lists the copyable bodies with the copies size
        driver.tap(90, 30);
        assertTrue(driver.texts().toString(), driver.texts().contains("Cube"));
        assertTrue(driver.texts().toString(), driver.texts().contains(screen.getString(R.string.bytes, "0")));
        // insert without a row
        driver.click(screen.getString(R.string.insert));
        assertEquals(screen.getString(R.string.namen), popup(driver));
        driver.click("Cube");
        driver.type("x_u", "30");
        driver.type("self", "4");
        assertTrue(driver.texts().toString(), driver.texts().contains("u>w>v"));
        driver.click(screen.getString(R.string.insert));
        assertEquals(screen.getString(R.string.repeat), popup(driver));
        driver.click(screen.getString(R.string.insert));
        assertTrue(driver.dialogs().isEmpty());
        driver.tap(50, 80);
        assertEquals(2 * faces, faces(screen.vertexIndices));
        // the copy is counted on the row; skip removes it
        driver.tap(90, 30);
        driver.click("Cube");
        assertEquals("1", ((TextView) driver.screen().findViewById(R.id.numb)).getText().toString());
        driver.click(screen.getString(R.string.copies_skip));
        assertEquals(screen.getString(R.string.repeat), popup(driver));
        driver.click(screen.getString(R.string.copies_skip));
        driver.tap(50, 80);
        assertEquals(faces, faces(screen.vertexIndices));
    }

    @Test
    public void skipAllRemovesEveryCopy() {
        Driver driver = new Driver();
        DDD_Thailand screen = boxes(driver, "Left", "Right");
        int faces = faces(screen.vertexIndices);
        for (String name : new String[]{"Left", "Right"}) {
            driver.tap(90, 30);
            driver.click(name);
            driver.type("self", "0");
            driver.click(screen.getString(R.string.insert));
            popup(driver);
            driver.click(screen.getString(R.string.insert));
        }
        driver.tap(50, 80);
        assertEquals(2 * faces, faces(screen.vertexIndices));
        // skip all needs no row
        driver.tap(90, 30);
        driver.click(screen.getString(R.string.copies_skipall));
        assertEquals(screen.getString(R.string.repeat), popup(driver));
        driver.click(screen.getString(R.string.copies_skipall));
        driver.tap(50, 80);
        assertEquals(faces, faces(screen.vertexIndices));
    }

    @Test
    public void rotationChainIsTakenAndSeen() {
        Driver driver = new Driver();
        DDD_Thailand screen = boxes(driver, "Base", "Arm");
        driver.tap(40, 80);
        driver.tap(60, 80);
        int[] before = screen.vertexIndices.clone();
        // the 3D screen's bottom-right cell: body 2 fills the fixed fields, body 3 gets a row
        driver.tap(90, 150);
        RotationDialog rotation = screen.rotationDialog;
        assertEquals("Base", text(driver, R.id.rdbody));
        assertEquals("2", text(driver, R.id.zahl));
        assertEquals("Arm", ((TextView) rotation.grid.getChildAt(17)).getText().toString());
        assertEquals("3", ((TextView) rotation.grid.getChildAt(18)).getText().toString());
        assertEquals("1", ((TextView) rotation.grid.getChildAt(20)).getText().toString());
        // Arm hangs on Base and turns by 90 about u
        put(driver, rotation.grid.getChildAt(20), "2");
        put(driver, rotation.grid.getChildAt(22), "90");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.repeat), popup(driver));
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.bingo), popup(driver));
        assertTrue(Arrays.asList(my3d.My3D.getAngles()).toString(), Arrays.asList(my3d.My3D.getAngles()).contains(
                "&name=Arm&nr0=3&nr1=2&u=90&v=0&w=0&xu=0&yv=0&zw=0&uvw=0&end"));
        driver.tap(40, 80);
        driver.tap(60, 80);
        assertFalse(Arrays.equals(before, screen.vertexIndices));
    }

    @Test
    public void rotationChainRulesRejectMissingSelfUnknownAndCycle() {
        Driver driver = new Driver();
        DDD_Thailand screen = boxes(driver, "Base", "Arm", "Hand");
        driver.tap(90, 150);
        RotationDialog rotation = screen.rotationDialog;
        View arm = rotation.grid.getChildAt(20), hand = rotation.grid.getChildAt(35);
        put(driver, arm, "");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.missing), popup(driver));
        put(driver, arm, "3");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.illegal), popup(driver));
        put(driver, arm, "77");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.number, 77), popup(driver));
        // Arm from Hand while Hand is from Arm
        put(driver, arm, "4");
        put(driver, hand, "3");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.cycle), popup(driver));
        // nothing was taken
        assertEquals(3, my3d.My3D.getAngles().length);
        for (String angles : my3d.My3D.getAngles()) assertTrue(angles, angles.contains("&nr1=1&"));
    }

    /** From the main board's top-right cell onto the 3D screen, inserting one box per name with ObjectDialog. */
    static DDD_Thailand boxes(Driver driver, String... names) {
        driver.dismissAll();
        for (int i = 0; i < names.length; i++) {
            // main board top-right cell, then the 3D screen's top-right cell
            driver.tap(90, 10);
            driver.type("body", names[i]);
            driver.type("ixs", String.valueOf(30 + 20 * i));
            driver.type("yps", "100");
            driver.type("zet", "80");
            driver.type("dix", "16");
            driver.type("dyp", "16");
            driver.type("dzt", "16");
            driver.type("self", "0");
            driver.click(driver.top().getString(R.string.insert));
            popup(driver);
            driver.click(driver.top().getString(R.string.insert));
        }
        // a tap on the middle redraws
        driver.tap(50, 80);
        return (DDD_Thailand) driver.top();
    }

    /** The top dialog's texts; it is then closed as a tap beside it would. */
    static String popup(Driver driver) {
        Dialog dialog = driver.dialogs().get(driver.dialogs().size() - 1);
        String texts = String.join("|", Driver.textsOf(dialog.getWindow().getDecorView()));
        dialog.cancel();
        driver.settle();
        return texts;
    }

    static void put(Driver driver, View field, String value) {
        ((EditText) field).setText(value);
        driver.settle();
    }

    static String text(Driver driver, int id) {
        return ((TextView) driver.screen().findViewById(id)).getText().toString();
    }

    /** The faces drawn: sections of vector() up to the end mark. */
    static int faces(int[] vector) {
        int n = 0;
        for (int i = 0; i < vector.length && vector[i] > 0; i += 6 + 2 * vector[i]) n++;
        return n;
    }
}
