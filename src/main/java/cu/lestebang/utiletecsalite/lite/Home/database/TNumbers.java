package cu.lestebang.utiletecsalite.lite.Home.database;

/**
 * Holds one row of the tnumbers table: a transfer destination and its contact name.
 */
public class TNumbers {
    private String numero, contacto;

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getContacto() {
        return contacto;
    }

    public void setContacto(String contacto) {
        this.contacto = contacto;
    }
}
