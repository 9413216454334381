/*
 * Displays call and SMS log entries in a RecyclerView, each row with a name, a time with an am/pm
 * suffix, a round letter badge and a duration-and-cost text. A null entry in the list is drawn as
 * a loading spinner row instead of a data row. A scroll listener asks an OnLoadMoreListener for
 * more entries near the end of the list and then stays quiet until setLoaded is called. Prices are
 * worked out in cents from the call type, the number, the hour and the stored friend-number
 * preferences, then shown divided by 100.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.v2.OnLoadMoreListener;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType: a data row, or the loading row used for a null
     * entry.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final CustomItemClickListener listener;
    private final CustomItemLongClickListener listenerLong;
    private List<ContactLog> contacts;
    private Activity activity;
    private int pos;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set on each load request and cleared only by setLoaded, so one scroll burst triggers a
     * single onLoadMore.
     */
    private boolean isLoading;
    /**
     * Rows left below the last visible one at which more data is requested: with 40 items, loading
     * starts once item 35 is visible, because 40 <= 35 + 5.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem;
    private int totalItemCount;

    public PersonAdapter(RecyclerView recyclerView, List<ContactLog> contacts, Activity activity, CustomItemClickListener listener, CustomItemLongClickListener listenerLong) {
        pos = -1;
        this.contacts = contacts;
        this.activity = activity;
        this.listener = listener;
        this.listenerLong = listenerLong;
        // The RecyclerView must already have a LinearLayoutManager, since this cast and the scroll
        // check depend on it.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // isLoading is set even when no listener is registered, so no later request is
                // made until setLoaded is called.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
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
        pos = position;
        // A null element in contacts is shown as the loading row rather than a data row.
        return contacts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity).inflate(R.layout.row_layout_log_call_sms, parent, false);
            UserViewHolder userViewHolder = new UserViewHolder(v);
            // The position is read at click time with getAdapterPosition, so it stays correct
            // after items are inserted or removed above the row.
            v.setOnClickListener(
                    view -> listener.onItemClick(view, userViewHolder.getAdapterPosition()));
            v.setOnLongClickListener(view -> {
                listenerLong.onLongItemClick(view, userViewHolder.getAdapterPosition());
                // Returning true consumes the long press, so a normal click is not delivered for
                // the same touch.
                return true;
            });
            return userViewHolder;
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof UserViewHolder) {
            int resCol = 255, resVerd = 255, resAz = 255;
            // Badge letter used when the name is null or the number is empty; otherwise the name's
            // first character is used.
            Character firstLetter = 'P';
            ContactLog user = contacts.get(position);

            UserViewHolder userViewHolder = (UserViewHolder) viewHolder;

            String nameL = user.getName(), telefonoL = user.getPhoneNumber(),
                    fechaL = user.getDate(), type = user.getCallType();
            int durationL = user.getDurationCall();

            // A non-null name with an empty number shows the tcfcd string instead of the name.
            if (nameL != null) {
                if (telefonoL.length() == 0) {
                    userViewHolder.nameL.setText(R.string.tcfcd);
                } else {
                    userViewHolder.nameL.setText(nameL);
                    firstLetter = nameL.charAt(0);
                }
            } else {
                userViewHolder.nameL.setText(telefonoL);
            }
            if (user.getAmpm() == 0)
                userViewHolder.dateL.setText(fechaL + " am");
            else
                userViewHolder.dateL.setText(fechaL + " pm");

            // The date string needs at least two colons, and its first segment must end with a
            // two-character hour; a segment ending in " 9" gives the hour 9 after trimming. A
            // shorter or non-numeric string throws here and the bind fails.
            String[] horafecha = fechaL.split(":");

            String sHora = horafecha[0].substring(horafecha[0].length() - 2, horafecha[0].length());
            int iHora = Integer.parseInt(sHora.trim()); //hora solo coge los 00 primeros menos la fecha
            int iMinutos = Integer.parseInt(horafecha[1]); //minutos
            int iSegundo = Integer.parseInt(horafecha[2]); //segundo

            // Call types Outgoing, Incoming and Missed and SMS types SENT and INBOX choose the
            // icon, the cost text and the badge colour; any other type keeps the white badge and
            // sets no cost text.
            switch (type) {
                case "Outgoing":
                case "SENT":
                    if (type.equals("SENT")) {
                        userViewHolder.ivTypeCallSMS.setImageResource(R.drawable.outbox);
                        userViewHolder.durationCall.setText(smsCost(telefonoL, true));
                    } else {
                        // An empty outgoing number becomes "000000", which timeCostOutgoing
                        // charges nothing and which keeps its charAt(0) from failing on an empty
                        // string.
                        if (telefonoL.length() == 0)
                            telefonoL = "000000";

                        userViewHolder.durationCall.setText(
                                timeCostOutgoing(durationL, telefonoL, iHora, iMinutos, iSegundo, user.getAmpm()));
                        userViewHolder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_outgoing);
                    }
                    resCol = 0;
                    resVerd = 107;
                    resAz = 121;
                    break;
                case "Incoming":
                case "INBOX":
                    if (type.equals("INBOX")) {
                        userViewHolder.ivTypeCallSMS.setImageResource(R.drawable.inbox);
                        // isOut is false here, so smsCost ignores the number and the text is
                        // always "$ 0.0".
                        userViewHolder.durationCall.setText(smsCost("0000000", false));
                    } else {
                        userViewHolder.durationCall.setText(
                                timeCostIngoing(durationL, telefonoL, iHora, iMinutos, iSegundo, user.getAmpm()));
                        userViewHolder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_incoming);
                    }
                    resAz = 155;
                    resVerd = 229;
                    resCol = 3;
                    break;
                case "Missed":
                    userViewHolder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_missed);
                    userViewHolder.durationCall.setText(timeCost(durationL));

                    resCol = 194;
                    resAz = 24;
                    resVerd = 91;
                    break;
            }
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            int height = dm.heightPixels;
            int width = dm.widthPixels;
            int sfont = 45;
            // Smaller badge text on screens that measure 320 pixels in either dimension.
            if (height == 320 || width == 320) {
                sfont = 28;
            }
            // Round badge with the bold white letter on the colour chosen by call type.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .bold()
                    .textColor(Color.rgb(255, 255, 255))
                    .fontSize(sfont)
                    .endConfig()
                    .buildRound(firstLetter.toString(), Color.rgb(resCol, resAz, resVerd));

            userViewHolder.ivLogsCallSMS.setImageDrawable(drawable);
            // Re-applies the custom font to the name on every bind.
            new Util().CreateAsset(userViewHolder.nameL, "fonts/rcb.ttf");
        } else if (viewHolder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return contacts == null ? 0 : contacts.size();
    }

    /**
     * To be called once a load has finished, so the scroll listener can request more again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Holder for the null-entry row, which only shows an indeterminate progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Caches the row's text and image views so binding needs no view lookups.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameL;
        public final TextView dateL;
        public final TextView durationCall;
        public final ImageView ivTypeCallSMS;
        public final ImageView ivLogsCallSMS;

        public UserViewHolder(View view) {
            super(view);
            CardView cardView = (CardView) itemView.findViewById(R.id.cardViewLCS);
            nameL = (TextView) itemView.findViewById(R.id.tvNameL);
            dateL = (TextView) itemView.findViewById(R.id.tvFechaL);
            durationCall = (TextView) itemView.findViewById(R.id.tvDuracionL);
            ivTypeCallSMS = (ImageView) itemView.findViewById(R.id.ivTypeCallSMS);
            ivLogsCallSMS = (ImageView) itemView.findViewById(R.id.ivLogsCallSMS);
        }
    }

    /**
     * Builds "Nm:Ss $ X" for an outgoing call, with the cost in cents. Numbers whose last six
     * digits appear in the stored friend list use the friend price setting; others get
     * Constants.centavos per minute by day and 10 per minute from 11 pm to before 7 am.
     * Domestic-looking numbers are prorated by second, international ones are charged in minute
     * blocks; iMinutos and iSegundo take no part.
     */
    private String timeCostOutgoing(int durationLlamada, String numTelefono, int iHora, int iMinutos, int iSegundo, int ampm) {

        double costingCall, costoSegundoFree, costoSegundo;

        costingCall = Constants.centavos;

        costoSegundoFree = 0.0;
        // Default kept when a friend number has the "20" setting, so such calls cost 20 per minute
        // by day and at night alike.
        costoSegundo = 20.0;

        int coste = 0, coste1 = 0, coste2 = 0;

        double progreso = 0;

        String speedSpeed, speed2;

        speedSpeed = PreferenceManager.readFriendsNums(activity);
        speed2 = PreferenceManager.readVFriendPrice(activity);

        // Needs more than six characters; the last six must occur somewhere in the stored friends
        // text.
        if (numTelefono.length() > 6 && speedSpeed.contains(numTelefono.substring(numTelefono.length() - 6, numTelefono.length()))) {
            if (speed2.equals("20")) {
                costoSegundoFree = 20;
            } else if (speed2.equals("gratis")) {
                // With "gratis" the day rate becomes 0 and the night rate stays at its initial 0,
                // so domestic friend calls cost nothing.
                costoSegundo = 0;
            } else {
                costoSegundo = costingCall;
                costoSegundoFree = 10;
            }
        } else {
            costoSegundo = costingCall;
            costoSegundoFree = 10;
        }
        // A number containing any of the service codes, or equal to one of the short numbers, is
        // charged nothing, because coste1 and coste2 stay 0.
        if (numTelefono.contains("+53995") || numTelefono.contains("*99") || numTelefono.contains("*+995") ||
                numTelefono.contains("*666") || numTelefono.contains("*123") || numTelefono.contains("*2266") ||
                numTelefono.contains("52642266") || numTelefono.equals("103") || numTelefono.equals("104") ||
                numTelefono.equals("105") || numTelefono.equals("106") || numTelefono.equals("107") || numTelefono.equals("118")) {

        } else if (numTelefono.charAt(0) == '5' || numTelefono.contains("+53") || numTelefono.contains("+535")) { //cuba
            //si empieza con 5 llam a cel

            if (((iHora >= 11) & (ampm == 1)) || ((iHora < 7) & (ampm == 0))) {
                //de 11pm a 7am se cobra la tarifa reducida
                if (durationLlamada != 0) {
                    // Night proration: with the rate 10 and 90 seconds, round(10 / 60 * 90) = 15
                    // cents, shown as 1m:30s $ 0.15.
                    progreso = Math.round(costoSegundoFree / 60 * durationLlamada);
                    coste = (int) (coste + progreso);
                }
            } else {

                if (durationLlamada != 0) {
                    // Day proration works the same way with costoSegundo, rounded to whole cents.
                    progreso = Math.round(costoSegundo / 60 * durationLlamada);
                    coste = (int) (coste + progreso);
                }
            }

        } else if (numTelefono.contains("+119")) {
            // Numbers containing +119 are priced in minute blocks by the step after the branches.
            coste1 = 60;
            coste2 = 120;

        } else if (numTelefono.contains("+5")) { //para evitar los +53 cubanos...salen de aqui

            // Numbers reaching here contain "+5" but neither start with 5 nor contain "+53"; only
            // those of exactly 11 characters are prorated, any other length goes to minute blocks.
            if (numTelefono.length() == 11) {


                if (((iHora >= 11) & (ampm == 1)) || ((iHora < 7) & (ampm == 0))) {
                    //de 11pm a 7am se cobra la tarifa reducida
                    if (durationLlamada != 0) {
                        progreso = Math.round(costoSegundoFree / 60 * durationLlamada);
                        coste = (int) (coste + progreso);
                    }
                } else {

                    if (durationLlamada != 0) {
                        progreso = Math.round(costoSegundo / 60 * durationLlamada);
                        coste = (int) (coste + progreso);
                    }
                }


            } else {
                coste1 = 60;
                coste2 = 120;
            }

        } else if (numTelefono.equals("000000")) {

        } else if (numTelefono.startsWith("+") && !numTelefono.contains("+53")) {
            // Any other number starting with "+" is priced in minute blocks like +119.
            coste1 = 60;
            coste2 = 120;

        } else {

            // Remaining numbers, such as ones starting with a digit other than 5, are prorated by
            // time of day.
            if (((iHora >= 11) & (ampm == 1)) || ((iHora < 7) & (ampm == 0))) {
                //de 11pm a 7am se cobra la tarifa reducida
                if (durationLlamada != 0) {
                    progreso = Math.round(costoSegundoFree / 60 * durationLlamada);
                    coste = (int) (coste + progreso);
                }
            } else {

                if (durationLlamada != 0) {
                    progreso = Math.round(costoSegundo / 60 * durationLlamada);
                    coste = (int) (coste + progreso);
                }
            }

        }

        //---------------------minutos en llamadas---------------------------
        int minTelefono = 0;
        int seconds = 0;
        // Minute blocks apply only while coste is still 0, and coste1 and coste2 are nonzero only
        // for international numbers. For 150 seconds: 2 minutes and 30 seconds, coste1 stays 60,
        // coste = 120 * 2 + 60 = 300, shown as $ 3.0; for 155 seconds the remainder exceeds 30, so
        // coste = 240 + 120 = 360.
        if (durationLlamada != 0) {
            minTelefono = durationLlamada / 60;
            seconds = durationLlamada % 60;
            if (coste == 0) {
                if (seconds > 30) {
                    coste1 = coste2;
                }
                coste = coste2 * minTelefono;
                coste = coste + coste1;
            }
        }
        //--------------------fin minutos en llamadas-----------------------

        //coste se divide entre 100 (el precio es en centavos)
        return String.valueOf(minTelefono) + "m:" + String.valueOf(seconds) + "s $ " + String.valueOf(coste / 100.0);
    }

    /**
     * Prices an incoming call: only numbers longer than three characters that either start and end
     * with "99", or start with "+" but not "+535", are charged, at 10 per minute at night and
     * Constants.centavos per minute by day, prorated by second. Every other incoming call shows a
     * cost of 0.
     */
    private String timeCostIngoing(int durationLlamada, String numTelefono, int iHora, int iMinutos, int iSegundo, int ampm) {

        double costoSegundo = Constants.centavos;

        double progreso = 0;
        int coste = 0;

        // The length check keeps substring(0, 4) and the two-character slices within range.
        if (numTelefono.length() > 3) { //minimo tiene que existir un numero
            //evitamos coger en las llamadas entrantes los numeros cortos
            boolean pre99 = numTelefono.substring(0, 2).equals("99");
            boolean pos99 = numTelefono.substring(numTelefono.length() - 2, numTelefono.length()).equals("99");
            // && binds tighter than ||, so this reads as (pre99 and pos99) or (not "+535" and
            // starts with "+").
            if ((pre99 & pos99) || !numTelefono.substring(0, 4).equals("+535") && numTelefono.charAt(0) == '+') {
                //si empieza y termina por 99 de recarga lo cojo como un numero internacional
                if (((iHora >= 11) & (ampm == 1)) || ((iHora < 7) & (ampm == 0))) {
                    //de 11pm a 7am se cobra la tarifa reducida
                    if (durationLlamada != 0) {
                        // For 120 seconds at night, round(10.0 / 60 * 120) = 20 cents, shown as
                        // 2m:0s $ 0.2.
                        progreso = Math.round(10.0 / 60 * durationLlamada);
                        coste = (int) (coste + progreso);
                    }
                } else {

                    if (durationLlamada != 0) {
                        progreso = Math.round(costoSegundo / 60 * durationLlamada);
                        coste = (int) (coste + progreso);
                    }
                }
            }
        }
        int minTelefono = 0;
        int seconds = 0;
        if (durationLlamada != 0) {
            minTelefono = durationLlamada / 60;
            seconds = durationLlamada % 60;
            if (coste == 0) {
                coste = minTelefono * 0 + coste;
            }
        }

        //coste se divide entre 100 (el precio es en centavos)
        return String.valueOf(minTelefono) + "m:" + String.valueOf(seconds) + "s $ " + String.valueOf(coste / 100.0);
    }

    /**
     * Formats a missed call's duration; the cost part is always 0, so a 75-second entry shows
     * 1m:15s $ 0.
     */
    private String timeCost(int durationLlamada) {
        int costoSegundo = 0;
        //---------------------minutos en llamadas---------------------------
        int minTelefono = 0;
        int seconds = 0;
        if (durationLlamada != 0) {
            minTelefono = durationLlamada / 60;
            seconds = durationLlamada % 60;
            costoSegundo = minTelefono * 0 + costoSegundo;
        }
        //--------------------fin minutos en llamadas-----------------------

        return String.valueOf(minTelefono) + "m:" + String.valueOf(seconds) + "s $ " + String.valueOf(costoSegundo);
    }

    /**
     * Returns a fixed SMS price chosen by the recipient's digits after removing every character
     * other than digits and dots; incoming messages always get "$ 0.0".
     */
    private String smsCost(String numTelefono, boolean isOut) {
        String smsCuentaTo = numTelefono.replaceAll("[^\\d.]", ""), costo = "0.0";

        if (isOut) { //si es mensaje de salida
            // When no digits are left, charAt(0) throws; the exception is caught and the cost
            // stays "0.0".
            try {
                if (smsCuentaTo.equals("8888")) {
                    costo = "0.16";
                } else if (smsCuentaTo.charAt(0) == '5' && (smsCuentaTo.length() == 8 || smsCuentaTo.length() == 10)) {
                    costo = "0.09";
                } else if (smsCuentaTo.equals("2266") || smsCuentaTo.equals("8000") || smsCuentaTo.equals("4222")) {
                    costo = "0.00";
                } else if (smsCuentaTo.equals("8100")) {
                    costo = "1.00";
                } else {
                    costo = "0.60";
                }
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return "$ " + costo;
    }
}
