/*
 * Shows a dialog that asks for an amount and a password and, on OK, dials a *234*1* code carrying
 * the target number passed to newInstance. The number travels in the fragment arguments, so
 * onCreateDialog reads it back from there rather than from a field.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;

public class SendMoneyFragment extends DialogFragment {

    public static SendMoneyFragment newInstance(String phoneNum2) {
        SendMoneyFragment fragment = new SendMoneyFragment();
        Bundle args = new Bundle();
        args.putString("phoneNum", phoneNum2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_send_money, null);
        EditText etMonto = (EditText) v.findViewById(R.id.etMontoSM);
        EditText etPassword = (EditText) v.findViewById(R.id.etPasswordSm);
        String phoneNum = getArguments().getString("phoneNum");

        builder.setView(v)
                .setPositiveButton("OK", (dialog, id) -> {
                    // Dials only when the amount is non-empty and the password has at least 4
                    // characters; otherwise OK just closes the dialog. With number N, password P
                    // and amount A, the dialed string is *234*1*N*P*A#.
                    if (!etMonto.getText().toString().equals("") & !etPassword.getText().toString().equals("") & etPassword.getText().toString().length() >= 4) {
                        // ACTION_CALL places the call without going through the dialer. The '#' is
                        // encoded because a raw '#' in a URI starts a fragment and would be cut
                        // from the dialed string.
                        Intent intent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + "*234" + "*1*" + phoneNum + "*" + etPassword.getText().toString() + "*" + etMonto.getText().toString() + Uri.encode("#"))
                        );
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) -> getDialog().cancel());
        return builder.create();
    }
}
