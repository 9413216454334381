/*
 * Checks, under Robolectric, how UtilRegistro turns a phone number into a contact name and how
 * QuickContactHelper loads a contact's thumbnail into an ImageView. Both tests first fill the
 * shared test contacts provider, then read it back through the classes under test.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.TestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact name and photo look-ups other screens call, on a test contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class UtilRegistroTest {

    private Application app;
    private TestProviders.ContactsProvider contacts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        contacts = TestProviders.contacts();
    }

    @Test
    public void contactNameByNumber() {
        contacts.addContact("Ana", "+5352123456");
        UtilRegistro u = new UtilRegistro(app);
        // READ_CONTACTS is not granted yet, so the look-up returns this fixed text even though the
        // contact exists.
        assertEquals("Sin permisos", u.getContactName("52123456"));

        // The UtilRegistro built above sees this grant, so the permission is checked on each call,
        // not once at construction.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The stored number carries a +53 prefix and the query does not, so matching has to
        // tolerate that prefix.
        assertEquals("Ana", u.getContactName("52123456"));
        // A number with no matching contact comes back unchanged.
        assertEquals("53000000", u.getContactName("53000000"));
        // The special inputs "-2" and an empty string each map to their own string resource
        // instead of a look-up.
        assertEquals(app.getString(R.string.tcfnp), u.getContactName("-2"));
        assertEquals(app.getString(R.string.tcfcd), u.getContactName(""));
    }

    @Test
    public void contactPhotoIntoAnImageView() {
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality argument; these bytes become the contact's photo.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        contacts.addContact("Ana", "52123456", png.toByteArray());
        contacts.addContact("Luis", "53000000");

        ImageView withPhoto = new ImageView(app);
        // Here the prefix is on the query and not on the stored number, the reverse of the name
        // test.
        new QuickContactHelper(app, "+5352123456").addThumbnailImageView(withPhoto);
        assertTrue(withPhoto.getDrawable() instanceof BitmapDrawable);

        ImageView noPhoto = new ImageView(app);
        new QuickContactHelper(app, "53000000").addThumbnailImageView(noPhoto);
        // A contact stored without a photo leaves the view with no drawable.
        assertNull(noPhoto.getDrawable());
    }
}
