/*
 * Shows the useful-numbers fragment, forces its list to lay out so rows exist, and clicks or
 * long-clicks rows by adapter position. With CALL_PHONE granted, a tap starts an ACTION_CALL to
 * the row's number. A long press on row 9 dials a second number, and a long press on row 8 starts
 * nothing. Without the permission, a tap only requests it.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.testing.FragmentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Useful numbers: a tap dials the row's number, a long press on the voice mail row its box. */
@RunWith(RobolectricTestRunner.class)
public class ServiciosUtilesFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measures and lays out the list at 1080x5000 on every call, so the holder at the given
     * position has been bound. Otherwise findViewHolderForAdapterPosition would return null for
     * rows that were never laid out.
     */
    private static View row(ServiciosUtilesFragment fragment, int position) {
        RecyclerView rows = fragment.getView().findViewById(R.id.recyclerview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 5000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tapsDialTheServiceAndALongPressOnVoiceMailDialsItsBox() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ServiciosUtilesFragment fragment = FragmentHost.show(new ServiciosUtilesFragment());
        row(fragment, 0).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:103"), call.getData());
        // Row 9's tap dials *123, while its long press dials a different number.
        row(fragment, 9).performClick();
        assertEquals(Uri.parse("tel:*123"), shadowOf(app).getNextStartedActivity().getData());
        row(fragment, 9).performLongClick();
        assertEquals(Uri.parse("tel:52642266"), shadowOf(app).getNextStartedActivity().getData());
        row(fragment, 8).performLongClick();
        // A long press on row 8 starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutCallPermissionItIsAskedForAndNothingIsDialed() {
        ServiciosUtilesFragment fragment = FragmentHost.show(new ServiciosUtilesFragment());
        row(fragment, 2).performClick();
        // The tap asks for CALL_PHONE instead of dialing.
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(fragment.getActivity()).getLastRequestedPermission().requestedPermissions[0]);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Robolectric records the permission request as a started activity with this action. No
        // call follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
