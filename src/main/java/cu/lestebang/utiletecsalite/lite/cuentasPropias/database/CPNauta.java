/*
 * Holds one row of the nauta table: an id plus six strings in the same order as its columns.
 * BDCuentasPropias builds it with the empty constructor and fills it through the setters; the
 * other constructor sets all seven fields at once.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias.database;

public class CPNauta
{
    /**
     * Stays 0 when the object is built empty and no row is found, which is how obtenerNauta
     * signals a missing id.
     */
    private int id;
    private String nombre;
    private String usuariosesion;
    private String contrasenasesion;
    private String usuariocorreo;
    private String contrasenacorreo;
    /**
     * Kept as the text stored in the column; no date parsing or checking happens in this class.
     */
    private String fechavencimiento;

    public CPNauta(){
        super();
    }

    public CPNauta( int id ,
                    String nombre,
                    String usuariosesion,
                    String contrasenasesion,
                    String usuariocorreo,
                    String contrasenacorreo,
                    String fechavencimiento )
    {
        super();
        this.id = id;
        this.nombre = nombre;
        this.usuariosesion = usuariosesion;
        this.contrasenasesion = contrasenasesion;
        this.usuariocorreo = usuariocorreo;
        this.contrasenacorreo = contrasenacorreo;
        this.fechavencimiento = fechavencimiento;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getUsuariosesion() {
        return usuariosesion;
    }

    public void setUsuariosesion(String usuariosesion) {
        this.usuariosesion = usuariosesion;
    }

    public String getContrasenasesion() {
        return contrasenasesion;
    }

    public void setContrasenasesion(String contrasenasesion) {
        this.contrasenasesion = contrasenasesion;
    }

    public String getUsuariocorreo() {
        return usuariocorreo;
    }

    public void setUsuariocorreo(String usuariocorreo) {
        this.usuariocorreo = usuariocorreo;
    }

    public String getContrasenacorreo() {
        return contrasenacorreo;
    }

    public void setContrasenacorreo(String contrasenacorreo) {
        this.contrasenacorreo = contrasenacorreo;
    }

    public String getFechavencimiento() {
        return fechavencimiento;
    }

    public void setFechavencimiento(String fechavencimiento) {
        this.fechavencimiento = fechavencimiento;
    }

}
