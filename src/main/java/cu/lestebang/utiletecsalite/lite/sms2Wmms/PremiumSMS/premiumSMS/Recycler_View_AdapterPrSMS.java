/*
 * Binds a list of DataPrSMS entries to rows with a title and a colored image, and forwards taps
 * and long presses to the two listeners passed in. The listeners are attached once for each
 * created holder and read the holder's current adapter position at the moment of the tap. On each
 * bind, the image background color is picked from the theme name saved in the default shared
 * preferences, with a green variant for a fixed set of IDs. insert and remove change the backing
 * list and notify the RecyclerView of the one affected row.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.premiumSMS;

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

public class Recycler_View_AdapterPrSMS extends
        RecyclerView.Adapter<View_HolderPrSMS> {

    /**
     * Held by reference; insert and remove change it in place.
     */
    private List<DataPrSMS> list;

    private final Context context;

    private final CustomItemClickListener listener;
    private final CustomItemLongClickListener listenerLong;

    public Recycler_View_AdapterPrSMS(List<DataPrSMS> list, Context context, CustomItemClickListener listener,
                                      CustomItemLongClickListener listenerLong) {
        super();
        this.list = list;
        this.context = context;
        this.listener = listener;
        this.listenerLong = listenerLong;
    }
    @Override
    public View_HolderPrSMS onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // Inflating the layout
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_layout_8888, parent, false);
        View_HolderPrSMS holder = new View_HolderPrSMS(layoutView);

        // The position is read at click time, so a row reports the right index after inserts or
        // removals; it is RecyclerView.NO_POSITION if the holder is no longer bound to an item.
        layoutView.setOnClickListener(view -> listener.onItemClick(view, holder.getAdapterPosition()));

        layoutView.setOnLongClickListener(view -> {

            listenerLong.onLongItemClick(view,holder.getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(View_HolderPrSMS holder,
                                 int position) {

        holder.title.setText(list.get(position).title);

        //Setting up font
        Util.CreateAsset(holder.title,"fonts/rcb.ttf");

        // The theme is read again on every bind, so a change to current_theme shows up as rows are
        // rebound.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts with the Lilac colors, so a missing key, which defaults to "Lilac", or a theme
        // name not matched below keeps them.
        int cloudBurst = R.color.cloudBurst;
        int cloudBurstGreen = R.color.cloudBurstGreen;
        String current_theme = sp.getString("current_theme", "Lilac");
        switch (current_theme) {

            case "Lilac":

                cloudBurst = R.color.cloudBurst;
                cloudBurstGreen = R.color.cloudBurstGreen;
                break;

            case "Mint":

                cloudBurst = R.color.acloudBurst;
                cloudBurstGreen = R.color.acloudBurstGreen;
                break;

            case "Red":
                cloudBurst = R.color.bcloudBurst;
                cloudBurstGreen = R.color.bcloudBurstGreen;
                break;

            case "Pink":

                cloudBurst = R.color.ccloudBurst;
                cloudBurstGreen = R.color.ccloudBurstGreen;
                break;

            case "DeepPurple":

                cloudBurst = R.color.ecloudBurst;
                cloudBurstGreen = R.color.ecloudBurstGreen;
                break;

            case "Blue":

                cloudBurst = R.color.gcloudBurst;
                cloudBurstGreen = R.color.gcloudBurstGreen;
                break;

            case "Cyan":
                cloudBurst = R.color.hcloudBurst;
                cloudBurstGreen = R.color.hcloudBurstGreen;
                break;

            case "Teal":

                cloudBurst = R.color.icloudBurst;
                cloudBurstGreen = R.color.icloudBurstGreen;
                break;

            case "Amber":

                cloudBurst = R.color.kcloudBurst;
                cloudBurstGreen = R.color.kcloudBurstGreen;
                break;

            case "DeepOrange":

                cloudBurst = R.color.lcloudBurst;
                cloudBurstGreen = R.color.lcloudBurstGreen;
                break;

            case "Brown":

                cloudBurst = R.color.mcloudBurst;
                cloudBurstGreen = R.color.mcloudBurstGreen;
                break;

            case "BlueGrey":

                cloudBurst = R.color.ncloudBurst;
                cloudBurstGreen = R.color.ncloudBurstGreen;
                break;
        }

        // IDs 6, 8, 13 and 16 get the green variant of the theme color, and every other ID gets
        // the base color. Example: under the Mint theme, an item with ID 13 gets acloudBurstGreen.
        if( list.get(position).getID() == 6 )
            holder.imageView.setBackgroundColor(
                    context.getResources().getColor(cloudBurstGreen));

        else if( list.get(position).getID() == 8 )
            holder.imageView.setBackgroundColor(
                    context.getResources().getColor(cloudBurstGreen));

        else if( list.get(position).getID() == 13 )
            holder.imageView.setBackgroundColor(
                    context.getResources().getColor(cloudBurstGreen));

        else if( list.get(position).getID() == 16 )
            holder.imageView.setBackgroundColor(
                    context.getResources().getColor(cloudBurstGreen));

        else
            holder.imageView.setBackgroundColor(
                    context.getResources().getColor(cloudBurst));

        // The image is drawn over the background color set just above.
        holder.imageView.setImageResource(list.get(position).imageId);
    }


    @Override
    public int getItemCount() {
        return  list.size();
    }


    /**
     * pos must lie between 0 and the list size inclusive; notifyItemInserted lets the RecyclerView
     * shift the rows after pos and animate only the new one.
     */
    public void insert(int pos, DataPrSMS data) {
        list.add(pos, data);
        notifyItemInserted(pos);
    }

    public void remove(DataPrSMS data) {
        // data must be in the list, because indexOf, which matches by equals, returns -1 for a
        // missing entry, and remove(-1) throws.
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    private void animate(RecyclerView.ViewHolder viewHolder) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_scale_in);
        viewHolder.itemView.setAnimation(animation);
    }

}
