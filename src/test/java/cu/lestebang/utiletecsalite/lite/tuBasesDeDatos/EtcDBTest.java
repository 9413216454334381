/*
 * Calls EtcDB directly, first on a file from PhoneDbFile and then on a missing path, and checks
 * what its lookups return.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The number lookups other screens (incoming call, clipboard, contact detail) make in the user's DB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EtcDBTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsFixedAndDirectoryEntriesInTheDefaultFile() {
        // No path is saved here, so EtcDB has to find the file at its default place, where
        // create() writes it.
        PhoneDbFile.create();
        EtcDB db = new EtcDB(context);
        db.open();
        assertTrue(db.isOpen() && db.checkBD());

        // The fix row is found both by province code plus number (7 + 8321234) and by the bare
        // number.
        PhoneEntry[] byMix = db.searchFixByNumber("78321234");
        PhoneEntry[] byNumber = db.searchFixByNumber("8321234");
        assertEquals("PEDRO PEREZ ROJAS", byMix[0].getName());
        assertEquals("La Habana", byNumber[0].getLocation());
        // No match gives null, not an empty array.
        assertNull(db.searchFixByNumber("99999"));

        // 222345678 is CodTelSel 22 followed by Telefono 2345678; the row's province '22' shows as
        // Santiago de Cuba, and the row with flag column 'R' comes back as type 1.
        PhoneEntry[] dir = db.searchPamarillasByNumber("222345678");
        assertEquals("JOSE RIOS", dir[0].getName());
        assertEquals("222345678", dir[0].getNumber());
        assertEquals("Santiago de Cuba", dir[0].getLocation());
        assertEquals(1, dir[0].getType());
        db.close();
        assertFalse(db.isOpen());
    }

    @Test
    public void aMissingFileLeavesTheDatabaseClosedAndInvalid() {
        PreferenceManager.saveDBRuta(context, "/nonexistent/Contact2BD");
        EtcDB db = new EtcDB(context);
        db.open();
        assertFalse(db.isOpen());
        assertFalse(db.checkBD());
        // Lookups on the unopened database return null instead of throwing.
        assertNull(db.searchByNameMovil("ANA"));
    }
}
