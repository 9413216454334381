/*
 * Immutable record of one call or SMS log entry, read by the list adapter to draw and price each
 * row.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

public class ContactLog {
    private final long id;
    public final String name;
    public final String phoneNumber;
    public final String callType;
    public final String date;
    public final int durationCall;
    /**
     * Read by the adapter as 0 for am and any other value for pm, since the date text carries no
     * suffix of its own.
     */
    public final int ampm;

    public ContactLog(long id, String contactName, String phoneNumber, String callType, String date, int durationCall, int ampm) {
        this.id = id;
        this.name = contactName;
        this.phoneNumber = phoneNumber;
        this.callType = callType;
        this.date = date;
        this.durationCall = durationCall;
        this.ampm = ampm;
    }

    /**
     * The id has no public field, so this getter is its only access.
     */
    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCallType() {
        return callType;
    }

    public String getDate() {
        return date;
    }

    public int getDurationCall() {
        return durationCall;
    }

    public int getAmpm() {
        return ampm;
    }

}
