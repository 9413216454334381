/*
 * Callback fired when a list row is long-pressed, with its adapter position.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

import android.view.View;

public interface CustomItemLongClickListener {
    void onLongItemClick(View v, int position);
}
