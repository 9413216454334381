package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * Makes the user's personal phone database file for the tests, with the tables and columns
 * EtcDB's queries name: fix(number, name, address, province) and movil(number, name, ident,
 * address, province), plus the directory table blancas_residenciales (Telefono and CodTelSel; EtcDB
 * reads it by column position: flag 14, name 8, address 9, province 16, number 17 = the
 * CodTelSel||Telefono it appends).
 */
final class PhoneDbFile {

    private PhoneDbFile() {
    }

    static File create() {
        File file = new File(Environment.getExternalStorageDirectory(), "UtilETECSAContact2BD/Contact2BD");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE fix (number TEXT, name TEXT, address TEXT, province TEXT)");
        db.execSQL("CREATE TABLE movil (number TEXT, name TEXT, ident TEXT, address TEXT, province TEXT)");
        db.execSQL("INSERT INTO fix VALUES ('8321234', 'PEDRO PEREZ ROJAS', 'CALLE 23 No 105', '7')");
        db.execSQL("INSERT INTO fix VALUES ('4421234', 'ANA GOMEZ', 'MARTI 12', '42')");
        db.execSQL("INSERT INTO fix VALUES ('4121234', 'ANA DIAZ', 'MARTI 40', '41')");
        db.execSQL("INSERT INTO movil VALUES ('5351234567', 'LUIS PEREZ ROJAS', '85031212345', 'CALLE 23 No 105', '7')");
        db.execSQL("INSERT INTO movil VALUES ('52223344', 'MAR\uFFFDA L\uFFFDPEZ', '90121554321', 'MARTI 12', '42')");
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < 17; i++) {
            cols.append(i == 0 ? "" : ", ").append(i == 3 ? "Telefono" : i == 4 ? "CodTelSel" : "c" + i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE blancas_residenciales (" + cols + ")");
        db.execSQL("INSERT INTO blancas_residenciales (Telefono, CodTelSel, c8, c9, c14, c16) "
                + "VALUES ('2345678', '22', 'JOSE RIOS', 'HEREDIA 5', 'R', '22')");
        db.close();
        return file;
    }
}
