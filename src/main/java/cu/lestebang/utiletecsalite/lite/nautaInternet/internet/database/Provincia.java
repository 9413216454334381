/*
 * Holds a provincia; getAllProvincias fills both fields, getAllMunicipios only the name.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

public class Provincia {

    public int idProvinciaBD;
    public String provinciaName;

}
