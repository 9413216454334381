/*
 * RecyclerView adapter that shows transfer records as cards. Each card is green or blue depending
 * on whether its body text contains "transferido", and it shows the amount, number, contact and an
 * am/pm time. Data is replaced in bulk through setDatas.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.ArrayList;
import java.util.List;

public class RecordTransferAdapter extends RecyclerView.Adapter<RecordTransferAdapter.VH> {
    /**
     * Adapter-owned list; setDatas clears and refills it rather than keeping the caller's list.
     */
    private List<ContactLogTransfer> mItems = new ArrayList<>();

    private LayoutInflater mInflater; //inflador

    public RecordTransferAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.row_layout_log_transfers, parent, false);
        return new VH(layout);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final ContactLogTransfer item = mItems.get(position);

        String date = item.getDate();

        // Case-sensitive test on the message body: a match marks an outgoing transfer, and
        // anything else is shown as received.
        if (item.getBody().contains("transferido")) {
            holder.cardViewLT.setBackgroundResource(R.drawable.rounded_rectangle_green);
            holder.tvDST.setText("Saldo transferido: ");
        } else {
            holder.cardViewLT.setBackgroundResource(R.drawable.rounded_rectangle_blue);
            holder.tvDST.setText("Saldo recibido: ");
        }

        holder.tvSaldoTranf.setText(item.getCosto() + " CUC");

        holder.tvNumTranf.setText(item.getNumero() + " de " + item.getContacto());


        // Only 0 means am; any other value, not just 1, is shown as pm.
        if (item.getAmpm() == 0) {
            holder.tvFechaTranf.setText(date + " am");
        } else {
            holder.tvFechaTranf.setText(date + " pm");
        }

    }

    /**
     * Does not notify the adapter, so the caller has to call a notify method afterwards for the
     * rows to change.
     */
    public void setDatas(List<ContactLogTransfer> datas) {
        mItems.clear();
        mItems.addAll(datas);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public ContactLogTransfer getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Holds the row's views, looked up once per inflated layout, so binding avoids repeated
     * lookups.
     */
    public class VH extends RecyclerView.ViewHolder {

        public final CardView cardViewLT;
        public final TextView tvDST;
        public final TextView tvSaldoTranf;
        public final TextView tvNumTranf;
        public final TextView tvFechaTranf;

        public VH(View v) {
            super(v);
            cardViewLT = v.findViewById(R.id.cardViewLT);
            tvDST = v.findViewById(R.id.tvDST);
            tvSaldoTranf = v.findViewById(R.id.tvSaldoTranf);
            tvNumTranf = v.findViewById(R.id.tvNumTranf);
            tvFechaTranf = v.findViewById(R.id.tvFechaTranf);
        }

    }

}
