/*
 * Immutable record of one balance transfer message, holding its id, date text, body, amount, phone
 * number, contact name and a half-day flag, read through getters by the transfer list adapter.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

public class ContactLogTransfer {
    /**
     * Kept private and exposed only through getID, while the other fields are public as well as
     * having getters.
     */
    private final long id;
    public final String date;
    public final String body;
    public final String costo;
    public final String numero;
    public final String contacto;
    public final int ampm; // 0 am , 1 pm

    public ContactLogTransfer(long id, String date, String body,String costo, String numero,String contacto, int ampm) {
        this.id = id;
        this.date = date;
        this.body = body;
        this.costo = costo;
        this.numero = numero;
        this.contacto = contacto;
        this.ampm = ampm;

    }


    public String getCosto() {
        return costo;
    }

    public String getNumero() {
        return numero;
    }

    public String getContacto() {
        return contacto;
    }

    public long getID() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public int getAmpm() {
        return ampm;
    }

    public String getBody() {
        return body;
    }

}
