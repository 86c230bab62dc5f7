/*
 * Creates and upgrades the app's SQLite schema of six tables and reports each outcome in a
 * StatusDialog. The dialogs use whatever context was last passed to getInstance, cast to Activity.
 * onConfigure runs before onCreate or onUpgrade for each connection. onCreate writes the full
 * current schema in one go, so a new file starts at version 3 and never passes through onUpgrade.
 */
package app.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import alerts.StatusDialog;

import ddd.dispair.eu.R;

/**
 * Process-wide SQLite helper, schema version 3. onUpgrade brings older files to the current
 * schema. A failed step fails the open, and the helper keeps the file's old version.
 */
public final class AppDatabase extends SQLiteOpenHelper {

    public static AppDatabase instance;
    /**
     * Replaced on every getInstance call, so it holds the latest caller's context; the casts in
     * onCreate and onUpgrade fail unless that context is an Activity.
     */
    public static Context appContext;

    public AppDatabase(Context context) {
        super(context, "db3D4U.db", null, 3);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the helper keeps the
     * application context, and the given context is kept only for dialogs.
     */
    public synchronized static AppDatabase getInstance(Context context) {
        appContext = context;

        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Foreign-key enforcement in SQLite is per connection, so it has to be switched on here
        // each time a connection is configured.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The table definitions already include the columns that onUpgrade adds, such as
            // bodies.paramet and faces.paramet, so the two paths end in the same schema.
            db.execSQL("CREATE TABLE project(name TEXT,nummer INTEGER,size INTEGER,PRIMARY KEY (name,nummer))");
            db.execSQL("CREATE TABLE bodies(project INTEGER,body INTEGER,parent INTEGER,name TEXT,mask INTEGER,color INTEGER,xyzx REAL,xyzy REAL,xyzz REAL,iniu REAL,iniv REAL,iniw REAL,incu REAL,incv REAL,incw REAL,paramet INTEGER,reflect INTEGER,reserve INTEGER,refract REAL,PRIMARY KEY(project,body))");
            db.execSQL("CREATE TABLE points(project INTEGER,body INTEGER,point INTEGER,mask INTEGER,basx REAL,basy REAL,basz REAL,PRIMARY KEY(project,body,point))");
            db.execSQL("CREATE TABLE faces(project INTEGER,body INTEGER,face INTEGER,mask INTEGER,color INTEGER,paramet INTEGER,PRIMARY KEY(project,body,face))");
            db.execSQL("CREATE TABLE corners(project INTEGER,body INTEGER,face INTEGER,ecke INTEGER,point INTEGER,mask INTEGER,PRIMARY KEY(project,body,face,ecke))");
            db.execSQL("CREATE TABLE traycing(color INTEGER)");
            new StatusDialog().showStatus((Activity) appContext, "sqlite", R.style.AlertConfirm);
        } catch (Exception e) {
            new StatusDialog().showStatus((Activity) appContext, "sqlnon", R.style.AlertIssue);
            // Thrown on, so the open fails, nothing is kept and the next open creates the schema again.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: a version 1 file runs this block and the next one, while a
        // version 2 file runs only the next one.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE bodies ADD COLUMN paramet INTEGER");
                db.execSQL("ALTER TABLE bodies ADD COLUMN reflect INTEGER");
                db.execSQL("ALTER TABLE bodies ADD COLUMN reserve INTEGER");
                db.execSQL("ALTER TABLE bodies ADD COLUMN refract REAL");
                // Created here as well because traycing only exists in version 2 and later.
                db.execSQL("CREATE TABLE traycing(color INTEGER)");
                new StatusDialog().showStatus((Activity) appContext, "sqldon", R.style.AlertConfirm);
            } catch (Exception e) {
                new StatusDialog().showStatus((Activity) appContext, "sqladd", R.style.AlertIssue);
                // Thrown on, so the whole upgrade is rolled back and the next open runs it again.
                throw e;
            }
        }
        // For example, opening a version 1 file adds four columns to bodies, creates traycing,
        // then adds faces.paramet, and shows two confirm dialogs.
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE faces ADD COLUMN paramet INTEGER");
                new StatusDialog().showStatus((Activity) appContext, "sqldon", R.style.AlertConfirm);
            } catch (Exception e) {
                new StatusDialog().showStatus((Activity) appContext, "sqladd", R.style.AlertIssue);
                throw e;
            }
        }
    }

}
