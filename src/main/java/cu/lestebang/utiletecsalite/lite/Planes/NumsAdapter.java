/*
 * Shows the stored friend numbers as cards, each holding a name, a number and a round letter icon,
 * and keeps the saved copy and home-screen widget in step with the list. Each entry is either
 * "number-name" or a bare number, and binding splits it on the first "-" part. Tapping the name or
 * icon dials the digits. Removing a row drops it from the shared list and asks through a dialog
 * whether to dial a service code for that number. After every bind and every removal, saveNum
 * writes the whole list to preferences and broadcasts an update to every WidgetProviderAmigo
 * widget. The colour helpers below are independent of binding.
 */
package cu.lestebang.utiletecsalite.lite.Planes;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAmigo;

import java.util.List;
import java.util.Random;

public class NumsAdapter extends RecyclerView.Adapter<NumsAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy, so removals here change the caller's list too.
     */
    private final List<String> mDataSet;
    private final Context mContext;
    private final Util u;

    public NumsAdapter(Context context, List<String> listdata) {
        mDataSet = listdata;
        mContext = context;
        u = new Util(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.custom_view_cardfriend2, parent, false);
        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position is read once at bind time and captured by the two dial listeners below.
        final int adapterPosition = holder.getAdapterPosition();
        Character characterImage = 'C';// default
        try {
            // For "5355-Ana" this gives '5'; for an empty entry, "".split("-") yields [""],
            // charAt(0) throws, and the icon keeps 'C'.
            characterImage = mDataSet.get(adapterPosition).split("-")[0].charAt(0);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // With a name present, the name fills the title and its first letter replaces the icon
        // letter: "5355-Ana" shows "Ana" with 'A'. A bare number shows the R.string.tcfcd text
        // instead.
        if (mDataSet.get(adapterPosition).contains("-")) {
            holder.mTextView.setText(mDataSet.get(adapterPosition).split("-")[1]);
            characterImage = mDataSet.get(adapterPosition).split("-")[1].charAt(0);
        } else {
            holder.mTextView.setText(mContext.getString(R.string.tcfcd));
        }
        holder.tvFriendNumber.setText(mDataSet.get(adapterPosition).split("-")[0]);

        // Runs on every bind, so the stored string and widgets are rewritten each time a row is
        // shown.
        saveNum(mDataSet);
        holder.mTextView.setOnClickListener(view -> {
            String mNumber = mDataSet.get(adapterPosition);
            Toast.makeText(mContext, mNumber, Toast.LENGTH_SHORT).show();
            if (u.PermissionUECall(mContext)) {
                // Keeps only digits and dots, so "53 55-Ana" becomes "5355" before it goes into
                // the tel: URI; the toast still shows the raw entry.
                mNumber = mNumber.replaceAll("[^\\d.]", "");
                mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mNumber)));
            }

        });
        holder.ivPlanAmigoContactICO.setOnClickListener(view -> {
            String mNumber = mDataSet.get(adapterPosition);
            Toast.makeText(mContext, mNumber, Toast.LENGTH_SHORT).show();
            if (u.PermissionUECall(mContext)) {
                mNumber = mNumber.replaceAll("[^\\d.]", "");
                mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mNumber)));
            }

        });
        holder.mRemoveButton.setOnClickListener(view -> {
            // Read again at click time because earlier removals may have moved this row;
            // NO_POSITION or an out-of-range index means the row is already gone, so nothing is
            // removed twice.
            final int currentPosition = holder.getAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION || currentPosition >= mDataSet.size()) return;
            String mNumberDelete = mDataSet.get(currentPosition);

            mDataSet.remove(currentPosition);
            notifyItemRemoved(currentPosition);
            // Rebinds the rows after the removed one so their captured positions and text follow
            // the shift.
            notifyItemRangeChanged(currentPosition, mDataSet.size());

            if (mNumberDelete.contains("-")) {
                // Only the number part goes to the dialog: "5355-Ana" passes "5355".
                showDialogSyncETECSADelete(mNumberDelete.split("-")[0]);
            } else {
                showDialogSyncETECSADelete(mNumberDelete);
            }

            saveNum(mDataSet);
        });

        int androidColors[] = mContext.getResources().getIntArray(R.array.androidcolors);
        // A new random colour from the array on each bind, so a row's icon colour can change when
        // it is redrawn.
        int randomAndroidColor = androidColors[new Random().nextInt(androidColors.length)];

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int lowDens = 320; // LOW
        int textSize = 45;
        // Uses the smaller font when either screen dimension is exactly 320 pixels.
        if (metrics.heightPixels == lowDens || metrics.widthPixels == lowDens) textSize = 28;

        TextDrawable drawable1 = TextDrawable.builder()
                .beginConfig()
                .bold()
                .textColor(Color.rgb(255, 255, 255))
                .fontSize(textSize)
                .endConfig()
                .buildRound(characterImage.toString(), randomAndroidColor);
        holder.ivPlanAmigoContactICO.setImageDrawable(drawable1);
    }

    /**
     * Joins entries with a trailing comma: ["a","b"] gives "a,b,", an empty list gives "". A
     * NullPointerException from saving is printed and the widget update still goes out.
     */
    private void saveNum(List<String> mDataSet2) {
        String nums = "";
        for (String mDas : mDataSet2) {
            nums = nums + mDas + ",";
        }
        try {
            PreferenceManager.saveFriendsNums(mContext, nums);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        //update
        Intent updateintent = new Intent(mContext, WidgetProviderAmigo.class);
        updateintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Every placed WidgetProviderAmigo instance is included, so all of them refresh from the
        // newly saved list.
        int ids[] = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, WidgetProviderAmigo.class));
        updateintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        mContext.sendBroadcast(updateintent);
    }

    private void showDialogSyncETECSADelete(String mNumber) {
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(mContext,
                R.style.myDialog));
        alertDialog2.setTitle(R.string.addNumFriend);
        alertDialog2.setMessage(R.string.syncFriendNumDes);
        alertDialog2.setPositiveButton(mContext.getString(android.R.string.ok), (dialog, which) -> {
            if (u.PermissionUECall(mContext)) {
                // The "#" is URI-encoded because a raw "#" would start a URI fragment and be cut
                // from the dialled string.
                mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +
                        "*133*4*2*2*" + mNumber + Uri.encode("#"))));
            } else {
                // Without permission the user is only told; no permission request is made here.
                Toast.makeText(mContext, R.string.dialerRCheckPerm, Toast.LENGTH_LONG).show();
            }
        });
        alertDialog2.setNeutralButton(R.string.nav_salir, (dialog, which) -> dialog.cancel());
        alertDialog2.show();
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Software layer is required because the mask filter is drawn through the view's paint; the
     * direction vector, light, specular and blur values set the emboss look.
     */
    protected void applyEmbossMaskFilter(TextView tv) {
        //setting up the emboss filter
        float[] direction = new float[]{1, 5, 1};
        float light = 0.8f;
        float specular = 8;
        float blur = 7;
        EmbossMaskFilter emboss = new EmbossMaskFilter(direction, light, specular, blur);
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(emboss);
    }

    private final Random mRandom = new Random();

    private int getRandomHSVColor() {
        // Hue is 0 to 360 inclusive, with full saturation and value and opaque alpha.
        return Color.HSVToColor(
                255, new float[]{mRandom.nextInt(361), 1, 1}
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private GradientDrawable getGradientDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // All three stops are black, so the radial gradient renders as plain black.
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setColors(
                new int[]{
                        Color.BLACK,
                        Color.BLACK,
                        Color.BLACK
                }
        );
        return drawable;
    }

    protected int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales value by 0.8: a value of 1.0 becomes 0.8, and 0 stays 0.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected int getLighterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Maps value from 0–1 into 0.2–1: 0 becomes 0.2, 1 stays 1.
        hsv[2] = 0.2f + 0.8f * hsv[2]; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected int getReverseColor(int color) {
        int _r = Color.red(color);
        int _g = Color.green(color);
        int _b = Color.blue(color);
        float[] hsv = new float[3];
        Color.RGBToHSV(_r, _g, _b, hsv);
        // Rotates hue by half a turn: 270 becomes 90. The result is opaque, since the input alpha
        // is dropped.
        hsv[0] = (hsv[0] + 180) % 360;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Looks up the row's views once per inflated card so binding doesn't search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;
        final TextView tvFriendNumber;
        final ImageView ivPlanAmigoContactICO;
        final ImageButton mRemoveButton;
        final RelativeLayout mRelativeLayout;

        ViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.tvFriendName);
            tvFriendNumber = v.findViewById(R.id.tvFriendNumber);
            ivPlanAmigoContactICO = v.findViewById(R.id.ivPlanAmigoContactICO);
            mRemoveButton = v.findViewById(R.id.ib_remove_friend);
            mRelativeLayout = v.findViewById(R.id.rlFriend);
        }


    }
}
