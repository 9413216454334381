/*
 * Runs the app by hand rather than as a check. It starts the replacement servers with demo
 * accounts, marks the terms as accepted and builds MainActivity. It then opens the screen named by
 * the screen property, from the navigation drawer for ids starting with nav_ and from the overflow
 * menu otherwise. It follows into any activity started or dialog shown, draws that window to a PNG
 * and prints the visible texts, plus hints of empty fields. settle runs between steps so that
 * async work and posted UI changes finish.
 */
package cu.lestebang.utiletecsalite.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import replacement.ApklisServer;
import replacement.CaptivePortalServer;
import replacement.ImeiServer;
import replacement.MiCubacelServer;
import replacement.MmsServer;
import replacement.NautaPortalServer;
import replacement.Servers;

/**
 * Start command (README "Start the app"), not part of the test suite:
 * mvn -B -q test -Dtest=StartApp -Dscreen=nav_plan_etecsa
 * Starts every replacement server with a few demo accounts (printed), starts MainActivity as a user
 * does, opens the drawer or overflow item named by -Dscreen (an id such as nav_senal or
 * action_settings; none: the home screen), writes the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        startServers();
        // Granted up front so that screens which dial do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        // The terms screen would come first on a first start; the user has accepted them already.
        PreferenceManager.saveTerm(RuntimeEnvironment.getApplication(), "OK");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Without -Dscreen, the run opens nav_home.
        String screen = System.getProperty("screen", "nav_home");
        // Looks up the id by reflection on R.id. A name that does not exist throws
        // NoSuchFieldException, and the run ends before anything is drawn.
        int id = R.id.class.getField(screen).getInt(null);
        if (screen.startsWith("nav_")) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
        settle();
        View window = activity.getWindow().getDecorView();
        // Order of choice: an activity started with an explicit component wins, then a showing
        // dialog, and otherwise the main window is drawn.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Intents without a component, such as implicit call intents, cannot be built as an
        // activity class, so they are skipped.
        if (started != null && started.getComponent() != null) {
            Activity next = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            settle();
            window = next.getWindow().getDecorView();
        } else if (dialog != null && dialog.isShowing()) {
            window = dialog.getWindow().getDecorView();
        }
        File png = new File("target/screen.png");
        // The qualifiers give 360x640 dp at xhdpi, twice the base density, so the bitmap comes out
        // about 720x1280 px.
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + " -> " + png.getAbsolutePath());
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        for (String t : texts) System.out.println("  " + t);
    }

    /**
     * Twenty rounds of idling plus a 50 ms sleep, about one second, give background threads time
     * to post their results. The final idle runs whatever they posted during the last sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View v, List<String> texts) {
        // isShown also checks ancestors, so hidden branches are skipped along with their children.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) texts.add(t.toString());
            CharSequence hint = ((TextView) v).getHint();
            // A hint is printed, in brackets, only when the field's text is empty.
            if ((t == null || t.length() == 0) && hint != null) texts.add("[" + hint + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }

    /** Registers the replacement servers with a few demo accounts and prints them, then starts them. */
    static void startServers() throws Exception {
        // Each server gets its demo data before it is routed, so the first request already sees
        // the accounts.
        CaptivePortalServer wifi = new CaptivePortalServer();
        wifi.addAccount("demo@nauta.com.cu", "demo1234", 2 * 3600);
        NautaPortalServer portal = new NautaPortalServer();
        portal.addAccount("demo@nauta.com.cu", "demo1234", 1250, "31/12/2030", false);
        MiCubacelServer cubacel = new MiCubacelServer();
        MiCubacelServer.Account demo = cubacel.addAccount("5355555555", "cubacel");
        demo.balance = 20.00;
        demo.bag("VOZ").amount = 10;
        demo.bag("VOZ").expires = LocalDate.now().plusDays(20);
        demo.planAmigos = true;
        demo.friends.add("5351111111");
        ImeiServer imei = new ImeiServer();
        imei.addImei("356938035643809", "Samsung Galaxy J2 Prime");
        ApklisServer store = new ApklisServer();
        store.publish("cu.lestebang.utiletecsalite.lite", "UtilEtecsa Lite", 25, "2.5", "Mejoras y correcciones");

        Servers.route(CaptivePortalServer.HOST, wifi);
        // The probe host goes to the same captive portal server as its main host.
        Servers.route(CaptivePortalServer.PROBE_HOST, wifi);
        Servers.route(NautaPortalServer.HOST, portal);
        Servers.route(MiCubacelServer.HOST, cubacel);
        Servers.route(ImeiServer.HOST, imei);
        Servers.route(MmsServer.HOST, new MmsServer());
        Servers.route(ApklisServer.HOST, store);
        System.out.println("Wi-Fi portal and user portal: demo@nauta.com.cu / demo1234");
        System.out.println("Mi Cubacel: 5355555555 / cubacel");
        System.out.println("IMEI homologated: 356938035643809");
        System.out.println("store: UtilEtecsa Lite 2.5 (version code 25)");
        // Started only after every route is registered, the same order the tests use.
        LocalServers.start();
    }
}
