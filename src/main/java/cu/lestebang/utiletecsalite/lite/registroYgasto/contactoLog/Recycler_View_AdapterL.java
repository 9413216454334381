/*
 * Binds a list of call and SMS log entries to RecyclerView rows. Each row shows a name or number,
 * the time with an am or pm suffix, a direction icon, a round letter badge coloured by entry type,
 * and a duration-and-cost or SMS-cost string. onBindViewHolder parses the hour, minute and second
 * from the entry's date string. It passes them, with the ampm flag, to per-type cost helpers that
 * choose per-minute rates from stored preferences and Constants. Clicks and long clicks are
 * forwarded to the two listeners with the holder's current position, and insert and remove edit
 * the list in place and notify the adapter.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.contactoLog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.amulyakhare.textdrawable.TextDrawable;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.List;

/**
 * Fills the public view fields of View_HolderL on every bind.
 */
public class Recycler_View_AdapterL extends RecyclerView.Adapter<View_HolderL> {

    /**
     * The caller's list object is kept, not copied, so insert and remove change the caller's list
     * too.
     */
    private List<ContactLog> list;
    private final Context context;
    /**
     * Both listeners receive the row view and its current adapter position.
     */
    private final CustomItemClickListener listener;
    private final CustomItemLongClickListener listenerLong;

    public Recycler_View_AdapterL(List<ContactLog> list, Context context, CustomItemClickListener listener,
                                  CustomItemLongClickListener listenerLong) {
        this.list = list;
        this.context = context;
        this.listener = listener;
        this.listenerLong = listenerLong;
    }

    @Override
    public View_HolderL onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_log_call_sms, parent, false);
        final View_HolderL holder = new View_HolderL(view);
        // Listeners are set once per holder rather than on every bind; getAdapterPosition is read
        // at click time, so the index stays correct after later inserts and removals.
        view.setOnClickListener(
                v -> listener.onItemClick(view, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> {
            listenerLong.onLongItemClick(view, holder.getAdapterPosition());
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        });
        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(View_HolderL holder, int position) {
        // The single character drawn inside the round badge.
        char img;
        String nombre = list.get(position).name;
        String numero = list.get(position).phoneNumber;
        String dateTime = list.get(position).date;
        String callType = list.get(position).callType;
        int durationCall = list.get(position).durationCall;
        int red;
        int green;
        int blue;
        // A name with an empty number shows the R.string.tcfcd text and a 'P' badge. A name with a
        // number shows the name and its first letter. No name shows the number and a 'P' badge.
        if (nombre != null) {
            if (numero.length() == 0) {
                holder.nameL.setText(R.string.tcfcd);
                img = 'P';
            } else {
                holder.nameL.setText(nombre);
                img = nombre.charAt(0);
            }
        } else {
            holder.nameL.setText(numero);
            img = 'P';
        }
        // ampm 0 means morning and any other value means afternoon; the same flag feeds the cost
        // helpers.
        if (list.get(position).ampm == 0)
            holder.dateL.setText(dateTime + " am");
        else holder.dateL.setText(dateTime + " pm");

        // dateTime must hold at least three colon-separated pieces, and the first must end in the
        // hour. For "Mon 07:45:10" the last two characters of "Mon 07" give hour 7, then minute 45
        // and second 10; non-numeric pieces make parseInt throw.
        String[] split = dateTime.split(":");
        String hora2 = split[0].substring(split[0].length() - 2, split[0].length()).trim();
        int hora = Integer.parseInt(hora2);
        int minuto = Integer.parseInt(split[1]);
        int segundo = Integer.parseInt(split[2]);

        // Incoming and INBOX share one colour, and so do Outgoing and SENT; each pair is split
        // again into call or SMS. Any other type only sets a white badge, so the duration text and
        // icon keep what the recycled view last showed.
        switch (callType) {
            case "Incoming":
            case "INBOX":
                if (callType.equals("INBOX")) {
                    holder.ivTypeCallSMS.setImageResource(R.drawable.inbox);
                    // Received SMS are priced with enviados false, so the number passed does not
                    // matter and the text is "$ 0.0".
                    holder.durationCall.setText(smsCost("0000000", false));
                } else {
                    holder.durationCall.setText(timeCostIngoing(durationCall, numero, hora, minuto, segundo, list.get(position).ampm));
                    holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_incoming);
                }
                // RGB of the badge circle; the letter on it is always white.
                red = 3;
                green = 155;
                blue = 229;
                break;
            case "Missed":
                holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_missed);
                holder.durationCall.setText(timeCost(durationCall));
                red = 194;
                green = 24;
                blue = 91;
                break;
            case "Outgoing":
            case "SENT":
                if (callType.equals("SENT")) {
                    holder.ivTypeCallSMS.setImageResource(R.drawable.outbox);
                    holder.durationCall.setText(smsCost(numero, true));
                } else {
                    // An empty outgoing number becomes "000000", which timeCostOutgoing prices at
                    // zero.
                    if (numero.length() == 0) numero = "000000";
                    holder.durationCall.setText(timeCostOutgoing(durationCall, numero, hora, minuto, segundo, list.get(position).ampm));
                    holder.ivTypeCallSMS.setImageResource(android.R.drawable.sym_call_outgoing);
                }
                red = 0;
                green = 121;
                blue = 107;
                break;
            default:
                red = 255;
                green = 255;
                blue = 255;
                break;
        }
        int textSize = 45;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if ((displayMetrics.heightPixels == 320) || (displayMetrics.widthPixels == 320)) textSize = 28;

        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .textColor(Color.rgb(255, 255, 255))
                .fontSize(textSize)
                .endConfig()
                .buildRound(Character.toString(img), Color.rgb(red, green, blue));
        holder.ivLogsCallSMS.setImageDrawable(drawable);

        new Util().CreateAsset(holder.nameL, "fonts/rcb.ttf");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * position must lie in 0..size; notifyItemInserted updates only the new row.
     */
    public void insert(int position, ContactLog data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * indexOf uses ContactLog.equals and finds the first match, so the item must already be in the
     * list.
     */
    public void remove(ContactLog data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    private void animate(RecyclerView.ViewHolder viewHolder) {
        Animation animAnticipateOvershoot = AnimationUtils.loadAnimation(context, R.anim.anim_scale_in);
        viewHolder.itemView.setAnimation(animAnticipateOvershoot);
    }

    /**
     * Returns "Xm:Ys $ cost", with the cost built in whole centavos. price is the daytime rate and
     * costoPlan is the rate for hour 11 or later with ampm 1, or before 7 with ampm 0.
     */
    private String timeCostOutgoing(int duration, String numero, int hora, int minuto, int segundo, int ampm) {
        double costoEstacion20 = Constants.centavos;
        String newFNums = PreferenceManager.readFriendsNums(context);
        String tipoPlan = PreferenceManager.readVFriendPrice(context);
        double price;
        double costoPlan = 0.0;
        // If a number longer than six characters has its last six characters somewhere in the
        // stored friends string, the friend plan decides: "20" sets both rates to 20, "gratis"
        // leaves both at 0, and any other value uses 10 and Constants.centavos.
        if (numero.length() > 6) {
            if (newFNums.contains(numero.substring(numero.length() - 6, numero.length())))
            {
                switch (tipoPlan) {
                    case "20":
                        costoPlan = 20.0;
                        price = costoPlan;
                        break;
                    case "gratis":
                        price = 0.0;
                        break;
                    default:
                        costoPlan = 10.0;
                        price = costoEstacion20;
                        break;
                }
            } else {
                costoPlan = 10.0;
                price = costoEstacion20;
            }
        } else {
            costoPlan = 10.0;
            price = costoEstacion20;
        }

        // centavos holds the per-second charge. The two costoOtrasEmpresas values are a flat
        // per-minute pair, used only when centavos stays 0.
        int centavos = 0;
        int costoOtrasEmpresas = 0;
        int costoOtrasEmpresas2 = 0;
        // Numbers containing any of the service codes, or equal to one of the short numbers, are
        // never charged.
        if (!((numero.contains("+53995")) || numero.contains("*99") || numero.contains("*+995") || numero.contains("*666") || numero.contains("*123") || numero.contains("*2266") || numero.contains("52642266")
                || numero.equals("103") || numero.equals("104") || numero.equals("105") || numero.equals("106") || numero.equals("107") || numero.equals("118"))) {
            // Numbers starting with 5 or containing +53 are charged rate/60 per second, rounded.
            // For example, 90 s at costoPlan 10 gives round(10/60*90) = 15 centavos.
            if ((numero.charAt(0) == '5') || numero.contains("+53") || numero.contains("+535")) {
                if (((hora >= 11) & (ampm == 1)) || ((hora < 7) & (ampm == 0))) {
                    if (duration != 0)
                        centavos = (int) (centavos + Math.round(costoPlan / 60 * duration));
                } else {
                    if (duration != 0)
                        centavos = (int) (centavos + Math.round(price / 60 * duration));
                }
            } else if (numero.contains("+119")) {
                costoOtrasEmpresas = 60;
                costoOtrasEmpresas2 = 120;
            } else if (numero.contains("+5")) {
                // Other +5 numbers are charged per second only if they are exactly 11 characters
                // long; any other length gets the flat pair.
                if (numero.length() == 11) {
                    if (((hora >= 11) & (ampm == 1)) || ((hora < 7) & (ampm == 0))) {
                        if (duration != 0)
                            centavos = (int) (centavos + Math.round(costoPlan / 60 * duration));
                    } else {
                        if (duration != 0) centavos = (int) (centavos + Math.round(price / 60 * duration));
                    }
                } else {
                    costoOtrasEmpresas2 = 120;
                    costoOtrasEmpresas = 60;
                }
            } else if (numero.equals("000000")) {
            } else {
                // Numbers without a leading + are charged per second; other numbers starting with
                // + get the flat pair.
                if (!numero.startsWith("+") || numero.contains("+53")) {
                    if (((hora >= 11) & (ampm == 1)) || ((hora < 7) & (ampm == 0))) {
                        if (duration != 0) centavos = (int) (centavos + Math.round(costoPlan / 60 * duration));
                    } else {
                        if (duration != 0)
                            centavos = (int) (centavos + Math.round(price / 60 * duration));
                    }
                } else {
                    costoOtrasEmpresas2 = 120;
                    costoOtrasEmpresas = 60;
                }
            }
        }
        int minutes = 0;
        int second = 0;
        // With no per-second charge, the call costs 120 per full minute, plus 120 if the leftover
        // is over 30 s, otherwise 60. For 150 s: 2*120 + 60 = 300 centavos, shown as 3.0.
        // Uncharged numbers leave both flat values at 0, so their total is 0.
        if (duration != 0) {
            minutes = duration / 60;
            second = duration % 60;
            if (centavos == 0) centavos = ((minutes * costoOtrasEmpresas2) + ((second > 30) ? costoOtrasEmpresas2 : costoOtrasEmpresas));
        }
        // Dividing by 100.0 gives the decimal text, for example 15 becomes "0.15".
        return String.valueOf(minutes) + "m:" + String.valueOf(second) + "s $ " + String.valueOf(centavos / 100.0);
    }

    /**
     * An incoming call is charged only if its number starts and ends with "99", or starts with +
     * but not +535. It uses 10 in the late band and Constants.centavos otherwise, per second as
     * for outgoing calls. Numbers of three characters or fewer cost 0.
     */
    private String timeCostIngoing(int duration, String numero, int hora, int minuto, int segundo, int ampm) {
        double costoEstacion20 = Constants.centavos;
        int centavos = 0;
        int minutes;
        int second;
        if (numero.length() > 3) {
            if (((numero.substring(0, 2).equals("99")) & numero.substring(numero.length() - 2, numero.length()).equals("99")) || (!numero.substring(0, 4).equals("+535") && numero.charAt(0) == '+')) {
                if (((hora >= 11) & (ampm == 1)) || ((hora < 7) & (ampm == 0))) {
                    if (duration != 0) centavos = (int) (centavos + Math.round(10.0 / 60 * duration));
                } else {
                    if (duration != 0) centavos = (int) (centavos + Math.round(costoEstacion20 / 60 * duration));
                }
            }
        }
        minutes = 0;
        second = 0;
        if (duration != 0) {
            minutes = duration / 60;
            second = duration % 60;
            if (centavos == 0) centavos = (minutes * 0);
        }
        return String.valueOf(minutes) + "m:" + String.valueOf(second) + "s $ " + String.valueOf(centavos / 100.0);
    }

    /**
     * Missed calls only format the duration; the cost is the integer 0, so the text ends in "$ 0",
     * not "$ 0.0".
     */
    private String timeCost(int duration) {
        int minutes = 0;
        int second = 0;
        int centavos = 0;
        if (duration != 0) {
            minutes = duration / 60;
            second = duration % 60;
        }
        return String.valueOf(minutes) + "m:" + String.valueOf(second) + "s $ " + String.valueOf(centavos);
    }

    private String smsCost(String numero, boolean enviados) {
        // Keeps only digits and dots, so "+" and spaces are removed; a 10-digit result starting
        // with 5 is priced 0.09.
        numero = numero.replaceAll("[^\\d.]", "");
        String costo = "0.0";
        // Received messages skip the price table and keep "0.0".
        if (enviados) {
            try {
                if (numero.equals("8888")) costo = "0.16";
                else if (((numero.charAt(0) == '5') && ((numero.length() == 8) || (numero.length() == 10))))
                    costo = "0.09";
                else {
                    if (numero.equals("2266") || numero.equals("8000") || numero.equals("4222"))
                        costo = "0.00";
                    else if (numero.equals("8100")) costo = "1.00";
                    else costo = "0.60";
                }
            } catch (StringIndexOutOfBoundsException e) {
                // An empty digit string makes charAt(0) throw, and costo stays "0.0".
                e.printStackTrace();
            }
        }
        return "$ " + costo;
    }
}
