/*
 * RecyclerView adapter that shows saved session user names and keeps a second list of passwords
 * paired with them by index. Tapping a row copies that user and password into the two input fields
 * given to the constructor. The remove button deletes the same index from both lists. Both lists
 * must stay the same length and in the same order, because every lookup and removal uses one index
 * for both. Each bind gives the row a dark-gray radial gradient background, and a few HSV color
 * helpers are also provided.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.List;
import java.util.Random;

public class SessionsAdapter extends RecyclerView.Adapter<SessionsAdapter.ViewHolder> {
    /**
     * Row texts; its size is the item count, so the password list must be at least this long for
     * clicks to work.
     */
    private final List<String> mDataSet;
    /**
     * Password for the user at the same index in mDataSet; it is removed in the same step as the
     * user.
     */
    private final List<String> passwordListDataSet;
    private final Context mContext;
    private final AutoCompleteTextView actvUser;
    private final TextInputEditText etPassword;
    private final Random mRandom = new Random();
    /**
     * Keeps the caller's list objects as given, so a removal made here also shows in those lists.
     */
    public SessionsAdapter(Context context, List<String> stringList, List<String> stringListPassword, AutoCompleteTextView actvUser, TextInputEditText etPassword) {
        mDataSet = stringList;
        passwordListDataSet = stringListPassword;
        mContext = context;
        this.actvUser = actvUser;
        this.etPassword = etPassword;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the row with the parent's layout params but attachToRoot false, because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.custom_view_nauta_session, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position_) {
        // The click listeners below read the holder's current index when tapped, so removals
        // that shift the following rows do not leave them with a stale index.
        int position = holder.getAdapterPosition();
        holder.mTextView.setText(mDataSet.get(position));
        getRandomHSVColor();
        holder.mTextView.setTextColor(Color.WHITE);
        holder.mRelativeLayout.setBackground(this.getGradientDrawable());
        holder.mTextView.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) return;
            // Both reads use the same index, which pairs a user with its password.
            String user = mDataSet.get(current);
            String password = passwordListDataSet.get(current);
            actvUser.setText(user);
            etPassword.setText(password);
        });

        holder.mRemoveButton.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) return;
            try{
                // Removes the user first and then the password at the same position, so later
                // pairs still line up.
                mDataSet.remove(current);
                passwordListDataSet.remove(current);
                notifyItemRemoved(current);
                // Rebinds the rows from the removed index onward, so their text and listeners
                // match their new positions.
                notifyItemRangeChanged(current, mDataSet.size());
            }catch (IndexOutOfBoundsException ex){
                ex.printStackTrace();
            }

        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;
        final ImageButton mRemoveButton;
        final RelativeLayout mRelativeLayout;
        ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.tv);
            mRemoveButton = view.findViewById(R.id.ib_remove);
            mRelativeLayout = view.findViewById(R.id.rlCNS); // Main container Relative Layout.
        }
    }

    /**
     * The emboss uses light direction {1, 5, 1}, ambient 0.8, specular 8 and blur radius 7. The
     * view switches to a software layer because hardware rendering does not apply mask filters.
     */
    protected void applyEmbossMaskFilter(TextView textView){
        EmbossMaskFilter embossMaskFilter = new EmbossMaskFilter(new float[] {1, 5, 1}, 0.8f, 8 , 7);
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setMaskFilter(embossMaskFilter);
    }

    /**
     * Returns an opaque, fully saturated and fully bright color whose hue is picked uniformly from
     * 0 to 360 inclusive.
     */
    private int getRandomHSVColor() {
        // Generate a random hue value between 0 to 360
        int hue = mRandom.nextInt(361);
        // We make the color depth full
        float saturation = 1.0f;
        // We make a full bright color
        float value = 1.0f;
        // We avoid color transparency
        int alpha = 255;
        // Finally, generate the color
        return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
    }


    /**
     * All three gradient stops are the same dark gray, so the radial gradient draws as one flat
     * color.
     */
    private GradientDrawable getGradientDrawable(){
        GradientDrawable shape = new GradientDrawable();
        shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        shape.setColors(new int[]{Color.DKGRAY, Color.DKGRAY, Color.DKGRAY});
        return shape;
    }

    @ColorInt
    protected int getDarkerColor(@ColorInt int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness down by 20%; for example, a value of 1.0 becomes 0.8 and 0.5 becomes
        // 0.4.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    @ColorInt
    protected int getLighterColor(@ColorInt int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float HUE_MIN = 0.2f, HUE_MAX = 1.0f;
        // The constants set the range for the value component, not the hue: [0,1] is mapped onto
        // [0.2,1.0]. For example, 0.5 becomes 0.2 + 0.5 × 0.8 = 0.6, so black turns into dark
        // gray.
        hsv[2] = HUE_MIN + hsv[2] * (HUE_MAX - HUE_MIN);
        color = Color.HSVToColor(hsv);
        return color;
    }

    @ColorInt
    protected int getReverseColor(@ColorInt int color){
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Rotates the hue half way around the wheel; for example, 300 becomes 120 and 90 becomes
        // 270.
        hsv[0] = (hsv[0] + 180) % 360;
        return Color.HSVToColor(hsv);
    }
}
