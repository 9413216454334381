/*
 * Shows the terms screen and saves the user's choice through the app's PreferenceManager.
 * Accepting stores "OK" with saveTerm; declining clears the start flag and closes both this screen
 * and MainActivity. When the stored value is already "OK", the accept and decline buttons are
 * hidden and only a close button is shown.
 */
package cu.lestebang.utiletecsalite.lite.ayudaYcontacto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

public class PoliticasActivity extends Activity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_politicas);

			final Button btnNoAcepto = (Button) findViewById(R.id.btnNoAcepto);
			final Button btnAcepto = (Button) findViewById(R.id.btnAcepto);
			final ImageButton ibCloseAP = (ImageButton) findViewById(R.id.ibCloseAP);

			if (PreferenceManager.readTerm(this).equals("OK")) {
				btnNoAcepto.setVisibility(View.GONE);
				btnAcepto.setVisibility(View.GONE);
				ibCloseAP.setVisibility(View.VISIBLE);
			}

			ibCloseAP.setOnClickListener(view -> finish());

			btnNoAcepto.setOnClickListener(view -> {

                PreferenceManager.saveInicio(getApplicationContext(), false);
                finish();
                // Declining closes MainActivity as well, using its static instance, so the app
                // does not continue past the terms.
                MainActivity.getInstance().finish();
            });
			btnAcepto.setOnClickListener(view -> {

                PreferenceManager.saveTerm(PoliticasActivity.this, "OK");
                finish();
            });

			// Stops a touch outside the window from closing the screen without a choice being
			// made.
			setFinishOnTouchOutside(false);
		} catch (Exception e) {
			e.printStackTrace();
			// If building the screen throws, the terms stay unaccepted and the screen closes,
			// so a later visit asks again.
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// Pressing Back before accepting closes MainActivity too, like declining, but it does not
		// clear the start flag; super then performs the normal back handling.
		if (!PreferenceManager.readTerm(PoliticasActivity.this).equals("OK")){
			finish();
			MainActivity.getInstance().finish();
		}

		super.onBackPressed();
	}

}
