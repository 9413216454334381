/*
 * Names the database file, its schema version and the table and column names shared by the schema
 * in BDCuentasPropias and by callers that build ContentValues.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias.database;

public final class ConstantsDBCuentasPropias
{
    /**
     * Raising this runs onUpgrade, which drops and recreates both tables.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "cuentaspropias";
    public static final String TABLE_NAUTA = "nauta";
    /**
     * Both tables use the same id column name, so one key string works for either.
     */
    public static final String TABLE_NAUTA_ID = "id";
    public static final String TABLE_NAUTA_NOMBRE = "nombre";
    public static final String TABLE_NAUTA_USUARIO_SESION = "usuariosesion";
    public static final String TABLE_NAUTA_CONTRASENA_SESION = "contrasenasesion";
    public static final String TABLE_NAUTA_USUARIO_CORREO = "usuariocorreo";
    public static final String TABLE_NAUTA_CONTRASENA_CORREO = "contrasenacorreo";
    public static final String TABLE_NAUTA_FECHA_VENCIMIENTO = "fechavencimiento";

    public static final String TABLE_PROPIA = "propia";
    public static final String TABLE_PROPIA_ID = "id";
    public static final String TABLE_PROPIA_NOMBRE = "nombre";
    public static final String TABLE_PROPIA_CODIGO = "codigo";
    public static final String TABLE_PROPIA_FECHA_VENCIMIENTO = "fechavencimiento";

}
