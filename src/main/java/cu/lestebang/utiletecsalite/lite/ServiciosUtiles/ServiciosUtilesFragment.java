/*
 * Lists fixed service entries and places a phone call when one is tapped. fill_with_data builds
 * ten DataSU items whose IDs 0–9 are also their list positions. The adapter gets two click
 * callbacks: the first sends the tapped item's ID through clickSU, which maps it to a dial string;
 * the second only acts for ID 9, dialing a separate number. Both go through call, which dials only
 * if call permission is already held and otherwise asks for CALL_PHONE, so that tap places no
 * call.
 */
package cu.lestebang.utiletecsalite.lite.ServiciosUtiles;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU.DataSU;
import cu.lestebang.utiletecsalite.lite.ServiciosUtiles.serviciosU.Recycler_View_AdapterSU;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ServiciosUtilesFragment extends Fragment {
    private final Util u = new Util();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_servicios_utiles, container, false);
        // Kept as a raw List, which is why each use in the callbacks casts back to DataSU.
        List blogSUtilList = fill_with_data();
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);

        Recycler_View_AdapterSU adapterSU = new Recycler_View_AdapterSU(blogSUtilList, getActivity().
                getApplicationContext(),
                (view, position) -> clickSU(((DataSU) blogSUtilList.get(position)).getID()),
                (view, position) -> {
                    // Only the item with ID 9 responds to this second click; for all others it
                    // does nothing.
                    if (((DataSU) blogSUtilList.get(position)).getID() == 9)
                        call("52642266");
                });
        recyclerView.setAdapter(adapterSU);
        // Uses the application context from the activity, so onCreateView expects the fragment to
        // be attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        return root;

    }

    private void clickSU(long id) {
        // The long ID is cast to int; each of IDs 0–9 has a case, and any other value dials
        // nothing.
        switch ((int) id) {

            case 0:
                call("103");
                break;
            case 1:
                call("104");
                break;
            case 2:
                call("105");
                break;
            case 3:
                call("106");
                break;
            case 4:
                call("107");
                break;
            case 5:
                call("112");
                break;
            case 6:
                call("113");
                break;
            case 7:
                call("118");
                break;
            case 8:
                call("*2266");
                break;
            case 9:
                call("*123");
                break;
        }
    }

    private List<DataSU> fill_with_data() {
        // Items are added in ID order, so position equals ID, which clickSU and the callbacks rely
        // on.
        final List<DataSU> data = new ArrayList<>();
        data.add(new DataSU(0, getString(R.string.csuantidroga), R.mipmap.ic_antidroga));
        data.add(new DataSU(1, getString(R.string.csuAmbulancia), R.mipmap.ic_ambulancia));
        data.add(new DataSU(2, getString(R.string.csuBomberos), R.mipmap.ic_bomberos));
        data.add(new DataSU(3, getString(R.string.csuPolicía), R.mipmap.ic_policia));
        data.add(new DataSU(4, getString(R.string.csuSalvamentoMaritimo), R.mipmap.ic_marina));
        data.add(new DataSU(5, getString(R.string.csuGestion), R.mipmap.ic_atencion_cliente));
        data.add(new DataSU(6, getString(R.string.csuabonados), R.mipmap.ic_atencion_cliente));
        data.add(new DataSU(7, getString(R.string.csuconsumidor), R.mipmap.ic_atencion_cliente));
        data.add(new DataSU(8, getString(R.string.csuAtencion), R.mipmap.ic_atencion_cliente));
        data.add(new DataSU(9, getString(R.string.csuBuzon), R.mipmap.ic_buzon_voz));
        return data;
    }

    private void call(String number) {
        // The permission check goes through Util with the fragment's current context.
        if (u.PermissionUECall(getContext())) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } else {
            SolicitarPermisoUECall();
        }
    }

    private void SolicitarPermisoUECall() {
        //ask for permision
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CALL_PHONE},
                1);
    }

}
