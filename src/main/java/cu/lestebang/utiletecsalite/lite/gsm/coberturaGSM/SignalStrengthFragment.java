/*
 * Shows the current GSM signal strength in ASU on a segmented bar, the network class and serving
 * cell id, and a list of neighbouring cells. onCreateView first builds the bar and creates the
 * TelephonyManager and PhoneStateListener, then checks location permission and, if it is granted,
 * registers the listener for signal-strength changes. Each signal change moves the bar and
 * rebuilds the neighbour text; onDestroyView unregisters the listener.
 */
package cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Connectivity;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.List;

import mobi.gspd.segmentedbarview.Segment;
import mobi.gspd.segmentedbarview.SegmentedBarView;

public class SignalStrengthFragment extends Fragment {

    private SegmentedBarView barView;

    private TelephonyManager telephonyManager;

    private PhoneStateListener listener;

    private TextView networkClass;
    private TextView tvNearRadioBase;
    private Connectivity connectivity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal_strength, container, false);
        barView = view.findViewById(R.id.bar_view);
        networkClass = view.findViewById(R.id.tvTipoRedM);
        tvNearRadioBase = view.findViewById(R.id.tvNearRadioBase);
        connectivity = new Connectivity();
        // Must run before obtenerTipoSenal, because it sets telephonyManager and listener, which
        // that method uses.
        inicializarSegmentoFuerzaSenal();
        obtenerTipoSenal();

        TextView tvtmmsnd = view.findViewById(R.id.tvTMMSND);
        tvtmmsnd.setText(Html.fromHtml(getString(R.string.red2gSpeeds)));

        TextView tving = view.findViewById(R.id.tv3GBandsDesc);
        tving.setText(Html.fromHtml(getString(R.string.red3gSpeeds)));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops callbacks once the view is gone, so the listener does not write to discarded
        // TextViews; the null checks cover the case where setup never finished.
        if (telephonyManager != null && listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroyView();
    }

    private void inicializarSegmentoFuerzaSenal() {
        // Create list of segments
        List<Segment> segments = new ArrayList<>();
        // Four adjacent ASU ranges, each with a label and color; a reading is shown in the segment
        // whose range contains it.
        segments.add(new Segment(0.0f, 6.5f, getString(R.string.ssfssp), Color.parseColor("#e00032")));
        segments.add(new Segment(6.6f, 14.0f, getString(R.string.ssfssa), Color.parseColor("#c51162")));
        segments.add(new Segment(14.1f, 21.5f, getString(R.string.ssfssb), Color.parseColor("#aa00ff")));
        segments.add(new Segment(21.6f, 56.5f, getString(R.string.ssfsse), Color.parseColor("#6200ea")));

// Set segments
        barView.setSegments(segments);

// Set unit
        barView.setUnit("ASU");

// Set show description text
        barView.setShowDescriptionText(true);

        barView.setSideStyle(0);

        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        listener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // Android reports this value in ASU from 0 to 31, with 99 meaning unknown.
                int asu = signalStrength.getGsmSignalStrength();
                barView.setValue((float) asu);

                // Neighbour text is rebuilt from scratch on every change; a null list leaves the
                // previous text on screen.
                List<NeighboringCellInfo> neighCellList = telephonyManager.getNeighboringCellInfo();
                StringBuilder str = new StringBuilder();
                if (neighCellList != null) {
                    for (NeighboringCellInfo neighboringCellInfo : neighCellList) {
                        int cella_id = neighboringCellInfo.getCid();
                        int red = neighboringCellInfo.getNetworkType();
                        int Cur_rssi = neighboringCellInfo.getRssi();
                        // Converts ASU to dBm: an ASU of 10 gives -113 + 20 = -93 dBm.
                        int db = -113 + 2 * Cur_rssi;

                        str.append("\nCelda: ").append(cella_id).append(" Red: ").append(connectivity.getNetworkTypeConverted(red)).
                                append(" ASU: ").append(Cur_rssi)
                                .append(" dBm: ").append(String.valueOf(db));
                    }

                    // getString needs the fragment attached; any exception is printed and the text
                    // left as it was.
                    try {
                        tvNearRadioBase.setText(getString(R.string.strradioNearConnBase, str.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        };
    }

    private void obtenerTipoSenal() {
        networkClass.setText(connectivity.getNetworkClass(getContext()));

        Util util = new Util(getContext());
        // The serving cell id and the listener both depend on this permission; without it the
        // permission request is sent and no signal updates arrive during this view's life.
        if (util.PermissionUELocation(getContext())) {
            GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            if (cellLocation != null) {
                networkClass.setText(networkClass.getText() + " " + "Celda: " + cellLocation.getCid());
            }

            // Callbacks start only here, after the bar and listener exist.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        } else {
            SolicitarPermisoUELocation();
        }

    }

    private void SolicitarPermisoUELocation() {
        // Request code 1 is what a permission result callback would receive.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
    }
}
