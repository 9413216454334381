package cu.lestebang.utiletecsalite.lite.Home.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite helper for the tnumbers table: the numbers balance was transferred to, with their contact
 * name, stored in the database file "dbtnumbers" at schema version 1. Home's transfer field
 * suggests them.
 */
public class BDTNumbers extends SQLiteOpenHelper {
    public BDTNumbers(Context context) {
        super(context, "dbtnumbers", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tnumbers( id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT UNIQUE, contacto TEXT )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tnumbers");
        onCreate(db);
    }

    /**
     * A number already stored is replaced, so each number is suggested once, with its latest
     * contact name.
     */
    public void insertarNumeroTrasferencia(ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict("tnumbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public ArrayList<TNumbers> obtenerRegistroTransferenciaNumeros() {
        ArrayList<TNumbers> lista = new ArrayList<TNumbers>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT numero, contacto FROM tnumbers ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            TNumbers t = new TNumbers();
            t.setNumero(cursor.getString(0));
            t.setContacto(cursor.getString(1));
            lista.add(t);
        }
        cursor.close();
        db.close();
        return lista;
    }
}
