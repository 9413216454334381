package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

/**
 * One instalacion of type 1 in a provincia, filled by getAllWifisByProvince from a four-table
 * join.
 */
public class Wifi {

    public String provinciaName;
    public String municipioName;
    public String instalacionName;
    public String instalacionDireccion;
    public String instalacionDescripcion;
    public Double instalacionGeoPointX;
    public Double instalacionGeoPointY;

}
