/*
 * Shows the plans fragment through FragmentHost and drives its spinners, switches, radio buttons
 * and image buttons. It checks the tel: URIs of the calls started, where '%23' stands for '#'.
 * Purchases are started for result, and returning RESULT_OK starts an ACTION_INSERT reminder when
 * the expiry-notice preference is on. The pay-per-use state is kept in the TxC preferences. The
 * friend flow picks a contact, confirms an AlertDialog, saves the friends string and broadcasts an
 * update to the friend widget.
 */
package cu.lestebang.utiletecsalite.lite.Planes;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAmigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plans: USSD purchases with their tariff and expiry reminder, the pay-per-use switch, Plan Amigo. */
@RunWith(RobolectricTestRunner.class)
public class PlanesFragmentTest {

    /**
     * One application instance for the whole test class, taken from Robolectric's runtime.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both permissions are granted before each test so that calls and contact lookups go ahead
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Runs pending main-looper work, such as spinner selection callbacks and work posted after a
     * dialog button.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVoicePlanIsDialedWithItsTariffAndTheReminderFollowsTheDialer() {
        PreferenceManager.saveNotfExpirePlan(app, true);
        PlanesFragment fragment = FragmentHost.show(new PlanesFragment());
        View root = fragment.getView();
        ((Spinner) root.findViewById(R.id.spPlanVoz)).setSelection(2);
        // Spinner selection is delivered through posted work, so the tariff text updates only
        // after idling.
        idle();
        // The third voice entry (index 2) shows the " $4.20" tariff.
        assertEquals(app.getString(R.string.fplanesTarifa, " $4.20"), ((TextView) root.findViewById(R.id.tvPlanVozTarifa)).getText().toString());

        // With index 2 selected, the voice button dials *133*3*3#.
        root.findViewById(R.id.btn133Voz).performClick();
        ShadowActivity host = shadowOf(fragment.getActivity());
        ShadowActivity.IntentForResult call = host.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        assertEquals("tel:*133*3*3%23", call.intent.getData().toString());
        // Returning RESULT_OK for the call is what makes the fragment start the reminder. Only
        // then does a reminder intent appear.
        host.receiveResult(call.intent, Activity.RESULT_OK, null);
        Intent reminder = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, reminder.getAction());
        // The reminder's title extra names the plan type.
        assertEquals("Aviso: Plan de Voz vence pronto", reminder.getStringExtra("title"));

        ((Spinner) root.findViewById(R.id.spData)).setSelection(1);
        idle();
        root.findViewById(R.id.btnData).performClick();
        call = host.getNextStartedActivityForResult();
        // Index 1 of the data spinner dials *133*1*3*2#, and the same result flow gives the data
        // reminder.
        assertEquals("tel:*133*1*3*2%23", call.intent.getData().toString());
        host.receiveResult(call.intent, Activity.RESULT_OK, null);
        assertEquals("Aviso: Paquete de datos vence pronto", shadowOf(app).getNextStartedActivity().getStringExtra("title"));

        root.findViewById(R.id.btnInfoPData).performClick();
        // The info button opens a material-library dialog, which ReyDialogs finds in the fragment
        // manager.
        assertNotNull(ReyDialogs.shown(fragment.getFragmentManager()));
    }

    @Test
    public void turningPayPerUseOffDialsItsCodeAndRemembersIt() {
        PlanesFragment fragment = FragmentHost.show(new PlanesFragment());
        Switch payPerUse = fragment.getView().findViewById(R.id.swTarifaxConsumo);
        // With no TxC value stored, the switch starts checked.
        assertTrue(payPerUse.isChecked());
        payPerUse.setChecked(false);
        // Unchecking dials *133*1*1*2# and stores isTxC as false. Because the read defaults to
        // true, only that write can make it false.
        assertEquals("tel:*133*1*1*2%23", shadowOf(app).getNextStartedActivity().getData().toString());
        assertFalse(app.getSharedPreferences("TxC", Context.MODE_PRIVATE).getBoolean("isTxC", true));
    }

    @Test
    public void cancellingTheAccountDataDialogPutsTheSwitchBack() {
        app.getSharedPreferences("MiCubacelPref", Context.MODE_PRIVATE).edit().putString("JSESSIONID", "x").commit();
        // Both rounds store the opposite of the target state first, so setChecked(on) is always a
        // real change.
        for (boolean on : new boolean[]{false, true}) {
            app.getSharedPreferences("TxC", Context.MODE_PRIVATE).edit().putBoolean("isTxC", !on).commit();
            PlanesFragment fragment = FragmentHost.show(new PlanesFragment());
            ((Spinner) fragment.getView().findViewById(R.id.spActionPlans)).setSelection(1);
            // Choosing item 1 of the action spinner leads to two dialogs in a row, and both are
            // accepted before the switch is toggled.
            ReyDialogs.ok(ReyDialogs.shown(fragment.getFragmentManager()));
            ReyDialogs.ok(ReyDialogs.shown(fragment.getFragmentManager()));
            Switch payPerUse = fragment.getView().findViewById(R.id.swTarifaxConsumo);
            payPerUse.setChecked(on);
            // Presses cancel on the dialog that the toggle opened.
            ReyDialogs.shown(fragment.getFragmentManager()).findViewById(Dialog.ACTION_NEGATIVE).performClick();
            // Cancelling puts the switch back to its previous state and leaves no dialog showing.
            assertEquals(!on, payPerUse.isChecked());
            assertNull(ReyDialogs.shown(fragment.getFragmentManager()));
        }
        // Neither round started any activity, so cancelling dials nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void planAmigoActivatesAndKeepsThePickedFriendSavedForTheWidget() {
        TestProviders.ContactsProvider contacts = TestProviders.contacts();
        // The contact's number carries a country prefix, a space and a dash. Only the eight local
        // digits reach the number field later.
        long ana = contacts.addContact("Ana", "+53 5212-3456");
        PlanesFragment fragment = FragmentHost.show(new PlanesFragment());
        View root = fragment.getView();
        ((RadioButton) root.findViewById(R.id.rbpaActivar)).setChecked(true);
        // Selecting activate shows the description for the first option.
        assertEquals(app.getString(R.string.planesFragmentrbOp1), ((TextView) root.findViewById(R.id.tvOptionPADescr)).getText().toString());
        root.findViewById(R.id.iv133pAmigo).performClick();
        // The activation button dials *133*4*1*1#.
        assertEquals("tel:*133*4*1*1%23", shadowOf(app).getNextStartedActivity().getData().toString());

        root.findViewById(R.id.imbtnContactFriendPlan).performClick();
        ShadowActivity host = shadowOf(fragment.getActivity());
        ShadowActivity.IntentForResult pick = host.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked result is a phone data URI with the contact's row id, which the fragment
        // resolves through the test contacts provider.
        host.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ana)));
        assertEquals("52123456", ((EditText) root.findViewById(R.id.etAddPlanNum)).getText().toString());

        root.findViewById(R.id.ibSetFriendPlan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's work is posted, so the looper is idled before checking the call.
        idle();
        // The add-friend code ends with the friend's number before the '#'.
        assertEquals("tel:*133*4*2*1*52123456%23", shadowOf(app).getNextStartedActivity().getData().toString());
        RecyclerView friends = root.findViewById(R.id.recycler_view_friend);
        // The RecyclerView creates no child rows until it has been measured and laid out, so it is
        // given an explicit 1080x600 size.
        friends.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        friends.layout(0, 0, 1080, 600);
        assertEquals("Ana", ((TextView) friends.getChildAt(0).findViewById(R.id.tvFriendName)).getText().toString());
        // Saved as "number-name," with a trailing comma, the same format as the account screen's
        // friends string.
        assertEquals("52123456-Ana,", PreferenceManager.readFriendsNums(app));
        // The last broadcast must be a widget update aimed at the friend widget provider.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(WidgetProviderAmigo.class.getName(), update.getComponent().getClassName());

        // Removing the first row, confirmed the same way, dials the remove code and leaves the
        // saved string empty.
        friends.getChildAt(0).findViewById(R.id.ib_remove_friend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tel:*133*4*2*2*52123456%23", shadowOf(app).getNextStartedActivity().getData().toString());
        assertEquals("", PreferenceManager.readFriendsNums(app));
    }
}
