/*
 * Summarises the day's signal readings into one monthly row when its broadcast arrives. It loads
 * every stored daily reading, tracks the strongest and weakest one along with their date, network
 * type and antenna id, and computes an integer average. It inserts that summary and then deletes
 * the daily readings, so each batch of readings is summarised once; with no readings nothing is
 * written or deleted.
 */
package cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database.BDSignal;
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.database.SignalDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiverOld extends BroadcastReceiver
{
	/**
	 * Set on each onReceive before reutilizarSenal runs, because that method needs it to open
	 * BDSignal.
	 */
	private Context context;

	@Override
	public void onReceive( Context context, Intent intent )
	{
		this.context = context;
		reutilizarSenal();
	}

	private void reutilizarSenal()
	{
		Calendar calendario = Calendar.getInstance();
		Date currentDate = new Date();
		calendario.setTimeInMillis( currentDate.getTime() );
		BDSignal bdSignal = new BDSignal( context );
		ArrayList< SignalDay > registro = bdSignal.obtenerRegistroDiario();
		String fechaasumax = "";
		String redasumax = "";
		int idantenaasumax = 0;
		int valorasumax = 0;
		String fechaasumin = "";
		String redasumin = "";
		int idantenaasumin = 0;
		// The minimum starts at 100 so that any lower reading replaces it; if no reading is below
		// 100 the minimum fields keep this value and empty strings.
		int valorasumin = 100;
		int valorsumatoria = 0;
		int cantreg = 0;
		for( SignalDay signalDay : registro )
		{
			cantreg ++;
			int asu = signalDay.getAu();
			valorsumatoria = valorsumatoria + asu;
			// Strict comparisons keep the first reading of a tie. With readings 10, 20, 31 the
			// maximum is 31 and the minimum is 10.
			if( asu > valorasumax )
			{
				fechaasumax = signalDay.getFecha();
				redasumax = signalDay.getTipored();
				idantenaasumax = signalDay.getIdantena();
				valorasumax = asu;
			}
			if( asu < valorasumin )
			{
				fechaasumin = signalDay.getFecha();
				redasumin = signalDay.getTipored();
				idantenaasumin = signalDay.getIdantena();
				valorasumin = asu;
			}
		}
		if( cantreg != 0 )
		{
			// Integer division truncates: for the readings 10, 20, 31 the sum is 61 over 3 rows,
			// stored as 20.
			int average = valorsumatoria / cantreg;

			ContentValues contentValues = new ContentValues();
			contentValues.put( "fecha", new Date().getTime() );
			contentValues.put( "average", average );
			contentValues.put( "asumaximo", valorasumax );
			contentValues.put( "asuminimo", valorasumin );
			contentValues.put( "fechaasumaximo", fechaasumax );
			contentValues.put( "fechaasuminimo", fechaasumin );
			contentValues.put( "redasumax", redasumax );
			contentValues.put( "redasumin", redasumin );
			contentValues.put( "antenaidasumax", idantenaasumax );
			contentValues.put( "antenaidasumin", idantenaasumin );
			bdSignal.insertarSignalMonth( contentValues );

			// The daily rows are cleared only after the summary insert, and only when at least one
			// reading existed.
			bdSignal.eliminarSignalDay();
		}
	}

}
