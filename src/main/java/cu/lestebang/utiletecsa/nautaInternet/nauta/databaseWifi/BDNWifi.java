/*
 * Stores scanned Wi-Fi network records in a SQLite table named wifis and reads them back as NWifi
 * objects. Callers add rows with insertarWifiInfo, list all rows with obtenerRegistroWifis, count
 * rows that match a set of network values with cantWifiByParams, or count all rows with
 * totalWifis. Each method opens the database through getWritableDatabase on its own call. The
 * column order fixed in onCreate is the order that obtenerRegistroWifis reads by index.
 */
package cu.lestebang.utiletecsa.nautaInternet.nauta.databaseWifi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BDNWifi extends SQLiteOpenHelper {
    public BDNWifi(Context context) {
        // The database file is named dbusers at schema version 1; raising the version runs
        // onUpgrade, which drops and recreates the table, so stored rows are lost.
        super(context, "dbusers", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // Every network value is kept as TEXT, and SQLite assigns id, so the ContentValues passed
        // to insertarWifiInfo do not need it.
        db.execSQL("CREATE TABLE wifis( id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, ssid TEXT, bssid TEXT, encriptation TEXT, frecuency TEXT, channel TEXT, linkspeed TEXT, rssi TEXT, ip TEXT, ipnetmask TEXT, gateway TEXT, dns TEXT, dhcpserver TEXT, dhcplease TEXT, vendor TEXT, nautauser TEXT, date TEXT )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS wifis");
        onCreate(db);
    }

    /**
     * The keys of cv must be column names from onCreate; the database is closed after each insert.
     */
    public void insertarWifiInfo(ContentValues cv) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.insert("wifis", null, cv);
            db.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<NWifi> obtenerRegistroWifis() {
        ArrayList<NWifi> lista = new ArrayList<NWifi>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM wifis", null);
        while (cursor.moveToNext()) {
            NWifi w = new NWifi();
            // Indices 0 to 17 follow the column order of the CREATE TABLE statement, so adding or
            // moving a column there means changing these reads.
            w.setId(cursor.getInt(0));
            w.setMAC(cursor.getString(1));
            w.setSSID(cursor.getString(2));
            w.setBSSID(cursor.getString(3));
            w.setEncriptation(cursor.getString(4));
            w.setFrecuency(cursor.getString(5));
            w.setChannel(cursor.getString(6));
            w.setLinkSpeed(cursor.getString(7));
            w.setRSSI(cursor.getString(8));
            w.setIP(cursor.getString(9));
            w.setIPNetmask(cursor.getString(10));
            w.setGateway(cursor.getString(11));
            w.setDNS(cursor.getString(12));
            w.setDHCPServer(cursor.getString(13));
            w.setDHCPLease(cursor.getString(14));
            w.setVendor(cursor.getString(15));
            w.setNautauser(cursor.getString(16));
            w.setDate(cursor.getString(17));
            lista.add(w);
        }
        cursor.close();
        db.close();
        return lista;
    }

    public int cantWifiByParams(String p1,String p2,String p3,String p5,String p10,String p11,String p12,String p13,String p9) {
        int valor = 0;
        // If p9 has three characters or fewer, the method returns 0 without querying; p9 must not
        // be null.
        if(p9.length()>3) {
            String query = "SELECT count(*) AS \"CantWifis\" FROM wifis " +
                    "WHERE mac = ? AND ssid = ? AND bssid = ? AND frecuency = ? " +
                    "AND ipnetmask = ? AND gateway = ? AND dns = ? " +
                    "AND dhcpserver = ? AND ip LIKE ?";
            // null values are bound as the text "null", as plain concatenation would produce
            String[] args = new String[]{String.valueOf(p1), String.valueOf(p2), String.valueOf(p3),
                    String.valueOf(p5), String.valueOf(p10), String.valueOf(p11), String.valueOf(p12),
                    String.valueOf(p13), "%" + p9.substring(0, 3) + "%"};
            try {
                SQLiteDatabase db = getWritableDatabase();
                Cursor cursor = db.rawQuery(query, args);
                // count(*) yields exactly one row, so valor becomes the match count, or 0 when
                // nothing matches.
                if (cursor.moveToFirst()) {
                    valor = cursor.getInt(0);
                }
                cursor.close();
                db.close();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return valor;
    }

    public int totalWifis(){
        int valor = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The total comes from the number of id rows in the cursor rather than from a count(*)
            // query.
            Cursor cursor = db.rawQuery("SELECT id FROM wifis", null);
            valor = cursor.getCount();
            cursor.close();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return valor;
    }
}
