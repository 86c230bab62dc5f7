/*
 * Robolectric tests on a 100 × 160 screen that drive the main board and the 3D screen through
 * Driver taps, clicks and typing, then check popups, dialog texts and the number of drawn faces.
 * The copy tests insert boxes with Driver.boxes, add or skip copies in the copies dialog, and
 * compare face counts after a tap on the middle redraws. The rotation tests read the rotation
 * dialog's grid by child index, take a parent chain, and check both My3D.getAngles and the vertex
 * list. Each test builds its own Driver, which empties the engine's scene first.
 */
package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
        // popup returns every text of the top dialog joined by "|" and closes it, so contains is
        // used rather than equality.
        String shown = driver.popup();
        assertTrue(shown, shown.contains(main.getString(R.string.kopien)));
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void copyIsInsertedDrawnAndSkipped() {
        Driver driver = new Driver();
        // One box of edge 16 at x 30; faces is the face count of that single body, the baseline
        // for the later doubling and undoing.
        DDD_Thailand screen = driver.boxes(30, 20, "16", "Cube");
        int faces = Driver.faces(screen.vertexIndices);
        // the 3D screen's second right cell lists the copyable bodies with the copies size
        driver.tap(90, 30);
        assertTrue(driver.texts().toString(), driver.texts().contains("Cube"));
        assertTrue(driver.texts().toString(), driver.texts().contains(screen.getString(R.string.bytes, "0")));
        // insert without a row
        driver.click(screen.getString(R.string.insert));
        assertEquals(screen.getString(R.string.namen), driver.popup());
        driver.click("Cube");
        driver.type("x_u", "30");
        driver.type("self", "4");
        // the order field takes one digit of 0 to 5
        ((TextView) driver.screen().findViewById(R.id.self)).append("2");
        assertTrue(driver.texts().toString(), driver.texts().contains("u>w>v"));
        driver.click(screen.getString(R.string.insert));
        // The first insert only shows repeat; the second, after that popup is closed, inserts and
        // leaves no dialog open.
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.insert));
        assertTrue(driver.dialogs().isEmpty());
        driver.tap(50, 80);
        // After the redraw the scene holds the body and its copy, so the face count is exactly
        // double.
        assertEquals(2 * faces, Driver.faces(screen.vertexIndices));
        // the copy is counted on the row; skip removes it
        driver.tap(90, 30);
        driver.click("Cube");
        // numb shows how many copies the chosen row has.
        assertEquals("1", driver.text(R.id.numb));
        driver.click(screen.getString(R.string.copies_skip));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        // Skip also needs two presses; after the second and a redraw the count is back to one
        // body's faces.
        driver.click(screen.getString(R.string.copies_skip));
        driver.tap(50, 80);
        assertEquals(faces, Driver.faces(screen.vertexIndices));
    }

    @Test
    public void wrappedAngleKeepsAsciiDigitsWithArabicIndicDigits() {
        Driver.withArabicIndicDigits(() -> {
            Driver driver = new Driver();
            driver.boxes(30, 20, "16", "Cube");
            driver.tap(90, 30);
            driver.click("Cube");
            // 725.5 is wrapped by whole turns: 725.5 − 720 = 5.5, shown with two decimals as 5.50
            // in ASCII digits even though the locale would print Arabic-Indic ones.
            driver.type("x_u", "725.5");
            assertEquals("5.50", driver.text(R.id.x_u));
        });
    }

    @Test
    public void skipAllRemovesEveryCopy() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(30, 20, "16", "Left", "Right");
        int faces = Driver.faces(screen.vertexIndices);
        for (String name : new String[]{"Left", "Right"}) {
            driver.tap(90, 30);
            driver.click(name);
            driver.type("self", "0");
            // self 0 and two inserts give each body one copy, so two bodies with copies draw twice
            // the faces of the two alone.
            driver.pressTwice(screen.getString(R.string.insert));
        }
        driver.tap(50, 80);
        assertEquals(2 * faces, Driver.faces(screen.vertexIndices));
        // skip all needs no row
        driver.tap(90, 30);
        driver.click(screen.getString(R.string.copies_skipall));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.copies_skipall));
        driver.tap(50, 80);
        assertEquals(faces, Driver.faces(screen.vertexIndices));
    }

    @Test
    public void rotationChainIsTakenAndSeen() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(30, 20, "16", "Base", "Arm");
        driver.tap(40, 80);
        driver.tap(60, 80);
        // The vertex list is cloned so that a change made in place can still be seen after the
        // rotation is taken.
        int[] before = screen.vertexIndices.clone();
        // the 3D screen's bottom-right cell: body 2 fills the fixed fields, body 3 gets a row
        driver.tap(90, 150);
        RotationDialog rotation = screen.rotationDialog;
        assertEquals("Base", driver.text(R.id.rdbody));
        assertEquals("2", driver.text(R.id.zahl));
        assertEquals("Arm", ((TextView) rotation.grid.getChildAt(17)).getText().toString());
        assertEquals("3", ((TextView) rotation.grid.getChildAt(18)).getText().toString());
        // Child 20 is Arm's parent field, preset to 1.
        assertEquals("1", ((TextView) rotation.grid.getChildAt(20)).getText().toString());
        // Arm hangs on Base and turns by 90 about u
        driver.put(rotation.grid.getChildAt(20), "2");
        driver.put(rotation.grid.getChildAt(22), "90");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.repeat), driver.popup());
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.bingo), driver.popup());
        // nr0 is Arm's own number 3, nr1 the parent 2 typed above, u the 90 typed in child 22.
        assertTrue(Arrays.asList(my3d.My3D.getAngles()).toString(), Arrays.asList(my3d.My3D.getAngles()).contains(
                "&name=Arm&nr0=3&nr1=2&u=90&v=0&w=0&xu=0&yv=0&zw=0&uvw=0&end"));
        driver.tap(40, 80);
        driver.tap(60, 80);
        assertFalse(Arrays.equals(before, screen.vertexIndices));
    }

    @Test
    public void rotationChainRulesRejectMissingSelfUnknownAndCycle() {
        Driver driver = new Driver();
        DDD_Thailand screen = driver.boxes(30, 20, "16", "Base", "Arm", "Hand");
        driver.tap(90, 150);
        RotationDialog rotation = screen.rotationDialog;
        // Hand's parent field is 15 children after Arm's, 20 + 15 = 35, one grid row per body.
        View arm = rotation.grid.getChildAt(20), hand = rotation.grid.getChildAt(35);
        driver.put(arm, "");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.missing), driver.popup());
        // 3 is Arm's own number, so a body naming itself as parent is illegal; 77 names no body.
        driver.put(arm, "3");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.illegal), driver.popup());
        driver.put(arm, "77");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.number, 77), driver.popup());
        // Arm from Hand while Hand is from Arm
        driver.put(arm, "4");
        driver.put(hand, "3");
        driver.click(screen.getString(R.string.take));
        assertEquals(screen.getString(R.string.cycle), driver.popup());
        // nothing was taken
        assertEquals(3, my3d.My3D.getAngles().length);
        for (String angles : my3d.My3D.getAngles()) assertTrue(angles, angles.contains("&nr1=1&"));
    }
}
