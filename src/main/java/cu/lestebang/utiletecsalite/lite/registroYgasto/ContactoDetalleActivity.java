/*
 * Shows a detail screen for one contact or number passed in the launching Intent, with a coloured
 * letter badge, the resolved name and a floating action menu for dialing, messaging and sending
 * money. When the screen opens, it starts processKnowContact, which looks the number up in the
 * EtcDB directory tables on a pool thread and writes the found name into tvNameInBD. Tapping the
 * call-log or SMS-log button rebuilds tvHistoryCall from the device provider, pricing each entry
 * through timeCostOutgoing, timeCostIngoing or smsCost. Those helpers add into costoCallTotal and
 * costoSMSTotal, in cents, which onClick resets before each rebuild and divides by 100 for
 * display. Numbers wrapped in a leading and trailing "99" are unwrapped, and several paths cut
 * numbers to their last eight digits before matching or dialing.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.EtcDB;
import cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.PhoneEntry;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * The activity is its own click listener: one onClick serves the two log buttons, the main
 * floating button and its five sub-buttons.
 */
public class ContactoDetalleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Totals lines for the two histories; onClick makes one visible and hides the other, so only
     * the total matching the history shown appears.
     */
    TextView tvTotalSMSContact, tvTotalCallContact;
    /**
     * phoneNumber comes from the Intent but can be overwritten with its eight-digit key by
     * getSMSDetails. nameToolbar is assigned only when onCreate unwraps a 99 name, and it is the
     * last fallback of the directory lookup.
     */
    private String phoneNumber,nameToolbar;
    private TextView tvNameInBD;
    /**
     * Shared output area for both the call and SMS histories; each rebuild clears it before
     * appending rows.
     */
    private TextView tvHistoryCall;
    private FloatingActionButton fabActionDetail,fabAD1,fabAD2,
    fabAD3,fabAD4,fabAD5;
    /**variables para las animaciones **/
    private Animation fab_open,fab_close,rotate_forward,rotate_backward;
    /**
     * Remembers whether the sub-buttons are shown, so animateFAB knows which way to toggle on the
     * next tap.
     */
    private Boolean isFabOpen=false;
    private ImageView ivContactRec;
    /**
     * Running totals in cents, filled by the pricing helpers during a history rebuild and divided
     * by 100 when shown.
     */
    private Double costoCallTotal  = 0D,costoSMSTotal = 0D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacto_detalle);

        // Get the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCD);
        // getStringExtra returns null for a missing extra, and all three values are dereferenced
        // below without checks, so the launcher must supply contactName, phoneNumber and
        // typeDetail.
        String contactName = getIntent().getStringExtra("contactName");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        String typeDetail = getIntent().getStringExtra("typeDetail");
        TextView phoneNumberC = (TextView) findViewById(R.id.tvContactNumber);
        phoneNumberC.setText(phoneNumber);

        TextView btnCallLog = (TextView) findViewById(R.id.ibDetallesCallLog);
        TextView btnSMSLog = (TextView) findViewById(R.id.ibDetallesSMSLog);
        tvNameInBD = (TextView) findViewById(R.id.tvNameInBD);
        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
        tvTotalSMSContact = (TextView) findViewById(R.id.tvTotalSMSContact);
        tvTotalCallContact = (TextView) findViewById(R.id.tvTotalCallContact);
        tvHistoryCall = (TextView) findViewById(R.id.tvHistoryCall);

        // The call and SMS history are shown in onClick(View view)
        btnCallLog.setOnClickListener(this);
        btnSMSLog.setOnClickListener(this);

        // A name wrapped as "99...99" stands for a raw number: the wrapper is removed ("99123499"
        // becomes "1234") and UtilRegistro resolves it to a display name, which is also kept in
        // nameToolbar. The stripped contactName is what the badge letter and the background lookup
        // use afterwards.
        if(contactName.startsWith("99") && contactName.endsWith("99"))
        {
            if(contactName.substring(0, 2).equals("99")
                    & contactName.substring(contactName.length() - 2,contactName.length()).equals("99"))
            {
                contactName = contactName.substring(2, contactName.length() - 2);
            }
            UtilRegistro UR = new UtilRegistro(ContactoDetalleActivity.this);
            nameToolbar = UR.getContactName(contactName);
            tvContactName.setText(nameToolbar);
        }
        else {
            tvContactName.setText(contactName);
        }

        toolbar.setTitle(R.string.contactInfo);
        setSupportActionBar(toolbar);
        // To add a back button to the Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        QuickContactBadge qcbContactBadge = (QuickContactBadge) findViewById(R.id.qcbContactBadge);

        int red, green, blue;

        // The badge background depends on the detail type: one colour for "SMS" and a different
        // one for every other value.
        if(typeDetail.equals("SMS"))
        {
            red = 3; green = 155; blue = 229;
        }
        else
        {
            red = 194; green = 24; blue = 91;
        }

        // The badge letter is the first character of the possibly unwrapped name, or 'D' when that
        // name is empty, so charAt never runs on an empty string.
        Character firstCapontactNameLetter;

        if(contactName.length() != 0)
        {
            firstCapontactNameLetter = contactName.charAt(0);
        }
        else
        {
            firstCapontactNameLetter = 'D';
        }

        TextDrawable drawableContactNameBadge = TextDrawable.builder()
                            .beginConfig()
                            .bold()
                            .textColor(Color.rgb(255, 255, 255))
                            .fontSize(80)
                            .endConfig()
                            .buildRound(firstCapontactNameLetter.toString(), Color.rgb(red, green, blue));

        qcbContactBadge.setImageDrawable(drawableContactNameBadge);
        // With lazy lookup set to true, the badge defers its contact query until it is tapped; the
        // text drawable set just above stays as its image until something replaces it.
        qcbContactBadge.assignContactFromPhone(phoneNumber,true);

        // Load the contact's thumbnail into the badge
        if(phoneNumber.length() != 0 & !phoneNumber.startsWith("-"))
            new QuickContactHelper(getApplicationContext(), qcbContactBadge, phoneNumber).addThumbnail();

        // All six floating buttons share this activity's click listener and are shown or hidden
        // together by animateFAB.
        fabActionDetail=(FloatingActionButton)findViewById(R.id.fabActionDetail);
        fabAD1=(FloatingActionButton)findViewById(R.id.fabAD1);
        fabAD2=(FloatingActionButton)findViewById(R.id.fabAD2);
        fabAD3=(FloatingActionButton)findViewById(R.id.fabAD3);
        fabAD4=(FloatingActionButton)findViewById(R.id.fabAD4);
        fabAD5=(FloatingActionButton)findViewById(R.id.fabAD5);

        // The four animations are loaded once here and reused on every toggle instead of being
        // reloaded per tap.
        fab_open = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        rotate_forward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);

        fabActionDetail.setOnClickListener(this);
        fabAD1.setOnClickListener(this);
        fabAD2.setOnClickListener(this);
        fabAD3.setOnClickListener(this);
        fabAD4.setOnClickListener(this);
        fabAD5.setOnClickListener(this);

        // The directory lookup runs on the thread pool so database work stays off the main thread;
        // only onPostExecute touches the view with its result.
        processKnowContact pkn = new processKnowContact(contactName);
        pkn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks the contact name up as a phone number and returns the name of the first hit from
     * searchFixByNumber, then searchMovilByNumber, then searchPamarillasByNumber. Only digits and
     * dots are kept; at least eight are needed, a 99 wrapper is stripped and the last eight
     * remain. Example: "+53 5234-5678" gives "5352345678", then "52345678". Returns "" for null
     * input, fewer than eight digits, or missing storage permissions.
     */
    private String procesarContactNameSiEsNoDesconocido(String contactName)
    {
        String newContactName = "";

        if(contactName != null) {

            // The class [^\d.] keeps digits and dots, so any dots in the name survive into the key
            // and count toward the length.
            String contactNameDig = contactName.replaceAll("[^\\d.]", "");

            if (contactNameDig.length() >= 8) {
                if (contactNameDig.substring(0, 2).equals("99")
                        & contactNameDig.substring(contactNameDig.length() - 2, contactNameDig.length()).equals("99")) {
                    contactNameDig = contactNameDig.substring(2, contactNameDig.length() - 2);
                }
                // The key is always the last eight characters, so country or service prefixes
                // before them are ignored by the searches.
                contactNameDig = contactNameDig.substring(contactNameDig.length() - 8, contactNameDig.length());

                Util UEsd = new Util();
                if (UEsd.PermissionUEStorageExtInit(this) && UEsd.PermissionUEStorageInt(this)) {
                    PhoneEntry fixResults[] = null;
                    EtcDB etcDB = new EtcDB(this);
                    etcDB.close();
                    etcDB.open();
                    // Each search runs only if the database is open and checkBD passes; otherwise
                    // its result stays null and the next table is tried.
                    if (etcDB.isOpen()) {
                        try {
                            if (etcDB.checkBD()) {
                                //Start Checking
                                fixResults = etcDB.searchFixByNumber(contactNameDig);
                            }
                        } catch (SQLiteException se) {
                            // An SQLite error in one table is only logged, and that table is then
                            // treated as having no match.
                            Log.v("BD", se.getMessage());
                        }
                    }
                    if (fixResults != null && fixResults.length > 0) {
                        // Only the first entry of a result array is used, so several directory
                        // rows for the same key show just one name.
                        PhoneEntry fix = fixResults[0];
                        newContactName = fix.getName();
                    } else {
                        PhoneEntry movilResults[] = null;
                        if (etcDB.isOpen()) {
                            if (etcDB.checkBD()) {
                                //Start Checking
                                try {
                                    movilResults = etcDB.searchMovilByNumber(contactNameDig);
                                } catch (SQLiteException se) {
                                    Log.v("BD", se.getMessage());
                                }
                            }
                        }
                        if (movilResults != null && movilResults.length > 0) {
                            PhoneEntry movil = movilResults[0];
                            newContactName = movil.getName();
                        } else {
                            PhoneEntry paResults[] = null;
                            if (etcDB.checkBD()) {
                                try {
                                    paResults = etcDB.searchPamarillasByNumber(contactNameDig);
                                }
                                catch (SQLiteException se) {
                                    Log.v("BD", se.getMessage());
                                }
                            }
                            if (paResults != null && paResults.length > 0) {
                                PhoneEntry pamarillas = paResults[0];
                                newContactName = pamarillas.getName();
                            }
                            else
                            {
                                // No table matched, so the name resolved in onCreate is returned;
                                // it holds a value only when that method unwrapped a 99 name.
                                newContactName = nameToolbar;
                            }
                        }
                    }
                    // The database is closed once the search chain is finished, on both the found
                    // and not-found paths.
                    etcDB.close();
                } else {
                    // Without storage access, storage and contacts permissions are requested and
                    // this call returns "", so the label stays empty.
                    SolicitarPermisoUEStorageExtStorageIntRWContacts();
                }
            }
        }
        return newContactName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's back arrow simply finishes this activity instead of navigating to a
            // declared parent.
            case android.R.id.home:
                // Respond to the app's home button

                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.ibDetallesCallLog:

                if(phoneNumber.length() > 0)
                {
                    // Reset before rebuilding, because timeCostOutgoing and timeCostIngoing add
                    // every priced call into costoCallTotal; without it, totals would grow on each
                    // tap.
                    costoCallTotal = 0D;
                    getHistoryCallDetails();
                    // The total is in cents and is divided by 100 for display: 250 accumulated
                    // shows as "$ 2.5".
                    String texto = getString(R.string.cdagtll) +
                            "\n$ " + (costoCallTotal/100D);
                    tvTotalCallContact.setText(texto);
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }

                // Visibility is switched even when no number exists, so the totals line for the
                // other history is always hidden.
                tvTotalCallContact.setVisibility(View.VISIBLE);
                tvTotalSMSContact.setVisibility(View.GONE);
                break;

            case R.id.ibDetallesSMSLog:

                if (phoneNumber.length() > 0)
                {
                    // Reset because smsCost adds each sent message into costoSMSTotal during the
                    // rebuild.
                    costoSMSTotal = 0D;
                    // For a 99-wrapped number getSMSDetails replaces phoneNumber with its
                    // eight-digit key, which changes what the floating actions dial afterwards.
                    getSMSDetails();
                    String texto = getString(R.string.cdagtm) +
                                    "\n$ " + (costoSMSTotal/100D);
                    tvTotalSMSContact.setText(texto);
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }

                tvTotalSMSContact.setVisibility(View.VISIBLE);
                tvTotalCallContact.setVisibility(View.GONE);
                break;

            case R.id.fabActionDetail:
                animateFAB();
                break;
            case R.id.fabAD1:
                // Dials the stored number; a 99-wrapped one loses its first four and last two
                // characters, so "99001234567899" dials "12345678". Anything of two characters or
                // fewer shows a message instead.
                if(phoneNumber.length() > 2)
                {
                    String phoneNumber_Call = phoneNumber;
                    if(phoneNumber.startsWith("99") && phoneNumber.endsWith("99"))
                        phoneNumber_Call = phoneNumber_Call.substring(4, phoneNumber_Call.length() - 2);

                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber_Call));
                    // ACTION_CALL places the call directly and needs CALL_PHONE, so it starts only
                    // when that permission is granted; otherwise a message is shown and no request
                    // is made.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(i);
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.fabAD2:
                if(phoneNumber.length() > 0)
                {
                    String phoneNumber_Call = phoneNumber;

                    // After keeping digits, a 99-wrapped number is cut as in the fabAD1 case,
                    // though the end test looks at the raw phoneNumber; otherwise anything longer
                    // than eight digits keeps its last eight.
                    phoneNumber_Call = phoneNumber_Call.replaceAll("[^\\d.]","");

                    if(phoneNumber_Call.startsWith("99") && phoneNumber.endsWith("99"))
                        phoneNumber_Call = phoneNumber_Call.substring(4, phoneNumber_Call.length() - 2);
                    else
                        if(phoneNumber_Call.length() > 8)
                            phoneNumber_Call = phoneNumber_Call.substring(phoneNumber_Call.length() - 8, phoneNumber_Call.length());

                    // The stored prefix choice is put in front of the number: "-1" and "*99" both
                    // give "*99", and any value not listed dials the bare number. Example: prefix
                    // "*99" with "52345678" dials "*9952345678".
                    String prefixSave = PreferenceManager.read99Prefix(this);
                    switch (prefixSave)
                    {
                        case "-1":
                        case "*99":
                            phoneNumber_Call = "*99" + phoneNumber_Call;
                            break;
                        case "*+99":
                            phoneNumber_Call = "*+99" + phoneNumber_Call;
                            break;
                        case "+539953":
                            phoneNumber_Call = "+539953" + phoneNumber_Call;
                            break;
                    }

                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber_Call));
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(i);
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.fabAD3:
                if(phoneNumber.length() > 0)
                {
                    String phoneNumber_Call = phoneNumber;

                    // Same normalisation as the fabAD2 case: digits only, a 99 wrapper cut, or the
                    // last eight digits kept.
                    phoneNumber_Call = phoneNumber_Call.replaceAll("[^\\d.]","");

                    if(phoneNumber_Call.startsWith("99") && phoneNumber.endsWith("99"))
                        phoneNumber_Call = phoneNumber_Call.substring(4, phoneNumber_Call.length() - 2);
                    else
                    if(phoneNumber_Call.length() > 8)
                        phoneNumber_Call = phoneNumber_Call.substring(phoneNumber_Call.length() - 8, phoneNumber_Call.length());


                    // The number is dialed after the code #31#, with each # passed through
                    // Uri.encode as %23 so the tel URI keeps it instead of reading it as a
                    // fragment start.
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ Uri.encode("#") + "31" + Uri.encode("#") + phoneNumber_Call));
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(i);
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.fabAD4:
                if(phoneNumber.length() > 0)
                {
                    // Opens an SMS composer addressed to the raw phoneNumber through an sms: URI;
                    // the guard checks CALL_PHONE, so this action also needs the call permission.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(i);
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdani), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.fabAD5:

                // Opens SendMoneyFragment only when Util.PermissionUECall passes, and otherwise
                // requests CALL_PHONE.
                Util UEc = new Util();
                if(UEc.PermissionUECall(this))
                {
                    String phoneNumber_Send = phoneNumber;

                    // A 99-wrapped number loses four leading and two trailing characters; any
                    // other number longer than eight characters keeps its last eight without digit
                    // filtering, so "+5352345678" becomes "52345678".
                    if(phoneNumber.startsWith("99") && phoneNumber.endsWith("99"))
                        phoneNumber_Send = phoneNumber_Send.substring(4, phoneNumber_Send.length() - 2);
                    else
                    if(!phoneNumber.startsWith("99") && phoneNumber.length() > 8)
                        phoneNumber_Send = phoneNumber.substring(phoneNumber.length() - 8, phoneNumber.length());

                        SendMoneyFragment SMF = SendMoneyFragment.newInstance(phoneNumber_Send);
                        SMF.show(getFragmentManager(), "dialog");
                }
                else
                {
                    SolicitarPermisoUECall();
                }
                break;
        }
    }

    /**
     * Toggles the menu: rotates the main button and plays the open or close animation on all five
     * sub-buttons. Their clickable flag follows the state so closed buttons ignore taps.
     */
    private void animateFAB(){

        if(isFabOpen){

            fabActionDetail.startAnimation(rotate_backward);
            fabAD1.startAnimation(fab_close);
            fabAD2.startAnimation(fab_close);
            fabAD3.startAnimation(fab_close);
            fabAD4.startAnimation(fab_close);
            fabAD5.startAnimation(fab_close);
            fabAD1.setClickable(false);
            fabAD2.setClickable(false);
            fabAD3.setClickable(false);
            fabAD4.setClickable(false);
            fabAD5.setClickable(false);
            isFabOpen = false;
            Log.d("Raj", "close");

        }
        else
            {
            fabActionDetail.startAnimation(rotate_forward);
            fabAD1.startAnimation(fab_open);
            fabAD2.startAnimation(fab_open);
            fabAD3.startAnimation(fab_open);
            fabAD4.startAnimation(fab_open);
            fabAD5.startAnimation(fab_open);
            fabAD1.setClickable(true);
            fabAD2.setClickable(true);
            fabAD3.setClickable(true);
            fabAD4.setClickable(true);
            fabAD5.setClickable(true);
            isFabOpen = true;
            Log.d("Raj","open");

        }
    }

    /**
     * Both permission requests use request code 1.
     */
    private void SolicitarPermisoUECall()
    {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},1);
    }

    private void SolicitarPermisoUEStorageExtStorageIntRWContacts()
    {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, 1);
    }

    /**
     * Rebuilds tvHistoryCall from the device call log for this contact, one formatted line per
     * outgoing, incoming or missed call, pricing the first two and adding them to costoCallTotal.
     */
    private void getHistoryCallDetails() {

        tvHistoryCall.setText("");
        StringBuffer strHistoryCallDetails = new StringBuffer();
        String phoneNumberDig = phoneNumber;

        phoneNumberDig = phoneNumberDig.replaceAll("[^\\d.]", "");
        // The number becomes an eight-digit search key: a 99-wrapped one of 12 or more digits
        // takes digits 4 to 11; one of 9 to 11 digits drops its first two ("5352345678" gives
        // "52345678"); a longer one keeps its last eight; eight or fewer stay as they are.
        int phoneNumberDigLength = phoneNumberDig.length();

        //Si el número empieza y termina en 99 quitarle los
        // 4 primeros del 99 y enviar del 12 dígitos los últimos 8
        //parar poder realizar la búsqueda en el HistoryCall
        if (phoneNumberDig.startsWith("99") && phoneNumberDig.endsWith("99") && phoneNumberDigLength >= 12) {
            phoneNumberDig = phoneNumberDig.substring(4, 4 + 8);
        } else if (phoneNumberDigLength > 8 && phoneNumberDigLength < 12) {
            phoneNumberDig = phoneNumberDig.substring(2, 2 + 8);
        } else if (phoneNumberDigLength > 8) {
            phoneNumberDig = phoneNumberDig.substring(phoneNumberDigLength - 8, phoneNumberDigLength);
        }

        // Wrapped in % so the LIKE match finds the key anywhere in the stored number, whatever
        // prefix the log entry carries.
        phoneNumberDig = "%" + phoneNumberDig + "%";

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
        {
            // Rows come newest first; without READ_CALL_LOG nothing is queried and only a message
            // is shown, leaving the view empty.
            Cursor managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                    android.provider.CallLog.Calls.NUMBER + " LIKE ?",
                    new String[] { phoneNumberDig },
                    CallLog.Calls.DATE + " DESC");
            int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

            while (managedCursor.moveToNext()) {
                String phNumber = managedCursor.getString(number);
                String callType = managedCursor.getString(type);
                String callDate = managedCursor.getString(date);
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = managedCursor.getString(duration);
                String dir = null;
                // Types other than outgoing, incoming and missed leave dir null, and such rows are
                // skipped.
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "Outgoing";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "Incoming";
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        dir = "Missed";
                        break;
                }

                if (dir != null) {
                    Calendar c = Calendar.getInstance();       // gets a calendar using the default time zone and locale.
                    c.setTimeInMillis(callDayTime.getTime());

                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DATE);
                    int hour = c.get(Calendar.HOUR);
                    int minute = c.get(Calendar.MINUTE);
                    int second = c.get(Calendar.SECOND);
                    // AM_PM is 0 for AM, which selects "am"; any other value keeps the "pm"
                    // default.
                    int am_or_pm = c.get(Calendar.AM_PM);
                    String am_or_pm_str = "pm";

                    if (am_or_pm == 0) am_or_pm_str = "am";

                    // HOUR runs 0 to 11, so 0 is shown as 12; minutes and seconds are not
                    // zero-padded, so 9:05:03 shows as 9:5:3.
                    String dateFormat = String.valueOf(day) + "/" + String.valueOf((month + 1)) + "/" +
                            year + "  " + String.valueOf(hour == 0 ? 12 : hour) + ":" + String.valueOf(minute) + ":" + String.valueOf(second);
                    // Missed calls keep this "0.0" placeholder and add nothing to costoCallTotal.
                    String costLlamada = "0.0";
                    switch (dir)
                    {
                        case "Outgoing":
                            // DURATION is read as whole seconds and parsed to int for the pricing
                            // helpers.
                            costLlamada = timeCostOutgoing(Integer.parseInt(callDuration), phNumber, hour, minute, second, am_or_pm);
                            break;
                        case "Incoming":
                            costLlamada = timeCostIngoing(Integer.parseInt(callDuration), phNumber, hour, minute, second, am_or_pm);
                            break;
                    }
                    strHistoryCallDetails.append(getString(R.string.cdatll,dir, dateFormat, am_or_pm_str, costLlamada));
                    strHistoryCallDetails.append("\n");
                    tvHistoryCall.setText(strHistoryCallDetails);
                }
            }
            managedCursor.close();
        }
        else
        {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds tvHistoryCall from the SMS provider: every message is read, those whose address
     * digits contain the contact's key are listed, and sent ones are priced with smsCost.
     */
    private void getSMSDetails() {

            tvHistoryCall.setText("");
            StringBuffer strHistoryCallDetails  = new StringBuffer();

            Uri objUri = Uri.parse("content://sms");

            String phoneNumberDig = phoneNumber;
            phoneNumberDig = phoneNumberDig.replaceAll("[^\\d.]","");
            int phoneNumberDigLength = phoneNumberDig.length();

            //Si el número empieza y termina en 99 quitarle los
            // 4 primeros del 99 y enviar del 12 dígitos los últimos 8
            //parar poder realizar la búsqueda en el HistoryCall
            if(phoneNumberDig.startsWith("99") && phoneNumberDig.endsWith("99") && phoneNumberDigLength >= 12)
            {
                phoneNumberDig = phoneNumberDig.substring(4, 4 + 8);
                // Side effect: for a 99-wrapped number the phoneNumber field itself is replaced by
                // the eight-digit key, so later history views and floating actions use that key.
                phoneNumber = phoneNumberDig;
            }
            else if(phoneNumberDigLength > 8 && phoneNumberDigLength < 12)
            {
                // Unlike the call log, the key is not wrapped in %; matching happens below in Java
                // with contains.
                phoneNumberDig = phoneNumberDig.substring(2, 2 + 8);
            }
            else if(phoneNumberDigLength > 8)
            {
                phoneNumberDig = phoneNumberDig.substring(phoneNumberDigLength - 8,phoneNumberDigLength);
            }

        Log.v("NumSMS",phoneNumberDig);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)

            {
                // No selection is passed, so all messages are read and the filtering is done row
                // by row.
                Cursor objCursor = ContactoDetalleActivity.this.getContentResolver().query(objUri,
                    null, null, null, null);

                if(objCursor.moveToFirst())
                {

                    // Rows are counted by getCount and advanced by the moveToNext at the end of
                    // each pass, so skipped rows still move the cursor forward.
                    for(int i=0; i<objCursor.getCount(); i++){

                        String _address = objCursor.getString(objCursor.getColumnIndexOrThrow("address"));

                        String mReceivedDate = objCursor.getString(objCursor.getColumnIndexOrThrow("date"));
                        Date callDayTime = new Date(Long.valueOf(mReceivedDate));

                        String typeInOut = objCursor.getString(objCursor.getColumnIndexOrThrow("type"));

                        String dir = null;

                        if (_address != null)
                        {
                            //Si el númerop existe entonces continuar

                            String addressDig = _address;
                            addressDig = addressDig.replaceAll("[^\\d.]","");

                            // Containment test on digits: address "+5352345678" becomes
                            // "5352345678", which contains the key "52345678".
                            if(addressDig.contains(phoneNumberDig))
                            {
                                int dircode = Integer.parseInt(typeInOut);
                                switch (dircode) {
                                    // Any message type other than inbox, sent and draft leaves dir
                                    // null, and the row is skipped.
                                    case Telephony.Sms.MESSAGE_TYPE_INBOX:
                                        dir = "INBOX";
                                        break;
                                    case Telephony.Sms.MESSAGE_TYPE_SENT:
                                        dir = "SENT";
                                        break;

                                    case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                                        dir = "DRAFT";
                                        break;
                                }

                                if (dir != null) {
                                    Calendar c = Calendar.getInstance();       // gets a calendar using the default time zone and locale.
                                    c.setTimeInMillis(callDayTime.getTime());

                                    int year = c.get(Calendar.YEAR);
                                    int month = c.get(Calendar.MONTH);
                                    int day = c.get(Calendar.DATE);
                                    int hour = c.get(Calendar.HOUR);
                                    int minute = c.get(Calendar.MINUTE);
                                    int second = c.get(Calendar.SECOND);
                                    int am_or_pm = c.get(Calendar.AM_PM);

                                    String dateFormat = String.valueOf(day) + "/" + String.valueOf((month + 1)) + "/" +
                                            year + "  " + String.valueOf(hour == 0 ? 12 : hour) + ":" + String.valueOf(minute) + ":" + String.valueOf(second);

                                    String am_or_pm_str = "pm";

                                    if (am_or_pm == 0) am_or_pm_str = "am";

                                    String costo_SMS = "0";
                                    if(dir.equals("SENT"))
                                    {
                                        // Only sent messages are priced, using the contact key
                                        // rather than the row address; received messages and
                                        // drafts show "0".
                                        costo_SMS = smsCost(phoneNumberDig);
                                    }

                                    strHistoryCallDetails.append(getString(R.string.cdatm, dir, dateFormat, am_or_pm_str,costo_SMS));
                                    strHistoryCallDetails.append("\n");
                                    tvHistoryCall.setText(strHistoryCallDetails);
                                }
                            }
                        }
                        objCursor.moveToNext();
                    }
                }
                objCursor.close();
            }
            else
            {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.cdaad), Snackbar.LENGTH_SHORT).show();
            }
    }

    /**
     * Prices one outgoing call and returns "Nm:Ss $ X", adding the cents amount to costoCallTotal.
     * Tariffed numbers get a per-second amount in costo; the others leave costo at 0 and are
     * charged per minute block with prCostCall, or prCostCallRound for a short remainder.
     */
    private String timeCostOutgoing(int dur, String ph_number, int hour, int minute, int second, int am_or_pm)
    {
        double costo = 0D;
        // price is divided by 60 and multiplied by seconds just like the reduced rate of 10, so it
        // acts as a per-minute amount in cents outside the reduced window.
        double price = Constants.centavos;

        int prCostCall = 0;
        int prCostCallRound = 0;
        int durMinutes = 0;
        int durSeconds = 0;

        // hour comes from Calendar.HOUR (0 to 11), so morning covers 11:00 to 11:59 PM and tarde
        // covers 12:00 to 6:59 AM; together they form the reduced-rate window.
        boolean morning = hour >= 11 & am_or_pm == 1;
        boolean tarde = hour < 7  & am_or_pm == 0;

        // Numbers matched here cost nothing; this list is tested first so they never reach any
        // tariff branch.
        if(ph_number.contains("+53995") || ph_number.contains("*99") || ph_number.contains("*+995")
                        || ph_number.contains("*666") || ph_number.contains("*123") || ph_number.contains("*2266")
                        || ph_number.contains("52642266")
                        || ph_number.equals("103") || ph_number.equals("104")
                        || ph_number.equals("105") || ph_number.equals("106")
                        || ph_number.equals("107") || ph_number.equals("118"))
        {
            costo = 0D;
            prCostCall = 0;
            prCostCallRound = 0;
        }
        else//ETECSA
        if(ph_number.charAt(0) == '5' || ph_number.contains("+53")|| ph_number.contains("+535")) {
            //TARIFAS
            if (morning | tarde) {
                if (dur != 0) {

                    double costX10 = 10D / 60D;
                    costo = costo + Math.round(costX10 * dur);
                }
            } else {
                if (dur != 0) {

                    double costX60 = price / 60D;
                    costo = costo + Math.round(costX60 * dur);
                }
            }
        }
        else
        if(ph_number.contains("+119"))
        {
            costo = 0D;
            prCostCall = 120;
            prCostCallRound = 60;
        }
        else
        if(ph_number.contains("+5")) {
            // A "+5" number of exactly 11 characters takes the tariff; any other length gets the
            // 120/60 block price.
            if (ph_number.length() == 11) {
                if ((morning | tarde)) {
                    if (dur != 0) {

                        double costX10 = 10D / 60D;
                        costo = costo + Math.round(costX10 * dur);
                    }
                } else {
                    if (dur != 0) {

                        double costX60 = price / 60D;
                        costo = costo + Math.round(costX60 * dur);
                    }
                }
            } else {
                costo = 0D;
                prCostCall = 120;
                prCostCallRound = 60;
            }
        }
        else
        if(ph_number.equals("000000")) {
            costo = 0D;
            prCostCall = 0;
            prCostCallRound = 0;
        }else
        if (ph_number.startsWith("+") && !ph_number.contains("+53")) {
            costo = 0D;
            prCostCall = 120;
            prCostCallRound = 60;
        }
        else {
            // Everything else, such as numbers without a plus that do not start with 5, takes the
            // tariff.
            if ((morning | tarde)) {
                if (dur != 0) {

                    double costX10 = 10D / 60D;
                    costo = costo + Math.round(costX10 * dur);
                }
            } else {
                if (dur != 0) {

                    double costX60 = price / 60D;
                    costo = costo + Math.round(costX60 * dur);
                }
            }
        }

        // If the number without '+' appears in the stored friends list, plan "20" sets both block
        // prices to 20 and plan "gratis" sets both to 0. This only changes the result when costo
        // is 0, since block prices are used only then.
        String valueFNumbs = PreferenceManager.readFriendsNums(this);
        String valueVFPrice = PreferenceManager.readVFriendPrice(this);

        if(valueVFPrice.equals("20"))
        {
            if(valueFNumbs.contains(ph_number.replace("+","")))
            {
                prCostCall = 20;
                prCostCallRound = 20;
            }
        }
        else if(valueVFPrice.equals("gratis"))
            if(valueFNumbs.contains(ph_number.replace("+","")))
            {
                prCostCall = 0;
                prCostCallRound = 0;
            }

        int cost = 0;
        int tempCost = 0;

        // Block pricing: whole minutes at prCostCall, plus one block for the remainder, priced at
        // prCostCall above 30 s and at prCostCallRound otherwise, even for a remainder of 0. With
        // 120/60: 150 s gives 2*120 + 60 = 300, 155 s gives 360, 120 s gives 300.
        if(dur != 0)
        {
            durMinutes = dur / 60;

            durSeconds = dur % 60;

            if(costo == 0)
            {
                if(durSeconds > 30)
                {
                    cost = cost + (durMinutes * prCostCall) + ( prCostCall);
                    tempCost = cost;
                }
                else
                {
                    cost = cost + (durMinutes * prCostCall) + (prCostCallRound);
                    tempCost = cost;
                }
            }
        }
        int iDurSeconds = durSeconds;
        int iDurMinutes = durMinutes;
        double dCosto = costo;
        // A block result of 0 falls back to costo, so tariffed calls report costo and free calls
        // report 0; either way the amount is added to the total before formatting.
        if(tempCost == 0)
        {
            dCosto = costo;
            costoCallTotal = costoCallTotal + dCosto;
            return String.valueOf(iDurMinutes) + "m:" + String.valueOf(iDurSeconds) + "s" + " $ " + (dCosto/100D);
        }
        else
        {
            dCosto = Double.valueOf(tempCost);
            costoCallTotal = costoCallTotal + dCosto;
            return String.valueOf(iDurMinutes) + "m:" + String.valueOf(iDurSeconds) + "s" + " $ " + (dCosto/100D);
        }
    }

    /**
     * Prices one incoming call, returning "Nm:Ss $ X" and adding the cents amount to
     * costoCallTotal. Only 99-wrapped numbers and plus-prefixed numbers not starting "+535" are
     * charged; all others, including any of three characters or fewer, cost 0.
     */
    private String timeCostIngoing(int dur, String ph_number, int hour, int minute, int second, int am_or_pm)
    {
        double costo = 0D;
        double price = Constants.centavos;
        // Per-minute price used at the reduced-rate hours
        double priceReduced = 20D;
        int tempCost = 0;
        int cost = 0;
        int iDurSeconds = 0;
        int iDurMinutes = 0;

        String valueFNumbs = PreferenceManager.readFriendsNums(this);
        String valueVFPrice = PreferenceManager.readVFriendPrice(this);

        // A number counts as a friend when its last six characters appear in the stored list.
        // Friends on plan "20" pay 20 per minute at all hours and friends on "gratis" pay nothing.
        // For friends on other plans and for non-friends, the reduced rate becomes 10, while price
        // stays Constants.centavos.
        if(ph_number.length() > 6
                && valueFNumbs.contains(ph_number.substring(ph_number.length() - 6, ph_number.length())))
        {
            if(valueVFPrice.equals("20"))
            {
                price = 20D;
            }
            else if(valueVFPrice.equals("gratis"))
            {
                price = 0D;
                priceReduced = 0D;
            }
            else
                priceReduced = 10D;
        }
        else
            priceReduced = 10D;


        if(ph_number.length() > 3) {
            boolean num99 = ph_number.substring(0, 2).equals("99")
                    & ph_number.substring(ph_number.length() - 2, ph_number.length()).equals("99");

            // Example: a non-friend "+1..." call of 120 s at 2 AM uses priceReduced 10, giving
            // round(10/60*120) = 20, shown as $ 0.2.
            if (num99 || (!ph_number.substring(0, 4).equals("+535") && ph_number.charAt(0) == '+')) {

                boolean morning = hour >= 11 & am_or_pm == 1;
                boolean tarde = hour < 7 & am_or_pm == 0;

                if (morning | tarde) {
                    if (dur != 0) {

                        double costReduced = priceReduced / 60D;
                        costo = costo + Math.round(costReduced * dur);
                    }
                } else {
                    if (dur != 0) {

                        double costX60 = price / 60D;
                        costo = costo + Math.round(costX60 * dur);
                    }
                }
            } else
                costo = 0D;
        }

        int durMinutes = 0;
        int durSeconds = 0;

        if (dur != 0) {
            durMinutes = dur / 60;
            durSeconds = dur % 60;

            // cost only ever gains durMinutes*0, so tempCost stays 0 and the returned amount is
            // always costo.
            if (costo == 0)
                cost = cost + (durMinutes * 0);
        }
        tempCost = cost;
        iDurSeconds = durSeconds;
        iDurMinutes = durMinutes;

        double dCosto = costo;
        if(tempCost == 0)
        {
            dCosto = costo;
            costoCallTotal = costoCallTotal + dCosto;
            return String.valueOf(iDurMinutes) + "m:" + String.valueOf(iDurSeconds) + "s" + " $ " + (dCosto/100D);
        }
        else
        {
            dCosto = Double.valueOf(tempCost);
            costoCallTotal = costoCallTotal + dCosto;
            return String.valueOf(iDurMinutes) + "m:" + String.valueOf(iDurSeconds) + "s" + " $ " + (dCosto/100D);
        }
    }

    /**
     * Returns the price of one sent SMS in currency units, using digits only. "8888" costs 0.16,
     * an 8- or 10-digit number starting with 5 costs 0.09, "2266", "8000" and "4222" are free,
     * "8100" costs 1.0, any other non-empty number costs 0.60, and an empty one costs 0.
     */
    private String smsCost(String ph_number) {

        Double costo = 0D;
        ph_number = ph_number.replaceAll("[^\\d.]","");
        int numberDigitsLength = ph_number.length();

        if (numberDigitsLength > 0)
        {
            char firstDigit = ph_number.charAt(0);
            if (ph_number.equals("8888")) {
                costo = 0.16;
            } else if (firstDigit == '5'
                    && (numberDigitsLength == 8 || numberDigitsLength == 10)) {
                costo = 0.09;
            } else if (ph_number.equals("2266") || ph_number.equals("8000") || ph_number.equals("4222")) {
                costo = 0.0;
            } else if (ph_number.equals("8100")) {
                costo = 1.0;
            } else {
                costo = 0.60;
            }
        }
        // Stored times 100 so the total stays in cents like costoCallTotal: a 0.09 message adds 9.
        costoSMSTotal = costoSMSTotal + (costo * 100D);

        Log.v("Value",String.valueOf(costoSMSTotal));
        return "$ " + costo;
    }

    /**
     * Runs the directory lookup off the UI thread; AsyncTask delivers onPostExecute on the UI
     * thread, which is the only place the label is set.
     */
    private class processKnowContact extends AsyncTask<Void, Void, Void> {

        /**
         * Starts empty, so the label is cleared when the lookup returns nothing.
         */
        String newContactName = "";
        final String contactName;

        processKnowContact(String contactName)
        {
            this.contactName = contactName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // procesarContactNameSiEsNoDesconocido opens the database and may request permissions,
            // and all of that happens on this background thread.
            newContactName = procesarContactNameSiEsNoDesconocido(contactName);
            return null;
        }

        @Override
        protected void onPostExecute(Void m) {
            //Poner los resultados
            super.onPostExecute(m);
            tvNameInBD.setText(newContactName);
        }
    }
}
