/*
 * Detail screen for one transfer-history entry. It reads the "logDetail" and "logConn" extras into
 * this layout's suffixed views, and heads them with the transfer label and the current month
 * number.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.Calendar;

public class HistoryTransferActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail_transfer);

        String month;
        // The zero-based month is raised by one; a result below ten is prefixed with "0", so March
        // (index 2) shows "03" and December (index 11) shows "12".
        int mes = Calendar.getInstance().get(Calendar.MONTH);
        if(mes<9){
            mes = mes+1;
            month = "0"+String.valueOf(mes);
        }
        else{
            mes = mes+1;
            month = String.valueOf(mes);
        }

        String log = getIntent().getStringExtra("logDetail");
        String conn = getIntent().getStringExtra("logConn");
        TextView tvLog = findViewById(R.id.tvDetail2);
        TextView tvConn = findViewById(R.id.tvConn2);
        TextView tvTMonth = findViewById(R.id.tvMonthConn2);

        tvLog.setText(log);
        tvConn.setText(conn);
        tvTMonth.setText(getString(R.string.transferNauta)+ " "+month);

    }
}
