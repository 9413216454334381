/*
 * Checks that the offers screen loads its page into the WebView when a network is active. With no
 * active network it loads nothing and shows the connection toast instead.
 */
package cu.lestebang.utiletecsalite.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

    @Test
    public void offersPageLoadsOnlyWhenConnected() {
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
        WebView web = offers.findViewById(R.id.wvOffers);
        // The first build runs with the default connectivity state, under which the page is
        // loaded.
        assertEquals("https://mi.cubacel.net/primary/_-ia669hkS", shadowOf(web).getLastLoadedUrl());

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info before the second build sends the activity down its
        // offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
        assertNull(shadowOf((WebView) offers.findViewById(R.id.wvOffers)).getLastLoadedUrl());
        assertEquals(offers.getString(R.string.web_mms_fragmentConnection), ShadowToast.getTextOfLatestToast());
    }
}
