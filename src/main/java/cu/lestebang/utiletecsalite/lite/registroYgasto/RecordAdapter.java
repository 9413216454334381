/*
 * Binds call and SMS log entries to list rows. Each row shows a name, a time with am/pm, a cost
 * string and a round letter badge coloured by entry type. onBindViewHolder parses the hour from
 * the entry's date and picks a pricing method by type: timeCostOutgoing for outgoing calls,
 * timeCostIngoing for incoming ones, timeCost for missed calls and smsCost for messages. Costs are
 * worked in cents and printed as cents / 100.0 after the minutes and seconds. Call rates depend on
 * the friend-number list and the friend price read from PreferenceManager, and on whether the hour
 * falls in the night window.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog.ContactLog;
import cu.lestebang.utiletecsalite.lite.registroYgasto.listener.OnItemClickListener;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.VH> {

    /**
     * Adapter-owned list that setDatas refills in place.
     */
    private List<ContactLog> mItems = new ArrayList<>();
    private OnItemClickListener mClickListener;
    private LayoutInflater mInflater;
    private Context context;

    public RecordAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = mInflater.inflate(R.layout.row_layout_log_call_sms, parent, false);
        final VH vh = new VH(rowView);
        // getAdapterPosition is read at click time, so the listener gets the row's current
        // position, which can differ from the one at bind time after items move.
        vh.itemView.setOnClickListener(view -> {
            int pos = vh.getAdapterPosition();
            if (mClickListener != null) {
                mClickListener.onItemClick(pos, view, vh);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        String name = mItems.get(position).name;
        String phoneNumber = mItems.get(position).phoneNumber;
        String date = mItems.get(position).date;
        String type = mItems.get(position).callType;
        int duration = mItems.get(position).durationCall;

        // Letter on the round badge; it stays 'P' when the name is null or the entry has no
        // number.
        char ranName = 'P';
        if (name != null) {
            // A non-null name with an empty number is shown as a fixed resource string instead of
            // the stored name.
            if (phoneNumber.length() == 0) {
                name = context.getString(R.string.tcfcd);
                holder.nameL.setText(name);
            } else {
                holder.nameL.setText(name);
                ranName = name.charAt(0);
            }
        } else {
            holder.nameL.setText("");
        }

        if (mItems.get(position).ampm == 0) {
            holder.dateL.setText(date + " am");
        } else {
            holder.dateL.setText(date + " pm");
        }

        int ampm = mItems.get(position).ampm;
        // Needs at least three ':' pieces. The hour is the last two characters of the first piece,
        // trimmed, so a first piece ending in " 9" gives 9 and one ending in "11" gives 11.
        String[] tiempo = date.split(":");
        String hr = tiempo[0].substring(tiempo[0].length() - 2, tiempo[0].length()).trim();
        String min = tiempo[1];
        String sec = tiempo[2];
        int hour = Integer.parseInt(hr);
        int minutos = Integer.parseInt(min);
        int segundos = Integer.parseInt(sec);

        int bgr = 255;
        int bgg = 255;
        int bgb = 255;
        // Types outside these five cases keep the white background and leave the icon and duration
        // views as they are.
        switch (type) {
            case "Missed":
                bgr = 194;
                bgg = 24;
                bgb = 91;
                holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_missed);
                holder.durationCall.setText(timeCost(duration));
                break;
            case "Outgoing":
            case "SENT":
                bgr = 0;
                bgg = 121;
                bgb = 107;
                if (type.equals("SENT")) {
                    holder.ivTypeCallSMS.setImageResource(R.drawable.outbox);
                    holder.durationCall.setText(smsCost(phoneNumber, true));
                } else {
                    // An empty number becomes "000000", which timeCostOutgoing prices at zero in
                    // its last branch.
                    String phoneN = "000000";
                    if (phoneNumber.length() != 0) {
                        phoneN = phoneNumber;
                    }
                    holder.durationCall.setText(timeCostOutgoing(duration, phoneN, hour, minutos, segundos, ampm));
                    holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_outgoing);
                }
                break;
            case "Incoming":
            case "INBOX":
                bgr = 3;
                bgg = 155;
                bgb = 229;
                if (type.equals("INBOX")) {
                    holder.ivTypeCallSMS.setImageResource(R.drawable.inbox);
                    // Received messages are passed a placeholder number, because smsCost prices
                    // them at $ 0.0 whatever the number.
                    holder.durationCall.setText(smsCost("0000000", false));
                } else {
                    holder.durationCall.setText(timeCostIngoing(duration, phoneNumber, hour, minutos, segundos, ampm));
                    holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_incoming);
                }
                break;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int fontSize = 45;
        // A 320-pixel side in either orientation gets a smaller badge font.
        if (metrics.heightPixels == 320 || metrics.widthPixels == 320) {
            fontSize = 28;
        }
        TextDrawable ranDrawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .textColor(Color.rgb(255, 255, 255))
                .fontSize(fontSize)
                .endConfig().buildRound(String.valueOf(ranName), Color.rgb(bgr, bgg, bgb));
        holder.ivLogsCallSMS.setImageDrawable(ranDrawable);
        Util.CreateAsset(holder.nameL, "fonts/rcb.ttf");
    }

    /**
     * Copies the list's elements, so later changes to ctsg itself don't reach the adapter.
     */
    public void setDatas(List<ContactLog> ctsg) {
        mItems.clear();
        mItems.addAll(ctsg);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public ContactLog getItem(int index) {
        return mItems.get(index);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mClickListener = listener;
    }

    /**
     * Two rates in cents per minute are chosen first: feeM for the night window and avantel for
     * the rest of the day. If the last six digits of the number appear in the friends list, a
     * friend price of "20" gives 20 at night and 20 by day, and "gratis" gives 0 for both. Any
     * other friend price, and any non-friend number, gives 10 at night and Constants.centavos by
     * day.
     */
    private String timeCostOutgoing(int duration, String phoneNumberM, int hour, int minutos, int segundos, int ampm) {

        double avantel = 20;
        double centavos = Constants.centavos;
        double feeM = 0;
        String vFriend;

        String nS = PreferenceManager.readFriendsNums(context);
        vFriend = PreferenceManager.readVFriendPrice(context);

        if (phoneNumberM.length() > 6 && nS.contains(phoneNumberM.substring(phoneNumberM.length() - 6, phoneNumberM.length()))) {
            if (vFriend.equals("20")) {
                feeM = 20;
            } else {
                if (vFriend.equals("gratis")) {
                    feeM = 0;
                    avantel = 0;
                } else {
                    feeM = 10;
                    avantel = centavos;
                }
            }
        } else {
            feeM = 10;
            avantel = centavos;
        }

        int feeN = 0;
        int priceM = 0;
        int nextMin = 0;
        // The first matching branch wins.
        if (phoneNumberM.contains("+53995")) {
            feeN = 0;
            priceM = 0;
            nextMin = 0;
        } else {
            if (phoneNumberM.contains("*99") || phoneNumberM.contains("*+995")) {
                feeN = 0;
                priceM = 0;
                nextMin = 0;
            } else if ((phoneNumberM.contains("*666")) || (phoneNumberM.contains("*123")) || (phoneNumberM.contains("*2266"))) {
                feeN = 0;
                priceM = 0;
                nextMin = 0;
            } else if ((phoneNumberM.contains("52642266"))) {
                feeN = 0;
                priceM = 0;
                nextMin = 0;
            } else if ((phoneNumberM.equals("103")) || (phoneNumberM.equals("104")) || (phoneNumberM.equals("105")) || (phoneNumberM.equals("106")) || (phoneNumberM.equals("107")) || (phoneNumberM.equals("118"))) {
                feeN = 0;
                priceM = 0;
                nextMin = 0;
            } else if (phoneNumberM.charAt(0) == '5' || phoneNumberM.contains("+53") || phoneNumberM.contains("+535")) {
                // The night window is an hour of 11 or more with pm, or an hour below 7 with am.
                // The charge is round(rate / 60 * duration), so feeM 10 and 90 seconds give
                // round(15.0) = 15 cents.
                if ((hour >= 11 & ampm == 1) || (hour < 7 & ampm == 0)) {
                    if (duration != 0) {
                        feeN += Math.round((feeM / 60) * duration);
                    }
                } else {
                    if (duration != 0) {
                        feeN += Math.round((avantel / 60) * duration);
                    }
                }
            } else if (phoneNumberM.contains("+119")) {
                feeN = 0;
                priceM = 60;
                nextMin = 120;
            } else if (phoneNumberM.contains("+5")) {
                // An 11-character number containing +5 takes the rate path; any other length takes
                // the block tariff.
                if (phoneNumberM.length() == 11) {
                    if ((hour >= 11 & ampm == 1) || (hour < 7 & ampm == 0)) {
                        if (duration != 0) {
                            feeN += Math.round((feeM / 60) * duration);
                        }
                    } else {
                        if (duration != 0) {
                            feeN += Math.round((avantel / 60) * duration);
                        }
                    }
                } else {
                    feeN = 0;
                    priceM = 60;
                    nextMin = 120;
                }
            } else if (!phoneNumberM.equals("000000")) {
                // Numbers with a leading + and no +53 take the block tariff; others are rated by
                // the hour like local numbers.
                if (phoneNumberM.startsWith("+") && !phoneNumberM.contains("+53")) {
                    feeN = 0;
                    priceM = 60;
                    nextMin = 120;
                } else {
                    if ((hour >= 11 & ampm == 1) || (hour < 7 & ampm == 0)) {
                        if (duration != 0) {
                            feeN += Math.round((feeM / 60) * duration);
                        }
                    } else {
                        if (duration != 0) {
                            feeN += Math.round((avantel / 60) * duration);
                        }
                    }
                }
            }
        }

        int min = 0;
        int sec = 0;
        if (duration != 0) {
            min = duration / 60;
            sec = duration % 60;
            // Runs whenever the fee is still 0. That covers the free branches, where priceM and
            // nextMin are 0 so the fee stays 0, and rated calls short enough to round to 0. With
            // the block tariff, a leftover over 30 seconds raises the first charge to nextMin. For
            // example, 150 seconds gives min 2 and sec 30, so feeN = 60 + 120 * 2 = 300, shown as
            // "2m:30s $ 3.0"; 151 seconds gives 120 + 240 = 360.
            if (feeN == 0) {
                if (sec > 30) {
                    priceM = nextMin;
                }
                feeN = priceM + nextMin * min;
            }
        }
        return String.valueOf(min) + "m:" + String.valueOf(sec) + "s" + " $ " + String.valueOf(feeN / 100.0);
    }

    /**
     * Incoming calls cost only when the number starts and ends with "99", or starts with '+' but
     * not "+535"; all others stay at 0. Such calls pay 10 cents a minute in the night window and
     * Constants.centavos otherwise, prorated per second, so 120 seconds at night give round(10 /
     * 60 * 120) = 20, shown as "2m:0s $ 0.2".
     */
    private String timeCostIngoing(int duration, String phoneNumberM, int hour, int minutos, int segundos, int ampm) {

        double centavos = Constants.centavos;
        double cargaRecibir = 10;

        int feeN = 0;
        // The length check keeps substring(0, 4) and the two-character slices within range.
        if (phoneNumberM.length() > 3) {
            if ((phoneNumberM.substring(0, 2).equals("99") & phoneNumberM.substring(phoneNumberM.length() - 2, phoneNumberM.length()).equals("99")) ||
                    (!phoneNumberM.substring(0, 4).equals("+535") && phoneNumberM.charAt(0) == '+')) {
                if ((hour >= 11 & ampm == 1) || (hour < 7 & ampm == 0)) {
                    if (duration != 0) {
                        feeN += Math.round((cargaRecibir / 60) * duration);
                    }
                } else {
                    if (duration != 0) {
                        feeN += Math.round((centavos / 60) * duration);
                    }
                }
            }
        }

        int min = 0;
        int sec = 0;
        if (duration != 0) {
            min = duration / 60;
            sec = duration % 60;
            if (feeN == 0) {
                feeN = feeN + 0 * min;
            }
        }
        return String.valueOf(min) + "m:" + String.valueOf(sec) + "s" + " $ " + String.valueOf(feeN / 100.0);
    }

    /**
     * Missed calls always show a cost of 0, printed as an integer, so 65 seconds give "1m:5s $ 0".
     */
    private String timeCost(int duration) {
        String msg;

        int min = 0;
        int sec = 0;
        int minF = 0;
        if (duration != 0) {
            min = duration / 60;
            sec = duration % 60;
            minF = 0 * min;
        }
        msg = String.valueOf(min) + "m:" + String.valueOf(sec) + "s" + " $ " + String.valueOf(minF);
        return msg;
    }

    /**
     * Only sent messages (primero true) are priced; received ones return "$ 0.0". Stripping every
     * character but digits and dots turns a number written with +, spaces or dashes into bare
     * digits. That way both an 8-digit number starting with '5' and its 10-digit form with the 53
     * prefix cost 0.09.
     */
    private String smsCost(String phoneNumberM, boolean primero) {

        String costo = "0.0";
        String phoneNumberMod = phoneNumberM.replaceAll("[^\\d.]", "");
        try {
            if (primero) {
                if (phoneNumberMod.equals("8888")) {
                    costo = "0.16";
                } else if (phoneNumberMod.charAt(0) == '5' && (phoneNumberMod.length() == 8 || phoneNumberMod.length() == 10)) {
                    costo = "0.09";
                } else if (phoneNumberMod.equals("2266") || phoneNumberMod.equals("8000") || phoneNumberMod.equals("4222")) {
                    costo = "0.00";
                } else if (phoneNumberMod.equals("8100")) {
                    costo = "1.00";
                } else {
                    costo = "0.60";
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return "$ " + costo;
    }

    /**
     * Looks up the row's views once per holder, so binding doesn't repeat findViewById.
     */
    public class VH extends RecyclerView.ViewHolder {
        public final TextView nameL, dateL, durationCall;
        public final ImageView ivTypeCallSMS, ivLogsCallSMS;

        public VH(View v) {
            super(v);
            CardView cardView;

            cardView = (CardView) v.findViewById(R.id.cardViewLCS);
            nameL = (TextView) v.findViewById(R.id.tvNameL);
            dateL = (TextView) v.findViewById(R.id.tvFechaL);
            durationCall = (TextView) v.findViewById(R.id.tvDuracionL);
            ivTypeCallSMS = (ImageView) v.findViewById(R.id.ivTypeCallSMS);
            ivLogsCallSMS = (ImageView) v.findViewById(R.id.ivLogsCallSMS);
        }
    }
}
