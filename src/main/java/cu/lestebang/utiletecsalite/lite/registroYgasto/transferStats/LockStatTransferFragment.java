/*
 * Screen that lets the user unlock a paid feature. It pre-fills the phone number and IMEI when
 * phone permissions allow, checks the three fields, and passes them to LuhnAlgorithm.unlock,
 * saving a flag through PreferenceManager when that returns true. A second button opens a payment
 * dialog that, with the CALL_PHONE permission, calls a USSD-style code built from the password
 * typed into it; without the permission it requests it instead.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

public class LockStatTransferFragment extends Fragment {
    Button btnAskPin, btnUnlockT;
    private EditText etLockImei, etLockCell, etLockCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_lock_stat_transfer, container, false);
        etLockImei = (EditText) v.findViewById(R.id.etLockImei);
        etLockCell = (EditText) v.findViewById(R.id.etLockCell);
        etLockCode = (EditText) v.findViewById(R.id.etLockCode);

        Util u = new Util(getContext());
        // The phone number is read only when both the SMS and phone-state permissions are granted;
        // otherwise the field is left for the user to fill.
        if(u.PermissionUEReadSMS(getContext()) && u.PermissionUERPhoneState()) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String SETelefonuma = "";

            // Falls back to the subscriber ID only if getLine1Number throws NullPointerException;
            // a plain null return leaves the field empty.
            try {
                if(mTelephonyMgr.getLine1Number() != null) {
                    SETelefonuma = mTelephonyMgr.getLine1Number();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                if(mTelephonyMgr.getSubscriberId() != null) {
                    SETelefonuma = mTelephonyMgr.getSubscriberId();
                }
            }
            etLockCell.setText(SETelefonuma);
        }

        // The IMEI needs only the phone-state permission; a NullPointerException here, such as
        // from a missing activity, just leaves the field as it is.
        if(u.PermissionUERPhoneState()) {
            try {
                TelephonyManager mTelephonyMgr = (TelephonyManager) getActivity().
                        getSystemService(Context.TELEPHONY_SERVICE);
                etLockImei.setText(mTelephonyMgr.getDeviceId());
                // The field is locked only when a full 15-character IMEI was read, so a device
                // returning nothing or a shorter ID still lets the user type it.
                if(etLockImei.getText().toString().length() == 15) {
                    etLockImei.setEnabled(false);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        v.findViewById(R.id.btnAskPin).setOnClickListener(v1 -> hacerDonacion());

        v.findViewById(R.id.btnUnlockT).setOnClickListener(v12 -> {
            // Precheck before the unlock test: IMEI exactly 15 characters, phone number longer
            // than 7, code not empty; failing any of these shows notUnlockByField.
            if(etLockImei.getText().toString().length() == 15 && etLockCell.getText().toString().length() > 7 &&
                    !etLockCode.getText().toString().equals("")) {
                // True only when the typed code matches the value LuhnAlgorithm.unlock derives
                // from the IMEI and phone number; success is persisted so the feature stays
                // unlocked.
                if(LuhnAlgorithm.unlock(etLockImei.getText().toString(), etLockCell.getText().toString(),
                        etLockCode.getText().toString())) {
                    PreferenceManager.saveLockEstatTransfer(getContext(), true);
                    Toast.makeText(getContext(), R.string.unlockTOK,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.notUnlock, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.notUnlockByField,
                        Toast.LENGTH_LONG).show();
            }
        });
        return v;
    }

    private void hacerDonacion() {
        final Util u = new Util();
        // Without CALL_PHONE no dialog is shown; the permission is requested instead.
        if(u.PermissionUECall(getContext())) {
            boolean DarkDay = PreferenceManager.readDarkDay(getContext());
            int themeRes;
            // Dialog theme follows the stored dark-mode preference: the light style when it is
            // off.
            if(!DarkDay) {
                themeRes = R.style.SimpleDialogLight;
            } else {
                themeRes = R.style.SimpleDialog;
            }

            SimpleDialog.Builder builder = new SimpleDialog.Builder(themeRes) {
                @Override
                protected void onBuildDone(Dialog dialog) {
                    dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView title =  dialog.findViewById(R.id.tvDescritioDonation);
                    com.rey.material.widget.EditText CUCADonate =
                            dialog.findViewById(R.id.etGiftMoney);
                    // Amount field is fixed at 1 and disabled so the amount cannot be changed.
                    CUCADonate.setText("1");
                    CUCADonate.setEnabled(false);
                    title.setText("Pago de 1 CUC para desbloquear funcionalidad");
                }
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    com.rey.material.widget.EditText CUCADonate =
                            fragment.getDialog().findViewById(R.id.etGiftPassword);
                    // Non-short-circuit &, so all three checks run; the call is placed only when
                    // the permission is still granted and the password, read from etGiftPassword
                    // rather than the amount field, has at least 4 characters.
                    if(u.PermissionUECall(LockStatTransferFragment.this.getContext()) & !CUCADonate.getText().toString().equals("") &
                            (CUCADonate.getText().toString().length() >= 4)) {
                        // The hash is percent-encoded because a raw # would start the URI fragment
                        // and be dropped from the dialled number.
                        Intent intentcall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*234*1*50000000*"
                                + CUCADonate.getText().toString() + "*2" +Uri.encode("#")));
                        LockStatTransferFragment.this.startActivity(intentcall);
                    }
                    // The default positive-action handling runs whether or not a call was started.
                    super.onPositiveActionClicked(fragment);
                }
            };
            builder.title(getString(R.string.pagoEstTra))
                    .positiveAction(getString(android.R.string.ok))
                    .negativeAction(getString(R.string.cancelar))
                    .contentView(R.layout.custom_gift_dialog);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        } else {
            SolicitarPermisoUECall();
        }
    }

    private void SolicitarPermisoUECall() {
        // Request code 1 identifies this CALL_PHONE request in the permission result callback.
        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CALL_PHONE }, 1 );
    }
}
