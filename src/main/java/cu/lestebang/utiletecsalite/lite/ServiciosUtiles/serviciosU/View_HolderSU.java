/*
 * Holds the title text and icon views of one row inflated from row_layout_serv_util; the adapter
 * sets these package-private fields on every bind.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

public class View_HolderSU extends RecyclerView.ViewHolder {
    final TextView titleSU;
    final ImageView imageViewSU;

    View_HolderSU(View v) {
        super(v);

        CardView cardView = (CardView) v.findViewById(R.id.cardViewSU);
        titleSU = (TextView) v.findViewById(R.id.titleSU);
        imageViewSU = (ImageView)v.findViewById(R.id.imageViewSU);


    }
}
