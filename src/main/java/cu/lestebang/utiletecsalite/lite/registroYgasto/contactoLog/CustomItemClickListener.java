/*
 * Callback fired when a list row is tapped, with its adapter position.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

import android.view.View;

public interface CustomItemClickListener {
    void onItemClick(View v, int position);
}
