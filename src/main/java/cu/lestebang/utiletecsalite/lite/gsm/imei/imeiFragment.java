/*
 * Fragment that lets the user check an IMEI in one of two ways, chosen with a spinner: a
 * captcha-protected web form, or a direct lookup that needs only the IMEI. When the view is
 * created, LoadCheckIMEI fetches the form page in the background if the device is online and has
 * storage permission. It keeps the page's session cookies and CSRF token in fields, saves the
 * captcha image to a file on external storage and then shows that file. Pressing the check button
 * runs CheckIMEI, which posts the IMEI, the typed captcha, the cookies and the token, then starts
 * a new page load. CheckIMEIMiCubacelNet instead sends one GET request. All three tasks report to
 * one error TextView and share one progress dialog field.
 */
package cu.lestebang.utiletecsalite.lite.gsm.imei;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The page-loading task writes mapCookiesIMEI and crfIMEI on a background thread, and the posting
 * task reads them later. A form check can therefore only be posted after at least one load has
 * stored cookies.
 */
@SuppressWarnings("Convert2Lambda")
public class imeiFragment extends Fragment implements View.OnClickListener {

    private EditText etIMEICode;
    private EditText etCAPTCHACode;
    private View rootView;
    private ImageView ivCaptcha;
    private TextView tvErrorIMEI;
    /**
     * Only the page-loading task is kept here, so onDestroy and onDetach cancel only that task and
     * never the check tasks.
     */
    private AsyncTask asyncTaskLoadCheckIMEI;
    /**
     * Shared by all three tasks; each task's onPreExecute replaces it with a new dialog, so it
     * always refers to the most recently started one.
     */
    private ProgressDialog progressDialoge;
    /**
     * Cookies from the last page load; null until a load succeeds, and the check button refuses to
     * post while it is null.
     */
    private Map<String, String> mapCookiesIMEI;
    private String crfIMEI;
    private Util util;
    /**
     * Set to true only by the refresh button. It makes LoadCheckIMEI show a progress dialog and
     * hide an old error on success, and onPostExecute resets it to false. The first load and the
     * reload after a check therefore run without a dialog.
     */
    private boolean hideError = false;
    private Spinner spOpIMEI;
    /**
     * Read from the dark_theme preference (default false); it switches the edit texts to the dark
     * background and forces the dark dialog style.
     */
    boolean night = false;

    /**
     * Builds the view, applies the theme, starts the first captcha load or asks for permissions,
     * wires the info dialog and the spinner, and prefills the IMEI when permitted.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_imei, container, false);
        etIMEICode = (EditText) rootView.findViewById(R.id.etIMEICode);
        etCAPTCHACode = (EditText) rootView.findViewById(R.id.etCAPTCHACode);
        ivCaptcha = (ImageView) rootView.findViewById(R.id.ivCaptcha);
        tvErrorIMEI = (TextView) rootView.findViewById(R.id.tvErrorIMEI);
        night = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("dark_theme", false);
        if (night) {
            etIMEICode.setBackgroundResource(R.drawable.edittextstyledark);
            etCAPTCHACode.setBackgroundResource(R.drawable.edittextstyledark);
        }
        ImageButton ibUpdatePage = (ImageButton) rootView.findViewById(R.id.ibUpdatePage);
        ibUpdatePage.setOnClickListener(this);

        Button btnCheckIMEI = (Button) rootView.findViewById(R.id.btnCheckIMEI);
        btnCheckIMEI.setOnClickListener(this);

        util = new Util(getContext());

        //Verificar si hay acceso a Internet.
        if (Util.isConected(getContext())) {
            //Verificar si se han concedido los permisos RW_EXT_INT Storage.
            if (util.PermissionUEStorageExt(getContext()) && util.PermissionUEStorageInt(getContext())) {
                //Llamada async para cargar la página de comprobación del IMEI y el captcha.
                asyncTaskLoadCheckIMEI = new LoadCheckIMEI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // The load is not started here; the user has to tap refresh after granting, which
                // repeats the same checks.
                SolicitarPermisoRWStorage();
            }
        } else {
            // Offline at creation: only the message is shown, and no load is attempted.
            tvErrorIMEI.setVisibility(View.VISIBLE);
            tvErrorIMEI.setText(R.string.frag_imei_conn);
        }

        ImageButton btnInform = (ImageButton) rootView.findViewById(R.id.btnInfoIMEI);
        btnInform.setOnClickListener(view -> {
            // Light dialog style when the theme manager reports theme 0, dark otherwise; the
            // dark-theme preference overrides this to dark.
            int i = ThemeManager.getInstance().getCurrentTheme() == 0 ? R.style.SimpleDialogLight : R.style.SimpleDialog;
            if (night) {
                i = R.style.SimpleDialog;
            }
            SimpleDialog.Builder builder = new SimpleDialog.Builder(i) {
            };
            builder.message(getString(R.string.frag_imei_explein1) + "\n" + getString(R.string.frag_imei_explein2)).positiveAction(getString(android.R.string.ok));
            // Create new dialog.
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        });

        // Create and set AdapterOperator
        spOpIMEI = (Spinner) rootView.findViewById(R.id.spOpIMEI);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.imei_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOpIMEI.setAdapter(adapter);

        spOpIMEI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the IMEI-only lookup, so the captcha field and image are hidden;
                // position 0 is the form that needs them.
                if (position == 1) {
                    etCAPTCHACode.setVisibility(View.GONE);
                    ivCaptcha.setVisibility(View.GONE);
                } else if (position == 0) {
                    etCAPTCHACode.setVisibility(View.VISIBLE);
                    // The image is shown again only if a captcha was already loaded, so an empty
                    // placeholder never appears.
                    if (ivCaptcha.getDrawable() != null)
                        ivCaptcha.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Verificar si se han concedido los permisos Read Phone State.
        if (!util.PermissionUERPhoneState()) {
            //Solicitar los permisos
            SolicitarPermisoUERPhoneState();
        } else {
            //Obtener el IMEI
            TelephonyManager telephonyManager =
                    (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // Prefills the field with this device's identifier from TelephonyManager; the user can
            // still edit it before checking.
            etIMEICode.setText(telephonyManager.getDeviceId());
        }
        return rootView;
    }

    /**
     * Both permission requests use request code 1, so the code alone does not tell them apart.
     */
    private void SolicitarPermisoRWStorage() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void SolicitarPermisoUERPhoneState() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibUpdatePage:
                // Marks this as a user-triggered reload: a progress dialog is shown, and on
                // success the old error is hidden.
                hideError = true;
                if (Util.isConected(getContext())) {
                    //Verificar si se han concedido los permisos RW_EXT_INT Storage.
                    if (util.PermissionUEStorageExt(getContext()) && util.PermissionUEStorageInt(getContext())) {
                        asyncTaskLoadCheckIMEI = new LoadCheckIMEI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        SolicitarPermisoRWStorage();
                    }
                } else {
                    /*Solicitar conexion*/
                    tvErrorIMEI.setVisibility(View.VISIBLE);
                    tvErrorIMEI.setText(R.string.frag_imei_conn);
                    Snackbar.make(rootView, R.string.web_mms_fragmentConnection, Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.btnCheckIMEI:
                // Checks in order: connectivity, spinner choice, storage permission, non-empty
                // IMEI and captcha, then stored cookies; the first failure shows its message and
                // nothing is sent.
                if (Util.isConected(getContext())) {
                    if (spOpIMEI.getSelectedItemPosition() == 0) {
                        if (util.PermissionUEStorageExt(getContext()) && util.PermissionUEStorageInt(getContext())) {
                            if (!etIMEICode.getText().toString().equals("") && !etCAPTCHACode.getText().toString().equals("")) {
                                // Null cookies mean no page load has succeeded yet, so a post
                                // would carry no session.
                                if (mapCookiesIMEI != null) {
                                    new CheckIMEI(etIMEICode.getText().toString(), etCAPTCHACode.getText().toString())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Snackbar.make(rootView, R.string.imeiFNoCookie, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                Snackbar.make(rootView, R.string.hfcv, Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            SolicitarPermisoRWStorage();
                        }
                    } else {
                        // The lookup path needs only a non-empty IMEI; it skips the storage
                        // permission and the captcha.
                        if (!etIMEICode.getText().toString().equals("")) {
                            new CheckIMEIMiCubacelNet(etIMEICode.getText().toString())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Snackbar.make(rootView, R.string.hfcv, Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Unlike the refresh path, the text is not replaced here, so the TextView
                    // becomes visible with whatever it last held.
                    tvErrorIMEI.setVisibility(View.VISIBLE);
                    Snackbar.make(rootView, R.string.web_mms_fragmentConnection, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the running page load; a running check task is left to
        // finish.
        if (asyncTaskLoadCheckIMEI != null)
            asyncTaskLoadCheckIMEI.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (asyncTaskLoadCheckIMEI != null)
            asyncTaskLoadCheckIMEI.cancel(true);
    }

    /**
     * Fetches the form page, stores its cookies and token in the fragment, saves the captcha
     * image, and shows it on the UI thread.
     */
    private class LoadCheckIMEI extends AsyncTask<Void, Void, Void> {

        /**
         * Null means success; any failure stores the text to display.
         */
        private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog appears only for refreshes started by the button.
                if (hideError) {
                    progressDialoge = new ProgressDialog(getActivity());
                    progressDialoge.setMessage(getString(R.string.tcfoi));
                    progressDialoge.setCanceledOnTouchOutside(false);
                    progressDialoge.show();
                    progressDialoge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task; AsyncTask then skips
                            // onPostExecute, so hideError stays true until the next load
                            // completes.
                            cancel(true);
                        }
                    });
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Document doc;
                Connection.Response execute;

                // GET with a 90000 ms (90 second) timeout, following redirects so the cookies and
                // the page come from the final response.
                execute = Jsoup.connect("http://www.etecsa.cu/telefonia_movil/compruebe_imei/")
                        .timeout(90000)
                        .method(Connection.Method.GET)
                        .followRedirects(true)
                        .execute();

                doc = execute.parse();
                Map<String, String> mapCookies = execute.cookies();

                // Stored before the captcha is looked for, so the fields hold the newest session
                // even when this load then reports an error.
                mapCookiesIMEI = mapCookies;
                // Token taken from the hidden input named csrf_token; it is posted back together
                // with these cookies by CheckIMEI.
                crfIMEI = doc.select("input[name=csrf_token]").val();
                Elements Captcha = doc.select("img");

                String URLCap = "";
                // Takes the first img whose src contains the captcha script path. The src is
                // relative, so the site's host is prepended to build the download URL.
                for (Element e : Captcha) {
                    String src = e.attr("src");
                    if (src.contains("/captcha/securimage_show.php")) {
                        URLCap = "http://www.etecsa.cu" + src;
                        break;
                    }
                }

                // Error when there are no cookies or no captcha image was found. isAdded guards
                // getString, which needs the fragment to be attached.
                if (!(mapCookies != null & !URLCap.equals(""))) {
                    if (isAdded())
                        error = getString(R.string.imeiNoURlOCookie);
                } else {
                    // The captcha is downloaded with the same cookies, so the image belongs to the
                    // same session as the stored token.
                    saveImage(URLCap, mapCookies);
                }

            } catch (UnknownHostException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (SocketTimeoutException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            }
            return null;
        }

        /**
         * Downloads the captcha into captcha.png in a folder at the external storage root,
         * overwriting the previous image each time.
         */
        private void saveImage(String MyURL, Map<String, String> cookies) {
            Connection.Response response2 = null;
            try {
                // ignoreContentType is needed because Jsoup rejects non-text responses such as
                // images unless told to ignore the type.
                response2 = Jsoup.connect(MyURL)
                        .cookies(cookies)
                        .ignoreContentType(true).execute();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            }
            FileOutputStream out = null;

            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "ImageETECSACaptaImei/");
            // Stays true when the folder already exists; mkdir creates only this single level
            // under the storage root.
            boolean isDirCreated = true;
            if (!path.exists()) {
                isDirCreated = path.mkdir();
            }

            if (isDirCreated) {
                try {
                    out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "ImageETECSACaptaImei" + File.separator + "captcha.png"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (isAdded())
                        error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                }

                // If the download or the file open failed, response2 or out is null. The resulting
                // NullPointerException is caught, nothing is written, and the error is already
                // set.
                try {
                    out.write(response2.bodyAsBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Wrapped because getString throws when the fragment is no longer attached.
                    error = getString(R.string.no_creo_directorio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads back the file that saveImage just wrote and shows it; if the file cannot be
         * decoded, createFromPath returns null and the image is blank.
         */
        private void readFileFromInternalStorage() {

            File inFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "ImageETECSACaptaImei", "captcha.png");

            ivCaptcha.setVisibility(View.VISIBLE);
            ivCaptcha.setImageDrawable(Drawable.createFromPath(inFile.toString()));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // establecer error en el TextView
            if (error != null) {
                // The error is shown and then cleared, so a reused value cannot show twice.
                tvErrorIMEI.setVisibility(View.VISIBLE);
                tvErrorIMEI.setText(error);
                error = null;
            } else {
                // The old error is hidden only on a user refresh. After the automatic reload that
                // follows CheckIMEI, the check result therefore stays visible under the new
                // captcha.
                if (hideError)
                    tvErrorIMEI.setVisibility(View.GONE);
                readFileFromInternalStorage();
            }
            // Only a user refresh created a dialog in this task, so only that case dismisses it.
            if (hideError) {
                if (progressDialoge != null && progressDialoge.isShowing()) {
                    try {
                        progressDialoge.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset so that later automatic loads, such as the one after a check, run without a
            // dialog.
            hideError = false;
        }
    }

    /**
     * Posts the form with the IMEI, the typed captcha and the stored session, shows the site's
     * alert text, then reloads the captcha.
     */
    private class CheckIMEI extends AsyncTask<Void, Void, Void> {

        private String error;
        /**
         * IMEI and captcha are captured from the fields at click time, so edits made while the
         * task runs do not affect the request.
         */
        final String imei;
        final String captcha;

        CheckIMEI(String imei, String captcha) {
            this.imei = imei;
            this.captcha = captcha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared dialog field with this task's dialog.
            progressDialoge = new ProgressDialog(getActivity());
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String listMessage = "";
                String message = "";

                // Sends the csrf_token, imei, ct_captcha and do fields with the cookies; the token
                // and cookies must both come from the same last load.
                Document doc = Jsoup.connect("http://www.etecsa.cu/telefonia_movil/compruebe_imei/")
                        .timeout(90000)
                        .cookies(mapCookiesIMEI)
                        .data("csrf_token", crfIMEI)
                        .data("imei", imei)
                        .data("ct_captcha", captcha)
                        .data("do", "imei_send")
                        .method(Connection.Method.POST)
                        .followRedirects(true)
                        .execute()
                        .parse();
                // Only the first div.alert is read. Its first strong text is taken; if that is
                // empty, the text of its first li is used instead.
                Elements Captcha = doc.select("div.alert");

                if (Captcha.size() > 0) {
                    if (Captcha.first().select("strong").first() != null)
                        message = Captcha.first().select("strong").first().ownText();
                    if (message.equals("") && Captcha.first().select("li").first() != null)
                        listMessage = Captcha.first().select("li").first().ownText(); //cada divAlert tiene un <li></li>
                }
                // The result is the strong text, else the li text, else an empty string; for
                // example, no strong and li text "X" gives "X".
                if (!listMessage.equals("")) {
                    Log.v("Mensaje: ", listMessage);
                    // The site's reply is stored in error even when the check succeeds; an empty
                    // reply makes onPostExecute show a fallback string.
                    error = listMessage;
                } else {
                    Log.v("Mensaje: ", message);
                    error = message;
                }
            } catch (UnknownHostException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (SocketTimeoutException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (IllegalStateException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // establecer error en el TextView
            if (error != null) {
                tvErrorIMEI.setVisibility(View.VISIBLE);
                // An empty reply means no alert text was found in the response.
                if (error.equals(""))
                    tvErrorIMEI.setText(R.string.tbdpnr);
                else
                    tvErrorIMEI.setText(error);
                error = null;
            }
            // isAdded prevents dismissing the dialog after the fragment has left its activity.
            if (progressDialoge != null && progressDialoge.isShowing() && isAdded()) {
                progressDialoge.dismiss();
            }
            // A new page load runs after every post, successful or not, to fetch a fresh captcha
            // and session for the next attempt. It runs with hideError false, so it shows no
            // dialog and keeps the result visible.
            asyncTaskLoadCheckIMEI = new LoadCheckIMEI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Looks up the IMEI with one GET request that carries the IMEI in the query string; it uses no
     * cookies, token or captcha.
     */
    private class CheckIMEIMiCubacelNet extends AsyncTask<Void, Void, Void> {

        private String error;
        final String imei;

        CheckIMEIMiCubacelNet(String imei) {
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialoge = new ProgressDialog(getActivity());
            progressDialoge.setMessage(getString(R.string.tcfoi));
            progressDialoge.setCanceledOnTouchOutside(false);
            progressDialoge.show();
            progressDialoge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String listResult;

                // ignoreContentType lets Jsoup parse a response that is not HTML, with a 90 second
                // timeout.
                Document doc = Jsoup.connect("https://mi.cubacel.net:8443/AirConnector/rest/AirConnect/getIMEI?imei=" + imei)
                        .timeout(90000)
                        .ignoreContentType(true)
                        .method(Connection.Method.GET)
                        .followRedirects(true)
                        .execute()
                        .parse();

                // Only the body's own text is used, not the text of nested elements.
                listResult = doc.body().ownText();

                // Any body containing the character 0 counts as found: "0" gives frag_ok and "1"
                // gives frag_none.
                if (listResult.contains("0")) {
                    error = getString(R.string.frag_ok);
                } else {
                    error = getString(R.string.frag_none);
                }
            } catch (UnknownHostException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (SocketTimeoutException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
            } catch (IllegalStateException e) {
                if (isAdded())
                    error = getString(R.string.actv_portalnauta_loginerror) + e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // establecer error en el TextView
            if (error != null) {
                tvErrorIMEI.setVisibility(View.VISIBLE);
                if (error.equals(""))
                    tvErrorIMEI.setText(R.string.tbdpnr);
                else
                    tvErrorIMEI.setText(error);
                error = null;
            }
            // No captcha reload follows, because this path does not use the form session.
            if (progressDialoge != null && progressDialoge.isShowing() && isAdded()) {
                progressDialoge.dismiss();
            }
        }
    }
}
