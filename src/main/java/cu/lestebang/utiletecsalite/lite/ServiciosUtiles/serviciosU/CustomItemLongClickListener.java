/*
 * Receives a long-pressed row's view and its adapter position from the list adapter.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU;

import android.view.View;

public interface CustomItemLongClickListener {
    void onLongItemClick(View v, int position);

}
