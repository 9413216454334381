/*
 * Shows a grid of cards that each send a fixed text to a short number by SMS, through the shared
 * SendSMS instance, after checking the SMS permission through Util. onCreateView wires the cards
 * to this fragment and must run before any click, since it creates the Util used by every handler.
 * Most cards send straight away. Two open a confirmation dialog first, and a long press on one of
 * those sends a cancel text instead. Whenever a needed permission is missing, the handler requests
 * it and sends nothing.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.utilSMS;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.SendSMS;
import cu.lestebang.utiletecsalite.lite.util.Util;

/**
 * Single listener for all cards: short presses go to onClick and long presses go to onLongClick,
 * dispatched by view id.
 */
public class UtilSmsFragment extends Fragment
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Root view from onCreateView, passed along with every send call.
     */
    private View sbView;
    /**
     * Created with the fragment, so every card sends through this one object.
     */
    private final SendSMS ssms = new SendSMS();
    /**
     * Created in onCreateView from the current context and used for every permission check.
     */
    private Util u;

    /**
     * Inflates the layout, registers this fragment as click listener on ten cards, and applies one
     * asset font to ten text views.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_util_sms, container, false);

        sbView = rootView;
        u = new Util(getContext());

        CardView cvInfoTarifa = (CardView) rootView.findViewById(R.id.cvInfoTarifa);
        cvInfoTarifa.setOnClickListener(this);

        CardView cvInfoOferta = (CardView) rootView.findViewById(R.id.cvInfoOferta);
        cvInfoOferta.setOnClickListener(this);

        CardView cvInfoRSaldo = (CardView) rootView.findViewById(R.id.cvInfoRSaldo);
        cvInfoRSaldo.setOnClickListener(this);

        CardView cvPlanes = (CardView) rootView.findViewById(R.id.cvPlanes);
        cvPlanes.setOnClickListener(this);

        CardView cvAmigo = (CardView) rootView.findViewById(R.id.cvAmigo);
        cvAmigo.setOnClickListener(this);

        CardView cvAyuda = (CardView) rootView.findViewById(R.id.cvAyuda);
        cvAyuda.setOnClickListener(this);

        CardView cvInfoTurismo = (CardView) rootView.findViewById(R.id.cvInfoTurismo);
        cvInfoTurismo.setOnClickListener(this);
        // Only this card also listens for long presses, which onLongClick treats as a cancel
        // request.
        cvInfoTurismo.setOnLongClickListener(this);

        CardView cvSiguemeETM = (CardView) rootView.findViewById(R.id.cvSiguemeETM);
        cvSiguemeETM.setOnClickListener(this);

        CardView cvONAT = (CardView) rootView.findViewById(R.id.cvONAT);
        cvONAT.setOnClickListener(this);

        CardView cvConfMMS = (CardView) rootView.findViewById(R.id.cvConfMMS);
        cvConfMMS.setOnClickListener(this);

        // Every labelled text view gets the same font file from the app assets.
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvHelp8888), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvInfoTarifa), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvInfoOferta), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvInfoRSaldo), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvInfoTurismo), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvSiguemeETM), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvONAT), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvConfMMS), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvPlan), "fonts/rcb.ttf");
        Util.CreateAsset((TextView) rootView.findViewById(R.id.tvPlA), "fonts/rcb.ttf");

        return rootView;
    }

    /**
     * Each case checks the permission before doing anything. With it, the case sends or opens a
     * dialog; without it, the case requests the permission and sends nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cvInfoTarifa:
                try {
                    // A send only runs with SEND_SMS granted; the user must tap the card again
                    // after granting it.
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "tarifa", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    // An ActivityNotFoundException anywhere in the case is logged and swallowed,
                    // so the click ends quietly.
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvInfoOferta:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "oferta", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvInfoRSaldo:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "resumen", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvPlanes:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "planes", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvSiguemeETM:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("8000", "sigueme", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvAmigo:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "amigo", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvONAT:
                try {
                    // Unlike the plain cards, this one asks for confirmation and sends only from
                    // the dialog's positive action.
                    if (u.PermissionUESMS(getContext())) {
                        // theme 0 uses the light dialog style
                        boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
                        // The anonymous builder overrides the positive action so the SMS goes out
                        // only when the user confirms; cancelling sends nothing.
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                // The fragment's own context is named explicitly, since this code
                                // runs inside the builder subclass.
                                ssms.sendSMSMessage("8000", "onat", UtilSmsFragment.this.getContext(), getActivity(), sbView);
                                // Once the SMS call returns, the builder's default positive
                                // handling still runs.
                                super.onPositiveActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.gsmsfss))
                                .positiveAction(getString(android.R.string.ok))
                                .negativeAction(getString(R.string.cancelar));

                        // No tag is given, so the fragment manager cannot look up this dialog
                        // later by tag.
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    } else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            // Same confirm-then-send flow as the case above, with a different message body; the
            // long press on this card sends the cancel text.
            case R.id.cvInfoTurismo:
                try {
                    if (u.PermissionUESMS(getContext())) {
                        // theme 0 uses the light dialog style
                        boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                ssms.sendSMSMessage("8000", "turismo", UtilSmsFragment.this.getContext(), getActivity(), sbView);
                                super.onPositiveActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.gsmsfss))
                                .positiveAction(getString(android.R.string.ok))
                                .negativeAction(getString(R.string.cancelar));

                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    } else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            case R.id.cvAyuda:
                try {
                    if (u.PermissionUESMS(getContext()))
                        ssms.sendSMSMessage("2266", "ayuda", getContext(), getActivity(), sbView);
                    else SolicitarPermisoUESEND_SMS();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;
            // Needs both SEND_SMS and READ_PHONE_STATE, because the message body is taken from the
            // device identifier.
            case R.id.cvConfMMS:
                try {
                    if (u.PermissionUESMS(getContext()) && u.PermissionUERPhoneState()) {
                        // If the telephony service is unavailable, the else branch below shows the
                        // error toast.
                        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // Only the first eight characters of the device ID are sent; for
                            // example, an ID of 123456789012345 sends 12345678. An ID that is null
                            // or shorter than eight characters gets the same error toast as a
                            // missing service.
                            if (telephonyManager.getDeviceId() != null)
                                if (telephonyManager.getDeviceId().length() >= 8)
                                    ssms.sendSMSMessage("4222", telephonyManager.getDeviceId().substring(0, 8), getContext(), getActivity(), sbView);
                                else
                                    Toast.makeText(getContext(), getString(R.string.gsmsfESI), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getContext(), getString(R.string.gsmsfESI), Toast.LENGTH_LONG).show();
                        } else {
                            // All three failure branches show the same long toast and send
                            // nothing.
                            Toast.makeText(getContext(), getString(R.string.gsmsfESI), Toast.LENGTH_LONG).show();
                        }
                    } else SolicitarPermisoUESEND_SMSandREAD_PHONE_STATE();
                } catch (ActivityNotFoundException anfe) {
                    Log.e("dialing", "call failed", anfe);
                }
                break;

        }
    }

    /**
     * Asks for both permissions in one prompt, using request code 1, the same code as the SMS-only
     * request below.
     */
    private void SolicitarPermisoUESEND_SMSandREAD_PHONE_STATE() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * Request code 1 is shared with the two-permission request, so a result handler cannot tell
     * the two apart by code.
     */
    private void SolicitarPermisoUESEND_SMS() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 1);
    }

    /**
     * Only the tourism card has a long-press branch; any other view falls through and returns
     * false.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.cvInfoTurismo:
                // The press is consumed even when only the permission is requested, so no dialog
                // opens on the same touch.
                if (!u.PermissionUESMS(getContext())) {
                    SolicitarPermisoUESEND_SMS();
                    return true;
                }
                // theme 0 uses the light dialog style
                boolean lightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
                SimpleDialog.Builder builder = new SimpleDialog.Builder(lightTheme ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Sends the cancel text to the same number the short press uses, only
                        // after the user confirms.
                        ssms.sendSMSMessage("8000", "CANCELAR TURISMO", UtilSmsFragment.this.getContext(), getActivity(), sbView);
                        super.onPositiveActionClicked(fragment);
                    }
                };
                builder.message(getString(R.string.gsmsfct))
                        .positiveAction(getString(android.R.string.ok))
                        .negativeAction(getString(R.string.cancelar));

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);

                // Consumed, so releasing the finger does not also open the subscription dialog.
                return true;

        }
        // Unhandled views return false, so the normal click handling still runs for them.
        return false;
    }


}
