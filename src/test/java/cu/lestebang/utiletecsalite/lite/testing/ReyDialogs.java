package cu.lestebang.utiletecsalite.lite.testing;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the rey material dialogs the app shows through a support FragmentManager. */
public final class ReyDialogs {

    private ReyDialogs() {
    }

    /** The rey dialog currently shown through {@code fm} or a child fragment's manager, or null. */
    public static Dialog shown(FragmentManager fm) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(fm);
    }

    private static Dialog find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return (Dialog) ((DialogFragment) f).getDialog();
            }
            if (f.getHost() != null) {
                Dialog d = find(f.getChildFragmentManager());
                if (d != null) return d;
            }
        }
        return null;
    }

    /** Taps the list item of a SimpleDialog whose text is {@code label}. */
    public static void choose(Dialog dialog, CharSequence label) {
        View item = find(dialog.getWindow().getDecorView(), label);
        if (item == null) throw new AssertionError("no item " + label);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the picker of a DatePickerDialog to the day of {@code millis}. */
    public static void pickDate(Dialog dialog, long millis) {
        ((DatePickerDialog) dialog).date(millis);
    }

    /** Taps the dialog's positive action. */
    public static void ok(Dialog dialog) {
        dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, CharSequence label) {
        if (v instanceof TextView && label.toString().contentEquals(((TextView) v).getText()) && v.isClickable()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }
}
