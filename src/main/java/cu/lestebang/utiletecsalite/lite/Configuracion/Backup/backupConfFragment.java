/*
 * Turns every value found in the app's shared-preference files into tab-separated text saved
 * through FileHelper, and restores them by parsing that text back into the matching preference
 * files. Both buttons first check storage access via Util. When access is missing, the permission
 * request is sent and the action is skipped, so the user has to tap again after granting.
 * crearBackup and restaurarBackup report success as a boolean that mostrar turns into a long
 * toast.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.Backup;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cu.lestebang.utiletecsa.util.FileHelper;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.File;
import java.util.Map;

/**
 * Backup settings: writes every saved setting of the app through FileHelper (UtilEs/Backup/ on the
 * external storage), and reads them back from there. One line per value:
 * file, key, type and the encoded value, separated by tabs.
 */
public class backupConfFragment extends Fragment {

    private final Util u = new Util();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backup_conf, container, false);

        rootView.findViewById(R.id.tvBackupCrear).setOnClickListener(v -> {
            if (permisos())
                mostrar(crearBackup() ? R.string.bkc_creada : R.string.bkc_error);
        });
        rootView.findViewById(R.id.tvBackupRestaurar).setOnClickListener(v -> {
            if (permisos())
                mostrar(restaurarBackup() ? R.string.bkc_restaurada : R.string.bkc_error);
        });
        return rootView;
    }

    private boolean permisos() {
        if (u.PermissionUEStorageExtInit(getContext()))
            return true;
        // Nothing in this fragment reacts to the permission result, so after granting, the button
        // has to be pressed again.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    private void mostrar(int text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    private boolean crearBackup() {
        // Lists the raw files of the app's shared_prefs directory to learn every preference file
        // name. listFiles gives null when the directory is missing, and that case produces an
        // empty backup.
        File[] prefsFiles = new File(getContext().getApplicationInfo().dataDir, "shared_prefs").listFiles();
        StringBuilder out = new StringBuilder();
        if (prefsFiles != null) {
            for (File f : prefsFiles) {
                if (!f.getName().endsWith(".xml"))
                    continue;
                // Strips the four-character ".xml" suffix, so "settings.xml" gives "settings", the
                // name getSharedPreferences expects.
                String name = f.getName().substring(0, f.getName().length() - 4);
                for (Map.Entry<String, ?> e : getContext().getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                    Object value = e.getValue();
                    // Only the five scalar types get a code. Other values, such as string sets,
                    // get null and are left out of the backup.
                    String type = value instanceof String ? "S" : value instanceof Boolean ? "B"
                            : value instanceof Integer ? "I" : value instanceof Long ? "L"
                            : value instanceof Float ? "F" : null;
                    if (type != null)
                        out.append(name + "\t" + e.getKey() + "\t" + type + "\t" + Uri.encode(String.valueOf(value)) + "\n");
                }
            }
        }
        return FileHelper.saveToFile(out.toString());
    }

    private boolean restaurarBackup() {
        // A null read counts as failure. An empty file still returns true, with nothing restored.
        String text = FileHelper.ReadFile(getContext());
        if (text == null)
            return false;
        for (String line : text.split("\\R")) {
            // Limit -1 keeps trailing empty fields, so an empty string value still gives four
            // parts. Lines with another count, such as a final blank line, are skipped.
            String[] p = line.split("\t", -1);
            if (p.length != 4)
                continue;
            SharedPreferences.Editor editor = getContext().getSharedPreferences(p[0], Context.MODE_PRIVATE).edit();
            String value = Uri.decode(p[3]);
            // An unknown type code matches no case, and the following apply then commits an empty
            // edit.
            switch (p[2]) {
                case "S": editor.putString(p[1], value); break;
                case "B": editor.putBoolean(p[1], Boolean.parseBoolean(value)); break;
                case "I": editor.putInt(p[1], Integer.parseInt(value)); break;
                case "L": editor.putLong(p[1], Long.parseLong(value)); break;
                case "F": editor.putFloat(p[1], Float.parseFloat(value)); break;
            }
            // Each line gets its own editor and apply, so values are written one at a time rather
            // than in one batch per file.
            editor.apply();
        }
        return true;
    }
}
