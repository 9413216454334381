/*
 * Binds a list of DataTBD entries to card rows in a RecyclerView and connects each row's buttons
 * to call, SMS, contact and calendar intents. onCreateViewHolder inflates a row and forwards
 * whole-row taps and long presses to the two callback interfaces. onBindViewHolder fills in the
 * texts, works out birth date and age from the identification digits, hides buttons that need an
 * identification, and attaches a per-row listener. That listener copies its row's values into the
 * shared fields and then calls onClick, which builds the intent chosen by the clicked view's id
 * from those fields.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Recycler_View_AdapterTBD extends RecyclerView.Adapter<View_HolderTBD> implements View.OnClickListener {

    /**
     * This gets the position from getAdapterPosition when the row is tapped, not when it was
     * bound, so it follows inserts and removes; it can be NO_POSITION while a row is being
     * removed.
     */
    private final CustomItemClickListener listener;
    private final CustomItemLongClickListener listenerLong;
    /**
     * The contact and calendar actions start from this context, while the call and SMS actions use
     * the clicked view's context.
     */
    private final Context context;
    /**
     * Overwritten on every bind; each row's button listener sets them back to its own row before
     * onClick dials, texts and saves with these.
     */
    private String
            numberPhone = "",
            contactName = "",
            address = "";
    private long contactIdent;
    /**
     * The list is kept by reference, so insert and remove also change the caller's list.
     */
    private List<DataTBD> list;

    public Recycler_View_AdapterTBD(List<DataTBD> list, Context context, CustomItemClickListener listener, CustomItemLongClickListener listenerLong) {
        this.list = list;
        this.context = context;
        this.listener = listener;
        this.listenerLong = listenerLong;
    }

    @Override
    public View_HolderTBD onCreateViewHolder(ViewGroup parent, int viewType) {
        final View View = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_tu_output_bd, parent, false);
        final View_HolderTBD vh = new View_HolderTBD(View);
        View.setOnClickListener(v -> listener.onItemClick(v, vh.getAdapterPosition()));
        // Returning true consumes the long press, so the row's click does not fire as well.
        View.setOnLongClickListener(v -> {
            listenerLong.onLongItemClick(v, vh.getAdapterPosition());
            return true;
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(View_HolderTBD holder, int position) {
        // Bind only ever sets buttons to GONE and never back to VISIBLE, so a holder reused for
        // another row would keep the previous row's hidden buttons; turning off recycling avoids
        // that.
        holder.setIsRecyclable(false);
        numberPhone = String.valueOf(list.get(position).telefono);
        contactName = String.valueOf(list.get(position).nombre);
        address = String.valueOf(list.get(position).direccion);
        contactIdent = list.get(position).identificacion;

        holder.nombreTBD.setText(list.get(position).nombre);
        holder.telefonoTBD.setText(String.valueOf(list.get(position).telefono));
        // Numbers beginning with 535 show the address alone; every other number gets the province
        // after a comma.
        if (list.get(position).telefono.toString().startsWith("535")) {
            holder.direccionTBD.setText(list.get(position).direccion);
        } else {
            holder.direccionTBD.setText(list.get(position).direccion + ", " + list.get(position).provincia);
        }

        // Any parse or substring failure, such as an identification shorter than six digits, goes
        // to the catch, and this bind then sets no birth-date text.
        try {
            // Si la identificacion es correcta muestra la fecha de nac.
            int centuria_Actual = Integer.valueOf(identDigits(contactIdent).substring(0, 2));

            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            int Year = c.get(Calendar.YEAR);
            int Month = c.get(Calendar.MONTH) + 1;
            int Day = c.get(Calendar.DAY_OF_MONTH);
            String JoD;
            // This uses two-digit years only. An ID year of 85 that is not below a current
            // two-digit year of 30 gives 100 - 85 + 30 = 45, while an ID year of 10 gives 30 - 10
            // = 20.
            if (centuria_Actual < (Integer.valueOf(String.valueOf(Year).substring(2, 4))))
                JoD = String.valueOf(Integer.valueOf(String.valueOf(Year).substring(2, 4)) - centuria_Actual);
            else
                JoD = String.valueOf(100 - centuria_Actual + Integer.valueOf(String.valueOf(Year).substring(2, 4)));

            // Parsing turns 03 into 3. These values are only used in the comparison, and the
            // display below uses the raw two-digit substrings.
            String
                    ccMonth = String.valueOf(Integer.valueOf(identDigits(contactIdent).substring(2, 4))),
                    ccDay = String.valueOf(Integer.valueOf(identDigits(contactIdent).substring(4, 6)));

            // Birthday not reached yet this year
            if (Integer.valueOf(ccMonth) > Month
                    || (Integer.valueOf(ccMonth) == Month && Integer.valueOf(ccDay) > Day)) {
                JoD = String.valueOf(Integer.valueOf(JoD) - 1);
            }
            holder.nacimientoTBD.setText("F. Nac: " + identDigits(contactIdent).substring(0, 2) + "/" + identDigits(contactIdent).substring(2, 4) + "/" + identDigits(contactIdent).substring(4, 6) + " Edad: " + JoD);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        Util.CreateAsset(holder.nombreTBD, "fonts/rcb.ttf");

        // Identification 0 marks an entry without one: the row's code goes in front of the number,
        // and the birthday, *99, anonymous call and SMS buttons are hidden, leaving normal call
        // and save contact.
        if (contactIdent == 0) {
            numberPhone = (list.get(position).code) + numberPhone;
            holder.ibSyncBirthBD.setVisibility(View.GONE);//Gone
            holder.ibLLamada99BD.setVisibility(View.GONE);
            holder.ibLLamadaAnonimaBD.setVisibility(View.GONE);
            holder.ibEnviarSMSBD.setVisibility(View.GONE);
        } else {
            // A number of 9 or more characters loses its first two, so a 10-character number keeps
            // 8.
            if (numberPhone.length() > 8) {
                numberPhone = numberPhone.substring(2); // Para filtrar el indicador del país
            }
        }
        if (String.valueOf(contactIdent).equals("12345678901")) {
            holder.ibSyncBirthBD.setVisibility(View.GONE);
        }
        // Each row's buttons act on that row: its values are put back before onClick reads them.
        final String rowNumber = numberPhone, rowName = contactName, rowAddress = address;
        final long rowIdent = contactIdent;
        View.OnClickListener rowListener = v -> {
            numberPhone = rowNumber;
            contactName = rowName;
            address = rowAddress;
            contactIdent = rowIdent;
            onClick(v);
        };
        holder.ibLLamadaNormalDB.setOnClickListener(rowListener);
        holder.ibLLamada99BD.setOnClickListener(rowListener);
        holder.ibLLamadaAnonimaBD.setOnClickListener(rowListener);
        holder.ibEnviarSMSBD.setOnClickListener(rowListener);
        holder.ibSaveContactBD.setOnClickListener(rowListener);
        holder.ibSyncBirthBD.setOnClickListener(rowListener);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * position must lie between 0 and size, or List.add throws; only that one position is
     * notified.
     */
    public void insert(int position, DataTBD data) {
        // position can be seleccioned
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * DataTBD does not override equals, so indexOf matches only this same instance; for an item
     * that is absent it returns -1, and remove(-1) throws.
     */
    public void remove(DataTBD data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onClick(View v) {
        // One method serves all six buttons by switching on the view id; ids with no case do
        // nothing.
        switch (v.getId()) {
            case R.id.ibLLamadaNormalDB:
                Intent dialIntentN = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numberPhone));
                // Without CALL_PHONE the method returns silently, placing no call and not asking
                // for the permission.
                if (ActivityCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                v.getContext().startActivity(dialIntentN);
                break;
            case R.id.ibLLamada99BD:
                // This is the same call with *99 placed before the number.
                Intent dialIntent99 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*99" + numberPhone));
                if (ActivityCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                v.getContext().startActivity(dialIntent99);
                break;
            case R.id.ibLLamadaAnonimaBD:
                // Each # is sent as %23, because a raw # in a URI starts the fragment and would
                // cut off the rest of the number.
                Intent dialIntentA = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode("#") + "31" + Uri.encode("#") + numberPhone));
                if (ActivityCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                v.getContext().startActivity(dialIntentA);
                break;
            case R.id.ibEnviarSMSBD:
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", numberPhone, null));
                v.getContext().startActivity(smsIntent);
                break;
            case R.id.ibSaveContactBD:
                Intent addContact = new Intent(Intent.ACTION_INSERT);
                addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // NEW_TASK lets the stored context, which need not be an Activity, start this
                // screen.
                addContact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addContact.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, numberPhone);
                addContact.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
                context.startActivity(addContact);
                break;
            case R.id.ibSyncBirthBD:
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                int dYear = c.get(Calendar.YEAR);

                Calendar beginTime = Calendar.getInstance();
                // Calendar months count from zero, so an mm of 03 becomes index 2; the day is used
                // as it is, in the current year.
                beginTime.set(dYear,
                        Integer.parseInt(identDigits(contactIdent).substring(2, 4)) - 1,
                        Integer.parseInt(identDigits(contactIdent).substring(4, 6)),
                        7, 30);

                Calendar endTime = Calendar.getInstance();
                endTime.set(dYear,
                        Integer.parseInt(identDigits(contactIdent).substring(2, 4)) - 1,
                        Integer.parseInt(identDigits(contactIdent).substring(4, 6)),
                        8, 45);
                // The begin and end times give the date of an all-day event, and FREQ=YEARLY
                // repeats it every year.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                        .putExtra("title", "Cumpleaños de " + contactName)
                        .putExtra("description", "Descripción")
                        .putExtra("rrule", "FREQ=YEARLY");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * A long drops leading zeros, so an identification of 8 to 10 digits is padded to 11:
     * 5031412345 becomes 05031412345, giving yy 05, mm 03 and dd 14. Any other length is returned
     * unchanged.
     */
    private static String identDigits(long ident) {
        String s = String.valueOf(ident);
        return (s.length() >= 8 && s.length() <= 10) ? String.format(Locale.US, "%011d", ident) : s;
    }

    /**
     * Loads the anim_scale_in resource and sets it on the holder's item view.
     */
    private void animate(RecyclerView.ViewHolder viewHolder) {
        Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.anim_scale_in);
        viewHolder.itemView.setAnimation(animation);
    }
}
