/*
 * Receives a tapped row's view and its adapter position from the list adapter.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU;

import android.view.View;

public interface CustomItemClickListener {
    public void onItemClick(View v, int position);
}
