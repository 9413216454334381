/*
 * Detail screen for one recharge-history entry. It shows the "logDetail" and "logConn" intent
 * extras in its own layout's views, under a heading that joins the recharge label and the current
 * month.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.Calendar;

public class HistoryRechargeActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail_recharge);

        String month;
        // Calendar.MONTH is zero-based, so index 8 (September) becomes "09" and index 10 becomes
        // "11"; only months below ten get the leading zero.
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
        TextView tvLog = findViewById(R.id.tvDetail1);
        TextView tvConn = findViewById(R.id.tvConn1);
        TextView tvTMonth = findViewById(R.id.tvMonthConn1);

        tvLog.setText(log);
        tvConn.setText(conn);
        tvTMonth.setText(getString(R.string.recNauta)+ " "+month);

    }
}
