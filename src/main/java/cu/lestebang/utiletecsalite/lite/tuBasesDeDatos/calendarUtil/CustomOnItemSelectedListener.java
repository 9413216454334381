/*
 * Spinner selection listener that does nothing when an item is picked and only writes a verbose
 * log line when the selection becomes empty.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.calendarUtil;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "OnItemSelectedListener";

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.v(TAG, "onNohingSelected() called.");
    }
}
