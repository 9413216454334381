/*
 * Looks up phone directory entries in a SQLite database file whose path is read from shared
 * preferences, and turns each matching row into a PhoneEntry array. Callers must call open first,
 * which resets the column layout and opens the file read-only. Every search then runs on the
 * shared db handle and reads columns by position, so the index fields must match the table
 * layouts. checkBD can confirm the expected tables exist before searching. close releases the
 * handle.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Environment;
import android.util.Log;

/**
 * One instance owns one handle; searchFixByNumber, searchMovilByNumber and
 * searchPamarillasByNumber use db without checking isOpen, so they need a successful open first,
 * while the name and filter searches return null when the database is not open.
 */
public class EtcDB {


    private static final String DATABASE_NAME = "Contact2BD";

    private static String DATABASE_PA_TABLE_AMARILLA = "amarillas";
    /**
     * Column names shared by the amarillas, azules and both blancas tables;
     * searchPamarillasByNumber joins CodTelSel and Telefono so a full number can match a row split
     * across the two columns.
     */
    private static String TELEFONO_PA_NUMBER = "Telefono";
    private static String CODIGO_TELSEL_PA_NUMBER = "CodTelSel";



    private static String version = "";

    private boolean useAlternativeDb;
    private String databasePath;
    private String DATABASE_TABLE_FIX = "fix";


    private String DATABASE_TABLE_MOVIL = "movil";

    /**
     * Column names and positions for the fix table; rows are read with getString(index) on a
     * select * result, so each index must stay in step with the real column order of the table.
     */
    private String FIX_NUMBER = "number";//0
    private int FIX_NUMBER_INDEX = 0;
    private String FIX_NAME = "name";//1
    private int FIX_NAME_INDEX = 1;
    private String FIX_ADDRESS = "address";//2
    private int FIX_ADDRESS_INDEX = 2;
    private String FIX_PROVINCE = "province";//3
    private int FIX_PROVINCE_INDEX = 3;

    /**
     * Mobile table layout; position 2 holds the identification and has no name field because it is
     * only ever read by position.
     */
    private String MOVIL_NUMBER = "number";//0
    private int MOVIL_NUMBER_INDEX = 0;
    private String MOVIL_NAME = "name";//1
    private int MOVIL_NAME_INDEX = 1;
    private int MOVIL_IDENT_INDEX = 2;
    private String MOVIL_ADDRESS = "address";//3
    private int MOVIL_ADDRESS_INDEX = 3;
    private String MOVIL_PROVINCE = "province";//4
    private int MOVIL_PROVINCE_INDEX = 4;

    private final Context context;
    /**
     * Set only by a successful open; until then it is null, and isOpen reports false.
     */
    private SQLiteDatabase db;

    public EtcDB(Context ctx) {
        this.context = ctx;
    }

    /**
     * Restores every table name, column name and index to the default layout; open calls it before
     * each opening, so searches always read the positions listed here.
     */
    private void configureForDefault()
    {

        DATABASE_TABLE_MOVIL = "movil";
        DATABASE_TABLE_FIX = "fix";
        MOVIL_NUMBER = "number";
        MOVIL_NAME = "name";
        MOVIL_ADDRESS = "address";
        MOVIL_PROVINCE = "province";
        MOVIL_NUMBER_INDEX = 0;
        MOVIL_NAME_INDEX = 1;
        MOVIL_IDENT_INDEX = 2;
        MOVIL_ADDRESS_INDEX = 3;
        MOVIL_PROVINCE_INDEX = 4;
        FIX_NUMBER = "number";
        FIX_NAME = "name";
        FIX_ADDRESS = "address";
        FIX_PROVINCE = "province";
        FIX_NUMBER_INDEX = 0;
        FIX_NAME_INDEX = 1;
        FIX_ADDRESS_INDEX = 2;
        FIX_PROVINCE_INDEX = 3;

    }


    /************
     * Obtener el valor del path de la base de datos desde las preferencias
     * @param context el contexto de la aplicación en ejecución
     ************/
    private void getPreferences(Context context)
    {

        // When nothing has been saved under CONTACT_2_BD, the path falls back to the Contact2BD
        // file inside a UtilETECSAContact2BD folder on external storage.
        SharedPreferences settings = context.getSharedPreferences("MyC2BD" , Context.MODE_PRIVATE);
        //Obtenemos la cadena con el url de la base de datos
        databasePath = settings.getString("CONTACT_2_BD" ,
                (Environment.getExternalStorageDirectory().toString()+java.io.File.separator+"UtilETECSAContact2BD"+ java.io.File.separator+"Contact2BD"));

    }


    public void close() {



        // Guarding on isOpen lets close be called when open never succeeded or the handle is
        // already closed, without touching a null or closed db.
        if(isOpen()) {

            db.close();
        }

    }


    /**
     * A handle that exists but was closed counts as not open, so open must be called again after
     * close.
     */
    public boolean isOpen()
    {
        return db != null && db.isOpen();
    }



    /**
     * Never reports failure to the caller: a missing file or an error while opening leaves db
     * unchanged, so callers should check isOpen or checkBD afterwards.
     */
    public void open() throws SQLException {

        getPreferences(context);
        String C2BDName = databasePath;

        String testDatabasePath = C2BDName;
        Log.v("Path:", testDatabasePath);

        configureForDefault();

        java.io.File file = new java.io.File(testDatabasePath);

        // Only an existing file is opened; otherwise db keeps whatever value it had before.
        if(file.exists())
        {
            try
            {
                Log.v("URL DB" , testDatabasePath);
                // Opened read-only; any exception is printed and swallowed, leaving db as it was.
                db = SQLiteDatabase.openDatabase(testDatabasePath, null, SQLiteDatabase.OPEN_READONLY);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }



    }

    /**
     * Counts matching rows in sqlite_master to see which tables exist. If db was never set the
     * first query throws NullPointerException, which is caught, as are corrupt and read-only
     * database errors, and each gives false.
     */
    public boolean checkBD(){
        try
        {

            // Each cursor returns one row per table with that exact name, so getCount is 1 when
            // the table exists and 0 when it does not.
            Cursor checkFix = db.query("sqlite_master", null, "type = 'table' AND name = 'fix'", null, null, null, null);
            Cursor checkMovil = db.query("sqlite_master", null, "type = 'table' AND name = 'movil'", null, null, null, null);
            Cursor checkAmarillas = db.query("sqlite_master", null, "type = 'table' AND name = 'amarillas'", null, null, null, null);


            // Fix and movil must both exist; failing that, a file that has an amarillas table also
            // passes.
            if (checkFix.getCount() > 0 && checkMovil.getCount() > 0 ) {

                checkFix.close();
                checkAmarillas.close();
                checkMovil.close();
                return true;
            }
            else
                if (checkAmarillas.getCount() > 0) {

                    checkFix.close();
                    checkAmarillas.close();
                    checkMovil.close();
                    return true;
                }
                else {

                    checkFix.close();
                    checkAmarillas.close();
                    checkMovil.close();
                    return false;
                }


        }
        catch (SQLiteDatabaseCorruptException e1) {
            String error = e1.getMessage();
            return false;
        }
        catch (SQLiteReadOnlyDatabaseException e2)
        {
            String error = e2.getMessage();
            return false;
        }
        catch (NullPointerException e3)
        {
            String error = e3.getMessage();
            return false;
        }


    }



    /**
     * Matches a fixed number written either locally or with its province code in front, and
     * returns null, not an empty array, when no row matches.
     */
    public PhoneEntry[] searchFixByNumber(String number){

        Cursor c;
        // mixphone joins province and number, so with province 7 and number 8321234 a search for
        // either 78321234 or 8321234 finds the row; it is appended after all table columns, so the
        // FIX_ indexes still point at the table's own columns.
        String teleF = "select *, (" + FIX_PROVINCE + " || " + FIX_NUMBER + ") AS mixphone from " + DATABASE_TABLE_FIX + " where mixphone" + " = ? " + " or " + FIX_NUMBER + " = ?";

        // The same input is bound to both placeholders.
        c = db.rawQuery(teleF, new String[] { number, number });

        PhoneEntry[] phones = new PhoneEntry[0];

        boolean result = false;
        try {
            // The array is sized from the row count before iterating, so i fills it exactly once
            // per row.
            phones = new PhoneEntry[c.getCount()];
            result = c.moveToFirst();

        }

        catch (Exception e2) {
            e2.printStackTrace();
        }

        int i = 0;
        if (result){

            do {

                phones[i] = new PhoneEntry();
                // Every row from the fix table gets type 1; rows from movil get type 2.
                phones[i].setType(1);
                phones[i].setNumber(c.getString(FIX_NUMBER_INDEX));
                phones[i].setName(c.getString(FIX_NAME_INDEX));
                phones[i].setAddress(c.getString(FIX_ADDRESS_INDEX));

                // The stored province code is both translated into a place name and kept raw as
                // the code.
                String location = NumberParser.fixProvinceFromCode(c.getString(FIX_PROVINCE_INDEX));
                phones[i].setLocation(location);
                phones[i].setCode(c.getString(FIX_PROVINCE_INDEX));

                i++;

            } while (c.moveToNext());

            c.close();

            return phones;

        }

        else {

            c.close();
            return null;

        }
    }



    /**
     * Looks a mobile number up by its last eight characters and retries once with 53 in front;
     * when neither query finds a row it returns an empty array.
     */
    public PhoneEntry[] searchMovilByNumber(String number){

        Cursor c;

        // Solo se usan los últimos 8 dígitos
        if (number.length() > 8){

            // For input 5351234567 this keeps 51234567.
            number = number.substring(number.length() - 8);

        }

        c = db.query(DATABASE_TABLE_MOVIL, null, MOVIL_NUMBER + " = ?", new String[]{number}, null, null, null);
        PhoneEntry[] phones = new PhoneEntry[c.getCount()];

        boolean result = c.moveToFirst();

        if ( !result ){

            // Reintento con el prefijo 53
            c.close();
            // For input 51234567 the retry searches 5351234567; phones is resized to match the new
            // cursor.
            number = "53" + number;
            c = db.query(DATABASE_TABLE_MOVIL, null, MOVIL_NUMBER + " = ?", new String[]{number}, null, null, null);
            phones = new PhoneEntry[c.getCount()];

            result = c.moveToFirst();

        }


        int i = 0;

        if (result){

            do {

                phones[i] = new PhoneEntry();
                phones[i].setType(2);
                phones[i].setNumber(c.getString(MOVIL_NUMBER_INDEX));
                phones[i].setName(c.getString(MOVIL_NAME_INDEX));
                phones[i].setIdentification(c.getString(MOVIL_IDENT_INDEX));
                phones[i].setAddress(c.getString(MOVIL_ADDRESS_INDEX));
                // Location stays empty for this search, unlike the mobile name and filter
                // searches, which translate the province code.
                phones[i].setLocation("");
                phones[i].setCode(c.getString(MOVIL_PROVINCE_INDEX));

                i++;

            } while (c.moveToNext());

            c.close();

            return phones;

        } else{

            c.close();
            return phones;

        }

    }

    /**
     * Exact name match on movil; returns null if the database is not open or the query throws a
     * corrupt-database error, and an empty array when no row matches.
     */
    public PhoneEntry[] searchByNameMovil(String name){

        if( !isOpen() )
            return null;

        Cursor c = null;

        try{

            c = db.query(DATABASE_TABLE_MOVIL, null, MOVIL_NAME + " = ?", new String[]{name}, null, null, null);

        }catch(SQLiteDatabaseCorruptException e){
            e.printStackTrace();
        }

        // c is null only when the query threw, in which case the method falls through to return
        // null.
        if( c != null ){

            PhoneEntry[] phones = new PhoneEntry[c.getCount()];
            boolean result = c.moveToFirst();

            int i = 0;

            if( result ){

                do{

                    phones[i] = new PhoneEntry();
                    phones[i].setType(2);
                    phones[i].setNumber(c.getString(MOVIL_NUMBER_INDEX));
                    phones[i].setName(c.getString(MOVIL_NAME_INDEX));
                    phones[i].setIdentification(c.getString(MOVIL_IDENT_INDEX));
                    phones[i].setAddress(c.getString(MOVIL_ADDRESS_INDEX));

                    String location = NumberParser.fixProvinceFromCode(c.getString(MOVIL_PROVINCE_INDEX));
                    phones[i].setLocation(location);
                    phones[i].setCode(c.getString(MOVIL_PROVINCE_INDEX));

                    i++;

                }
                while( c.moveToNext() );

                c.close();

                return phones;

            }

            else{
                c.close();
                return phones;

            }

        }

        return null;

    }


    /**
     * Exact name match on fix; null only when the database is not open, otherwise an array that
     * may be empty.
     */
    public PhoneEntry[] searchByNameFix(String name){

        if( !isOpen() )
            return null;

        Cursor c = db.query(DATABASE_TABLE_FIX, null, FIX_NAME + " = ?", new String[]{name}, null, null, null);

        PhoneEntry[] phones = new PhoneEntry[c.getCount()];

        boolean result = c.moveToFirst();

        int i = 0;

        if (result){

            do {

                phones[i] = new PhoneEntry();
                phones[i].setType(1);
                phones[i].setNumber(c.getString(FIX_NUMBER_INDEX));
                phones[i].setName(c.getString(FIX_NAME_INDEX));
                phones[i].setAddress(c.getString(FIX_ADDRESS_INDEX));

                String location = NumberParser.fixProvinceFromCode(c.getString(FIX_PROVINCE_INDEX));
                phones[i].setLocation(location);
                phones[i].setCode(c.getString(FIX_PROVINCE_INDEX));

                i++;

            } while (c.moveToNext());

            c.close();

            return phones;

        }else{
            c.close();
            return phones;
        }
    }



    /**
     * Filters fix by substrings of name, address and number plus a province code, all joined with
     * AND. An empty string becomes %% and matches any non-null value, so it leaves that field
     * unfiltered.
     */
    public PhoneEntry[] searchByNNAFix(String name, String address, String number, int province) {

        if( !isOpen() )
            return null;
        //Lógica de búsqueda
        name = "%" + name + "%";//Filtro
        address = "%" + address + "%";//Filtro
        number = "%" + number + "%";//Filtro
        String p;

        // Province 0 means any province; any other value is matched as a substring, so 4 becomes
        // %4% and matches codes such as 48, 47 or 24.
        if (province == 0) p = "%%"; else p = "%" + String.valueOf(province) + "%";

        // Values go in as bound arguments, so % or _ typed by the user still act as LIKE
        // wildcards.
        Cursor cur = db.query(DATABASE_TABLE_FIX, null, FIX_NAME + " LIKE ? AND "
                + FIX_ADDRESS + " LIKE ? AND "
                + FIX_NUMBER + " LIKE ? AND "
                + FIX_PROVINCE + " LIKE ?", new String[]{name, address, number, p}, null, null, null);


        PhoneEntry[] phones = new PhoneEntry[cur.getCount()];
        int i = 0;

        if (cur.moveToFirst()) {

            do {

                phones[i] = new PhoneEntry();
                phones[i].setType(1);
                phones[i].setNumber(cur.getString(FIX_NUMBER_INDEX));
                phones[i].setName(cur.getString(FIX_NAME_INDEX));
                phones[i].setAddress(cur.getString(FIX_ADDRESS_INDEX));

                String location = NumberParser.fixProvinceFromCode(cur.getString(FIX_PROVINCE_INDEX));


                phones[i].setLocation(location);
                phones[i].setCode(cur.getString(FIX_PROVINCE_INDEX));

                i++;

            } while (cur.moveToNext());

            cur.close();
            return phones;

        }else{
            cur.close();
            return phones;
        }
    }

    /**
     * Mobile counterpart of searchByNNAFix with the same filter rules; each entry also gets its
     * identification and a location translated from the province code.
     */
    public PhoneEntry[] searchByNNAMovil(String name, String address, String number, int province) {

        if( !isOpen() ){
            return null;
        }

        //Lógica de búsqueda
        name = "%" + name + "%";//Filtro
        address = "%" + address + "%";//Filtro
        number = "%" + number + "%";//Filtro
        String p;

        if (province == 0) p = "%%"; else p = "%" + String.valueOf(province) + "%";

        Cursor cur = db.query(DATABASE_TABLE_MOVIL, null, MOVIL_NAME + " LIKE ? AND "
                + MOVIL_ADDRESS + " LIKE ? AND "
                + MOVIL_NUMBER + " LIKE ? AND "
                + MOVIL_PROVINCE + " LIKE ?", new String[]{name, address, number, p}, null, null, null);


        PhoneEntry[] phones = new PhoneEntry[cur.getCount()];
        int i = 0;


        if (cur.moveToFirst()) {

            do {

                phones[i] = new PhoneEntry();
                phones[i].setType(2);
                phones[i].setNumber(cur.getString(MOVIL_NUMBER_INDEX));
                phones[i].setName(cur.getString(MOVIL_NAME_INDEX));
                phones[i].setAddress(cur.getString(MOVIL_ADDRESS_INDEX));

                String location = NumberParser.fixProvinceFromCode(cur.getString(MOVIL_PROVINCE_INDEX));

                phones[i].setLocation(location);
                phones[i].setCode(cur.getString(MOVIL_PROVINCE_INDEX));
                phones[i].setIdentification(cur.getString(MOVIL_IDENT_INDEX));

                i++;

            } while (cur.moveToNext());

            cur.close();
            return phones;

        }else{
            cur.close();
            return phones;
        }
    }


    /**
     * Tries blancas_residenciales, then amarillas, then azules, then blancas_estatales, stopping
     * at the first table with any row, and returns null when all four are empty. Each table has
     * its own column order, so every branch reads different fixed positions, and the code is
     * always left empty.
     */
    public PhoneEntry[] searchPamarillasByNumber(String number){

        Cursor c;
        // Both placeholders take the same input, matching either the joined CodTelSel and Telefono
        // value or Telefono alone.
        String telefonoAmarillas="select *, ("+CODIGO_TELSEL_PA_NUMBER+" || "+ TELEFONO_PA_NUMBER+") AS mixphone from "+ "blancas_residenciales"+" where mixphone = ?  or "+ TELEFONO_PA_NUMBER +" = ?";


        c = db.rawQuery(telefonoAmarillas, new String[]{number,number});

        PhoneEntry[] phones = new PhoneEntry[c.getCount()];
        int i = 0;

        if (c.moveToFirst()) {

            do {

                phones[i] = new PhoneEntry();

                // Rows whose value at this position is M or N become type 2 with a fixed
                // identification string; any other value gives type 1.
                if(c.getString(14).equals("M") || c.getString(14).equals("N")) {
                    phones[i].setType(2);
                    phones[i].setIdentification("12345678901");
                }
                else {
                    phones[i].setType(1);
                }

                    // In this table the number is read from position 17, name from 8, address from
                    // 9 and the province code from 16.
                    phones[i].setNumber(c.getString(17));

                    phones[i].setName(c.getString(8));

                    phones[i].setAddress(c.getString(9));


                String location = NumberParser.fixProvinceFromCode(c.getString(16));


                phones[i].setLocation(location);
                phones[i].setCode("");


                i++;

            } while (c.moveToNext());

            c.close();

            return phones;

        } else {

            //Buscando en las amarillas
            c.close();

            // Reached only when the previous table had no rows; each later table repeats the same
            // close, query and fill steps with its own positions.
            c = db.rawQuery("select *, (" + CODIGO_TELSEL_PA_NUMBER + " || " + TELEFONO_PA_NUMBER + ") AS mixphone from "
                    + DATABASE_PA_TABLE_AMARILLA + " where mixphone" + " = ?" + " or " + TELEFONO_PA_NUMBER + " = ?", new String[]{number, number});

            phones = new PhoneEntry[c.getCount()];
            i = 0;

            if (c.moveToFirst()) {

                do {

                    phones[i] = new PhoneEntry();

                    // Here the M or N value sits at position 18, and name and address at 10 and
                    // 11.
                    if (c.getString(18).equals("M") || c.getString(18).equals("N")) {
                        phones[i].setType(2);
                        phones[i].setIdentification("12345678901");
                    } else {
                        phones[i].setType(1);
                    }

                    phones[i].setNumber(c.getString(17));

                    phones[i].setName(c.getString(10));

                    phones[i].setAddress(c.getString(11));


                    String location = NumberParser.fixProvinceFromCode(c.getString(16));


                    phones[i].setLocation(location);
                    phones[i].setCode("");


                    i++;

                } while (c.moveToNext());

                c.close();

                return phones;

            } else {

                //Buscando en las azules
                c.close();

                c = db.rawQuery("select *, (" + CODIGO_TELSEL_PA_NUMBER + " || " + TELEFONO_PA_NUMBER + ") AS mixphone from "
                        + "azules" + " where mixphone" + " = ?" + " or " + TELEFONO_PA_NUMBER + " = ?", new String[]{number, number});

                phones = new PhoneEntry[c.getCount()];
                i = 0;

                if (c.moveToFirst()) {

                    do {

                        phones[i] = new PhoneEntry();

                        // In azules the M or N value is at 19, number at 15, name at 12, address
                        // at 13 and the province code at 20.
                        if (c.getString(19).equals("M") || c.getString(19).equals("N")) {
                            phones[i].setType(2);
                            phones[i].setIdentification("12345678901");
                        } else {
                            phones[i].setType(1);
                        }

                        phones[i].setNumber(c.getString(15));

                        // Logs the value at position 1 of this row; it does not feed the entry
                        // being built.
                        Log.v("Cursor",c.getString(FIX_NAME_INDEX));

                        phones[i].setName(c.getString(12));

                        phones[i].setAddress(c.getString(13));


                        String location = NumberParser.fixProvinceFromCode(c.getString(20));


                        phones[i].setLocation(location);
                        phones[i].setCode("");


                        i++;

                    } while (c.moveToNext());

                    c.close();

                    return phones;

                } else {

                    //Buscando en las blancas estatales
                    c.close();

                    c = db.rawQuery("select *, (" + CODIGO_TELSEL_PA_NUMBER + " || " + TELEFONO_PA_NUMBER + ") AS mixphone from "
                            + "blancas_estatales" + " where mixphone" + " = ?" + " or " + TELEFONO_PA_NUMBER + " = ?", new String[]{number, number});

                    phones = new PhoneEntry[c.getCount()];
                    i = 0;

                    if (c.moveToFirst()) {

                        do {

                            phones[i] = new PhoneEntry();

                            // In blancas_estatales the M or N value is at 21, number at 20, name
                            // at 14, address at 15 and the province code at 22.
                            if (c.getString(21).equals("M") || c.getString(21).equals("N")) {
                                phones[i].setType(2);
                                phones[i].setIdentification("12345678901");
                            } else {
                                phones[i].setType(1);
                            }

                            phones[i].setNumber(c.getString(20));

                            Log.v("Cursor",c.getString(FIX_NAME_INDEX));

                            phones[i].setName(c.getString(14));

                            phones[i].setAddress(c.getString(15));


                            String location = NumberParser.fixProvinceFromCode(c.getString(22));


                            phones[i].setLocation(location);
                            phones[i].setCode("");


                            i++;

                        } while (c.moveToNext());

                        c.close();

                        return phones;

                    } else {


                        // None of the four tables had a match, so null is returned, as in
                        // searchFixByNumber.
                        c.close();
                        return null;

                    }


                }

            }

        }

    }


}
