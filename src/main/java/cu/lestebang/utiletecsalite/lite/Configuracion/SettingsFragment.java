/*
 * Shows the settings menu, whose six links each open one configuration screen. Every click builds
 * a new fragment and replaces the content of container_body with it under its own tag. The
 * listeners are final fields, so they already exist when onCreateView attaches them. The
 * transactions are not added to the back stack.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cu.lestebang.utiletecsalite.lite.Configuracion.AppearanceConfFrag.appeaConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.Backup.backupConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.BaseDeDatosConfFrag.bdConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.GeneralConfFrag.genConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag.notifConfFragment;
import cu.lestebang.utiletecsalite.lite.Configuracion.RegistroConfFrag.regConfFragment;
import cu.lestebang.utiletecsalite.lite.R;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The six link views found below must exist in fragment_settings, or setOnClickListener
        // fails on a null view.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        View tvGeneralSett = rootView.findViewById(R.id.tvGeneralLinkSett);
        tvGeneralSett.setOnClickListener(tvGeneralLinkSett);

        View tvAppearanceSett = rootView.findViewById(R.id.tvAppearanceLinkSett);
        tvAppearanceSett.setOnClickListener(tvAppearanceLinkSett);

        View tvBDSett = rootView.findViewById(R.id.tvBDLinkSett);
        tvBDSett.setOnClickListener(tvBDLinkSett);

        View tvNotfSett = rootView.findViewById(R.id.tvNotfLinkSett);
        tvNotfSett.setOnClickListener(tvNotfLinkSett);

        View tvRegistroSett = rootView.findViewById(R.id.tvRegistroLinkSett);
        tvRegistroSett.setOnClickListener(tvRegistroLinkSett);

        View tvBackupView = rootView.findViewById(R.id.tvBackupSett);
        tvBackupView.setOnClickListener(tvBackupSett);

        // Applies to the whole activity window, so the keyboard stays hidden by default on later
        // screens of that activity too.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return rootView;
    }

    /**
     * Field initializers run while the fragment is constructed, before onCreateView, so this
     * listener is ready when it is attached. getFragmentManager is called at click time and
     * returns the manager that holds this fragment.
     */
    private final View.OnClickListener tvGeneralLinkSett = v -> {

        Fragment newFragment = new genConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes whatever is in container_body, including this menu, and the tag lets
        // other code find the new fragment with findFragmentByTag.
        transaction.replace(R.id.container_body, newFragment, "GEN_FRAGMENT");
        // Commit the transaction
        transaction.commit();
    };

    /**
     * Same replace-and-commit pattern as the general link. A new instance is made on every click,
     * so its screen state starts fresh.
     */
    private final View.OnClickListener tvAppearanceLinkSett = v -> {
        // Create new fragment and transaction
        Fragment newFragment = new appeaConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, newFragment, "APPE_FRAGMENT");
        transaction.commit();
    };

    private final View.OnClickListener tvBDLinkSett = v -> {
        // Create new fragment and transaction
        Fragment newFragment = new bdConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Each link uses a distinct tag, so a tag lookup identifies which settings screen is
        // showing.
        transaction.replace(R.id.container_body, newFragment, "BD_FRAGMENT");
        transaction.commit();
    };

    private final View.OnClickListener tvNotfLinkSett = v -> {
        // Create new fragment and transaction
        Fragment newFragment = new notifConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.container_body, newFragment, "NOT_FRAGMENT");
        transaction.commit();
    };

    private final View.OnClickListener tvRegistroLinkSett = v -> {
        // Create new fragment and transaction
        Fragment newFragment = new regConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.container_body, newFragment, "REG_FRAGMENT");
        transaction.commit();
    };

    /**
     * Without addToBackStack, pressing back after opening the backup screen does not return to
     * this menu through the fragment stack.
     */
    private final View.OnClickListener tvBackupSett = v -> {
        // Create new fragment and transaction
        Fragment newFragment = new backupConfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.container_body, newFragment, "BACK_FRAGMENT");
        transaction.commit();
    };
}
