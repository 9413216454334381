/*
 * Shows the stored phone-book database path and lets the user replace it with a file chosen in the
 * NoNonsense file picker. The path is read with PreferenceManager.readDBRuta and written with
 * saveDBRuta when the picker returns, after which showRuta refreshes the label. The picker opens
 * only when both Util storage checks pass; otherwise permissions are requested and the tap does
 * nothing more.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.BaseDeDatosConfFrag;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

/**
 * Phone-book database settings: shows the database file the search screens use and lets the user
 * pick another one. "rutaA" means no file was chosen yet.
 */
public class bdConfFragment extends Fragment {

    /**
     * Request code that links the picker launch to the check in onActivityResult.
     */
    private static final int FILE_CODE = 1001;
    private TextView tvBDRutaActual;
    private final Util u = new Util();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bd_conf, container, false);
        tvBDRutaActual = rootView.findViewById(R.id.tvBDRutaActual);
        showRuta();

        rootView.findViewById(R.id.tvBDRuta).setOnClickListener(v -> {
            if (u.PermissionUEStorageExtInit(getContext()) && u.PermissionUEStorageInt(getContext())) {
                final Intent i = new Intent(getContext(), FilePickerActivity.class);
                // Asks for a single selection with no folder creation; mode 0 picks files,
                // starting at the external storage root.
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", 0);
                i.putExtra("nononsense.intent.START_PATH", Environment
                        .getExternalStorageDirectory().getPath());
                startActivityForResult(i, FILE_CODE);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });
        return rootView;
    }

    private void showRuta() {
        String ruta = PreferenceManager.readDBRuta(getContext());
        // The stored value "rutaA" means no file was chosen, and the bdc_sin_ruta text is shown
        // instead of it.
        tvBDRutaActual.setText(ruta.equals("rutaA") ? getString(R.string.bdc_sin_ruta) : ruta);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
            // Utils.getFileForUri turns the picker's result Uri into a File, and its plain path is
            // what gets saved, not the Uri.
            PreferenceManager.saveDBRuta(getContext(), Uri.fromFile(Utils.getFileForUri(data.getData())).getPath());
            showRuta();
        }
    }
}
