/*
 * Holds the views of one call or SMS log row, looked up once by id so Recycler_View_AdapterL can
 * fill them without searching again.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

public class View_HolderL extends RecyclerView.ViewHolder {

    /**
     * Public final fields that the adapter reads directly on each bind.
     */
    public final TextView nameL;
    public final TextView dateL;
    public final TextView durationCall;
    public final ImageView ivTypeCallSMS;
    public final ImageView ivLogsCallSMS;


    View_HolderL(View itemView) {
        super(itemView);
        CardView cardView = itemView.findViewById(R.id.cardViewLCS);

        nameL = itemView.findViewById(R.id.tvNameL);
        dateL = itemView.findViewById(R.id.tvFechaL);
        durationCall = itemView.findViewById(R.id.tvDuracionL);
        ivTypeCallSMS = itemView.findViewById(R.id.ivTypeCallSMS);
        ivLogsCallSMS = itemView.findViewById(R.id.ivLogsCallSMS);
    }
}
