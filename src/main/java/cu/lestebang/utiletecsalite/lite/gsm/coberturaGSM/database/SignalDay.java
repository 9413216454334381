package cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database;

/**
 * Plain holder for one signal reading of the day table. Its fields match the table columns.
 */
public class SignalDay
{
    private int id;
    private String fecha;
    private int au;
    private String tipored;
    private int idantena;

    public SignalDay( int id, String fecha, int au, String tipored, int idantena )
    {
        super();
        this.id = id;
        this.fecha = fecha;
        this.au = au;
        this.tipored = tipored;
        this.idantena = idantena;
    }

    public int getId() {
        return id;
    }

    public String getFecha() {
        return fecha;
    }

    public int getAu() {
        return au;
    }

    public String getTipored() {
        return tipored;
    }

    public int getIdantena() {
        return idantena;
    }
}
