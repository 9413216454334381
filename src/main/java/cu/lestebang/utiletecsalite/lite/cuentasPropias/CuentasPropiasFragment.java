/*
 * Lists the stored accounts of both kinds and offers a floating menu for adding new ones. When the
 * "Master" preferences hold a MasterPassword other than the default "0" or "-1", the list stays
 * unbuilt and the buttons hidden until the dialog entry matches the decoded stored value. The list
 * is rebuilt from BDCuentasPropias on resume while the main button is visible, and whenever an
 * editor activity returns RESULT_OK. Opening either editor needs the READ_PHONE_STATE permission;
 * without it, the permission is requested instead.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPNauta;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.CPPropia;
import cu.lestebang.utiletecsalite.lite.util.EncryptUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;

public class CuentasPropiasFragment extends Fragment implements View.OnClickListener {

    /**
     * Whether fab1 and fab2 are shown; animateFAB flips it on each tap of fab.
     */
    private Boolean isFabOpen = false;
    private FloatingActionButton fab,fab1,fab2;
    private Animation fab_open,fab_close,rotate_forward,rotate_backward;
    private Util util;
    private View rootView;
    /**
     * Stored master password value as read when the view is created, before any decoding.
     */
    String masterPValue;

    public CuentasPropiasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        masterPValue=getActivity().getSharedPreferences("Master",Context.MODE_PRIVATE).getString("MasterPassword","0");
        rootView = inflater.inflate(R.layout.fragment_cuentas_propias, container, false);
        util=new Util(getContext());

        fab=(FloatingActionButton) rootView.findViewById(R.id.fab);
        fab1=(FloatingActionButton) rootView.findViewById(R.id.fab1);
        fab2=(FloatingActionButton) rootView.findViewById(R.id.fab2);

        fab_open= AnimationUtils.loadAnimation(getContext(),R.anim.fab_open);
        fab_close=AnimationUtils.loadAnimation(getContext(),R.anim.fab_close);
        rotate_forward=AnimationUtils.loadAnimation(getContext(),R.anim.rotate_forward);
        rotate_backward=AnimationUtils.loadAnimation(getContext(),R.anim.rotate_backward);

        fab.setOnClickListener(this);
        fab1.setOnClickListener(this);
        fab2.setOnClickListener(this);

        if(masterPValue.equals(("0")) || masterPValue.equals("-1")){
            construirListadoCP();
        }
        else{
            dialogoMasterPsw();
            fab.setVisibility(View.INVISIBLE);
            fab1.setVisibility(View.INVISIBLE);
            fab2.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // The visibility of fab acts as the unlocked flag. It is INVISIBLE while the password
        // prompt is pending or after it was cancelled, so no list is built then. Edits started
        // from list rows use startActivity, so this rebuild is what shows their changes.
        if(fab.getVisibility()==View.VISIBLE){
            construirListadoCP();
        }
        super.onResume();
    }

    /**
     * Each row string is "id type name", with type N for CPNauta and P for CPPropia, Nauta rows
     * first. RecyclerAdapterCP splits the string back into these parts. Example: CPPropia id 7
     * named Casa becomes "7 P Casa". A new adapter is created on every call.
     */
    private void construirListadoCP(){

        BDCuentasPropias admin=new BDCuentasPropias(getContext());

        ArrayList<CPNauta> cuentasnautas=admin.obtenerRegistroNauta();
        ArrayList<CPPropia> cuentaspropias=admin.obtenerRegistroPropia();

        ArrayList<String> stringsCP=new ArrayList<>();

        for(CPNauta cuenta:cuentasnautas){
            stringsCP.add(cuenta.getId()+" N "+cuenta.getNombre());
        }

        for(CPPropia cuenta:cuentaspropias){
            stringsCP.add(cuenta.getId()+" P "+cuenta.getNombre());
        }

        RecyclerView recyclerViewCP=(RecyclerView)rootView.findViewById(R.id.recyclerviewCP);
        recyclerViewCP.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerAdapterCP adapterRV=new RecyclerAdapterCP(stringsCP);
        recyclerViewCP.setAdapter(adapterRV);

        // The empty-state description and add prompt are hidden once any account exists.
        if(!stringsCP.isEmpty()) {
            rootView.findViewById(R.id.tvDescriptionCP).setVisibility(View.GONE);
            rootView.findViewById(R.id.llAddAccount).setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fab:
                animateFAB();
                break;
            case R.id.fab1:
                // Both menu buttons start an editor with request code 1234; onActivityResult does
                // not check the code.
                if(util.PermissionUERPhoneState()){
                    Intent intent=new Intent(getContext(), CPNuevoNautaActivity.class);
                    startActivityForResult(intent,1234);
                }
                else SolicitarPermisoUERPhoneState();
                break;
            case R.id.fab2:
                if(util.PermissionUERPhoneState()){
                    Intent intent=new Intent(getContext(), CPNuevoPropiaActivity.class);
                    startActivityForResult(intent,1234);
                }
                else SolicitarPermisoUERPhoneState();
                break;
        }
    }

    private void animateFAB(){

        if(isFabOpen){
            fab.startAnimation(rotate_backward);
            fab1.startAnimation(fab_close);
            fab2.startAnimation(fab_close);
            fab1.setClickable(false);
            fab2.setClickable(false);
            isFabOpen = false;
            Log.d("FabMenu", "close");

        } else {
            fab.startAnimation(rotate_forward);
            fab1.startAnimation(fab_open);
            fab2.startAnimation(fab_open);
            fab1.setClickable(true);
            fab2.setClickable(true);
            isFabOpen = true;
            Log.d("FabMenu","open");

        }
    }

    /**
     * Request code 1 goes to the hosting activity; if getActivity() returns null, the resulting
     * NullPointerException is printed rather than thrown.
     */
    private void SolicitarPermisoUERPhoneState(){
        try{
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{"android.permission.READ_PHONE_STATE"},
                    1);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    private void dialogoMasterPsw(){
        int dialogStyle;

        // Light dialog style unless dark mode is on.
        if(!PreferenceManager.readDarkDay(getContext())) dialogStyle= R.style.SimpleDialogLight;
        else dialogStyle= R.style.SimpleDialog;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(dialogStyle) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                EditText etRemember=(EditText)fragment.getDialog().findViewById(R.id.etMasterPSWCP);

                // The password is checked only while the phone-state permission is granted and the
                // fragment is attached; otherwise the permission is requested.
                if(util.PermissionUERPhoneState() && getActivity()!=null){

                    String maspsw=getActivity().getSharedPreferences("Master",Context.MODE_PRIVATE).getString("MasterPassword","0");
                    maspsw=EncryptUtils.decode(getActivity(),maspsw);

                    // A match makes only fab visible again, leaving fab1 and fab2 invisible. A
                    // mismatch shows a toast and keeps everything hidden, and in this class only
                    // onCreateView opens the prompt again.
                    if(etRemember.getText().toString().equals(maspsw)){
                        fab.setVisibility(View.VISIBLE);
                        construirListadoCP();
                    }
                    else{
                        Toast.makeText(getContext(),getString(R.string.copfWrongPass),Toast.LENGTH_LONG).show();
                    }
                }
                else SolicitarPermisoUERPhoneState();

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Cancelling hides all three buttons, which also stops onResume from building the
                // list.
                fab.setVisibility(View.INVISIBLE);
                fab1.setVisibility(View.INVISIBLE);
                fab2.setVisibility(View.INVISIBLE);
                super.onNegativeActionClicked(fragment);
            }
        };

        builder.title(getString(R.string.cpfMP))
                .positiveAction(getString(android.R.string.ok))
                .negativeAction(getString(R.string.cancelar))
                .contentView(R.layout.custom_password_mastercp);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK, which CPNuevoPropiaActivity's finish always sets.
        if(resultCode==-1){
            construirListadoCP();
        }
    }
}
