/*
 * Feeds USSDService accessibility events shaped like the phone app's AlertDialog showing a carrier
 * reply. It then checks what the service saved through PreferenceManager and which widget
 * providers it sent APPWIDGET_UPDATE to. answer is the only way replies reach the service.
 * widgetsTold reads and then clears the recorded broadcasts, so each call sees only what was sent
 * since the previous one. One test also builds MainActivity to see how a saved "no bonus" reply is
 * shown.
 */
package cu.lestebang.utiletecsalite.lite.util.uSSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAllInOne;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderAmigo;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoBolsaNauta;
import cu.lestebang.utiletecsalite.lite.widgets3.WidgetProviderSaldoPrincipal;

@RunWith(RobolectricTestRunner.class)
public class USSDServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service goes through onCreate only. It is never bound as an accessibility service, so
     * events are handed to onAccessibilityEvent directly.
     */
    private final USSDService service = Robolectric.buildService(USSDService.class).create().get();

    /** The carrier's answer as the phone app shows it: an AlertDialog window with the text. */
    private void answer(String text) {
        // The event carries the class name, the package and a single text item. The reply below
        // shows that a different class name alone is enough for the event to be ignored.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName("android.app.AlertDialog");
        event.setPackageName("com.android.phone");
        event.getText().add(text);
        service.onAccessibilityEvent(event);
    }

    private List<String> widgetsTold() {
        List<String> told = new ArrayList<>();
        // Only update broadcasts with an explicit component are expected. A broadcast with this
        // action but no component would throw NullPointerException here.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                told.add(i.getComponent().getClassName());
        shadowOf(app).clearBroadcastIntents();
        return told;
    }

    @Test
    public void carrierAnswersAreSavedAndTheWidgetsTold() {
        answer("Saldo: 12.50 $, vence 2027-01-31.");
        // The saved main balance stops before the first comma, so the expiry date is dropped.
        assertEquals("Saldo: 12.50 $", PreferenceManager.readUSSDMoneyMain(app));
        List<String> told = widgetsTold();
        assertTrue(told.contains(WidgetProviderSaldoPrincipal.class.getName()));
        assertTrue(told.contains(WidgetProviderAllInOne.class.getName()));

        answer("Bono: 5.00 $ vence 2027-01-10. Datos.cu 300 MB vence 2027-01-10.");
        // The bonus is kept up to "vence", trailing space included. The national data amount keeps
        // only the number before "MB".
        assertEquals("Bono: 5.00 $ ", PreferenceManager.readBono(app));
        assertEquals("300", PreferenceManager.readBonoNacional(app));

        answer("Tarifa: No activa. Paquetes: 100 MB + 2 GB validos 30 dias.");
        assertEquals("paquete", PreferenceManager.readUSSDInternet(app));
        // The package amounts are joined with a slash and their units dropped: "100 MB + 2 GB"
        // becomes "100/2".
        assertEquals("100/2", PreferenceManager.readUSSDMoneyBolsa(app));
        assertTrue(widgetsTold().contains(WidgetProviderSaldoBolsaNauta.class.getName()));

        answer("Usted dispone de 30 MIN validos por 30 dias.");
        assertEquals("30", PreferenceManager.readUSSDMoneyVoz(app));
        answer("Usted dispone de 20 SMS validos por 30 dias.");
        assertEquals("20", PreferenceManager.readUSSDMoneySMS(app));
        answer("Usted tiene activado el Plan Amigos.");
        assertEquals("Activado", PreferenceManager.readUSSDMoneyAmigo(app));

        // a reply for another dialog type, or no dialog at all, changes nothing
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // This event has a FrameLayout class name and no package. The saved balance must stay
        // 12.50, not 99.00.
        other.setClassName("android.widget.FrameLayout");
        other.getText().add("Saldo: 99.00 $");
        service.onAccessibilityEvent(other);
        assertEquals("Saldo: 12.50 $", PreferenceManager.readUSSDMoneyMain(app));
    }

    @Test
    public void noBonusAndNoOfferAnswers() {
        answer("Usted no dispone de bonos activos.");
        PreferenceManager.saveTerm(app, "OK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The "no bonus" reply is shown by MainActivity as a bonus of nothing and 0MB of national
        // data.
        assertEquals("Sin bono / cu: 0MB", ((TextView) main.findViewById(R.id.tvBonoAfterAskExtra)).getText().toString());
        answer("Ud debe adquirir una oferta para navegar.");
        // The "no offer" and "no minutes" or "no SMS" replies save just the unit, with no amount.
        assertEquals("MB", PreferenceManager.readUSSDMoneyBolsa(app));
        answer("Usted no dispone de Minutos.");
        assertEquals("MIN", PreferenceManager.readUSSDMoneyVoz(app));
        answer("Usted no dispone de SMS.");
        assertEquals("SMS", PreferenceManager.readUSSDMoneySMS(app));
    }

    @Test
    public void friendNumbersGetTheirContactNames() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Only 52345678 has a contact, so only that entry gets a name.
        TestProviders.contacts().addContact("Ana", "52345678");
        answer("Numeros de su Plan Amigos:1)52345678\n2)53456789");
        // Each number is saved as number-Name when a contact matches and as the bare number
        // otherwise, and each entry is followed by a comma.
        assertEquals("52345678-Ana,53456789,", PreferenceManager.readFriendsNums(app));
        assertTrue(widgetsTold().contains(WidgetProviderAmigo.class.getName()));

        // a reply that lists no numbers, or has a blank line among them
        answer("Numeros de su Plan Amigos:");
        // A reply with no numbers keeps the list saved before.
        assertEquals("52345678-Ana,53456789,", PreferenceManager.readFriendsNums(app));
        answer("Numeros de su Plan Amigos:1)52345678\n\n2)54567890");
        // The blank line is skipped. The new list replaces the old one as a whole, so 53456789 is
        // gone.
        assertEquals("52345678-Ana,54567890,", PreferenceManager.readFriendsNums(app));
    }
}
