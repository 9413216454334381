/*
 * Looks up a row's title and icon views once, when the holder is built, so the adapter in this
 * package can fill these package-private fields on each bind without searching the row again.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

/**
 * Holds the title and icon of a row_layout_8888 row for Recycler_View_AdapterPrSMS.
 */
public class View_HolderPrSMS extends RecyclerView.ViewHolder {
    final TextView title;
    final ImageView imageView;

    View_HolderPrSMS(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title8888);
        imageView = itemView.findViewById(R.id.imageView8888);
    }
}
