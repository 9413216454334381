package cu.lestebang.utiletecsalite.lite.util;

import android.content.Context;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Reversible encryption of the passwords the app stores (master password, account passwords),
 * with jasypt and the app's own key.
 */
public final class EncryptUtils {

    private EncryptUtils() {
    }

    /** The password of every BasicTextEncryptor in the app; it stays the same between runs. */
    public static String jasyptKey(Context context) {
        return context.getApplicationContext().getPackageName() + ".key";
    }

    private static BasicTextEncryptor encryptor(Context context) {
        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword(jasyptKey(context));
        return textEncryptor;
    }

    public static String encode(Context context, String text) {
        if (text == null || text.isEmpty())
            return "";
        return encryptor(context).encrypt(text);
    }

    /**
     * Gives back what encode was given. A value encode did not produce (an empty string or a
     * stored sentinel such as "0" or "-1") is returned as it is.
     */
    public static String decode(Context context, String text) {
        if (text == null || text.isEmpty())
            return "";
        try {
            return encryptor(context).decrypt(text);
        } catch (EncryptionOperationNotPossibleException e) {
            return text;
        }
    }
}
