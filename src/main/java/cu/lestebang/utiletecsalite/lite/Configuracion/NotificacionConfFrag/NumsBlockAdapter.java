/*
 * Shows a list of strings as RecyclerView rows, each with white text on a black radial-gradient
 * background and a remove button. Tapping the text shows the item in a short toast. Tapping remove
 * deletes the item from the list given to the constructor and tells the RecyclerView which rows
 * moved. The adapter keeps that list by reference, so the caller sees each removal. The protected
 * helpers derive darker, lighter and opposite-hue colours and apply an emboss filter to a
 * TextView.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.List;
import java.util.Random;

public class NumsBlockAdapter extends RecyclerView.Adapter<NumsBlockAdapter.ViewHolder> {

    /**
     * Looks up the row's three views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;
        final ImageButton mRemoveButton;
        final RelativeLayout mRelativeLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.tvblock);
            mRemoveButton = itemView.findViewById(R.id.ib_remove_block);
            mRelativeLayout = itemView.findViewById(R.id.rlblock);
        }
    }

    /**
     * getItemCount reads this list's size, so any outside change to the list needs a matching
     * notify call before the next layout.
     */
    private final List<String> mDataSet;
    private final Context mContext;
    private final Random mRandom = new Random();

    public NumsBlockAdapter(Context context, List<String> data) {
        mDataSet = data;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout's own params apply, while the
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.custom_view_block, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position is captured once per bind for the text click listener. The remove listener
        // reads the holder's current position when tapped.
        final int adapterPosition = holder.getAdapterPosition();

        holder.mTextView.setText(mDataSet.get(adapterPosition));
        getRandomHSVColor();

        holder.mTextView.setTextColor(Color.WHITE);
        // A new drawable is built on every bind, so rows never share drawable state.
        holder.mRelativeLayout.setBackground(getGradientDrawable());

        holder.mTextView.setOnClickListener(v -> {
            final String name = mDataSet.get(adapterPosition);
            Toast.makeText(mContext, name, Toast.LENGTH_SHORT).show();
        });

        holder.mRemoveButton.setOnClickListener(v -> {
            final int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            final String name = mDataSet.get(pos);
            mDataSet.remove(pos);
            notifyItemRemoved(pos);
            // The count covers every row from pos to the new end. Removing index 1 from 4 items
            // leaves 3, so the range (1, 2) rebinds new indices 1 and 2 and refreshes their text
            // listeners.
            notifyItemRangeChanged(pos, mDataSet.size() - pos);
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    protected void applyEmbossMaskFilter(TextView tv) {
        // Light comes from direction {1, 5, 1} with ambient 0.8, specular 8 and blur radius 7. The
        // software layer is set because mask filters do not draw under hardware acceleration.
        EmbossMaskFilter filter = new EmbossMaskFilter(new float[]{1, 5, 1}, 0.8f, 8, 7);
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(filter);
    }


    private int getRandomHSVColor() {
        // nextInt(361) gives hues 0 to 360 inclusive, and both ends are red. Saturation and value
        // are full and alpha is 255.
        return Color.HSVToColor(255, new float[]{mRandom.nextInt(361), 1, 1});
    }

    private GradientDrawable getGradientDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Three identical black stops make the radial gradient draw as solid black.
        drawable.setColors(new int[]{Color.BLACK, Color.BLACK, Color.BLACK});
        return drawable;
    }

    protected int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness by 0.8, so V 1.0 becomes 0.8 and V 0.5 becomes 0.4. The result is
        // opaque whatever the input alpha.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    protected int getLighterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Maps brightness into 0.2 to 1: V 0 becomes 0.2, V 0.5 becomes 0.6, and V 1 stays 1.
        hsv[2] = 0.2f + 0.8f * hsv[2];
        return Color.HSVToColor(hsv);
    }

    protected int getReverseColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Rotates the hue half a turn and wraps it at 360, so 270 becomes 450 and then 90. Alpha
        // is dropped, and the result is opaque.
        float H = hsv[0] + 180f;
        float h = H % 360;
        hsv[0] = h;
        return Color.HSVToColor(hsv);
    }
}
