/*
 * Callback for a long press on a list row, with its position.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS;

import android.view.View;

public interface CustomItemLongClickListener {
    public abstract void onLongItemClick(View v , int position);
}
