package cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU;

/**
 * One useful-number row: the id ServiciosUtilesFragment dials by, its title and its icon.
 */
public class DataSU {
    public final String title;
    public final int imageId;
    private final long id;

    public DataSU(long id, String title, int imageId) {
        this.id = id;
        this.title = title;
        this.imageId = imageId;
    }

    public long getID() {
        return id;
    }
}
