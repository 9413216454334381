/*
 * Resolves a phone number to the display name of a matching device contact, falling back to the
 * number itself or to fixed texts for special inputs.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

public class UtilRegistro {
    private final Context context;

    public UtilRegistro(Context context) {
        this.context = context;
    }

    /**
     * Returns the first matching contact's display name; an empty number and the value "-2" each
     * map to their own string resource instead of a lookup. Without contact permission it returns
     * "Sin permisos", a null cursor gives null, and an IllegalArgumentException raised during the
     * lookup gives "Desconocido".
     */
    public String getContactName(String phoneNumber) {
        // sin contacto encontrado se devuelve el propio numero
        String contactName = phoneNumber;
        try {
            if ((phoneNumber.length() != 0) & !(phoneNumber.equals("-2"))) {

                ContentResolver cr = context.getContentResolver();

                if (!new Util().PermissionUEContact(context))
                    return "Sin permisos";
                // The number is URI-encoded and appended to the phone lookup filter URI, so the
                // contacts provider does the number matching.
                Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }


            } else if (phoneNumber.equals("-2")) {
                contactName = context.getString(R.string.tcfnp);
            } else {
                contactName = context.getString(R.string.tcfcd);
            }

            return contactName;
        } catch (IllegalArgumentException e) {
            return "Desconocido";
        }
    }
}
