/*
 * SQLite helper for the file "coberturagsm" with two tables. signalday has one row per reading
 * with date, value, network type and antenna id. signalmonth has one row per summary with an
 * average and the highest and lowest readings, each with its date, network and antenna. Day rows
 * are inserted one by one, read back all at once as SignalDay objects and wiped by
 * eliminarSignalDay, while month rows are only inserted here.
 */
package cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Helper for the coverage tables: signalday holds the readings GSMMonitor takes during the day,
 * signalmonth the summaries AlarmReceiverOld folds them into. Each public method opens the
 * database and closes it again before returning.
 */
public class BDSignal extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "coberturagsm";
    /**
     * Raising the version runs onUpgrade, which drops both tables and so loses every stored
     * reading and summary.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_DAY = "signalday";
    public static final String TABLE_MONTH = "signalmonth";

    public BDSignal( Context context ) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // Column order fixes the cursor indexes obtenerRegistroDiario uses.
        db.execSQL( "CREATE TABLE " + TABLE_DAY + "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "fecha TEXT, " +
                "au INTEGER, " +
                "tipored TEXT, " +
                "idantena INTEGER " +
                ")" );

        // Unlike signalday, the fecha column here is an INTEGER, while the dates of the highest
        // and lowest readings are TEXT.
        db.execSQL( "CREATE TABLE " + TABLE_MONTH + "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "fecha INTEGER, " +
                "average INTEGER, " +
                "asumaximo INTEGER, " +
                "asuminimo INTEGER, " +
                "fechaasumaximo TEXT, " +
                "fechaasuminimo TEXT, " +
                "redasumax TEXT, " +
                "redasumin TEXT, " +
                "antenaidasumax INTEGER, " +
                "antenaidasumin INTEGER " +
                ")" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int i, int il )
    {
        // Both tables are dropped before onCreate, since its CREATE TABLE statements would fail on
        // tables that already exist.
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_DAY );
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_MONTH );
        onCreate( db );
    }

    /**
     * Keys in content: fecha, au, tipored, idantena.
     */
    public void insertarSignalDay( ContentValues content )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // insert reports a row that could not be written by returning -1 rather than throwing.
        db.insert( TABLE_DAY, null, content );
        db.close();
    }

    public ArrayList< SignalDay > obtenerRegistroDiario()
    {
        ArrayList< SignalDay > registro = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so rows come in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery( "SELECT * FROM " + TABLE_DAY, null );
        while( cursor.moveToNext() )
        {
            registro.add( new SignalDay( cursor.getInt( 0 ), cursor.getString( 1 ), cursor.getInt( 2 ),
                    cursor.getString( 3 ), cursor.getInt( 4 ) ) );
        }
        cursor.close();
        db.close();
        return registro;
    }

    /**
     * Keys in content are the signalmonth column names.
     */
    public void insertarSignalMonth( ContentValues content )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert( TABLE_MONTH, null, content );
        db.close();
    }

    public void eliminarSignalDay()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row, but AUTOINCREMENT keeps its counter, so later ids
        // continue upward instead of restarting at 1.
        db.delete( TABLE_DAY, null, null );
        db.close();
    }
}
