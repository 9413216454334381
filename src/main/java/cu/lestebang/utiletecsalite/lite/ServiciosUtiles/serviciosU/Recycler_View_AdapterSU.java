/*
 * Backs a RecyclerView of DataSU items, where each row shows a title in an asset font and an icon.
 * Taps and long presses on a row go to the two listeners passed to the constructor, along with the
 * row's current adapter position. The list passed in is kept by reference, so insert and remove
 * change the caller's list and then notify the view of the one changed position. Only the row at
 * index 9 gets an icon background, chosen from the "current_theme" value in the default shared
 * preferences.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.List;

public class Recycler_View_AdapterSU extends RecyclerView.Adapter<View_HolderSU> {
    private final Context context;
    private final CustomItemClickListener listener;
    private final CustomItemLongClickListener listenerLong;
    /**
     * Changed only in place through insert and remove; its size is what getItemCount reports.
     */
    private List<DataSU> list;

    public Recycler_View_AdapterSU(List<DataSU> list, Context context, CustomItemClickListener listener, final CustomItemLongClickListener listenerLong) {
        this.list = list;
        this.context = context;
        this.listener = listener;
        this.listenerLong = listenerLong;
    }

    @Override
    public View_HolderSU onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_serv_util, parent, false);

        // Both listeners capture the holder, so they read its adapter position at the moment of
        // the click, not a position fixed when the view was created; while a removal is pending
        // this can be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
        final View_HolderSU viewHolder = new View_HolderSU(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, viewHolder.getAdapterPosition());

            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listenerLong.onLongItemClick(v, viewHolder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click fires when the
                // finger lifts.
                return true;
            }
        });


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(View_HolderSU holder, int position) {
        // Turns off reuse for this holder: only the row at position 9 sets a themed background and
        // no other row resets it, so a recycled holder would otherwise carry that colour into
        // another row.
        holder.setIsRecyclable(false);
        holder.titleSU.setText(list.get(position).title);
        new Util().CreateAsset(holder.titleSU, "fonts/rcb.ttf");

        // The tenth item's icon background follows the current theme color
        if (position==9) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to Lilac when no theme is stored; a stored name that matches no case
            // leaves the layout's default background.
            String theme = prefs.getString("current_theme", "Lilac");
            switch (theme){
                case "Lilac":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.cloudBurstGreen));
                    break;
                case "Mint":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.acloudBurstGreen));
                    break;
                case "Red":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.bcloudBurstGreen));
                    break;
                case "Pink":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.ccloudBurstGreen));
                    break;
                case "DeepPurple":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.ecloudBurstGreen));
                    break;
                case "Blue":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.gcloudBurstGreen));
                    break;
                case "Cyan":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.hcloudBurstGreen));
                    break;
                case "Teal":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.icloudBurstGreen));
                    break;
                case "Amber":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.kcloudBurstGreen));
                    break;
                case "DeepOrange":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.lcloudBurstGreen));
                    break;
                case "Brown":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.mcloudBurstGreen));
                    break;
                case "BlueGrey":
                    holder.imageViewSU.setBackgroundColor(context.getResources().getColor(R.color.ncloudBurstGreen));
                    break;

            }
    }

        // Runs for every row after the theme check; it sets the image itself, not the background
        // set above.
        holder.imageViewSU.setImageResource(list.get(position).imageId);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * position must lie in 0..size; otherwise list.add throws IndexOutOfBoundsException before the
     * view is notified.
     */
    public void insert(int position, DataSU data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * Removes the first element equal to data; data must be in the list, because indexOf returns
     * -1 when it is missing and list.remove(-1) throws.
     */
    public void remove(DataSU data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    private void animate(RecyclerView.ViewHolder viewHolder) {

        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_scale_in);

        viewHolder.itemView.setAnimation(anim);
    }
}
