package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled DB utiletecsa is copied into place at start, once, with the schema its reader expects. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void copiesTheAssetOnceAndKeepsAnExistingDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath("utiletecsa");
        new DataBaseHelper(app).copyDBFromAssets(app);
        assertTrue(db.exists());

        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(1, d.getVersion());
        try (Cursor c = d.rawQuery("SELECT provinciaName FROM provincia WHERE id = ?", new String[]{"3"})) {
            c.moveToFirst();
            assertEquals("La Habana", c.getString(0));
        }
        try (Cursor c = d.rawQuery("SELECT instalacionName, instalacionPosicion, instalacionGeoPointX, tipoInstalacionId, municipioId,"
                + " instalacionDireccion, instalacionDescripcion, instalacionGeoPointY FROM instalacion", null)) {
            assertEquals(0, c.getCount());
        }
        d.execSQL("DELETE FROM provincia WHERE id = ?", new Object[]{16});
        d.close();

        new DataBaseHelper(app).copyDBFromAssets(app);
        d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT count(*) FROM provincia", null)) {
            c.moveToFirst();
            assertEquals(15, c.getInt(0));
        }
        d.close();
    }
}
