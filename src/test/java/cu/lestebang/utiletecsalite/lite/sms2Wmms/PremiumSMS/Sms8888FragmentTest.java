/*
 * Tests the premium SMS list under Robolectric: each row opens a chain of dialogs and, once
 * confirmed, one text goes out through the default SmsManager, whose shadow records the last
 * message sent. setUp grants SEND_SMS, clears that record and shows a fresh fragment, so lastSms()
 * stays null until a test sends something. Most commands need an input dialog and then a
 * confirmation dialog before anything is sent.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.rey.material.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Premium SMS rows: each builds its command in its dialog, confirms and sends it. */
@RunWith(RobolectricTestRunner.class)
public class Sms8888FragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Sms8888Fragment fragment;
    private RecyclerView rows;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        fragment = FragmentHost.show(new Sms8888Fragment());
        rows = fragment.getView().findViewById(R.id.recyclerview);
    }

    /**
     * Measures and lays out the list at 1080 by 6000 pixels so rows as far down as position 16 are
     * bound; findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private View row(int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 6000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private Dialog dialog() {
        // The dialog currently shown in the fragment's manager, or null when none is, which the
        // last test relies on.
        return ReyDialogs.shown(fragment.getFragmentManager());
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void currencyExchangeSendsTheChosenCurrencyAndAmountAfterConfirmation() {
        row(0).performClick();
        Dialog input = dialog();
        ((Spinner) input.findViewById(R.id.spCambioMetrop)).setSelection(1);
        ((com.rey.material.widget.EditText) input.findViewById(R.id.etCC8C)).setText("100");
        ReyDialogs.ok(input);
        // Nothing goes out on the input dialog's OK; the confirmation dialog that follows must be
        // accepted first.
        assertNull(lastSms());
        ReyDialogs.ok(dialog());
        assertEquals("8888", lastSms().getDestinationAddress());
        // Spinner position 1 gives USD, so the amount 100 makes the text CAMBIO USD 100 sent to
        // 8888.
        assertEquals("CAMBIO USD 100", lastSms().getText());
    }

    @Test
    public void footballWithCountryAndScorersAndTheHoroscopeList() {
        row(5).performClick();
        Dialog input = dialog();
        ((com.rey.material.widget.EditText) input.findViewById(R.id.etPaisOliga)).setText("ESPANA");
        ((RadioButton) input.findViewById(R.id.rbGoleador)).setChecked(true);
        // The country text and the scorer option are combined into the command FUTBOL ESPANA GOL.
        ReyDialogs.ok(input);
        ReyDialogs.ok(dialog());
        assertEquals("FUTBOL ESPANA GOL", lastSms().getText());

        row(7).performClick();
        // The horoscope row first shows a list; after the choice, two more OKs come before the
        // sign is sent as the whole text.
        ReyDialogs.choose(dialog(), "GEMINIS");
        ReyDialogs.ok(dialog());
        ReyDialogs.ok(dialog());
        assertEquals("GEMINIS", lastSms().getText());
    }

    @Test
    public void aFixedNewsSubscriptionGoesTo8100AndItsLongPressCancelsAt8000() {
        row(6).performClick();
        // This fixed subscription row needs only one OK and goes to 8100 rather than 8888.
        ReyDialogs.ok(dialog());
        assertEquals("8100", lastSms().getDestinationAddress());
        assertEquals("GRANMA", lastSms().getText());

        // A long press opens the cancel choices, and the chosen cancel command goes to 8000.
        row(12).performLongClick();
        ReyDialogs.choose(dialog(), "CANCELAR Csalud");
        ReyDialogs.ok(dialog());
        ReyDialogs.ok(dialog());
        assertEquals("8000", lastSms().getDestinationAddress());
        assertEquals("CANCELAR Csalud", lastSms().getText());
    }

    @Test
    public void missingInputIsRejectedAndNothingIsSent() {
        row(0).performClick();
        Dialog input = dialog();
        ((com.rey.material.widget.EditText) input.findViewById(R.id.etCC8C)).setText("100");
        // The amount alone, with the spinner left at its first entry, is refused.
        ReyDialogs.ok(input);
        row(1).performClick();
        // Rows 1 and 16 are confirmed without filling any input.
        ReyDialogs.ok(dialog());
        row(16).performClick();
        ReyDialogs.ok(dialog());
        // None of the three rows leaves a dialog open or sends a text.
        assertNull(dialog());
        assertNull(lastSms());
    }
}
