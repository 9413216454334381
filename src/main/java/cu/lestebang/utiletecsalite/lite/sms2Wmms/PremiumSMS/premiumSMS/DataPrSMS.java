package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS;

/**
 * One premium SMS row: the id the fragment's click switches key on, its title and its icon.
 */
public class DataPrSMS {
    public final String title;
    public final int imageId;
    private final long id;

    public DataPrSMS(long id, String title, int imageId) {
        this.id = id;
        this.title = title;
        this.imageId = imageId;
    }

    public long getID() {
        return id;
    }
}
