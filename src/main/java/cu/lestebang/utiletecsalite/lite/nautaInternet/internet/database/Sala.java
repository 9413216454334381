/*
 * One instalacion of type 2 or 3 in a provincia, filled by getAllSalasByProvince.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

public class Sala {

    public String provinciaName;
    public String municipioName;
    public String instalacionName;
    public String instalacionDireccion;
    public String instalacionDescripcion;
    /**
     * Boxed, but the helper always assigns them, reading SQL NULL as 0.0.
     */
    public Double instalacionGeoPointX;
    public Double instalacionGeoPointY;

    public int instalacionPosicion;
    public int tipoInstalacion;
}
