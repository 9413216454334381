/*
 * Binds a list of strings to RecyclerView rows with white text over a black radial gradient and a
 * remove button per row. A text tap toasts the item. A remove tap deletes it from the caller's
 * list, which the adapter keeps by reference, and then notifies the RecyclerView. Protected
 * helpers compute darker, lighter and hue-reversed colours and an emboss effect.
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

public class NumsExAdapter extends RecyclerView.Adapter<NumsExAdapter.ViewHolder> {

    /**
     * Holds the text, remove button and background container found once when the row is inflated.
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
     * Shared with the caller. getItemCount reports its size, so outside edits must be followed by
     * a notify call.
     */
    private final List<String> mDataSet;
    private final Context mContext;
    /**
     * Used only to pick a random hue.
     */
    private final Random mRandom = new Random();

    public NumsExAdapter(Context context, List<String> data) {
        mDataSet = data;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params. attachToRoot is false because the RecyclerView adds
        // the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.custom_view_block, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Captured once per bind, and used by the text listener below.
        final int adapterPosition = holder.getAdapterPosition();

        holder.mTextView.setText(mDataSet.get(adapterPosition));
        getRandomHSVColor();

        holder.mTextView.setTextColor(Color.WHITE);
        // Each bind gets its own drawable instance.
        holder.mRelativeLayout.setBackground(getGradientDrawable());

        holder.mTextView.setOnClickListener(v -> {
            final String name = mDataSet.get(adapterPosition);
            Toast.makeText(mContext, name, Toast.LENGTH_SHORT).show();
        });

        holder.mRemoveButton.setOnClickListener(v -> {
            final int removePos = holder.getAdapterPosition();
            // NO_POSITION means the holder is not tied to an item at the moment, for example
            // during the removal animation. Removing at it would throw.
            if (removePos == RecyclerView.NO_POSITION) return;
            final String name = mDataSet.get(removePos);
            mDataSet.remove(removePos);
            notifyItemRemoved(removePos);
            // Rebinds every row from the removed index on, so each row's listener holds its new
            // position.
            notifyItemRangeChanged(removePos, mDataSet.size());
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    protected void applyEmbossMaskFilter(TextView tv) {
        // Light direction {1, 5, 1}, ambient 0.8, specular 8 and blur 7. Software rendering is
        // needed because mask filters are ignored under hardware acceleration.
        EmbossMaskFilter filter = new EmbossMaskFilter(new float[]{1, 5, 1}, 0.8f, 8, 7);
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(filter);
    }


    private int getRandomHSVColor() {
        // nextInt(361) yields hue 0..360, where 0 and 360 are the same red. It uses full
        // saturation and brightness with alpha 255.
        return Color.HSVToColor(255, new float[]{mRandom.nextInt(361), 1, 1});
    }

    private GradientDrawable getGradientDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Three black stops, so the gradient renders solid black.
        drawable.setColors(new int[]{Color.BLACK, Color.BLACK, Color.BLACK});
        return drawable;
    }

    protected int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness times 0.8: 1.0 becomes 0.8. The returned colour is always opaque.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    protected int getLighterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness goes into the range 0.2 to 1.0: 0 becomes 0.2, 0.5 becomes 0.6, and 1 stays
        // 1.
        hsv[2] = 0.2f + 0.8f * hsv[2];
        return Color.HSVToColor(hsv);
    }

    protected int getReverseColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Adds 180 degrees and wraps: hue 200 becomes 380 and then 20. Only RGB is read, so the
        // result is opaque.
        float H = hsv[0] + 180f;
        float h = H % 360;
        hsv[0] = h;
        return Color.HSVToColor(hsv);
    }
}
