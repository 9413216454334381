/*
 * Carries a municipio name and its provincia to and from the database helper.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.internet.database;

class Municipio {

    public Provincia provincia;
    public String municipioName;

}
