package ddd.dispair.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21 to J24: local projects through LocalDialog, AppDatabase and the engine, storage "local". */
@RunWith(RobolectricTestRunner.class)
public class LocalProjectTest {

    @Test
    public void saveStoresTheBodiesAsRowsThenUpdates() {
        Driver d = withBox("Box", "10");
        openLocal(d);
        d.type("name", "");
        d.click("Save");
        assertEquals(d.top().getString(R.string.noname), d.popup());
        assertEquals(d.top().getString(R.string.angelegt), act(d, "Alpha", "Save"));
        // one box: a body row, 8 points, 6 faces, 24 corners, all under project number 1
        assertEquals(1, count("select count(*) from project where name='Alpha' and nummer=1 and size=" + my3d.My3D.get_memory()));
        assertEquals(1, count("select count(*) from bodies where project=1 and name='Box'"));
        assertEquals(8, count("select count(*) from points where project=1"));
        assertEquals(6, count("select count(*) from faces where project=1"));
        assertEquals(24, count("select count(*) from corners where project=1"));
        openLocal(d);
        assertEquals(d.top().getString(R.string.modified), act(d, "Alpha", "Save"));
        assertEquals(1, count("select count(*) from project"));
        assertEquals(6, count("select count(*) from faces"));
        // a save whose inserts fail, as on a full disk, keeps the old rows and says so
        SQLiteDatabase file = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("CREATE TRIGGER full BEFORE INSERT ON corners BEGIN SELECT RAISE(ABORT, 'full'); END");
        file.close();
        openLocal(d);
        assertEquals(d.top().getString(R.string.sqladd), act(d, "Alpha", "Save"));
        assertEquals(1, count("select count(*) from bodies where project=1"));
        assertEquals(24, count("select count(*) from corners where project=1"));
    }

    @Test
    public void listShowsProjectsAndATapFillsNameAndSize() {
        Driver d = withBox("Box", "10");
        openLocal(d);
        d.click("List");
        assertEquals(d.top().getString(R.string.nones), d.popup());
        long alpha = twoProjects(d);
        openLocal(d);
        d.click("List");
        assertTrue(d.texts().toString(), d.texts().containsAll(java.util.List.of("Alpha", "Beta")));
        d.click("Alpha");
        assertEquals("Alpha", d.text(R.id.name));
        assertEquals(d.top().getString(R.string.bytes, String.format("%,d", alpha)), d.text(R.id.size));
    }

    @Test
    public void readBringsBackTheBodyThatReadingAnotherProjectCleared() {
        Driver d = withBox("Box", "10");
        twoProjects(d);
        openLocal(d);
        assertEquals(d.top().getString(R.string.gelesen), act(d, "Alpha", "Read"));
        assertEquals(6, facesDrawn(d));
        openLocal(d);
        assertEquals(d.top().getString(R.string.gelesen), act(d, "Beta", "Read"));
        assertEquals(12, facesDrawn(d));
        openLocal(d);
        assertEquals(d.top().getString(R.string.none), act(d, "Gamma", "Read"));
    }

    @Test
    public void awayDeletesTheProjectRows() {
        Driver d = withBox("Box", "10");
        openLocal(d);
        act(d, "Alpha", "Save");
        openLocal(d);
        assertEquals(d.top().getString(R.string.deleted), act(d, "Alpha", "Delete"));
        assertEquals(0, count("select (select count(*) from project) + (select count(*) from bodies) + (select count(*) from points)"
                + " + (select count(*) from faces) + (select count(*) from corners)"));
    }

    @Test
    public void versionOneFileIsUpgradedOnStart() {
        // the schema before onUpgrade's steps: no paramet/reflect/reserve/refract, no traycing
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(database(), null);
        old.execSQL("CREATE TABLE project(name TEXT,nummer INTEGER,size INTEGER,PRIMARY KEY (name,nummer))");
        old.execSQL("CREATE TABLE bodies(project INTEGER,body INTEGER,parent INTEGER,name TEXT,mask INTEGER,color INTEGER,xyzx REAL,xyzy REAL,xyzz REAL,iniu REAL,iniv REAL,iniw REAL,incu REAL,incv REAL,incw REAL,PRIMARY KEY(project,body))");
        old.execSQL("CREATE TABLE points(project INTEGER,body INTEGER,point INTEGER,mask INTEGER,basx REAL,basy REAL,basz REAL,PRIMARY KEY(project,body,point))");
        old.execSQL("CREATE TABLE faces(project INTEGER,body INTEGER,face INTEGER,mask INTEGER,color INTEGER,PRIMARY KEY(project,body,face))");
        old.execSQL("CREATE TABLE corners(project INTEGER,body INTEGER,face INTEGER,ecke INTEGER,point INTEGER,mask INTEGER,PRIMARY KEY(project,body,face,ecke))");
        old.execSQL("INSERT INTO project VALUES ('Old',2,500)");
        old.setVersion(1);
        old.close();
        Driver d = new Driver();
        String shown = d.allTexts();
        assertTrue(shown, shown.contains(d.top().getString(R.string.sqldon)));
        d.dismissAll();
        enterWithBox(d, "Box", "10");
        openLocal(d);
        // the old project keeps number 2, the new one takes the lowest free number with the new columns
        act(d, "Alpha", "Save");
        assertEquals(1, count("select count(*) from project where name='Old' and nummer=2"));
        assertEquals(1, count("select count(*) from bodies where project=1 and refract=1"));
        assertEquals(6, count("select count(*) from faces where project=1 and paramet is not null"));
    }

    @Test
    public void aFailedSchemaStepFailsTheStartAndKeepsTheVersion() {
        // a new file that already holds a table project: creating the schema fails
        SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(database(), null);
        file.execSQL("CREATE TABLE project(name TEXT)");
        file.close();
        assertThrows(RuntimeException.class, Driver::new);
        assertEquals(0, count("pragma user_version"));
        // a version-2 file without the faces table that the step to 3 alters
        file = SQLiteDatabase.openOrCreateDatabase(database(), null);
        file.setVersion(2);
        file.close();
        assertThrows(RuntimeException.class, Driver::new);
        assertEquals(2, count("pragma user_version"));
    }

    // The app started with storage "local" (BasicsDialog's radio) and a box inserted through
    // ObjectDialog, opened from the main screen's top-right cell.
    private static Driver withBox(String name, String x) {
        Driver d = new Driver();
        d.dismissAll();
        enterWithBox(d, name, x);
        return d;
    }

    private static void enterWithBox(Driver d, String name, String x) {
        MainActivity main = (MainActivity) d.top();
        d.tap(main.halfWidth / 4f, main.halfHeight * 3 / 8f);
        d.clickId("local");
        d.dismissAll();
        d.tap(main.width - main.halfWidth / 4f, main.halfHeight / 8f);
        d.insertBox(name, x, "10", "10", "50");
    }

    // Alpha holds one box, Beta that box and a second one; returns Alpha's size.
    private static long twoProjects(Driver d) {
        openLocal(d);
        act(d, "Alpha", "Save");
        long alpha = my3d.My3D.get_memory();
        DDD_Thailand t = (DDD_Thailand) d.top();
        d.tap(t.width - t.halfWidth / 4f, t.halfHeight / 8f);
        d.insertBox("Box2", "150", "10", "10", "50");
        openLocal(d);
        act(d, "Beta", "Save");
        return alpha;
    }

    // LocalDialog from the 3D screen's top-left cell.
    private static void openLocal(Driver d) {
        DDD_Thailand t = (DDD_Thailand) d.top();
        d.tap(t.halfWidth / 4f, t.halfHeight / 8f);
    }

    // Types the name, presses the button twice ("repeat" first) and returns the status shown.
    private static String act(Driver d, String name, String button) {
        d.type("name", name);
        d.click(button);
        assertEquals(d.top().getString(R.string.repeat), d.popup());
        d.click(button);
        return d.popup();
    }

    // A tap in the middle of the 3D screen redraws it; counts the faces drawn.
    private static int facesDrawn(Driver d) {
        DDD_Thailand t = (DDD_Thailand) d.top();
        d.tap(t.halfWidth * 1.2f, t.halfHeight);
        return Driver.faces(DDD_Thailand.glView.drawData);
    }

    private static File database() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("db3D4U.db");
        file.getParentFile().mkdirs();
        return file;
    }

    private static long count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }
}
