/*
 * Callback that receives a long-pressed row view and its adapter position.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD;

import android.view.View;

public interface CustomItemLongClickListener {
    void onLongItemClick(View v, int position);
}
