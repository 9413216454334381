/*
 * Builds a settings screen that loads stored preferences into checkboxes, radio buttons and two
 * number lists, and saves most changes back through PreferenceManager; two switches start or stop
 * background services instead. Call-blocking options share one stored string of newline-terminated
 * tokens. Blocked and excepted numbers are stored as comma-joined strings that back two
 * RecyclerViews and are rewritten on each add and in onStop. Options that need the DialerReceiver
 * component go through initDialerService, which checks call and contact permissions, may open the
 * overlay settings screen, and enables the component. Two ongoing notifications, one with action
 * buttons and one with a custom layout, are posted and cancelled by fixed IDs. Picked contacts
 * come back through onActivityResult.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion.NotificacionConfFrag;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rey.material.widget.CheckBox;

import cu.lestebang.utiletecsalite.lite.MainActivity;
import cu.lestebang.utiletecsalite.lite.MainButtonReceiver;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.callIn.DialerReceiver;
import cu.lestebang.utiletecsalite.lite.speedIndicator.IndicatorServiceHelper;
import cu.lestebang.utiletecsalite.lite.util.ClipboardWatcherService;
import cu.lestebang.utiletecsalite.lite.util.GSMMonitor;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the four image buttons and the prefix and notification-type radio
 * buttons; every other view gets its own lambda in onCreateView.
 */
public class notifConfFragment extends Fragment implements View.OnClickListener {
    private static final int NOTIFY_ID = 2206;
    /**
     * Both showNotification and hideNotification use this ID, so the cancel call reaches the
     * notification that was posted.
     */
    private static final int NOTIFY_ID_UPDATE = 26062018;
    /**
     * Links the overlay settings screen opened by sobreescribirPantalla to its branch in
     * onActivityResult; it has to stay distinct from the contact picker request codes 4 and 5.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * Shared by the static Notification method and showNotification; each call replaces it with a
     * new NotificationUtils for the context in hand, so no earlier instance is reused.
     */
    private static NotificationUtils mNotificationUtils;
    /**
     * The same list objects are handed to the adapters and read by saveNums and saveNumsEx, so an
     * entry appended here needs a notifyItemInserted call before the grid shows it.
     */
    private List<String> numsBlockList;
    private List<String> numsExList;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewEx;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mAdapterEx;
    private View rootView;
    private PackageManager pm;
    private ComponentName receiver;
    /**
     * Scratch copy of the stored blocking string. Each listener reads it from preferences again
     * before editing, so tokens written by another checkbox are kept.
     */
    private String callisBlock;
    private CheckBox cbBlock99;
    private CheckBox cbBlockPrivate;
    private CheckBox cbBlockAll;
    private CheckBox cbNoAgenda;
    private EditText etBlockNumCb;
    private EditText etExecpNumCb;
    private CheckBox swReceiveCall;
    private CheckBox swNotfOutCoverage;

    private final Util util = new Util();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notif_conf, container, false);

        // receiver and pm must be set before servicioAsterisco99 runs, because that method can
        // enable the DialerReceiver component straight away.
        receiver = new ComponentName(rootView.getContext(), DialerReceiver.class);
        pm = rootView.getContext().getPackageManager();
        servicioAsterisco99();

        barraNotificacion();
        barraNotificacion2();

        RadioButton rb99Normal = rootView.findViewById(R.id.rb99Normal);
        RadioButton rb99Plus = rootView.findViewById(R.id.rb99Plus);
        RadioButton rb99Num = rootView.findViewById(R.id.rb99Num);
        // A stored value outside the four cases leaves all three buttons unchecked; "-1" shows the
        // same as "*99".
        String prefix99 = PreferenceManager.read99Prefix(getContext());
        switch (prefix99) {
            case "-1":
            case "*99":
                rb99Normal.setChecked(true);
                break;
            case "*+99":
                rb99Plus.setChecked(true);
                break;
            case "+539953":
                rb99Num.setChecked(true);
                break;
        }

        // The prefix is saved on click, not on checked change, so restoring the selection above
        // writes nothing back.
        rb99Normal.setOnClickListener(this);
        rb99Plus.setOnClickListener(this);
        rb99Num.setOnClickListener(this);

        RadioButton rbSnackNotifi = rootView.findViewById(R.id.rbSnackNotifi);
        RadioButton rbDialogNotifi = rootView.findViewById(R.id.rbDialogNotifi);

        // As with the prefix, "-1" shows as the bar option, and any other unknown value leaves
        // both buttons unchecked; saving happens in onClick.
        String notifType = PreferenceManager.readNotfType(getContext());
        switch (notifType) {
            case "-1":
            case "Barra":
                rbSnackNotifi.setChecked(true);
                break;
            case "Diálogo":
                rbDialogNotifi.setChecked(true);
                break;
        }
        rbSnackNotifi.setOnClickListener(this);
        rbDialogNotifi.setOnClickListener(this);

        cbBlock99 = rootView.findViewById(R.id.cbBlock99);
        cbBlockPrivate = rootView.findViewById(R.id.cbBlockPrivate);
        cbBlockAll = rootView.findViewById(R.id.cbBlockAll);
        cbNoAgenda = rootView.findViewById(R.id.cbNoAgenda);
        CheckBox cbFix = rootView.findViewById(R.id.cbFix);

        // Each blocking checkbox adds or removes one newline-terminated token in the single stored
        // string. Example: with "anonimas\n" stored, checking this box saves "anonimas\n{99}\n",
        // and unchecking it later removes "{99}\n", giving back "anonimas\n". If initDialerService
        // fails, the box is turned off again, which runs this listener once more with false.
        cbBlock99.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (initDialerService()) {
                    callisBlock = PreferenceManager.readLockedCall(getContext());
                    if (!callisBlock.contains("{99}")) {
                        PreferenceManager.saveLockedCall(getContext(), callisBlock + "{99}" + "\n");
                    }
                } else {
                    cbBlock99.setChecked(false);
                }
            } else {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (callisBlock.contains("{99}")) {
                    callisBlock = callisBlock.replace("{99}" + "\n", "");
                    PreferenceManager.saveLockedCall(getContext(), callisBlock);
                }
            }
        });

        // Same token scheme as cbBlock99, using "anonimas"; the contains check stops the token
        // from being written twice when the box is checked again.
        cbBlockPrivate.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (initDialerService()) {
                    callisBlock = PreferenceManager.readLockedCall(getContext());
                    if (!callisBlock.contains("anonimas")) {
                        PreferenceManager.saveLockedCall(getContext(), callisBlock + "anonimas" + "\n");
                    }
                } else {
                    cbBlockPrivate.setChecked(false);
                }
            } else {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (callisBlock.contains("anonimas")) {
                    callisBlock = callisBlock.replace("anonimas" + "\n", "");
                    PreferenceManager.saveLockedCall(getContext(), callisBlock);
                }
            }
        });

        // Same scheme with "todas". On uncheck the string is rewritten only when the token is
        // present, so a missing token leaves the stored value untouched.
        cbBlockAll.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (initDialerService()) {
                    callisBlock = PreferenceManager.readLockedCall(getContext());
                    if (!callisBlock.contains("todas")) {
                        PreferenceManager.saveLockedCall(getContext(), callisBlock + "todas" + "\n");
                    }
                } else {
                    cbBlockAll.setChecked(false);
                }
            } else { // cuando deseleccionamos la opcion
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (callisBlock.contains("todas")) {
                    callisBlock = callisBlock.replace("todas" + "\n", "");
                    PreferenceManager.saveLockedCall(getContext(), callisBlock);
                }
            }
        });

        // Here the stored string is read before initDialerService runs rather than after; the
        // result is the same, because initDialerService never writes the blocking string.
        cbNoAgenda.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (initDialerService()) {
                    if (!callisBlock.contains("noagenda")) {
                        PreferenceManager.saveLockedCall(getContext(), callisBlock + "noagenda" + "\n");
                    }
                } else {
                    cbNoAgenda.setChecked(false);
                }
            } else {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (callisBlock.contains("noagenda")) {
                    callisBlock = callisBlock.replace("noagenda" + "\n", "");
                    PreferenceManager.saveLockedCall(getContext(), callisBlock);
                }
            }
        });

        // cbFix follows the cbNoAgenda steps with its own token. It is a local variable because no
        // other method touches it.
        cbFix.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (initDialerService()) {
                    if (!callisBlock.contains("fix")) {
                        PreferenceManager.saveLockedCall(getContext(), callisBlock + "fix" + "\n");
                    }
                } else {
                    cbFix.setChecked(false);
                }
            } else {
                callisBlock = PreferenceManager.readLockedCall(getContext());
                if (callisBlock.contains("fix")) {
                    callisBlock = callisBlock.replace("fix" + "\n", "");
                    PreferenceManager.saveLockedCall(getContext(), callisBlock);
                }
            }
        });

        etBlockNumCb = rootView.findViewById(R.id.etBlockNumCb);
        ImageButton ibSaveNumberCb = rootView.findViewById(R.id.ibSaveNumberCb);
        ImageButton imbtnContactBlock = rootView.findViewById(R.id.imbtnContactBlock);
        ibSaveNumberCb.setOnClickListener(this);
        imbtnContactBlock.setOnClickListener(this);
        etExecpNumCb = rootView.findViewById(R.id.etExecpNumCb);
        ImageButton ibExeptNumberCb = rootView.findViewById(R.id.ibExeptNumberCb);
        ImageButton imbtnContactExept = rootView.findViewById(R.id.imbtnContactExept);
        ibExeptNumberCb.setOnClickListener(this);
        imbtnContactExept.setOnClickListener(this);
        // The listeners are already attached, so each setChecked(true) below runs its listener.
        // With permissions, the token is left as is and DialerReceiver is enabled; the overlay
        // screen may also open as the view is created. Without permissions, the permission request
        // is made, the box goes back off and its token is removed from the stored string.
        callisBlock = PreferenceManager.readLockedCall(getContext());

        if (callisBlock.contains("{99}")) cbBlock99.setChecked(true);
        if (callisBlock.contains("anonimas")) cbBlockPrivate.setChecked(true);
        if (callisBlock.contains("todas")) cbBlockAll.setChecked(true);
        if (callisBlock.contains("noagenda")) cbNoAgenda.setChecked(true);
        if (callisBlock.contains("fix")) cbFix.setChecked(true);

        Context context = getContext();

        /*Lista de numero filtrados*/
        RelativeLayout rl = rootView.findViewById(R.id.rlblock);
        // Two-column grid of blocked numbers; the adapter holds numsBlockList itself, so later
        // edits to the list reach it.
        mRecyclerView = rootView.findViewById(R.id.recycler_view_numblock);
        numsBlockList = new ArrayList<>();
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new NumsBlockAdapter(context, numsBlockList);
        mRecyclerView.setAdapter(mAdapter);

        // Stored as numbers each followed by a comma, as saveNums writes them. Example:
        // "5551,5552," splits into ["5551", "5552"] because split drops trailing empty strings; an
        // empty stored value skips loading.
        String lockedCallNum = PreferenceManager.readLockedCallNum(getContext());
        if (!lockedCallNum.equals("")) {
            String[] numbers = lockedCallNum.split(",");
            numsBlockList.clear();
            for (String number : numbers) {
                numsBlockList.add(numsBlockList.size(), number);
                mAdapter.notifyItemInserted(numsBlockList.size() - 1);
                mRecyclerView.scrollToPosition(numsBlockList.size());
            }
        }

        //LISTA DE NUMEROS EXCEPTUADOS
        mRecyclerViewEx = rootView.findViewById(R.id.recycler_view_numexcept);
        // The excepted numbers use the same comma format and loading steps as the blocked list,
        // kept in a separate preference that saveNumsEx writes.
        numsExList = new ArrayList<>();
        GridLayoutManager mLayoutManagerEx = new GridLayoutManager(context, 2);
        mRecyclerViewEx.setLayoutManager(mLayoutManagerEx);
        mAdapterEx = new NumsExAdapter(context, numsExList);
        mRecyclerViewEx.setAdapter(mAdapterEx);
        String exCallNum = PreferenceManager.readExCallNum(getContext());
        if (!exCallNum.equals("")) {
            String[] numbers = exCallNum.split(",");
            numsExList.clear();
            for (String number : numbers) {
                numsExList.add(numsExList.size(), number);
                mAdapterEx.notifyItemInserted(numsExList.size() - 1);
                mRecyclerViewEx.scrollToPosition(numsExList.size());
            }
        }

        //Indicador de velocidad
        final RelativeLayout rlSpeedNotification2 = rootView.findViewById(R.id.rlSpeedNotification2);
        // The speed indicator is offered only on API 23 and above; older releases just get a
        // toast. The preference is written after the service is started or stopped.
        rlSpeedNotification2.setOnClickListener(view -> {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.selectMiNum);
                // The item index picks the action, 0 to start and 1 to stop, so the order of this
                // array must match the switch below.
                String[] times = new String[]{"Activar", "Desactivar"};
                builder.setItems(times, (dialogInterface, i) -> {
                    dialogInterface.dismiss(); //Cerramos el dialogo.
                    switch (i) {
                        case 0:
                            startIndicatorService(); // metodo para mostrar servicio de velocidad activado
                            PreferenceManager.saveSpeedOnBar(getContext(), true);
                            break;
                        case 1:
                            stopIndicatorService(); // metodo para ocultar servicio de velocidad activado
                            PreferenceManager.saveSpeedOnBar(getContext(), false);
                            break;
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getContext(), R.string.androidAvaiable, Toast.LENGTH_LONG).show();
            }
        });

        final RadioButton rbNotfUp = rootView.findViewById(R.id.rbNotfUp);
        final RadioButton rbNotfCenter = rootView.findViewById(R.id.rbNotfCenter);
        final RadioButton rbNotfDown = rootView.findViewById(R.id.rbNotfDown);
        // A stored position outside the three cases leaves every button unchecked. The listeners
        // save only when isChecked is true, so moving the selection writes one value from the
        // newly checked button and ignores the one being cleared.
        String position = PreferenceManager.readPositionNotf(getContext());
        switch (position) {
            case "up":
                rbNotfUp.setChecked(true);
                rbNotfCenter.setChecked(false);
                rbNotfDown.setChecked(false);
                break;
            case "down":
                rbNotfUp.setChecked(false);
                rbNotfCenter.setChecked(false);
                rbNotfDown.setChecked(true);
                break;
            case "center":
                rbNotfUp.setChecked(false);
                rbNotfCenter.setChecked(true);
                rbNotfDown.setChecked(false);
                break;
        }
        rbNotfUp.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked)
                PreferenceManager.savePositionNotf(getContext(), "up");
        });
        rbNotfDown.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked)
                PreferenceManager.savePositionNotf(getContext(), "down");
        });
        rbNotfCenter.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked)
                PreferenceManager.savePositionNotf(getContext(), "center");
        });

        //Notificar Voz
        final CheckBox swNotfVoiceCall = rootView.findViewById(R.id.swNotfVoiceCall);
        // Restored before the listener is attached, so reading the stored flag causes no
        // permission request and no component change.
        boolean voiceNotf = PreferenceManager.readVoiceNotf(getContext());
        swNotfVoiceCall.setChecked(voiceNotf);
        swNotfVoiceCall.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // The non-short-circuit & runs both permission checks every time; both must pass.
                Boolean permission = util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext());
                if (permission) {
                    PreferenceManager.saveVoiceNotf(getContext(), true);
                    // Voice notification needs the same DialerReceiver component as incoming-call
                    // handling, so enabling it here keeps the component on. Without permission
                    // nothing is saved and the switch is turned back off.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else {
                    SolicitarPermisoSUECallRWContacts();
                    swNotfVoiceCall.setChecked(false);
                }

            } else {
                PreferenceManager.saveVoiceNotf(getContext(), false);
            }
        });

        //Notificar Voz sin número
        final CheckBox swNotfCallName = rootView.findViewById(R.id.swNotfCallName);
        // A plain stored flag with no permission check, unlike the voice notification switch
        // above.
        boolean voiceNotfNotNum = PreferenceManager.readVoiceNotfNotNum(getContext());
        swNotfCallName.setChecked(voiceNotfNotNum);
        swNotfCallName.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveVoiceNotfNotNum(getContext(), true);

            } else {
                PreferenceManager.saveVoiceNotfNotNum(getContext(), false);
            }
        });

        //Error de cobertura
        swNotfOutCoverage = rootView.findViewById(R.id.swNotfOutCoverage);
        // The starting state comes from whether GSMMonitor is running right now, not from a stored
        // flag, so the switch shows the live service state each time the view is created.
        boolean serviceCoverage = isServiceSignalRuning();
        swNotfOutCoverage.setChecked(serviceCoverage);
        // Unchecking stops the service. When location permission is missing, the box is forced
        // off, which runs this listener again with false and calls stopService too.
        swNotfOutCoverage.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            GSMMonitor gsm = new GSMMonitor();
            if (isChecked) {
                Boolean permission = util.PermissionUELocation(getContext());
                if (permission) {
                    /*on API 26 and above start a foreground service*/
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        gsm.startForegroundService(getContext());
                    } else
                        gsm.startService(getContext());
                } else {
                    SolicitarPermisoUELocation();
                    swNotfOutCoverage.setChecked(false);
                }
            } else {
                gsm.stopService(getContext());
            }
        });

        // Caducidad de plan
        final CheckBox swNotfExpirePlan = rootView.findViewById(R.id.swNotfExpirePlan);
        // This switch and the next two are plain stored flags; in this class their listeners only
        // write the new state.
        boolean expireNotf = PreferenceManager.readNotfExpirePlan(getContext());
        swNotfExpirePlan.setChecked(expireNotf);
        swNotfExpirePlan.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveNotfExpirePlan(getContext(), true);
            } else {
                PreferenceManager.saveNotfExpirePlan(getContext(), false);
            }
        });

        //AutoConectar WIFI
        final CheckBox swNotfAutoconect = rootView.findViewById(R.id.swNotfAutoconect);
        boolean autoconectWifi = PreferenceManager.readAutoConnectWIFI(getContext());
        swNotfAutoconect.setChecked(autoconectWifi);
        swNotfAutoconect.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveAutoConnectWIFI(getContext(), true);
            } else {
                PreferenceManager.saveAutoConnectWIFI(getContext(), false);
            }
        });

        // Notificaciones WiFi
        final CheckBox swNotfWifiETECSA = rootView.findViewById(R.id.swNotfWifiETECSA);
        boolean notfWifiETECSA = PreferenceManager.readWifiNotf(getContext());
        swNotfWifiETECSA.setChecked(notfWifiETECSA);
        swNotfWifiETECSA.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                PreferenceManager.saveWifiNotf(getContext(), true);
            } else {
                PreferenceManager.saveWifiNotf(getContext(), false);
            }
        });

        final CheckBox swNotfCopy = rootView.findViewById(R.id.swNotfCopy);
        // Like the coverage switch, this one shows whether ClipboardWatcherService is running
        // rather than a saved flag; toggling it starts or stops that service, with no permission
        // check first.
        boolean serviceCopyMsg = isServiceCopyRuning();
        swNotfCopy.setChecked(serviceCopyMsg);
        swNotfCopy.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // A fresh service object is made on each toggle only to call its start and stop
            // methods with the fragment's context.
            ClipboardWatcherService clipboardWatcherService = new ClipboardWatcherService();
            if (isChecked) {
                /*on API 26 and above start a foreground service*/
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    clipboardWatcherService.startForegroundService(getContext());
                } else
                    clipboardWatcherService.startService(getContext());
            } else clipboardWatcherService.stopService(getContext());
        });

        return rootView;
    }

    private void startIndicatorService() {
        IndicatorServiceHelper.startService(getContext());
    }

    private void stopIndicatorService() {
        IndicatorServiceHelper.stopService(getContext());
    }

    /**
     * Asks for coarse location and phone state together under request code 1. The coverage switch
     * has already been turned off, so the user toggles it again after granting.
     */
    private void SolicitarPermisoUELocation() {
        ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * Scans every running service and compares the fully qualified class name as a string, so
     * moving or renaming GSMMonitor makes this return false even while it runs. On API 26 and
     * above getRunningServices lists only the app's own services, which covers this check.
     */
    private boolean isServiceSignalRuning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsalite.lite.util.GSMMonitor".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isServiceSignalRuning, matched against the ClipboardWatcherService class name.
     */
    private boolean isServiceCopyRuning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsalite.lite.util.ClipboardWatcherService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceInternetRuning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cu.lestebang.utiletecsalite.lite.util.InternetService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the receive-call switch. Its state is set before the listener is attached, so
     * restoring it makes no permission request and writes no preference.
     */
    private void servicioAsterisco99() {
        swReceiveCall = rootView.findViewById(R.id.swReceiveCall);

        String op = PreferenceManager.readNotf992(getContext());
        switch (op) {
            case "1":  //Si nos dejaron checkeado es porque es porque deseamos recibir llamadas
                // With "1" stored, the component is enabled whatever the permissions are, but the
                // switch shows as on only when call and contact permissions are both granted; "0",
                // an unset value or anything else shows it off.
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Boolean permission = util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext());
                if (permission)
                    swReceiveCall.setChecked(true);
                else
                    swReceiveCall.setChecked(false);
                break;
            case "0": //Si nos dejaron sin checar es porque No queremos recibir notificaciones
                swReceiveCall.setChecked(false);
                break;
            default:
                swReceiveCall.setChecked(false);
                break;
        }

        swReceiveCall.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) { //Si tenemos chek en la opcion de recibir llamadas
                // On API 23 and above the overlay settings screen may open, but the component and
                // "1" are saved without waiting; onActivityResult turns the switch back off if
                // overlay is still refused.
                Boolean permission = util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext());
                if (permission) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        sobreescribirPantalla();
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    PreferenceManager.savenotf99(getContext(), "1"); //Activamos llamadas
                    Snackbar.make(rootView, getString(R.string.sf99a), Snackbar.LENGTH_SHORT).show();
                } else {
                    // Turning the box off after the request runs the listener again with false,
                    // which saves "0", may disable the component and shows the disabled snackbar.
                    SolicitarPermisoSUECallRWContacts();
                    swReceiveCall.setChecked(false);
                }
            } else {
                PreferenceManager.savenotf99(getContext(), "0"); //Desactivamos llamadas
                // DialerReceiver also serves the voice notification, so the component stays
                // enabled while that option is on. It is disabled only when both options are off
                // and no call-blocking option is checked.
                if (!PreferenceManager.readVoiceNotf(getContext()) && PreferenceManager.readLockedCall(getContext()).equals(""))
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); //Desactivamos el componente si Notificacion voz está apagada
                Snackbar.make(rootView, getString(R.string.sf99d), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restores the first notification switch from its stored flag before the listener is attached,
     * so opening the screen neither posts nor cancels the notification.
     */
    private void barraNotificacion() {
        boolean notf = PreferenceManager.readNotf(getContext());
        CheckBox swNotificationBar = rootView.findViewById(R.id.swNotificationBar);
        if (notf) {
            swNotificationBar.setChecked(true);
        } else swNotificationBar.setChecked(false);

        swNotificationBar.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) { //Si tenemos chek en la opcion de recibir Notificaciones de barra
                PreferenceManager.saveNotf(getContext(), true); //Guardamos como activa la preferencia
                Notification(getContext()); // Mostramos la notificación
            } else {
                PreferenceManager.saveNotf(getContext(), false); // Desactivamos la preferencia
                hideNotificationOn(); // Quitamos la notificación
            }
        });
    }

    /**
     * Static so that any Context can call it, not only this fragment. It posts ongoing
     * notification 1991, whose text sums up stored balance strings. Its three actions place a call
     * whose code depends on a stored preference, open MainActivity with action TU_LLAMAS, and open
     * APN settings. Calling it again updates the same notification in place.
     */
    public static void Notification(Context context) {//Notificación con botones.
        String ussMainInfo;
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Request codes 0 to 3 keep the four PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes an existing one's extras instead of keeping stale ones.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentAPN = (new Intent("android.settings.APN_SETTINGS"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // getDefaultDataSubscriptionId is not present on every release from API 22 on;
                // where it is missing, the NoSuchMethodError is caught and APN settings open
                // without the sub_id extra.
                intentAPN.putExtra("sub_id", SubscriptionManager.getDefaultDataSubscriptionId());
            } catch (NoSuchMethodError error) {
                error.printStackTrace();
            }
        }
        PendingIntent pAPN = PendingIntent.getActivity(context, 3, intentAPN, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentSai = (new Intent(context, MainActivity.class));
        intentSai.setAction("TU_LLAMAS");
        intentSai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent p99 = PendingIntent.getActivity(context, 1, intentSai, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentMoney = new Intent(Intent.ACTION_CALL); // intent de llamada
        // The dialled code depends on this stored value. "#" is encoded as %23 because a raw "#"
        // would begin the URI fragment and be cut from the number.
        String retr = PreferenceManager.readRetrieveTypeInquireSaldo(context);
        if (retr.equals("*111"))
            intentMoney.setData(Uri.parse("tel:*222*2" + Uri.encode("#")));
        else intentMoney.setData(Uri.parse("tel:*222" + Uri.encode("#")));
        intentMoney.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntentMoney = PendingIntent.getActivity(context, 2, intentMoney, PendingIntent.FLAG_UPDATE_CURRENT);

        //-------------------------------Info USSD
        String infoUSSD = "";
        // Builds a comma-separated summary from stored strings and skips their placeholder values.
        // Example: a main value "Saldo: 5.00 CUC" becomes ": 5.00" once "CUC" is removed, the
        // string is trimmed and "Saldo" is removed; a data value "100 MB" then adds ",D: 100 MB",
        // giving ": 5.00,D: 100 MB". When the main value is "Sin datos", the text starts with a
        // comma.
        if (!PreferenceManager.readUSSDMoneyMain(context).equals("Sin datos")) {
            infoUSSD = PreferenceManager.readUSSDMoneyMain(context).replace("CUC", "").trim().replace("Saldo", "");
        }

        if (!PreferenceManager.readBono(context).equals("Sin datos") && !PreferenceManager.readBono(context).equals("Sin bono")) {
            // A bonus containing neither "CUC" nor "$" gives an empty string, so only a bare comma
            // is appended.
            String bonoS = PreferenceManager.readBono(context).contains("CUC") || PreferenceManager.readBono(context).contains("$") ? PreferenceManager.readBono(context).replace("CUC", "").trim().replace("Bono:", "") : "";
            infoUSSD = infoUSSD + "," + bonoS;
        }
        if (!PreferenceManager.readUSSDMoneyBolsa(context).equals("MB") && !PreferenceManager.readUSSDMoneyBolsa(context).equals("- Mb"))
            infoUSSD = infoUSSD + ",D: " + PreferenceManager.readUSSDMoneyBolsa(context);
        if (!PreferenceManager.readUSSDMoneyVoz(context).equals("MIN") && !PreferenceManager.readUSSDMoneyVoz(context).equals("- MIN"))
            infoUSSD = infoUSSD + ",V: " + PreferenceManager.readUSSDMoneyVoz(context);
        if (!PreferenceManager.readUSSDMoneySMS(context).equals("SMS") && !PreferenceManager.readUSSDMoneySMS(context).equals("- SMS"))
            infoUSSD = infoUSSD + ",S: " + PreferenceManager.readUSSDMoneySMS(context);

        ussMainInfo = infoUSSD;

        // API 26 and above need a notification channel, which NotificationUtils supplies, named
        // after the app. Both branches post with ID 1991, the ID hideNotificationOn cancels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Action saldo = new Notification.Action(R.drawable.ic_attach_money_black_24dp, "Saldo", pIntentMoney);
            Notification.Action action99 = new Notification.Action(R.drawable.ic_ac_unit_black_24dp, "99", p99);
            Notification.Action apn = new Notification.Action(R.drawable.ic_swap_vert_black_24dp, "APN", pAPN);

            String CHANNEL_ID = context.getString(R.string.app_name);
            String CHANNEL_NAME = CHANNEL_ID;
            mNotificationUtils = new NotificationUtils(context);
            Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(CHANNEL_NAME, ussMainInfo)
                    .setContentIntent(pi)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .addAction(saldo)
                    .addAction(action99)
                    .addAction(apn);
            mNotificationUtils.getManager().notify(1991, nb.build());
        } else {
            // The pre-26 path uses NotificationCompat and sets the title and text itself, with the
            // same icon, actions, content intent and ongoing flag.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(ussMainInfo)
                    .addAction(R.drawable.ic_attach_money_black_24dp, "Saldo", pIntentMoney)
                    .addAction(R.drawable.ic_ac_unit_black_24dp, "99", p99)
                    .addAction(R.drawable.ic_swap_vert_black_24dp, "APN", pAPN)
                    .setContentIntent(pi)
                    .setOngoing(true);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert mNotifyMgr != null;
            mNotifyMgr.notify(1991, mBuilder.build());
        }
    }

    /**
     * The second notification switch, restored from its own flag before the listener is attached;
     * it drives the custom-layout notification with NOTIFY_ID_UPDATE.
     */
    private void barraNotificacion2() {
        boolean notf2 = PreferenceManager.readNotf2(getContext());
        CheckBox swNotificationBar2 = rootView.findViewById(R.id.swNotificationBar2);
        if (notf2) {
            swNotificationBar2.setChecked(true);
        } else swNotificationBar2.setChecked(false);

        swNotificationBar2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) { //Si tenemos chek en la opcion de recibir Notificaciones de barra
                PreferenceManager.saveNotf2(getContext(), true); //Guardamos como activa la preferencia
                showNotification(); // Mostramos la notificación
            } else {
                PreferenceManager.saveNotf2(getContext(), false); // Desactivamos la preferencia
                hideNotification(); // Quitamos la notificación
            }
        });
    }

    /**
     * Builds a notification from custom_notification_actions. Five buttons send broadcasts with
     * distinct actions to MainButtonReceiver, and btn3 opens MainActivity. Every PendingIntent
     * uses request code 0 yet they stay apart, because their intents differ in action or target
     * and PendingIntent matching compares those.
     */
    void showNotification() {//Notificación con botones.
        String packageName = getContext().getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.custom_notification_actions);

        Intent saldo = new Intent(getContext(), MainButtonReceiver.class);
        saldo.setAction("cu.lestebang.utiletecsa.intent.action.SALDO");
        PendingIntent intentSaldo = PendingIntent.getBroadcast(getContext(), 0, saldo, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn1, intentSaldo);

        Intent bono = new Intent(getContext(), MainButtonReceiver.class);
        bono.setAction("cu.lestebang.utiletecsa.intent.action.BONO");
        PendingIntent intentBono = PendingIntent.getBroadcast(getContext(), 0, bono, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn2, intentBono);

        Intent intent99 = new Intent(getContext(), MainActivity.class);
        intent99.setAction("cu.lestebang.utiletecsa.intent.action.LLAMA_F99");
        intent99.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent p99 = PendingIntent.getActivity(getContext(), 0, intent99, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn3, p99);

        Intent bolsa = new Intent(getContext(), MainButtonReceiver.class);
        bolsa.setAction("cu.lestebang.utiletecsa.intent.action.BOLSA");
        PendingIntent intentBolsa = PendingIntent.getBroadcast(getContext(), 0, bolsa, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn4, intentBolsa);

        Intent voz = new Intent(getContext(), MainButtonReceiver.class);
        voz.setAction("cu.lestebang.utiletecsa.intent.action.VOZ");
        PendingIntent intentVoz = PendingIntent.getBroadcast(getContext(), 0, voz, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn5, intentVoz);

        Intent sms = new Intent(getContext(), MainButtonReceiver.class);
        sms.setAction("cu.lestebang.utiletecsa.intent.action.SMS");
        PendingIntent intentSms = PendingIntent.getBroadcast(getContext(), 0, sms, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn6, intentSms);

        // Posting again with NOTIFY_ID_UPDATE replaces the existing notification instead of adding
        // a second one, on both branches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String CHANNEL_ID = getString(R.string.app_name);
            String CHANNEL_NAME = getString(R.string.app_name);
            mNotificationUtils = new NotificationUtils(getContext());
            Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(CHANNEL_ID, CHANNEL_NAME)
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial);
            mNotificationUtils.getManager().notify(NOTIFY_ID_UPDATE, nb.build());
        } else {
            // The pre-26 path also sets vibration defaults, auto-cancel and a timestamp, which the
            // API 26 branch does not set.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setWhen(System.currentTimeMillis())
                    .setContent(remoteViews) //setting the custom view as the contents of the notification
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.ic_utiletecsamaterial);
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.notify(NOTIFY_ID_UPDATE, builder.build()); //using the same notification id so that only one notification appears
        }
    }

    /**
     * Cancels the notification posted by Notification; both use ID 1991.
     */
    void hideNotificationOn() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1991);
    }

    /**
     * Cancels the custom-layout notification posted by showNotification.
     */
    void hideNotification() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID_UPDATE);
    }

    /**
     * Opens the overlay settings screen only while drawing over other apps is still not allowed;
     * the answer comes back to onActivityResult under OVERLAY_PERMISSION_REQ_CODE. Callers check
     * for API 23 before calling.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void sobreescribirPantalla() {
        if (!Settings.canDrawOverlays(getContext())) {
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), OVERLAY_PERMISSION_REQ_CODE);
        }
    }

    /**
     * Requests call and both contact permissions under request code 1, the same code the other
     * permission requests in this class use.
     */
    private void SolicitarPermisoSUECallRWContacts() {

        ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        }, 1);
    }

    /**
     * Handles two kinds of result here: the overlay settings screen, and the contact pickers
     * started with request codes 4 and 5.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If overlay is still refused, the receive-call switch goes off, and through its listener
        // "0" is saved.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getContext())) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    swReceiveCall.setChecked(false);
                    Toast.makeText(getContext(), "Permiso no concedido", Toast.LENGTH_LONG).show();

                }
            }
        }
        // Only request codes 4 and 5 put the picked number into a field; the data URI is queried
        // first for any OK result.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri result = data.getData();
                String phoneNumber = null;
                // getData() method will have the Content Uri of the selected contact
                //Query the content uri
                String[] columnsToRetrieve = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                // Asks only for the phone number column; the picker was limited to
                // Phone.CONTENT_TYPE, so the returned URI names a phone row.
                Cursor c = getContext().getContentResolver().query(result, columnsToRetrieve, null, null, null);
                if (c != null && c.moveToFirst()) {
                    // column index of the mobile phone number
                    int indexMobileNo = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phoneNumber = c.getString(indexMobileNo);
                    // Example: "+53 (555) 01-23" loses its leading "+53", then every character but
                    // digits and dots is dropped, leaving "5550123".
                    if (phoneNumber.startsWith("+53"))
                        phoneNumber = phoneNumber.replace("+53", "");
                    phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
                    if (requestCode == 4) {
                        etBlockNumCb.setText(phoneNumber);
                    } else if (requestCode == 5) {
                        etExecpNumCb.setText(phoneNumber);
                    }
                }
                // Java assertions are normally not enforced on Android, so a null cursor goes on
                // to close and throws NullPointerException, which the general catch below logs.
                assert c != null;
                c.close();
            } catch (IllegalArgumentException ie) {
                ie.printStackTrace();
                Log.e("IllegalArguException::", ie.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error :: ", e.toString());
            }
        }
    }

    /**
     * Routes clicks by view ID. The radio buttons save literal strings, and onCreateView maps
     * those same strings back to checked buttons, so both places have to agree.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Adding a blocked number runs initDialerService first, so it can also request
            // permissions or enable DialerReceiver; if that fails, nothing happens and the typed
            // text stays. Otherwise the number is cut down to digits and dots, appended, shown and
            // saved at once.
            case R.id.ibSaveNumberCb:
                if (initDialerService()) {
                    String num = etBlockNumCb.getText().toString();
                    if (!num.equals("")) {
                        num = num.replaceAll("[^\\d.]", "");

                        numsBlockList.add(numsBlockList.size(), num);
                        mAdapter.notifyItemInserted(numsBlockList.size() - 1);
                        mRecyclerView.scrollToPosition(numsBlockList.size());
                        etBlockNumCb.setText("");
                        saveNums();

                    } else {
                        Toast.makeText(getContext(), R.string.hfcv, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Without contact permission the picker does not open; the request is made and the
            // user must tap again.
            case R.id.imbtnContactBlock:
                if (util.PermissionUEContact(getContext())) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, 4);
                } else {
                    SolicitarPermisoUEContact();
                }
                break;

            // Same steps as adding a blocked number, applied to the exception list and saved
            // through saveNumsEx.
            case R.id.ibExeptNumberCb:
                if (initDialerService()) {
                    String num = etExecpNumCb.getText().toString();
                    if (!num.equals("")) {
                        num = num.replaceAll("[^\\d.]", "");

                        numsExList.add(numsExList.size(), num);
                        mAdapterEx.notifyItemInserted(numsExList.size() - 1);
                        mRecyclerViewEx.scrollToPosition(numsExList.size());
                        etExecpNumCb.setText("");
                        saveNumsEx();

                    } else {
                        Toast.makeText(getContext(), R.string.hfcv, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.imbtnContactExept:
                if (util.PermissionUEContact(getContext())) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, 5);
                } else {
                    SolicitarPermisoUEContact();
                }
                break;

            // The saved prefix is one of the three strings onCreateView recognises when restoring
            // the radio group.
            case R.id.rb99Normal:
                PreferenceManager.save99Prefix(getContext(), "*99");
                break;

            case R.id.rb99Plus:
                PreferenceManager.save99Prefix(getContext(), "*+99");
                break;

            case R.id.rb99Num:
                PreferenceManager.save99Prefix(getContext(), "+539953");
                break;

            case R.id.rbSnackNotifi:
                PreferenceManager.saveNotType(getContext(), "Barra");
                break;

            case R.id.rbDialogNotifi:
                PreferenceManager.saveNotType(getContext(), "Diálogo");
                break;
        }
    }

    /**
     * Saves both lists on every stop, so the stored strings match whatever the shared lists hold
     * at that moment.
     */
    @Override
    public void onStop() {
        saveNums();
        saveNumsEx();
        super.onStop();
    }

    /**
     * Puts a comma after every entry. Example: ["5551", "5552"] is saved as "5551,5552,", and an
     * empty list as an empty string, which onCreateView treats as no numbers. The one-element
     * array only holds the growing string; a NullPointerException from the save is printed and the
     * value is not stored.
     */
    private void saveNums() {
        String[] num = {""};
        for (String model : numsBlockList) {
            num[0] = num[0] + model + ",";
        }
        try {
            PreferenceManager.saveLockedCallNum(getContext(), num[0]);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same format as saveNums, written to the exception-number preference.
     */
    private void saveNumsEx() {
        String[] num = {""};
        for (String model : numsExList) {
            num[0] = num[0] + model + ",";
        }
        try {
            PreferenceManager.saveExCallNum(getContext(), num[0]);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only for READ_CONTACTS, which is all the contact picker buttons check before opening.
     */
    private void SolicitarPermisoUEContact() {
        ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);

    }

    /**
     * Shared gate for every call-blocking action and for adding numbers. It returns true only when
     * call and contact permissions are both granted; in that case it may open the overlay settings
     * screen on API 23 and above and enables DialerReceiver. Otherwise it requests the permissions
     * and returns false without changing the component state.
     */
    private boolean initDialerService() {
        Boolean permission = util.PermissionUECall(getContext()) & util.PermissionUEContact(getContext());
        if (permission) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                sobreescribirPantalla();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            return true;
        } else {
            SolicitarPermisoSUECallRWContacts();
            return false;
        }
    }
}
