/*
 * Stores two kinds of account records in a local SQLite database: one table for rows holding a
 * name, a session user and password, a mail user and password, and an expiry date, and a second
 * table for rows holding a name, a code and an expiry date. Callers pass ContentValues keyed by
 * the column names in ConstantsDBCuentasPropias to insert or update, and read rows back as CPNauta
 * or CPPropia objects. Every method opens the database itself and closes it before returning, so
 * no connection is held between calls.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BDCuentasPropias extends SQLiteOpenHelper
{
    /**
     * The database file is not opened here; SQLiteOpenHelper creates or upgrades it on the first
     * getWritableDatabase call made by the methods below.
     */
    public BDCuentasPropias(Context context) {
        super(context, ConstantsDBCuentasPropias.DATABASE_NAME, null, ConstantsDBCuentasPropias.DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // Column order here fixes the cursor indexes 0 to 6 read in obtenerRegistroNauta and
        // obtenerNauta, because SELECT * returns columns in declaration order; adding or
        // reordering columns means updating those indexes too.
        db.execSQL( "CREATE TABLE " + ConstantsDBCuentasPropias.TABLE_NAUTA + "( " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_NOMBRE + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_USUARIO_SESION + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_CONTRASENA_SESION + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_USUARIO_CORREO + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_CONTRASENA_CORREO + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_NAUTA_FECHA_VENCIMIENTO + " TEXT " +
                ")" );

        // The order of these four columns likewise fixes indexes 0 to 3 in obtenerRegistroPropia
        // and obtenerPropia.
        db.execSQL( "CREATE TABLE " + ConstantsDBCuentasPropias.TABLE_PROPIA + "( " +
                ConstantsDBCuentasPropias.TABLE_PROPIA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ConstantsDBCuentasPropias.TABLE_PROPIA_NOMBRE + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_PROPIA_CODIGO + " TEXT, " +
                ConstantsDBCuentasPropias.TABLE_PROPIA_FECHA_VENCIMIENTO + " TEXT " +
                ")" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int i, int il )
    {
        // An upgrade keeps no data: both tables are dropped and rebuilt empty, so every stored
        // account is lost when DATABASE_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS " + ConstantsDBCuentasPropias.TABLE_NAUTA);
        db.execSQL("DROP TABLE IF EXISTS " + ConstantsDBCuentasPropias.TABLE_PROPIA);
        onCreate( db );
    }

    /**
     * Keys in content must be column names; leaving out the id lets AUTOINCREMENT assign it,
     * starting at 1. The row id returned by insert is not kept, so callers cannot learn the new id
     * from this method.
     */
    public void insertarNauta( ContentValues content )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert( ConstantsDBCuentasPropias.TABLE_NAUTA, null, content );
        db.close();
    }

    public void insertarPropia( ContentValues content )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert( ConstantsDBCuentasPropias.TABLE_PROPIA, null, content );
        db.close();
    }

    /**
     * Only the columns present in content are changed, on the row whose id matches; an unknown id
     * updates zero rows and raises no error.
     */
    public void modificarNauta( ContentValues content, int idcuentanauta )
    {
        String id = ConstantsDBCuentasPropias.TABLE_NAUTA_ID + "=" + idcuentanauta;
        SQLiteDatabase db = this.getWritableDatabase();
        db.update( ConstantsDBCuentasPropias.TABLE_NAUTA, content, id, null );
        db.close();
    }

    public void modificarPropia( ContentValues content, int idcuentapropia )
    {
        String id = ConstantsDBCuentasPropias.TABLE_PROPIA_ID + "=" + idcuentapropia;
        SQLiteDatabase db = this.getWritableDatabase();
        db.update( ConstantsDBCuentasPropias.TABLE_PROPIA, content, id, null );
        db.close();
    }

    /**
     * Deletes at most one row, since the id is the primary key; an unknown id deletes nothing.
     */
    public void eliminarNauta( int idcuentanauta )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + ConstantsDBCuentasPropias.TABLE_NAUTA + " WHERE " + ConstantsDBCuentasPropias.TABLE_NAUTA_ID + " = " + idcuentanauta );
        db.close();
    }

    public void eliminarPropia( int idcuentapropia )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + ConstantsDBCuentasPropias.TABLE_PROPIA + " WHERE " + ConstantsDBCuentasPropias.TABLE_PROPIA_ID + " = " + idcuentapropia );
        db.close();
    }

    /**
     * Returns one CPNauta per row in the order SQLite yields them, as there is no ORDER BY; an
     * empty table gives an empty list, never null.
     */
    public ArrayList< CPNauta > obtenerRegistroNauta()
    {
        ArrayList<CPNauta> registroCuentasPropiasNauta = new ArrayList<>();
        String query = "SELECT * FROM " + ConstantsDBCuentasPropias.TABLE_NAUTA;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery( query, null );
        while( cursor.moveToNext() )
        {
            CPNauta cuentasPropiasNauta = new CPNauta();
            cuentasPropiasNauta.setId( cursor.getInt( 0 ) );
            cuentasPropiasNauta.setNombre( cursor.getString( 1 ) );
            cuentasPropiasNauta.setUsuariosesion( cursor.getString( 2 ) );
            cuentasPropiasNauta.setContrasenasesion( cursor.getString( 3 ) );
            cuentasPropiasNauta.setUsuariocorreo( cursor.getString( 4 ) );
            cuentasPropiasNauta.setContrasenacorreo( cursor.getString( 5 ) );
            cuentasPropiasNauta.setFechavencimiento( cursor.getString( 6 ) );
            registroCuentasPropiasNauta.add( cuentasPropiasNauta );
        }
        cursor.close();
        db.close();
        return registroCuentasPropiasNauta ;
    }

    public ArrayList< CPPropia > obtenerRegistroPropia()
    {
        ArrayList<CPPropia> registroCuentasPropiasPropia = new ArrayList<>();
        String query = "SELECT * FROM " + ConstantsDBCuentasPropias.TABLE_PROPIA;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery( query, null );
        while( cursor.moveToNext() )
        {
            CPPropia cuentasPropiasPropia = new CPPropia();
            cuentasPropiasPropia.setId( cursor.getInt( 0 ) );
            cuentasPropiasPropia.setNombre( cursor.getString( 1 ) );
            cuentasPropiasPropia.setCodigo( cursor.getString( 2 ) );
            cuentasPropiasPropia.setFechavencimiento( cursor.getString( 3 ) );
            registroCuentasPropiasPropia.add( cuentasPropiasPropia );
        }
        db.close();
        cursor.close();
        return registroCuentasPropiasPropia;
    }

    /**
     * A new CPNauta is returned even when no row matches; then its id stays 0 and its strings
     * null, and because AUTOINCREMENT ids start at 1 a caller can test getId() == 0 for "not
     * found".
     */
    public CPNauta obtenerNauta( int idcuentapropia )
    {
        String query = "SELECT * FROM " + ConstantsDBCuentasPropias.TABLE_NAUTA + " WHERE " + ConstantsDBCuentasPropias.TABLE_NAUTA_ID + " =" + idcuentapropia;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery( query, null );
        CPNauta cuentasPropiasNauta = new CPNauta();
        while( cursor.moveToNext() )
        {
            cuentasPropiasNauta.setId( cursor.getInt( 0 ) );
            cuentasPropiasNauta.setNombre( cursor.getString( 1 ) );
            cuentasPropiasNauta.setUsuariosesion( cursor.getString( 2 ) );
            cuentasPropiasNauta.setContrasenasesion( cursor.getString( 3 ) );
            cuentasPropiasNauta.setUsuariocorreo( cursor.getString( 4 ) );
            cuentasPropiasNauta.setContrasenacorreo( cursor.getString( 5 ) );
            cuentasPropiasNauta.setFechavencimiento( cursor.getString( 6 ) );
        }
        cursor.close();
        db.close();
        return cuentasPropiasNauta;
    }

    /**
     * Same contract as obtenerNauta: with no matching row the returned CPPropia keeps id 0 and
     * null fields.
     */
    public CPPropia obtenerPropia( int idcuentapropia )
    {
        String query = "SELECT * FROM " + ConstantsDBCuentasPropias.TABLE_PROPIA + " WHERE " + ConstantsDBCuentasPropias.TABLE_PROPIA_ID + " =" + idcuentapropia;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery( query, null );
        CPPropia cuentasPropiasPropia = new CPPropia();
        while( cursor.moveToNext() )
        {
            cuentasPropiasPropia.setId( cursor.getInt( 0 ) );
            cuentasPropiasPropia.setNombre( cursor.getString( 1 ) );
            cuentasPropiasPropia.setCodigo( cursor.getString( 2 ) );
            cuentasPropiasPropia.setFechavencimiento( cursor.getString( 3 ) );
        }
        cursor.close();
        db.close();
        return cuentasPropiasPropia;
    }

}
