/*
 * Checks the helpers that put the bundled database file in place and rebuild tables, using real
 * SQLite files in the app's Robolectric directories. Each test builds its own files and reads them
 * back through plain SQLiteDatabase calls.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bundled DB utiletecsa is copied into place at start, once; createDataBase copies a given file
 * whole; MainDatabaseHelper's upgrade rebuilds its tables even when rows reference each other.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void copiesTheAssetOnceAndKeepsAnExistingDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath("utiletecsa");
        new DataBaseHelper(app).copyDBFromAssets(app);
        // The first call copies the asset because no database file exists yet.
        assertTrue(db.exists());

        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A table added by hand marks the file, so a second copy would show up as its loss.
        d.execSQL("CREATE TABLE kept (id INTEGER)");
        d.close();

        // The second call finds the file present and leaves it, so the marker table survives.
        new DataBaseHelper(app).copyDBFromAssets(app);
        d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT name FROM sqlite_master WHERE name = 'kept'", null)) {
            assertEquals(1, c.getCount());
        }
        d.close();
    }

    @Test
    public void createDataBaseCopiesAWholeFileOfSomeMegabytes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getCacheDir(), "big.db");
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(source, null);
        d.execSQL("CREATE TABLE t (b BLOB)");
        // A 2,000,000-byte zero blob makes the file span many pages, so an incomplete copy shows
        // up in the byte comparison.
        d.execSQL("INSERT INTO t VALUES (zeroblob(2000000))");
        d.close();

        new DataBaseHelper(app).createDataBase(source.getPath());
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(app.getDatabasePath("utiletecsa").toPath()));
    }

    @Test
    public void anUpgradeDropsTablesWhoseRowsAreReferenced() {
        SQLiteDatabase d = MainDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Rows go in parent first: provincia, then a municipio pointing at it, then an instalacion
        // pointing at that municipio.
        d.execSQL("INSERT INTO provincia VALUES (1, 'La Habana')");
        d.execSQL("INSERT INTO municipio VALUES (1, 1, 'Playa')");
        d.execSQL("INSERT INTO instalacion (id, municipioId, instalacionName) VALUES (1, 1, 'Parque')");
        // Upgrading from 1 to 2 is expected to leave municipio empty, even with an instalacion row
        // referring to it.
        MainDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).onUpgrade(d, 1, 2);
        try (Cursor c = d.rawQuery("SELECT * FROM municipio", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
