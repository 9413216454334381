/*
 * Reacts to a broadcast by queuing a download of the APK whose address comes in the intent's "url"
 * extra, saved as UtilEsLite.apk in the public Downloads folder, over Wi‑Fi or mobile data but not
 * while roaming. The request is enqueued only when Util.PermissionUEStorageInt returns true;
 * otherwise a long toast with R.string.noPermisStorage appears and nothing is downloaded.
 */
package cu.lestebang.utiletecsalite.lite.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.R;

public class ApkDownloadBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        // The "url" extra must be present because trim() is called on it directly; trimming strips
        // surrounding whitespace before parsing.
        Uri uri = Uri.parse(url.trim());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE )
                .setAllowedOverRoaming(false).setTitle("UtilEs Lite").
                setDescription("Actualización de UtilEs Lite")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        "UtilEsLite.apk");

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(new Util(context).PermissionUEStorageInt(context)) {
            manager.enqueue(request);
        }else{
            Toast.makeText(context, R.string.noPermisStorage, Toast.LENGTH_LONG).show();
        }
    }
}
