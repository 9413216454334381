/*
 * Receives the two button broadcasts from FullUSSDWidgetProvider and turns each into a phone call
 * that runs a balance query code. Both paths build an ACTION_CALL intent and check CALL_PHONE at
 * the moment of the tap. They then either start the call or show a short "Permiso denegado" toast.
 */
package cu.lestebang.utiletecsalite.lite.widgets2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class FullUSSDWidgetIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // These strings must match the ones set in
        // FullUSSDWidgetProvider.buildButtonPendingIntent. Any other action does nothing.
        switch (intent.getAction()) {
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO":
                consultarSaldo(context);
                break;
            case "cu.lestebang.utiletecsa.intent.action.CONSULTA_FSALDO_BONO":
                consultarSaldoBono(context);
                break;
        }
    }

    private void consultarSaldo(Context context) {

        // The stored query type selects the code. Exactly "*111" dials *222*2#, and every other
        // value dials *222#.
        String tipo = PreferenceManager.readRetrieveTypeInquireSaldo(context);
        Intent intent = new Intent(Intent.ACTION_CALL);

        if (tipo.equals("*111")) {
            intent.setData(Uri.parse("tel:" + "*222*2" + Uri.encode("#")));
        } else {
            intent.setData(Uri.parse("tel:" + "*222" + Uri.encode("#")));
        }

        // NEW_TASK is required because a receiver's context has no activity task for the call
        // screen to join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checked on each tap because the permission can change after the widget was placed. On
        // denial nothing is dialed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }

    private void consultarSaldoBono(Context context) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Unlike consultarSaldo, this code is fixed and does not depend on any stored preference.
        intent.setData(Uri.parse("tel:" + "*222*266" + Uri.encode("#")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permiso denegado", Toast.LENGTH_SHORT).show();
            return;
        } else {
            context.startActivity(intent);
        }
    }
}
