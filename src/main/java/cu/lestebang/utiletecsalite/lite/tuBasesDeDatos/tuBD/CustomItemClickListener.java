/*
 * Callback that receives a tapped row view and its adapter position.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD;

import android.view.View;

public interface CustomItemClickListener {
    void onItemClick(View v, int position);
}
