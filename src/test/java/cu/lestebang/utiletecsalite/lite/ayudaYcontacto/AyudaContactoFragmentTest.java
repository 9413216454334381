/*
 * Robolectric tests for the help-and-contact screen and the terms screen. The first test starts
 * MainActivity with the terms already accepted and opens Help from the menu. It then taps each
 * link in a fixed order and checks the intents, toasts, permission requests and dialogs that
 * follow. Each step depends on shared application state set by the one before it: the browser is
 * installed only after the no-browser toast, and CALL_PHONE is granted only after the denied
 * cases. The second test checks that the terms screen offers Accept until the accepted term is
 * saved, and offers only Close after that.
 */
package cu.lestebang.utiletecsalite.lite.ayudaYcontacto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.rey.material.app.Dialog;
import com.rey.material.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AyudaContactoFragmentTest {

    /**
     * The Robolectric application whose preferences, package manager and permissions every step
     * reads and changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers one fake activity that resolves ACTION_VIEW for this exact URI, so the fragment's
     * browser lookup finds a handler; other URIs still resolve to nothing.
     */
    private static void installBrowser(Application app) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page/")), browser);
    }

    @Test
    public void linksMailPhoneTermsAndDonation() {
        // the user accepted the terms on an earlier start, and opens Help from the menu
        PreferenceManager.saveTerm(app, "OK");
        // setup() drives the activity through create, start and resume, so its menu can be
        // clicked.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.action_help);
        // Runs the pending fragment transaction, so container_body holds the help fragment before
        // its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View v = host.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof AyudaContactoFragment);
        // Drops activities started during launch, so the next getNextStartedActivity returns only
        // what a tap started.
        shadowOf(host).clearNextStartedActivities();

        // no browser: only a toast
        v.findViewById(R.id.ivTelegram).performClick();
        // The tap comes before installBrowser, so the ACTION_VIEW lookup finds nothing and the
        // fragment only shows this toast.
        assertEquals(app.getString(R.string.helpContFrgErrorNotBrowser), ShadowToast.getTextOfLatestToast());
        installBrowser(app);
        v.findViewById(R.id.tvContactFB).performClick();
        // Once a handler is registered, the Facebook link starts a VIEW intent carrying the page
        // URI.
        assertEquals("https://social.example/app-page/", shadowOf(host).getNextStartedActivity().getDataString());

        v.findViewById(R.id.ivContactEmail).performClick();
        // Email opens a chooser, and the actual mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("soporte@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // without the call permission the phone number only asks for it
        v.findViewById(R.id.tvContactPhone).performClick();
        // CALL_PHONE is not granted yet, so no activity starts and a permission request is made
        // instead.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);

        v.findViewById(R.id.tvPoliticas).performClick();
        assertEquals(PoliticasActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        v.findViewById(R.id.tvTips).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the donation needs the call permission first
        v.findViewById(R.id.ibGift).performClick();
        // Without CALL_PHONE the gift button opens no dialog at all.
        assertNull(ReyDialogs.shown(host.getSupportFragmentManager()));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        v.findViewById(R.id.tvContactPhone).performClick();
        // After the grant, the same tap starts the call directly with the tel: number.
        assertEquals("tel:+5355501234", shadowOf(host).getNextStartedActivity().getDataString());
        v.findViewById(R.id.ibGift).performClick();
        Dialog gift = ReyDialogs.shown(host.getSupportFragmentManager());
        ((EditText) gift.findViewById(R.id.etGiftMoney)).setText("5");
        ((EditText) gift.findViewById(R.id.etGiftPassword)).setText("1234");
        ReyDialogs.ok(gift);
        // The amount 5 and password 1234 typed above end up as the last two star-separated fields,
        // in the order password then amount. The trailing # is percent-encoded as %23 in the data
        // string.
        assertEquals("tel:*234*1*55501234*1234*5%23", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void termsAreAcceptedOnce() {
        // Each test starts from a fresh application, so no term is saved yet: Accept is offered
        // and Close is hidden.
        PoliticasActivity terms = Robolectric.buildActivity(PoliticasActivity.class).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.ibCloseAP).getVisibility());
        terms.findViewById(R.id.btnAcepto).performClick();
        // Accepting stores "OK" through PreferenceManager and finishes the activity.
        assertEquals("OK", PreferenceManager.readTerm(app));
        assertTrue(terms.isFinishing());

        // A second launch reads the saved "OK", so it hides Accept and shows only Close, which
        // also finishes.
        terms = Robolectric.buildActivity(PoliticasActivity.class).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.btnAcepto).getVisibility());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.ibCloseAP).getVisibility());
        terms.findViewById(R.id.ibCloseAP).performClick();
        assertTrue(terms.isFinishing());
    }
}
