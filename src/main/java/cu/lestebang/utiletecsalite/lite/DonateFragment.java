package cu.lestebang.utiletecsalite.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.rey.material.widget.EditText;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link DonateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DonateFragment extends DialogFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DonateFragment.
     */
    public static DonateFragment newInstance() {
        DonateFragment fragment = new DonateFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With a null root the layout is attached by the dialog, not by the inflater.
        View v = inflater.inflate(R.layout.dialog_donate, null);
        final EditText etGiftMoney = (EditText) v.findViewById(R.id.etGiftMoneyA);
        final EditText etGiftPassword = (EditText) v.findViewById(R.id.etGiftPasswordA);
        builder.setView(v)
                .setPositiveButton("OK", (dialog, id) -> {
                    // The non-short-circuit & evaluates all three checks. A password of at least 4
                    // characters is already non-empty. Otherwise the dialog closes and nothing is
                    // dialled.
                    if (!(etGiftMoney.getText().toString().equals("")) &
                            !(etGiftPassword.getText().toString().equals("")) &
                            (etGiftPassword.getText().toString().length() >= 4)) {
                        // For password 1234 and amount 10 this dials
                        // tel:*234*1*<myNum>*1234*10%23. The '#' is encoded so the URI parser does
                        // not read it as a fragment.
                        startActivity(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:*234*1*" + MyApplication.myNum + "*" +
                                        etGiftPassword.getText().toString() + "*" +
                                        etGiftMoney.getText().toString() + Uri.encode("#"))));
                    }
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) -> DonateFragment.this.getDialog().cancel());
        return builder.create();
    }
}
