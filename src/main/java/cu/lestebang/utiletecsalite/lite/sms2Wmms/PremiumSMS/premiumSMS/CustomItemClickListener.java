/*
 * Callback for a tap on a list row, with its adapter position.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS;

import android.view.View;

public interface CustomItemClickListener {
    public abstract void onItemClick(View v, int position);
}
