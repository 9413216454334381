/*
 * Maps a telephone area code string to the name of its Cuban province by exact string comparison;
 * null and any code not listed give an empty string.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

class NumberParser {
    /**
     * The do-while(false) body runs once and each break leaves at the first matching code, so the
     * checks act like a switch; matching is exact, so 07 or a code with spaces gives an empty
     * string.
     */
    public static String fixProvinceFromCode(String code) {

        // Null becomes the empty string so the equals calls below cannot throw, and it then
        // matches no code.
        if (code == null) code = "";

        String result = "";

        // Códigos desconocidos devuelven una cadena vacía
        do {

            if (code.equals("7")) {
                result = "La Habana";
                break;
            }

            if (code.equals("74")) {
                result = "Mayabeque";
                break;
            }

            if (code.equals("48")) {
                result = "Pinar del Río";
                break;
            }

            if (code.equals("47")) {
                result = "Artemisa";
                break;
            }

            if (code.equals("46")) {
                result = "Isla de la Juventud";
                break;
            }

            if (code.equals("45")) {
                result = "Matanzas";
                break;
            }

            if (code.equals("43")) {
                result = "Cienfuegos";
                break;
            }

            if (code.equals("42")) {
                result = "Villa Clara";
                break;
            }

            if (code.equals("41")) {
                result = "Sancti Spiritus";
                break;
            }

            if (code.equals("33")) {
                result = "Ciego de Ávila";
                break;
            }

            if (code.equals("32")) {
                result = "Camaguey";
                break;
            }
            if (code.equals("31")) {
                result = "Las Tunas";
                break;
            }

            if (code.equals("24")) {
                result = "Holguín";
                break;
            }

            if (code.equals("23")) {
                result = "Granma";
                break;
            }

            if (code.equals("22")) {
                result = "Santiago de Cuba";
                break;
            }

            if (code.equals("21")) {
                result = "Guantánamo";
                break;
            }

        }
        while (false);

        return result;

    }
}
