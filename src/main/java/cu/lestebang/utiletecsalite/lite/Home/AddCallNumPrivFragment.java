package cu.lestebang.utiletecsalite.lite.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;

/**
 * Dialog for an anonymous call (#31#) to a number typed or picked from the contacts.
 */
public class AddCallNumPrivFragment extends DialogFragment {

    private EditText etCallNum;

    public static AddCallNumPrivFragment newInstance() {
        return new AddCallNumPrivFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_add_call_num, null);
        etCallNum = v.findViewById(R.id.etCallNum);
        v.findViewById(R.id.btnCallNumContact).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 2);
        });
        builder.setTitle(R.string.hf_31).setView(v)
                .setPositiveButton("OK", (dialog, id) -> {
                    String number = AddCallNum99Fragment.lastDigits(etCallNum.getText().toString());
                    if (!number.equals("")) {
                        // Both '#' are encoded, as in HomeFragment's anonymous call.
                        startActivity(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + Uri.encode("#") + "31" + Uri.encode("#") + number)));
                    }
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) -> AddCallNumPrivFragment.this.getDialog().cancel());
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            etCallNum.setText(AddCallNum99Fragment.pickedNumber(getActivity(), data.getData()));
        }
    }
}
