/*
 * Holds one directory entry: phone, name, address, province, identification number and code, each
 * set once by the constructor.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD;

public class DataTBD {
    /**
     * This is a boxed Long filled from a primitive, so it is never null here; the adapter calls
     * toString on it.
     */
    public final Long telefono;
    public final String nombre, direccion, provincia, code;
    public final long identificacion;
    /**
     * This is initialized inline and never assigned, so getID returns 0 for every instance.
     */
    private final long id = 0;

    public DataTBD(long telefono, String nombre, String direccion, String provincia, long identificacion, String code) {
        this.telefono = telefono;
        this.nombre = nombre;
        this.direccion = direccion;
        this.provincia = provincia;
        this.identificacion = identificacion;
        this.code = code;
    }

    public long getID() {
        return id;
    }
}
