/*
 * Detail screen for one connection-history entry. It shows the two strings passed in the
 * "logDetail" and "logConn" intent extras, and a heading made of a localized label and the current
 * month as two digits.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.Calendar;

public class HistoryConnectionActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        String month;
        // Calendar.MONTH counts from 0, so the value is shifted by one and padded below ten: 0
        // gives "01", 8 gives "09", 9 gives "10", 11 gives "12".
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
        TextView tvLog = findViewById(R.id.tvDetail);
        TextView tvConn = findViewById(R.id.tvConn);
        TextView tvTMonth = findViewById(R.id.tvMonthConn);

        tvLog.setText(log);
        tvConn.setText(conn);
        tvTMonth.setText(getString(R.string.historyDetail)+ " "+month);

    }
}
