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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.testing.LocalServers;
import replacement.Servers;

/**
 * Start command (README "Start the app"), not part of the test suite:
 * mvn -B -q test -Dtest=StartApp -Dscreen=nav_plan_etecsa
 * Starts every replacement server, starts MainActivity as a user does, opens the drawer or overflow
 * item named by -Dscreen (an id such as nav_senal or action_settings; none: the home screen), writes
 * the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        startServers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        // The terms screen would come first on a first start; the user has accepted them already.
        PreferenceManager.saveTerm(RuntimeEnvironment.getApplication(), "OK");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        String screen = System.getProperty("screen", "nav_home");
        int id = R.id.class.getField(screen).getInt(null);
        if (screen.startsWith("nav_")) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
        settle();
        View window = activity.getWindow().getDecorView();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (started != null && started.getComponent() != null) {
            Activity next = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            settle();
            window = next.getWindow().getDecorView();
        } else if (dialog != null && dialog.isShowing()) {
            window = dialog.getWindow().getDecorView();
        }
        File png = new File("target/screen.png");
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + " -> " + png.getAbsolutePath());
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        for (String t : texts) System.out.println("  " + t);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) texts.add(t.toString());
            CharSequence hint = ((TextView) v).getHint();
            if ((t == null || t.length() == 0) && hint != null) texts.add("[" + hint + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }

    /**
     * Registers each replacement server (every Servers.Handler in stubs/servers/replacement) for
     * its hosts: the host names of stubs/hosts and the IP literals held in its static String
     * fields (HOST...), else those its source names.
     */
    static void startServers() throws Exception {
        File dir = new File("stubs/servers/replacement");
        Set<String> known = new LinkedHashSet<>();
        for (String line : Files.readAllLines(new File("stubs/hosts").toPath(), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+");
            if (p.length > 1 && !p[0].startsWith("#") && !p[1].equals("localhost")) known.add(p[1]);
        }
        Pattern literal = Pattern.compile("\"([A-Za-z0-9.-]+)\"");
        File[] files = dir.listFiles((d, n) -> n.endsWith(".java") && !n.equals("Servers.java"));
        for (File f : files) {
            Class<?> c = Class.forName("replacement." + f.getName().replace(".java", ""));
            if (!Servers.Handler.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) continue;
            Servers.Handler handler = (Servers.Handler) c.getConstructor().newInstance();
            Set<String> hosts = new LinkedHashSet<>();
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    String value = (String) field.get(null);
                    if (value != null && (known.contains(value) || value.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))) hosts.add(value);
                }
            }
            if (hosts.isEmpty()) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    String s = m.group(1);
                    if (known.contains(s) || s.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) hosts.add(s);
                }
            }
            for (String h : hosts) {
                Servers.route(h, handler);
                System.out.println("server " + c.getSimpleName() + " for " + h);
            }
        }
        LocalServers.start();
    }
}
