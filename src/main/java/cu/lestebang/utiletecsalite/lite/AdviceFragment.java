/*
 * Builds a one-button notice dialog from the advice title and text resources. Pressing OK stores
 * the read flag through PreferenceManager.saveAdvice, and closing the dialog any other way stores
 * nothing.
 */
package cu.lestebang.utiletecsalite.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

/**
 * Notice dialog that MainActivity.showAdviceDialog shows. Accepting it records that the notice
 * was read (PreferenceManager.saveAdvice).
 */
public class AdviceFragment extends DialogFragment {

    public static AdviceFragment newInstance() {
        return new AdviceFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.advice_title)
                .setMessage(R.string.advice_text)
                .setPositiveButton("OK", (dialog, id) -> PreferenceManager.saveAdvice(getActivity(), true));
        return builder.create();
    }
}
