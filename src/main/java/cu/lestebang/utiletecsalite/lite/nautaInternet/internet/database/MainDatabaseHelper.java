package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MainDatabaseHelper extends SQLiteOpenHelper {

    // Database Info
    private static final String DATABASE_NAME = "utiletecsa";
    /**
     * Raising this makes onUpgrade drop every table and recreate them empty, so all stored rows
     * are lost.
     */
    private static final int DATABASE_VERSION = 1;

    // Table Names
    private static final String TABLE_MUNICIPIOS = "municipio";
    private static final String TABLE_PROVINCIAS = "provincia";
    private static final String TABLE_INSTALACION = "instalacion";
    private static final String TABLE_TIPO_INSTALACION = "tipoinstalacion";


    // Municipios Table Columns
    private static final String KEY_MUNICIPIO_ID = "id";
    private static final String KEY_MUNICIPIO_PROVINCIA_ID_FK = "provinciaId";
    private static final String KEY_MUNICIPIO_NAME = "municipioName";

    // Provincias Table Columns
    private static final String KEY_PROVINCIA_ID = "id";
    private static final String KEY_PROVINCIA_NAME = "provinciaName";

    // Instalacion Table Columns
    private static final String KEY_INSTALACION_ID = "id";
    private static final String KEY_INSTALACION_MUNICIPIO_ID_FK = "municipioId";
    private static final String KEY_INSTALACION_TIPOINSTALACION_ID_FK = "tipoInstalacionId";
    private static final String KEY_INSTALACION_NAME = "instalacionName";
    private static final String KEY_INSTALACION_POSITION = "instalacionPosicion";
    private static final String KEY_INSTALACION_ADDRESS = "instalacionDireccion";
    private static final String KEY_INSTALACION_DESCRIPTION = "instalacionDescripcion";
    private static final String KEY_INSTALACION_GEOPOINTX = "instalacionGeoPointX";
    private static final String KEY_INSTALACION_GEOPOINTY = "instalacionGeoPointY";

    // Tipo Instalacion Table Columns
    private static final String KEY_TIPOINSTALACION_ID = "id";
    private static final String KEY_TIPOINSTALACION_NAME = "tipoInstalacionName";


    /**
     * Written and read only inside the synchronized getInstance, so all callers share one helper
     * and one connection.
     */
    private static MainDatabaseHelper sInstance;

    /**
     * Constructor should be private to prevent direct instantiation
     * make call to static method "getInstance()" instead.
     */
    private MainDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off on each new connection, and onConfigure runs before
        // onCreate and onUpgrade, so the REFERENCES clauses are enforced on every write.
        db.setForeignKeyConstraintsEnabled(true);
    }

    // For setting the right attributes to our database when we create them
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_MUNICIPIOS_TABLE = "CREATE TABLE " + TABLE_MUNICIPIOS +
                "(" +
                KEY_MUNICIPIO_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                KEY_MUNICIPIO_PROVINCIA_ID_FK + " INTEGER REFERENCES " + TABLE_PROVINCIAS + "," +
                KEY_MUNICIPIO_NAME + " TEXT" +
                ")";

        String CREATE_PROVINCIAS_TABLE = "CREATE TABLE " + TABLE_PROVINCIAS +
                "(" +
                KEY_PROVINCIA_ID + " INTEGER PRIMARY KEY," +
                KEY_PROVINCIA_NAME + " TEXT" +
                ")";

        String CREATE_INSTALACION_TABLE = "CREATE TABLE " + TABLE_INSTALACION +
                "(" +
                KEY_INSTALACION_ID + " INTEGER PRIMARY KEY," +
                KEY_INSTALACION_MUNICIPIO_ID_FK + " INTEGER REFERENCES " + TABLE_MUNICIPIOS + "," +
                KEY_INSTALACION_TIPOINSTALACION_ID_FK + " INTEGER REFERENCES " + TABLE_TIPO_INSTALACION + "," +
                KEY_INSTALACION_NAME + " TEXT, " +
                KEY_INSTALACION_POSITION + " INTEGER, " +
                KEY_INSTALACION_ADDRESS + " TEXT, " +
                KEY_INSTALACION_DESCRIPTION + " TEXT, " +
                KEY_INSTALACION_GEOPOINTX + " REAL, " +
                KEY_INSTALACION_GEOPOINTY + " REAL " +
                ")";

        String CREATE_TIPO_INSTALACION_TABLE = "CREATE TABLE " + TABLE_TIPO_INSTALACION +
                "(" +
                KEY_TIPOINSTALACION_ID + " INTEGER PRIMARY KEY," +
                KEY_TIPOINSTALACION_NAME + " TEXT" +
                ")";

        // Creation order does not matter because SQLite checks REFERENCES targets when rows are
        // written, not at CREATE TABLE time.
        db.execSQL(CREATE_MUNICIPIOS_TABLE);
        db.execSQL(CREATE_PROVINCIAS_TABLE);
        db.execSQL(CREATE_INSTALACION_TABLE);
        db.execSQL(CREATE_TIPO_INSTALACION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, takes the same path, and onCreate then rebuilds the
        // schema with no rows.
        if (oldVersion != newVersion) {
            // Simplest implementation is to drop all old tables and recreate them. With foreign
            // keys on, a table goes only after the tables that reference it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_INSTALACION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUNICIPIOS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROVINCIAS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIPO_INSTALACION);

            onCreate(db);
        }
    }

    /**
     * Get the singleton helper for the application's SQLite database
     */
    public static synchronized MainDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold an Activity.
            sInstance = new MainDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Failures are only logged, and the caller gets no result or exception, so it cannot tell
     * whether the row was added.
     */
    public void addMunicipio(Municipio municipio) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction -> Database will be safe
        // Basically, this ensures that if something fail i can revert changes and make
        // sure our database is safe
        db.beginTransaction();

        try {

            // 1 - Insert provincia
            long provinciaId = addOrUpdateProvincia(municipio.provincia);

            // 2 - Insert municipio
            ContentValues values = new ContentValues();
            values.put(KEY_MUNICIPIO_PROVINCIA_ID_FK, provinciaId);
            values.put(KEY_MUNICIPIO_NAME, municipio.municipioName);

            // Notice how we haven't specified the primary key because SQLite auto increments the primary
            // Key column
            db.insertOrThrow(TABLE_MUNICIPIOS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to add municipio to database");
        } finally {
            db.endTransaction();
        }
    }

    private long addOrUpdateProvincia(Provincia provincia) {
        // The database connection is cached so it's not expensive to call getWritableDatabase() multiple times.
        SQLiteDatabase db = getWritableDatabase();
        // Stays -1 whenever the lookup or insert fails, and that value is returned to the caller.
        long provinciaId = -1;

        // It's a good idea to wrap our insert in a transaction -> Database will be safe
        // Basically, this ensures that if something fail i can revert changes and make
        // sure our database is safe
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PROVINCIA_NAME, provincia.provinciaName);

            // First try to update the provincia in case it already exists in the database
            // This assumes provinciaName are unique
            int rows = db.update(TABLE_PROVINCIAS, values, KEY_PROVINCIA_NAME + "= ?", new String[]{provincia.provinciaName});

            // Check if update succeeded
            if (rows == 1) {
                // Get the provincia ID from the existing row
                String user_select_query = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_PROVINCIA_ID, TABLE_PROVINCIAS, KEY_PROVINCIA_NAME);
                Cursor cursor = db.rawQuery(user_select_query, new String[]{String.valueOf(provincia.provinciaName)});
                try {
                    // If the select finds nothing, the transaction is not marked successful and -1
                    // is returned.
                    if (cursor.moveToFirst()) {
                        provinciaId = cursor.getInt(0);
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // provincia with this provinciaName did not already exist, so insert a new one
                provinciaId = db.insertOrThrow(TABLE_PROVINCIAS, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to add or update user");
        } finally {
            db.endTransaction();
        }
        return provinciaId;
    }

    //Method to get all municipios with their provincia
    public List<Municipio> getAllMunicipios() {
        // Ids are not copied into the objects, only the two names.
        List<Municipio> listaDeChequesDeBD = new ArrayList<>();

        // SELECT * FROM MUNICIPIO
        // LEFT OUTER JOIN PROVINCIA
        // ON MUNICIPIO.KEY_MUNICIPIO_PROVINCIA_ID_FK = PROVINCIA.KEY_PROVINCIA_ID
        String CHEQUES_SELECT_QUERY =
                String.format("SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s",
                        TABLE_MUNICIPIOS,
                        TABLE_PROVINCIAS,
                        TABLE_MUNICIPIOS, KEY_MUNICIPIO_PROVINCIA_ID_FK,
                        TABLE_PROVINCIAS, KEY_PROVINCIA_ID);

        // "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except
        // under low disk space scenarios)
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(CHEQUES_SELECT_QUERY, null);
        try {
            // An empty table gives an empty list. An exception part way through returns the rows
            // read so far.
            if (cursor.moveToFirst()) {
                do {
                    Provincia newProvincia = new Provincia();
                    newProvincia.provinciaName = cursor.getString(cursor.getColumnIndex(KEY_PROVINCIA_NAME));

                    Municipio newMunicipio = new Municipio();
                    newMunicipio.municipioName = cursor.getString(cursor.getColumnIndex(KEY_MUNICIPIO_NAME));
                    newMunicipio.provincia = newProvincia;

                    listaDeChequesDeBD.add(newMunicipio);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listaDeChequesDeBD;
    }

    //Method to get all provincias
    public List<Provincia> getAllProvincias() {
        // Unlike getAllMunicipios, this fills idProvinciaBD, which is the value the ByProvince
        // queries expect.
        List<Provincia> listaDeChequesDeBD = new ArrayList<>();

        String query_select = String.format("SELECT * FROM %s", TABLE_PROVINCIAS);

        // "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except
        // under low disk space scenarios)
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query_select, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Provincia provincia = new Provincia();
                    provincia.idProvinciaBD = cursor.getInt(cursor.getColumnIndex(KEY_PROVINCIA_ID));
                    provincia.provinciaName = cursor.getString(cursor.getColumnIndex(KEY_PROVINCIA_NAME));
                    listaDeChequesDeBD.add(provincia);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listaDeChequesDeBD;
    }

    //Method to get wifis by provincia
    public List<Wifi> getAllWifisByProvince(int provinciaId) {
        List<Wifi> listaDeChequesDeBD = new ArrayList<>();

        // The joins have no ON clauses, so the WHERE conditions do the joining, and the
        // installation type is fixed at 1. Both values are ints, so %s yields only digits. For
        // example, provinciaId 5 gives "provincia.id=5 AND tipoinstalacion.id=1".
        String query_select = String.format("SELECT instalacion.instalacionName," +
                        "provincia.provinciaName," +
                        "municipio.municipioName," +
                        "instalacion.instalacionDescripcion," +
                        "instalacion.instalacionDireccion, instalacion.instalacionGeoPointX, instalacion.instalacionGeoPointY" +
                        " FROM " + TABLE_INSTALACION + " INNER JOIN " + TABLE_MUNICIPIOS + " INNER JOIN " + TABLE_PROVINCIAS + " INNER JOIN " + TABLE_TIPO_INSTALACION +
                        " WHERE " + TABLE_PROVINCIAS + ".id" + " = " + TABLE_MUNICIPIOS + ".provinciaId AND " +
                        "" + TABLE_INSTALACION + ".municipioId" + " = " + TABLE_MUNICIPIOS + ".id AND " + TABLE_INSTALACION + "." + KEY_INSTALACION_TIPOINSTALACION_ID_FK + " = " + TABLE_TIPO_INSTALACION + "." + KEY_TIPOINSTALACION_ID + " AND " +
                        "" + TABLE_PROVINCIAS + ".id" + "=" + "%s" + " AND " + TABLE_TIPO_INSTALACION + "." + KEY_TIPOINSTALACION_ID + "=" + "%s",
                provinciaId, 1);

        // "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except
        // under low disk space scenarios)
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query_select, null);
        try {
            // No matches, or an error before the first row, returns an empty list rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    Wifi wifi = new Wifi();
                    wifi.instalacionName = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_NAME));
                    wifi.provinciaName = cursor.getString(cursor.getColumnIndex(KEY_PROVINCIA_NAME));
                    wifi.municipioName = cursor.getString(cursor.getColumnIndex(KEY_MUNICIPIO_NAME));
                    wifi.instalacionDescripcion = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_DESCRIPTION));
                    wifi.instalacionDireccion = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_ADDRESS));
                    wifi.instalacionGeoPointX = cursor.getDouble(cursor.getColumnIndex(KEY_INSTALACION_GEOPOINTX));
                    wifi.instalacionGeoPointY = cursor.getDouble(cursor.getColumnIndex(KEY_INSTALACION_GEOPOINTY));

                    listaDeChequesDeBD.add(wifi);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listaDeChequesDeBD;
    }

    //Method to get salas by provincia
    public List<Sala> getAllSalasByProvince(int provinciaId) {
        List<Sala> listaDeChequesDeBD = new ArrayList<>();

        // Same join as getAllWifisByProvince, but it keeps installation types 2 and 3. For
        // example, provinciaId 5 gives "provincia.id=5 AND instalacion.tipoInstalacionId IN(2,3)".
        String query_select = String.format("SELECT instalacion.instalacionName," +
                        "provincia.provinciaName," +
                        "municipio.municipioName," +
                        "instalacion.instalacionDescripcion," +
                        "instalacion.instalacionDireccion, " +
                        "instalacion.instalacionPosicion, " +
                        "instalacion.tipoInstalacionId, " +
                        "instalacion.instalacionGeoPointX, " +
                        "instalacion.instalacionGeoPointY" +
                        " FROM " + TABLE_INSTALACION + " INNER JOIN " + TABLE_MUNICIPIOS + " INNER JOIN " + TABLE_PROVINCIAS + " INNER JOIN " + TABLE_TIPO_INSTALACION +
                        " WHERE " + TABLE_PROVINCIAS + ".id" + " = " + TABLE_MUNICIPIOS + ".provinciaId AND " +
                        "" + TABLE_INSTALACION + ".municipioId" + " = " + TABLE_MUNICIPIOS + ".id AND " + TABLE_INSTALACION + "." + KEY_INSTALACION_TIPOINSTALACION_ID_FK + " = " + TABLE_TIPO_INSTALACION + "." + KEY_TIPOINSTALACION_ID + " AND " +
                        "" + TABLE_PROVINCIAS + ".id" + "=" + "%s" + " AND " + TABLE_INSTALACION + "." + KEY_INSTALACION_TIPOINSTALACION_ID_FK + " IN(%s,%s)",
                provinciaId, 2, 3);

        // "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except
        // under low disk space scenarios)
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query_select, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Sala sala = new Sala();
                    sala.instalacionName = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_NAME));
                    sala.provinciaName = cursor.getString(cursor.getColumnIndex(KEY_PROVINCIA_NAME));
                    sala.municipioName = cursor.getString(cursor.getColumnIndex(KEY_MUNICIPIO_NAME));
                    sala.instalacionDescripcion = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_DESCRIPTION));
                    // instalacionPosicion is stored as INTEGER and read back as an int.
                    sala.instalacionPosicion = cursor.getInt(cursor.getColumnIndex(KEY_INSTALACION_POSITION));
                    sala.instalacionDireccion = cursor.getString(cursor.getColumnIndex(KEY_INSTALACION_ADDRESS));
                    sala.instalacionGeoPointX = cursor.getDouble(cursor.getColumnIndex(KEY_INSTALACION_GEOPOINTX));
                    sala.instalacionGeoPointY = cursor.getDouble(cursor.getColumnIndex(KEY_INSTALACION_GEOPOINTY));

                    listaDeChequesDeBD.add(sala);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listaDeChequesDeBD;
    }

    // Delete all municipios and provincias in the database
    public void deleteAllMunicipiosAndProvincias() {
        // With foreign keys on, this succeeds only while no instalacion row references a
        // municipio. Otherwise the delete throws, the transaction is not marked successful, and
        // both tables keep their rows.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Order of deletions is important when foreign key relationships exist.
            db.delete(TABLE_MUNICIPIOS, null, null);
            db.delete(TABLE_PROVINCIAS, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("TAG", "Error while trying to delete all posts and users");
        } finally {
            db.endTransaction();
        }
    }

}
