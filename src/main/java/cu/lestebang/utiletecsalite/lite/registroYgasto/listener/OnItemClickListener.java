/*
 * Callback for a click on a RecyclerView row, passing the adapter position, the clicked view and
 * its view holder.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {
	public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder);
}
