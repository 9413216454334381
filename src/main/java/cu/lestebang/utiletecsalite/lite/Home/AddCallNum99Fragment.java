/*
 * Dialog that takes a phone number, typed or filled in from a contact picked through ACTION_PICK,
 * cuts it to its last eight digits and places a call with a prefix. onCreateDialog wires the
 * picker button and the OK button, and onActivityResult reads the picked row with pickedNumber
 * into the field. title and dial are package-level hooks, so a subclass reuses the same dialog
 * with another title and dialing rule.
 */
package cu.lestebang.utiletecsalite.lite.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/**
 * Dialog for a *99 call ("you pay") to a number typed or picked from the contacts. The number is
 * dialled with the *99 prefix the user chose in the settings, like Home's contact picker does.
 */
public class AddCallNum99Fragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by the OK handler and by onActivityResult.
     */
    private EditText etCallNum;

    public static AddCallNum99Fragment newInstance() {
        return new AddCallNum99Fragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View v = inflater.inflate(R.layout.dialog_add_call_num, null);
        etCallNum = v.findViewById(R.id.etCallNum);
        v.findViewById(R.id.btnCallNumContact).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Started from the fragment, so the result returns to this fragment's
            // onActivityResult, which does not check the request code 1.
            startActivityForResult(intent, 1);
        });
        builder.setTitle(title()).setView(v)
                .setPositiveButton("OK", (dialog, id) -> {
                    String number = lastDigits(etCallNum.getText().toString());
                    // An empty result, such as input with no digits, closes the dialog without
                    // calling.
                    if (!number.equals("")) {
                        dial(number);
                    }
                })
                .setNegativeButton(R.string.cancelar, (dialog, id) -> getDialog().cancel());
        return builder.create();
    }

    int title() {
        return R.string.hf_99;
    }

    void dial(String number) {
        // Same prefixes as HomeFragment's *99 contact picker.
        String num99prefix = PreferenceManager.read99Prefix(getActivity());
        // "+539953" and "*+99" are put in front as stored, while "*99" and "-1" both give "*99";
        // any other stored value dials the number bare. With "*99" and 55551234 the dialled string
        // is "*9955551234".
        switch (num99prefix) {
            case "+539953":
            case "*+99":
                number = num99prefix + number;
                break;
            case "*99":
            case "-1":
                number = "*99" + number;
                break;
            default:
                break;
        }
        // ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
        // permission.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick brings no data and leaves the field as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            etCallNum.setText(pickedNumber(getActivity(), data.getData()));
        }
    }

    /**
     * Only digits are kept, and of them the last 8, so "+53 5555-1234" becomes "55551234".
     */
    static String lastDigits(String number) {
        number = number.replaceAll("[^\\d]", "");
        if (number.length() > 8) {
            number = number.substring(number.length() - 8);
        }
        return number;
    }

    /**
     * The number of the phone row the contact picker returned, or "" when there is none.
     */
    static String pickedNumber(Activity activity, Uri contactData) {
        String number = "";
        // The picker returns a Uri to one phone data row, so asking only for the NUMBER column
        // yields that row's number.
        Cursor cursor = activity.getContentResolver().query(contactData,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = lastDigits(cursor.getString(0));
            }
            cursor.close();
        }
        return number;
    }
}
