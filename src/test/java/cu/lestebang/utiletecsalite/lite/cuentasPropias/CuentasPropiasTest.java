/*
 * Robolectric tests for the own-accounts list, opened from MainActivity's drawer. setUp stores one
 * Nauta account with id 100 and one own account, so the list has two rows. The first test checks
 * the row texts, the FAB menu, the editor a row tap opens, and deleting a row. The second test
 * stores an encoded master password, which hides the FAB and asks for the password in a dialog. A
 * wrong password shows a toast and leaves the list locked, while the right one unlocks it.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rey.material.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.testing.ReyDialogs;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;

/** The own-accounts list: rows, the FAB menu, row taps and deletes, the master-password lock. */
@RunWith(RobolectricTestRunner.class)
public class CuentasPropiasTest {

    private Application app;
    private BDCuentasPropias db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity starts in fromDrawer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        db = new BDCuentasPropias(app);
        ContentValues nauta = new ContentValues();
        // The explicit id 100 shows up later as the "idNauta" extra, which cannot be confused with
        // the getIntExtra fallback of 0.
        nauta.put("id", 100);
        nauta.put("nombre", "Casa");
        db.insertarNauta(nauta);
        ContentValues propia = new ContentValues();
        propia.put("nombre", "Banco");
        db.insertarPropia(propia);
    }

    /**
     * RecyclerView binds its rows only during layout, so it is measured and laid out at 400 by 800
     * first; without this, findViewHolderForAdapterPosition returns null.
     */
    private static TextView row(CuentasPropiasFragment f, int position) {
        RecyclerView list = f.getView().findViewById(R.id.recyclerviewCP);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item);
    }

    /** Opens the own accounts as a user does: MainActivity's drawer item nav_cuentas_propias. */
    private static CuentasPropiasFragment fromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the drawer item as a user tap would, through the menu's selection listener.
        nav.getMenu().performIdentifierAction(R.id.nav_cuentas_propias, 0);
        // Commits the fragment transaction, so container_body holds the list fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (CuentasPropiasFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void listsTheAccountsAndOpensTheirEditors() {
        CuentasPropiasFragment f = fromDrawer();
        ShadowActivity host = shadowOf(f.getActivity());
        // With no master password set, the description is hidden.
        assertEquals(View.GONE, f.getView().findViewById(R.id.tvDescriptionCP).getVisibility());
        // Each row text starts with a space, and the Nauta account comes before the own account.
        assertEquals(" Casa", row(f, 0).getText().toString());
        assertEquals(" Banco", row(f, 1).getText().toString());

        // FAB menu: + opens it, then the Nauta button starts the Nauta editor for a result
        f.getView().findViewById(R.id.fab).performClick();
        // The first tap on + opens the menu, which makes the sub-buttons clickable.
        assertTrue(f.getView().findViewById(R.id.fab1).isClickable());
        f.getView().findViewById(R.id.fab1).performClick();
        // Both sub-buttons start their editors through the fragment's host with
        // startActivityForResult.
        assertEquals(CPNuevoNautaActivity.class.getName(), host.getNextStartedActivityForResult().intent.getComponent().getClassName());
        f.getView().findViewById(R.id.fab2).performClick();
        assertEquals(CPNuevoPropiaActivity.class.getName(), host.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A tap on a Nauta row starts that account's editor with a plain start, carrying its id.
        row(f, 0).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(CPNuevoNautaActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(100, edit.getIntExtra("idNauta", 0));

        ((View) row(f, 1).getParent()).findViewById(R.id.ibDeleteCP).performClick();
        // Deleting the own account's row removes only that row from the database.
        assertTrue(db.obtenerRegistroPropia().isEmpty());
        assertEquals(1, db.obtenerRegistroNauta().size());
    }

    /**
     * With a master password stored, the FAB is hidden and a password dialog is shown. This types
     * the given text and presses OK.
     */
    private CuentasPropiasFragment lockedWith(String typed) {
        CuentasPropiasFragment f = fromDrawer();
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.fab).getVisibility());
        Dialog dialog = ReyDialogs.shown(f.getActivity().getSupportFragmentManager());
        assertNotNull(dialog);
        ((com.rey.material.widget.EditText) dialog.findViewById(R.id.etMasterPSWCP)).setText(typed);
        ReyDialogs.ok(dialog);
        return f;
    }

    @Test
    public void aMasterPasswordLocksTheList() {
        // The lock reads an encoded value from the "Master" preferences; commit writes it before
        // the activity starts.
        app.getSharedPreferences("Master", Context.MODE_PRIVATE).edit()
                .putString("MasterPassword", EncryptUtils.encode(app, "1234")).commit();

        CuentasPropiasFragment wrong = lockedWith("9999");
        // A wrong password shows the toast, keeps the FAB hidden and shows the description.
        assertEquals(app.getString(R.string.copfWrongPass), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, wrong.getView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, wrong.getView().findViewById(R.id.tvDescriptionCP).getVisibility());

        CuentasPropiasFragment right = lockedWith("1234");
        // The right password shows the FAB and lists the accounts.
        assertEquals(View.VISIBLE, right.getView().findViewById(R.id.fab).getVisibility());
        assertEquals(" Casa", row(right, 0).getText().toString());
    }
}
