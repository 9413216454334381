/*
 * Adapts a list of single-entry maps to RecyclerView rows built from the card_row layout. For row
 * i, onBindViewHolder reads the value stored under the key String.valueOf(i) and splits it on
 * commas into message, phone and PIN. It then looks up the phone in contacts through UtilRegistro
 * and writes all three into the row's one TextView. The click listener is only stored and returned
 * by its accessors.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.UtilRegistro;

import java.util.ArrayList;
import java.util.HashMap;

public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

    /**
     * Position i must hold a map with key String.valueOf(i); a missing key makes the bind throw.
     */
    private final ArrayList<HashMap<String, String>> countries;
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public DataAdapter(ArrayList<HashMap<String, String>> countries, Context context) {
        this.countries = countries;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        //inflate layout

        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_row, viewGroup, false);

        return new ViewHolder(itemLayoutView);
    }

    /**
     * Builds the text on three lines: message, sender and PIN.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        // each entry holds "text,phone,pin" under the key of its position
        String ss = countries.get(i).get(String.valueOf(i)).split(",")[0];
        // Each value needs at least three comma-separated fields, or indexing [1] or [2] throws. A
        // comma inside the message would shift the fields.
        String phone = countries.get(i).get(String.valueOf(i)).split(",")[1];
        String pin = countries.get(i).get(String.valueOf(i)).split(",")[2];

        // A new UtilRegistro is created on every bind.
        final UtilRegistro utilRegistro = new UtilRegistro(context);
        // The +53 prefix is removed before the lookup, so +5351234567 is searched as 51234567.
        String name = utilRegistro.getContactName(phone.replace("+53", ""));
        // If the returned name and the phone contain one another, as a bare number would, the name
        // becomes a blank so the number is not shown twice.
        if (name.contains(phone) || phone.contains(name))
            name = " ";
        viewHolder.tv_country.setText(ss + "\nDe:" + name + " " + phone + "\nPIN: " + pin);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // inner class to hold a reference to each item of RecyclerView

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Holds the single TextView that gets the whole formatted entry.
         */
        private final TextView tv_country;

        ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tv_country = (TextView) itemLayoutView.findViewById(R.id.tv_country);

        }

        /**
         * Only logs the adapter position; it reports no item to the stored listener.
         */
        @Override
        public void onClick(View view) {
            Log.d("sad", "onClick " + getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed.
            Log.d("sad", "onClick " + getAdapterPosition());
            return false;
        }
    }
}
