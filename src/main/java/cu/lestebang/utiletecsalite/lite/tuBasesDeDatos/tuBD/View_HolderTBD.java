/*
 * Looks up the four text views and six action buttons of one inflated row once, so that the
 * adapter's bind step can fill them and attach listeners without looking them up again.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos.tuBD;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;

public class View_HolderTBD extends RecyclerView.ViewHolder {
    /**
     * These fields are package-private, so the adapter in the same package reads them directly.
     */
    final TextView nombreTBD, telefonoTBD, direccionTBD, nacimientoTBD;
    final ImageButton ibLLamadaNormalDB, ibLLamada99BD, ibLLamadaAnonimaBD, ibEnviarSMSBD, ibSaveContactBD, ibSyncBirthBD;

    View_HolderTBD(View itemView) {
        super(itemView);
        CardView card = itemView.findViewById(R.id.cardViewTBD);
        nombreTBD = itemView.findViewById(R.id.tvNombreTBD);
        telefonoTBD = itemView.findViewById(R.id.tvTelefonoTBD);
        direccionTBD = itemView.findViewById(R.id.tvDireccionTBD);
        nacimientoTBD = itemView.findViewById(R.id.tvNacimientoTBD);
        // These button ids are the same ones the adapter's onClick switches on, so each button's
        // view id picks its action.
        ibLLamadaNormalDB = itemView.findViewById(R.id.ibLLamadaNormalDB);
        ibLLamada99BD = itemView.findViewById(R.id.ibLLamada99BD);
        ibLLamadaAnonimaBD = itemView.findViewById(R.id.ibLLamadaAnonimaBD);
        ibEnviarSMSBD = itemView.findViewById(R.id.ibEnviarSMSBD);
        ibSaveContactBD = itemView.findViewById(R.id.ibSaveContactBD);
        ibSyncBirthBD = itemView.findViewById(R.id.ibSyncBirthBD);
    }
}
