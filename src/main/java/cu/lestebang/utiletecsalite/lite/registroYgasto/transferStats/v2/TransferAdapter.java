/*
 * Shows transfer log entries in a RecyclerView and asks for more entries as the user nears the end
 * of the list. The constructor hooks a scroll listener onto the given RecyclerView, which must
 * already have a LinearLayoutManager. When the last visible row comes within visibleThreshold rows
 * of the end, the listener calls the registered OnLoadMoreListener and sets isLoading, which
 * blocks further calls until the caller runs setLoaded. A null entry in the list is drawn as a
 * spinner row, and every other entry is drawn as a colored card.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.v2;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.ContactLogTransfer;

import java.util.List;

public class TransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;

    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Held by reference and never changed here, so entries, including null spinner placeholders,
     * must be added by whoever owns the list.
     */
    private List<ContactLogTransfer> contacts;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment a load is requested until setLoaded runs, so scrolling in the meantime
     * does not fire onLoadMore again.
     */
    private boolean isLoading;
    private Activity activity;
    /**
     * Refreshed from the layout manager on every scroll event and only read inside the listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Number of rows from the end at which the next load starts.
     */
    private int visibleThreshold = 5;

    public TransferAdapter(RecyclerView recyclerView, List<ContactLogTransfer> contacts, Activity activity) {
        this.contacts = contacts;
        this.activity = activity;

        // The cast fails if the RecyclerView uses another kind of layout manager, and the layout
        // manager must be set before this adapter is built.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        // Requests more items when the end of the list comes near
        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5
                        // holds and a load starts; at position 14, 20 <= 19 fails and nothing
                        // happens.
                        if (!isLoading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // The flag is set even when no listener is registered, so without one
                            // no later request is made until setLoaded is called.
                            isLoading = true;
                        }
                    }
                });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null element is the placeholder for the loading spinner row.
        return contacts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // create a new view
        View v;


        if (viewType == VIEW_TYPE_ITEM) {
            // The view is inflated with the parent for its layout params but not attached, since
            // RecyclerView attaches item views itself.
            v = LayoutInflater.from(activity).
                    inflate(R.layout.row_layout_log_transfers, parent, false);

            viewHolder = new UserViewHolder(v);

        }
        else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(activity).
                    inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder class rather than the view type; both match because
        // onCreateViewHolder pairs each type with its own holder.
        if (holder instanceof UserViewHolder) {

            ContactLogTransfer cl = contacts.get(position);
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            String fecha = cl.getDate();


            // Entries whose body contains "transferido" are shown as outgoing in green, and all
            // others as incoming in blue; the match is case sensitive.
            if(cl.getBody().contains("transferido")){
                userViewHolder.cardViewLT.setBackgroundResource(R.drawable.rounded_rectangle_green);
                userViewHolder.tvDST.setText("Saldo transferido: ");
            }else{

                userViewHolder.cardViewLT.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                userViewHolder.tvDST.setText("Saldo recibido: ");
            }

            // Amount from getCosto, shown with a CUC suffix.
            userViewHolder.tvSaldoTranf.setText(cl.getCosto()+" CUC");

            // Shown as "<numero> de <contacto>".
            userViewHolder.tvNumTranf.setText(cl.getNumero()
                    +" de "  + cl.getContacto());

            // A getAmpm of 0 prints am after the date text; any other value prints pm.
            if(cl.getAmpm() == 0)
                userViewHolder.tvFechaTranf.setText(fecha + " am");
            else
                userViewHolder.tvFechaTranf.setText(fecha + " pm");

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Keeps the spinner animating without a fixed progress value.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    /**
     * Must be called after new rows arrive; it clears the flag so the next scroll near the end can
     * request more rows again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Holder for the null placeholder row; it only looks up the ProgressBar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    // provide a reference to the views for each data item
    // complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    private class UserViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each view is looked up once per holder, so binding does not search the view tree again.
         */
        public final CardView cardViewLT;
        public final TextView tvDST;
        public final TextView tvSaldoTranf;
        public final TextView tvNumTranf;
        public final TextView tvFechaTranf;


        public UserViewHolder(View view) {
            super(view);


            cardViewLT = (CardView) view.findViewById(R.id.cardViewLT);
            tvDST = (TextView) view.findViewById(R.id.tvDST);
            tvSaldoTranf = (TextView) view.findViewById(R.id.tvSaldoTranf);
            tvNumTranf = (TextView) view.findViewById(R.id.tvNumTranf);
            tvFechaTranf = (TextView) view.findViewById(R.id.tvFechaTranf);

        }
    }


}
