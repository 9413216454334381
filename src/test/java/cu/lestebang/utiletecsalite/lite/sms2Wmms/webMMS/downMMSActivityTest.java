/*
 * Robolectric tests open downMMSActivity with a "code" extra and check the text it shows, the
 * files it saves and what it copies. The extra is either a full inbox line or just a PIN.
 * MmsServer is registered once for the class and started before each test, and deliver stores a
 * message under a PIN for the activity to fetch. open keeps idling the main looper until the
 * activity shows a result, because the fetch finishes away from the test thread.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cu.lestebang.utiletecsalite.lite.R;
import replacement.MmsServer;
import replacement.Servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Downloading an MMS by its PIN from the Web MMS server (its replacement). */
@RunWith(RobolectricTestRunner.class)
public class downMMSActivityTest {

    /**
     * Static, so the server is registered once and shared by every test. Each test delivers under
     * its own PIN.
     */
    private static final MmsServer server = new MmsServer().register();
    /**
     * Small fixed payloads, and each saved file must hold these bytes exactly.
     */
    private static final byte[] IMAGE = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0};
    private static final byte[] AUDIO = {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Servers.start();
    }

    /**
     * Checks every 20 ms and idles the main looper so posted results are applied. It stops when
     * tvCodeMMS has text, tvErrorMM is visible or 15 seconds pass. After a timeout the assertions
     * fail instead of the test hanging.
     */
    private static downMMSActivity open(String code) {
        downMMSActivity activity = Robolectric.buildActivity(downMMSActivity.class,
                new Intent().putExtra("code", code)).setup().get();
        TextView text = activity.findViewById(R.id.tvCodeMMS);
        TextView error = activity.findViewById(R.id.tvErrorMM);
        long end = System.currentTimeMillis() + 15000;
        while (text.getText().length() == 0 && error.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    @Test
    public void anMmsFromTheInboxShowsItsTextAndSavesItsFiles() throws Exception {
        server.deliver("7423", "Feliz cumpleaños", IMAGE, "gif", AUDIO, "3gp");
        // The code holds the date, the sender and the PIN, separated by commas. The screen shows
        // the first two fields as the "Fecha:" and "De:" lines, with the date kept as given,
        // double space included.
        downMMSActivity activity = open("5/3/2026  2:7:9,51234567,7423");

        assertEquals("Feliz cumpleaños", ((TextView) activity.findViewById(R.id.tvCodeMMS)).getText().toString());
        assertEquals("Fecha: 5/3/2026  2:7:9\nDe: 51234567", ((TextView) activity.findViewById(R.id.tvDataMMS)).getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "DescargasUEmms");
        // Each extension has exactly one saved file, and it holds the delivered bytes.
        File[] saved = folder.listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, saved.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
        saved = folder.listFiles((dir, name) -> name.endsWith(".3gp"));
        assertEquals(1, saved.length);
        assertArrayEquals(AUDIO, Files.readAllBytes(saved[0].toPath()));

        // The copy button copies only the PIN, the last field, not the whole code.
        activity.findViewById(R.id.ivCopyPIN).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7423", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTypedPinIsFetchedAndCopied() {
        // A message with text and no attachments, fetched by a PIN typed on its own.
        server.deliver("A1B2", "Hola", null, null, null, null);
        downMMSActivity activity = open("A1B2");
        assertEquals("Hola", ((TextView) activity.findViewById(R.id.tvCodeMMS)).getText().toString());
        activity.findViewById(R.id.ivCopyPIN).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUnknownPinIsReported() {
        // Nothing was delivered under "0000", so the error line shows the PIN error string.
        downMMSActivity activity = open("0000");
        TextView error = activity.findViewById(R.id.tvErrorMM);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.downMMSActvErrorPIN), error.getText().toString());
    }
}
