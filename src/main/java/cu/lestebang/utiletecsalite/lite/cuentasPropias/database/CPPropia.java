package cu.lestebang.utiletecsalite.lite.cuentasPropias.database;

/**
 * Plain holder for one propia row. Its fields match the table columns one to one.
 */
public class CPPropia
{
    private int id;
    private String nombre;
    private String codigo;
    private String fechavencimiento;

    /**
     * Leaves id at 0 and every string null. obtenerPropia returns an object in this state when no
     * row matches.
     */
    public CPPropia(){
        super();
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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getFechavencimiento() {
        return fechavencimiento;
    }

    public void setFechavencimiento(String fechavencimiento) {
        this.fechavencimiento = fechavencimiento;
    }

}
