/*
 * Manages a prebuilt SQLite file named utiletecsa in the app's databases directory instead of
 * building a schema, which is why onCreate and onUpgrade are empty. The file is filled either from
 * the bundled asset of the same name or from a file path the caller gives. checkDataBase decides
 * whether a usable copy already exists. openDataBase keeps a read-only handle that close releases
 * together with the helper's own database.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "utiletecsa";
    private String DB_PATH;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, (SQLiteDatabase.CursorFactory) null, 1);

        ContextWrapper wrapper = new ContextWrapper(context);
        this.DB_PATH = wrapper.getFilesDir().getAbsolutePath();
        // Turns the files directory into the databases directory, e.g. /data/data/pkg/files
        // becomes /data/data/pkg/databases/; String.replace changes every occurrence of "files" in
        // the path.
        this.DB_PATH = this.DB_PATH.replace("files", "databases/");
    }

    @Override
    public void onCreate(SQLiteDatabase arg1) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg1, int arg2, int arg3) {
    }

    /**
     * Both branches do the same thing: getReadableDatabase makes sure the database file and its
     * directory exist, and then the file at DBPATH overwrites it; a copy failure becomes an Error.
     */
    public void createDataBase(String DBPATH) {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            getReadableDatabase();
            try {
                copyDataBase(DBPATH);
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        } else {
            getReadableDatabase();
            try {
                copyDataBase(DBPATH);
            } catch (IOException e2) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * True only if the path exists, is not a directory, and opens read-only (flag 1 is
     * OPEN_READONLY); an SQLiteException from a corrupt file counts as false.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = this.DB_PATH + DB_NAME;
            if (new File(myPath).exists()) {
                if (!new File(myPath).isDirectory()) {
                    checkDB = SQLiteDatabase.openDatabase(myPath, null, 1);
                } else {
                    return false;
                }
            }
        } catch (SQLiteException e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        if (checkDB != null) {
            return true;
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read reports end of stream, replacing any existing database
     * file.
     */
    private void copyDataBase(String DBPATH) throws IOException {
        InputStream myInput = new FileInputStream(new File(DBPATH));
        BufferedInputStream bufferedInputStream = new BufferedInputStream(myInput);
        String outFileName = this.DB_PATH + DB_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        while (true) {
            int length = bufferedInputStream.read(buffer);
            if (length > 0) {
                myOutput.write(buffer, 0, length);
            } else {
                break;
            }
        }
        myOutput.flush();
        myOutput.close();
        bufferedInputStream.close();
    }

    /**
     * Copies only when no usable database is present, so an existing file is never overwritten;
     * mkdir creates just the last directory level, and copy failures are only printed.
     */
    public void copyDBFromAssets(Context context) {
        if (!checkDataBase()) {
            try {
                InputStream myInput = context.getAssets().open(DB_NAME);
                String outFileName = this.DB_PATH + DB_NAME;
                new File(this.DB_PATH).mkdir();
                OutputStream myOutput = new FileOutputStream(outFileName);
                while (true) {
                    byte[] buffer = new byte[1024];
                    int length = myInput.read(buffer);
                    if (length <= 0) {
                        break;
                    }
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myOutput.close();
                myInput.close();
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
    }

    public void openDataBase() throws SQLException {
        // Opens read-only; the handle is kept so that close can release it.
        this.myDataBase = SQLiteDatabase.openDatabase(this.DB_PATH + DB_NAME, null, 1);
    }

    @Override
    public synchronized void close() {
        if (this.myDataBase != null) {
            this.myDataBase.close();
        }
        super.close();
    }
}
