package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.registroYgasto.linechart.LineCardMLogs;
import cu.lestebang.utiletecsalite.lite.util.Constants;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Esta clase representa la Tab correspondiente a las estadísticas de SMS y CALL recibidas y enviadas.
 */
public class TabEstadisticCallSMS extends Fragment implements View.OnClickListener {

    // Elementos gráficos.
    private TextView btnSelectDateStart;
    private TextView btnSelectDateEnd;

    // Información.
    private String dateStart;
    private String dateEnd;
    /**
     * Set only when an end date is confirmed after a start date has been chosen. While either one
     * is null, both cost methods read the whole log.
     */
    private Date datesStart;
    private Date datesEnd;

    private TextView statGraphSMSCall;
    private TextView tvCallRealizadas;
    private TextView tvCallRecibidas;
    private TextView tvTotalCallPagadas;
    private TextView tvSMSEnviados;
    private TextView tvGastoT;

    // Valores de las estadísticas
    private Double Ene, Feb, Mar, Abr, May, Jun, Jul, Ago, Sep, Oct, Nov, Dic;
    // Vector de valores mensuales
    private final float[][] mValues = new float[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    // Permisos del usuario.
    private final Util util = new Util();

    // Información costos.
    private double costCal = 0.0;
    /**
     * Stored in CUC. It is assigned only when the SMS cursor has rows.
     */
    private double costSms = 0.0;
    private double costTrasfer = 0.0;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_stadistic, container, false);

        // Inicializar valores para las estadísticas de call.
        inicializarValoresEnCero();

        // Identificadores para DATE de mensaje.
        btnSelectDateStart = view.findViewById(R.id.btnSelectDateStart);
        btnSelectDateEnd = view.findViewById(R.id.btnSelectDateEnd);
        btnSelectDateStart.setOnClickListener(this);
        btnSelectDateEnd.setOnClickListener(this);

        // Identificadores para estadísticas de call.
        statGraphSMSCall = view.findViewById(R.id.statGraphSMSCall);
        tvCallRealizadas = view.findViewById(R.id.tvCallRealizadas);
        tvCallRecibidas = view.findViewById(R.id.tvCallRecibidas);
        tvTotalCallPagadas = view.findViewById(R.id.tvTotalCallPagadas);
        tvSMSEnviados = view.findViewById(R.id.tvSMSEnviados);
        tvGastoT = view.findViewById(R.id.tvGastoT);
        TextView tvFullCost = view.findViewById(R.id.tvFullCost);

        // Calcular costos.
        getCostAllCallS();
        getCostAllSMSS();

        // Read here and again when a date range is chosen. The totals come from the two cost calls
        // above, which must run first.
        // costCal and costSms are already divided by 100; costTrasfer is added as it was
        // accumulated.
        tvFullCost.setText(getString(R.string.fullcostRegisterLog, String.valueOf(costCal + costSms + costTrasfer)));

        CardView mCard4 = view.findViewById(R.id.cardMCostLogs);
        LineCardMLogs mLineCardMLogs = new LineCardMLogs(mCard4, getContext(), mValues);

        mLineCardMLogs.init();

        return view;
    }

    /**
     * Poner a cero todo los campos de la estadística de mensajes.
     */
    private void inicializarValoresEnCero() {
        Ene = (double) 0;
        Feb = (double) 0;
        Mar = (double) 0;
        Abr = (double) 0;
        May = (double) 0;
        Jun = (double) 0;
        Jul = (double) 0;
        Ago = (double) 0;
        Sep = (double) 0;
        Oct = (double) 0;
        Nov = (double) 0;
        Dic = (double) 0;
    }

    /**
     * Muestra el DatePickerDialog para seleccionar la fecha inicial.
     */
    private void showTimePickerDialogStart() {
        Dialog.Builder builder = null;

        // Estilo del diálogo según el tema actual.
        boolean isLight = ThemeManager.getInstance().getCurrentTheme() == 0;
        int resId = isLight ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker;

        builder = new DatePickerDialog.Builder(resId) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                // Stored in the default date format. The end picker parses this string back.
                dateStart = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                btnSelectDateStart.setText(dateStart);

                super.onPositiveActionClicked(fragment);
            }
        };

        ((DatePickerDialog.Builder) builder)
                .positiveAction(getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Muestra el DatePickerDialog para seleccionar la fecha de cierre.
     */
    private void showTimePickerDialogEnd() {

        Dialog.Builder builder = null;

        // Estilo del diálogo según el tema actual.
        boolean isLight = ThemeManager.getInstance().getCurrentTheme() == 0;
        int resId = isLight ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker;

        builder = new DatePickerDialog.Builder(resId) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                dateEnd = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());

                // Without a start date, the chosen end is kept in dateEnd but not parsed, and its
                // label is not updated.
                if (dateStart != null) {
                    try {
                        // Parses with the same default date format used to produce the strings, so
                        // they round-trip. The parsed dates fall at the start of their day.
                        DateFormat variable = DateFormat.getDateInstance();
                        Date parsedStart = variable.parse(dateStart);
                        Date parsedEnd = variable.parse(dateEnd);

                        // The range is inclusive, so start equal to end is allowed. When start is
                        // after end, costs are not recalculated, but the end label still shows the
                        // chosen date.
                        if (parsedStart.before(parsedEnd) || parsedStart.equals(parsedEnd)) {
                            datesStart = parsedStart;
                            datesEnd = parsedEnd;

                            // Calcular los nuevos costos del rango de fechas definido.
                            inicializarValoresEnCero();
                            // The month fields are shared by both cost methods. This method only
                            // adds to them, so they must be zeroed just before. getCostAllSMSS
                            // zeroes them again after row 0 has been copied.
                            getCostAllCallS();
                            getCostAllSMSS();

                            View root = getView();
                            ((TextView) root.findViewById(R.id.tvFullCost)).setText(getString(R.string.fullcostRegisterLog, String.valueOf(costCal + costSms + costTrasfer)));
                            LineChartView chart = root.findViewById(R.id.chartMCostLogs);
                            chart.updateValues(0, mValues[0]);
                            chart.updateValues(1, mValues[0]);
                            chart.notifyDataUpdate();
                        }

                        btnSelectDateEnd.setText(dateEnd);
                    } catch (ParseException ignored) {

                    }
                }

                super.onPositiveActionClicked(fragment);
            }
        };

        ((DatePickerDialog.Builder) builder)
                .positiveAction(getResources().getString(android.R.string.ok))
                .negativeAction("Cancelar");

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Tomar el historial de llamada y a partir de este calcular el coste aproximado de las mismas que el usuario
     * ha realizado.
     */
    private void getCostAllCallS() {

        statGraphSMSCall.setText(R.string.chartLabelEstadisticaMesCallSMS);

        // Contadores para el coste de las llamadas.
        Double totalCallRecibidas = 0.0;
        Double totalCallEntrantes = 0.0;

        if (util.PermissionUEReadCallLogs(getContext())) {

            // Columnas a consultar del historial de llamadas.
            String[] callLogFields = {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
            };

            Cursor managedCursor = null;

            // Verificar que se tengan todas las fechas.
            if (datesEnd != null & datesStart != null) {

                // Convertir a String la fecha inicial.
                String timeStart = String.valueOf(datesStart.getTime());

                // Convertir a String la fecha final aumentándole un día para incluir el día completo.
                String timeEnd = String.valueOf(datesEnd.getTime() + 86400000L);

                // Returns without touching the labels or mValues row 0.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    // Sin permiso no se continúa.
                    return;
                }

                Uri callUri = CallLog.Calls.CONTENT_URI;
                String where = "date BETWEEN ? AND ?";

                // Obtener las llamadas.
                managedCursor = getActivity().getContentResolver().query(callUri, callLogFields, where, new String[]{timeStart, timeEnd}, null);
            } else {
                // Obtener las llamadas.
                managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, callLogFields, null, null, null);
            }

            // Obtener los índices de los atributos necesarios.
            int num = managedCursor.getColumnIndex(callLogFields[0]);
            int type = managedCursor.getColumnIndex(callLogFields[1]);
            int date = managedCursor.getColumnIndex(callLogFields[2]);
            int duration = managedCursor.getColumnIndex(callLogFields[3]);

            // Obtener el costo de las llamadas.
            while (managedCursor.moveToNext()) {

                String number = managedCursor.getString(num);
                String direct = managedCursor.getString(type);
                String timeS = managedCursor.getString(date);
                Date lastTime = new Date(Long.valueOf(timeS));
                String durationS = managedCursor.getString(duration);

                // Call types other than outgoing and incoming add 0 to both totals and to the
                // month buckets.
                int time = Integer.parseInt(direct);

                // Calendar que permite la manipulación de la información de la fecha.
                Calendar ultimaFechaCall = Calendar.getInstance();
                ultimaFechaCall.setTimeInMillis(lastTime.getTime());

                // Segmentación por meses.
                int mes = ultimaFechaCall.get(Calendar.MONTH) + 1;

                // Extracción de los datos de la fecha.
                int hora = ultimaFechaCall.get(Calendar.HOUR);
                int minutos = ultimaFechaCall.get(Calendar.MINUTE);
                int segundos = ultimaFechaCall.get(Calendar.SECOND);
                int amPm = ultimaFechaCall.get(Calendar.AM_PM);

                // Variables auxiliares **************
                double internacional = (double) 0;
                double nacional = (double) 0;
                // ***********************************
                switch (time) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        // Outgoing costs go to totalCallRecibidas and tvCallRealizadas. Incoming
                        // costs go to totalCallEntrantes and tvCallRecibidas.
                        if (number.length() != 0) {
                            internacional = timeCostOutgoing(Integer.parseInt(durationS), number, hora, minutos, segundos, amPm);
                            totalCallRecibidas = totalCallRecibidas + internacional;
                        }
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        if (number != null) {
                            nacional = timeCostIngoing(Integer.parseInt(durationS), number, hora, minutos, segundos, amPm);
                            totalCallEntrantes = totalCallEntrantes + nacional;
                        }
                        break;
                }

                // Durante el último año.
                if (Long.valueOf(timeS) > (Constants.MILLISCURRENTTIME - 31536000000L)) {
                    switch (mes) {
                        case 1:
                            Ene = Ene + nacional + internacional;
                            break;
                        case 2:
                            Feb = Feb + nacional + internacional;
                            break;
                        case 3:
                            Mar = Mar + nacional + internacional;
                            break;
                        case 4:
                            Abr = Abr + nacional + internacional;
                            break;
                        case 5:
                            May = May + nacional + internacional;
                            break;
                        case 6:
                            Jun = Jun + nacional + internacional;
                            break;
                        case 7:
                            Jul = Jul + nacional + internacional;
                            break;
                        case 8:
                            Ago = Ago + nacional + internacional;
                            break;
                        case 9:
                            Sep = Sep + nacional + internacional;
                            break;
                        case 10:
                            Oct = Oct + nacional + internacional;
                            break;
                        case 11:
                            Nov = Nov + nacional + internacional;
                            break;
                        case 12:
                            Dic = Dic + nacional + internacional;
                            break;
                    }
                }
            }

            // Actualizando los valores del vector de valores mensuales.
            mValues[0][0] = Float.valueOf(String.valueOf(Ene / 100.0) + "f");
            mValues[0][1] = Float.valueOf(String.valueOf(Feb / 100.0) + "f");
            mValues[0][2] = Float.valueOf(String.valueOf(Mar / 100.0) + "f");
            mValues[0][3] = Float.valueOf(String.valueOf(Abr / 100.0) + "f");
            mValues[0][4] = Float.valueOf(String.valueOf(May / 100.0) + "f");
            mValues[0][5] = Float.valueOf(String.valueOf(Jun / 100.0) + "f");
            mValues[0][6] = Float.valueOf(String.valueOf(Jul / 100.0) + "f");
            mValues[0][7] = Float.valueOf(String.valueOf(Ago / 100.0) + "f");
            mValues[0][8] = Float.valueOf(String.valueOf(Sep / 100.0) + "f");
            mValues[0][9] = Float.valueOf(String.valueOf(Oct / 100.0) + "f");
            mValues[0][10] = Float.valueOf(String.valueOf(Nov / 100.0) + "f");
            mValues[0][11] = Float.valueOf(String.valueOf(Dic / 100.0) + "f");

            Double totalCallPagadas = totalCallRecibidas + totalCallEntrantes;

            tvCallRealizadas.setText(getString(R.string.tcfr) + ":" + totalCallRecibidas / 100.0 + " CUC");
            tvCallRecibidas.setText(getString(R.string.tcfrc) + ":" + totalCallEntrantes / 100.0 + " CUC");
            tvTotalCallPagadas.setText("Total: " + totalCallPagadas / 100.0 + " CUC");

            // Total call cost in CUC, added into tvFullCost.
            costCal = totalCallPagadas / 100.0;

            // Cerrando el cursor.
            managedCursor.close();
        }
    }

    /**
     * Calcular el coste de una llamada trazada teniendo en cuenta todas las tarifas.
     *
     * @param duration       Duración de la llamada en segundos.
     * @param number         Número al que se llamó.
     * @param paramsTiempoCH HORA: HH
     * @param paramsTiempoCM MINUTO: MM
     * @param paramsTiempoCS SEGUNDO: SS
     * @param amPm           FORMATO AM o PM.
     * @return El costo de la llamada.
     */
    private Double timeCostOutgoing(int duration, String number, int paramsTiempoCH, int paramsTiempoCM, int paramsTiempoCS, int amPm) {

        // Obtener los números amigos.
        String FNum = PreferenceManager.readFriendsNums(getContext());

        // Obtener los precios.
        String FPrice = PreferenceManager.readVFriendPrice(getContext());
        double costF = (double) 0;
        double costG = (double) 20;

        // Comprobar si el número está en la lista de amigos.
        if (number.length() > 6 && FNum.contains(number.substring(number.length() - 6, number.length()))) {
            // "20" means 20 day and night, and "gratis" means 0 day and night. Any other value,
            // like a non-friend, gets 10 at night and Constants.centavos by day.
            if (FPrice.equals("20")) {
                costF = 20;
            } else if (FPrice.equals("gratis")) {
                costG = 0;
            } else {
                costF = 10;
                costG = Constants.centavos;
            }
        } else {
            costF = 10;
            costG = Constants.centavos;
        }

        // Números sin costo.
        boolean esNacional = (number.equals("103") | number.equals("104") | number.equals("105") | number.equals("106") | number.equals("107") | number.equals("118"));

        // Preparar variables necesarias.
        double costo = 0;

        double tt5Min = 0;
        double tt5PreMin = 0;

        if (number.contains("+53995") | number.contains("*99") | number.contains("*+995") | number.contains("*666") | number.contains("*123") | number.contains("*2266") | number.contains("52642266") | esNacional) {

            costo = 0;
            tt5Min = 0;
            tt5PreMin = 0;

        } else {

            // Calcular el costo según el tipo de número y el horario.
            if (number.charAt(0) == '5' | number.contains("+53") | number.contains("+535")) {

                if (((paramsTiempoCH >= 11) & (amPm == Calendar.PM)) | ((paramsTiempoCH < 7) & (amPm == Calendar.AM))) {

                    if (duration != 0) {
                        double t = costF / 60;

                        // Definir el costo.
                        costo = costo + Math.round(t * duration);
                    }

                } else {

                    if (duration != 0) {
                        double t = costG / 60;

                        // Definir el costo.
                        costo = costo + Math.round(t * duration);
                    }
                }

            } else if (number.contains("+119")) {

                tt5Min = 120;
                tt5PreMin = 60;

            } else if (number.contains("+5")) {

                if (number.length() == 11) {
                    if (((paramsTiempoCH >= 11) & (amPm == Calendar.PM)) | ((paramsTiempoCH < 7) & (amPm == Calendar.AM))) {

                        if (duration != 0) {
                            double t = costF / 60;

                            // Definir el costo.
                            costo = costo + Math.round(t * duration);
                        }

                    } else {

                        if (duration != 0) {
                            double t = costG / 60;

                            // Definir el costo.
                            costo = costo + Math.round(t * duration);
                        }
                    }

                } else {
                    tt5Min = 120;
                    tt5PreMin = 60;
                }

            } else if (number.equals("000000")) {

                tt5Min = 0;
                tt5PreMin = 0;

            } else if (number.startsWith("+") && !number.contains("+53")) {

                tt5Min = 120;
                tt5PreMin = 60;

            } else {
                if (((paramsTiempoCH >= 11) & (amPm == Calendar.PM)) | ((paramsTiempoCH < 7) & (amPm == Calendar.AM))) {

                    if (duration != 0) {
                        double t = costF / 60;

                        // Definir el costo.
                        costo = costo + Math.round(t * duration);
                    }

                } else {

                    if (duration != 0) {
                        double t = costG / 60;

                        // Definir el costo.
                        costo = costo + Math.round(t * duration);
                    }
                }
            }

            double minuto = 0;
            double segundo = 0;
            // Calcular el costo final de la llamada.
            if (duration != 0 && costo == 0) {
                // duration / 60 is integer division done before widening, so minuto is whole
                // minutes. Flat-rate example: 150 s gives 2*120 + 60 = 300, while 151 s gives
                // 2*120 + 120 = 360, since the leftover 31 s is over 30.
                minuto = duration / 60;
                segundo = duration % 60;
                costo = costo + (minuto * tt5Min) + (segundo > 30 ? tt5Min : tt5PreMin);
            }
        }
        // Retornar el costo de la llamada.
        return costo;
    }

    /**
     * Definir el costo de una llamada entrante.
     *
     * @param duration       La cantidad de segundos entregado por la base de datos de Call Logs.
     * @param number         El número sacado del log.
     * @param paramsTiempoCH HORA: HH
     * @param paramsTiempoCM MINUTO: MM
     * @param paramsTiempoCS SEGUNDO: SS
     * @param amPm           FORMATO AM o PM.
     * @return El costo de la llamada.
     */
    private Double timeCostIngoing(int duration, String number, int paramsTiempoCH, int paramsTiempoCM, int paramsTiempoCS, int amPm) {

        // Tarifa en horario normal.
        double costoXMin = (double) Constants.centavos;

        // Variable que almacena el valor final del coste de la llamada.
        double costo = (double) 0;
        double Ttar1 = (double) 0;

        // Solo números de más de tres caracteres.
        if (number.length() > 3) {
            boolean inicioDeCelAIC = number.substring(0, 2).equals("99");
            boolean finDeCelAIC = number.substring(number.length() - 2, number.length()).equals("99");

            // Número que empieza y termina en 99, o que empieza en '+' sin ser +535.
            if ((inicioDeCelAIC & finDeCelAIC) | (!number.substring(0, 4).equals("+535") && number.charAt(0) == '+')) {

                // Same night band as outgoing calls (23:00–06:59), with a night rate of 10 per
                // minute prorated by the second. For example, 60 s gives 10.
                if (((paramsTiempoCH >= 11) & (amPm == Calendar.PM)) | ((paramsTiempoCH < 7) & (amPm == Calendar.AM))) {
                    double ts = 10.0 / 60.0;
                    if (duration != 0) {
                        costo = costo + Math.round(ts * duration);
                    }
                } else {
                    if (duration != 0) {
                        double t = costoXMin / 60;
                        costo = costo + Math.round(t * duration);
                    }
                }
            }
        }

        // Calcular el costo para ese tiempo dado.
        if (duration != 0 && costo == 0) {
            double minuto = duration / 60;
            double segundo = duration % 60;
            costo = (minuto * Ttar1) + costo;
        }

        return costo;
    }

    /**
     * Calcula los costos de los mensajes enviados por el usuario y de las transferencias de saldo recibidas
     * como aviso por SMS.
     */
    @SuppressLint("SetTextI18n")
    private void getCostAllSMSS() {

        // Labels are set to 0.0 first. If permission is denied or the cursor is empty, they stay
        // at 0.0 while costSms, costTrasfer and mValues row 1 keep their previous values.
        tvSMSEnviados.setText(getString(R.string.tsmsfe) + ": 0.0 CUC");
        tvGastoT.setText(getString(R.string.tsmsftc) + ": 0.0 CUC");

        // URI del proveedor de SMS.
        Uri uriSMS = Uri.parse("content://sms");
        Double costSMS = (double) 0;
        Double costTrasferencia = (double) 0;

        // Coste por mes.
        Ene = (double) 0;
        Feb = (double) 0;
        Mar = (double) 0;
        Abr = (double) 0;
        May = (double) 0;
        Jun = (double) 0;
        Jul = (double) 0;
        Ago = (double) 0;
        Sep = (double) 0;
        Oct = (double) 0;
        Nov = (double) 0;
        Dic = (double) 0;

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            String[] reqCols = new String[]{"address", "date", "type", "body"};
            Cursor managedCursor = null;

            // Verificar que se tengan todas las fechas.
            if (datesEnd != null & datesStart != null) {

                // Convertir a String la fecha inicial.
                String timeStart = String.valueOf(datesStart.getTime());

                // Convertir a String la fecha final aumentándole un día para incluir el día completo.
                String timeEnd = String.valueOf(datesEnd.getTime() + 86400000L);

                String rango = "date  BETWEEN ? AND ?";

                managedCursor = getActivity().getContentResolver().query(uriSMS, reqCols, rango, new String[]{timeStart, timeEnd}, null);
            } else {
                managedCursor = getActivity().getContentResolver().query(uriSMS, reqCols, null, null, null);
            }

            // moveToFirst has already placed the cursor on row 0. The loop below runs getCount()
            // times and advances at the end of each pass.
            if (managedCursor != null && managedCursor.moveToFirst()) {

                for (int i = 0; i < managedCursor.getCount(); i++) {

                    // Obtener la dirección.
                    String address = managedCursor.getString(managedCursor.getColumnIndexOrThrow("address"));

                    // Obtener la fecha del mensaje.
                    String dateMillis = managedCursor.getString(managedCursor.getColumnIndexOrThrow("date"));
                    Date destmp = new Date(Long.valueOf(dateMillis));

                    // Obtener el tipo del mensaje. ENVIADO O RECIBIDO.
                    String type = (managedCursor.getString(managedCursor.getColumnIndexOrThrow("type")));

                    // Obtener el contenido del mensaje para comprobar si es una transferencia.
                    String package_ = managedCursor.getString(managedCursor.getColumnIndexOrThrow("body"));

                    // Only sent messages are priced with smsCost, and only inbox messages are
                    // checked for transfer notices. Other types add nothing.
                    switch (Integer.parseInt(type)) {
                        case Sms.MESSAGE_TYPE_SENT:

                            // Calendar que permite la manipulación de la información de la fecha.
                            Calendar ultimaFechaMensaje = Calendar.getInstance();
                            ultimaFechaMensaje.setTimeInMillis(destmp.getTime());

                            // Segmentación por meses.
                            int mes = (ultimaFechaMensaje.get(Calendar.MONTH));

                            // Calcular el costo del mensaje.
                            double costoM = smsCost(address);

                            costSMS = costSMS + costoM;

                            // Durante el último año.
                            if (Long.valueOf(dateMillis) > (Constants.MILLISCURRENTTIME - 31536000000L)) {
                                switch (mes + 1) {
                                    case 1:
                                        Ene = Ene + costoM;
                                        break;
                                    case 2:
                                        Feb = Feb + costoM;
                                        break;
                                    case 3:
                                        Mar = Mar + costoM;
                                        break;
                                    case 4:
                                        Abr = Abr + costoM;
                                        break;
                                    case 5:
                                        May = May + costoM;
                                        break;
                                    case 6:
                                        Jun = Jun + costoM;
                                        break;
                                    case 7:
                                        Jul = Jul + costoM;
                                        break;
                                    case 8:
                                        Ago = Ago + costoM;
                                        break;
                                    case 9:
                                        Sep = Sep + costoM;
                                        break;
                                    case 10:
                                        Oct = Oct + costoM;
                                        break;
                                    case 11:
                                        Nov = Nov + costoM;
                                        break;
                                    case 12:
                                        Dic = Dic + costoM;
                                        break;
                                }
                            }

                            break;
                        case Sms.MESSAGE_TYPE_INBOX:

                            if (package_ != null) {

                                // Each received body containing this exact text adds 0.20, already
                                // in CUC rather than hundredths. Three such messages give 0.60.
                                if (package_.contains("Usted ha transferido")) {
                                    double costAux = 0.20;
                                    costTrasferencia = costTrasferencia + costAux;
                                }
                            }
                            break;
                    }

                    managedCursor.moveToNext();
                }

                // Actualizando los valores del vector de valores mensuales.
                mValues[1][0] = Float.valueOf(String.valueOf(Ene / 100.0) + "f");
                mValues[1][1] = Float.valueOf(String.valueOf(Feb / 100.0) + "f");
                mValues[1][2] = Float.valueOf(String.valueOf(Mar / 100.0) + "f");
                mValues[1][3] = Float.valueOf(String.valueOf(Abr / 100.0) + "f");
                mValues[1][4] = Float.valueOf(String.valueOf(May / 100.0) + "f");
                mValues[1][5] = Float.valueOf(String.valueOf(Jun / 100.0) + "f");
                mValues[1][6] = Float.valueOf(String.valueOf(Jul / 100.0) + "f");
                mValues[1][7] = Float.valueOf(String.valueOf(Ago / 100.0) + "f");
                mValues[1][8] = Float.valueOf(String.valueOf(Sep / 100.0) + "f");
                mValues[1][9] = Float.valueOf(String.valueOf(Oct / 100.0) + "f");
                mValues[1][10] = Float.valueOf(String.valueOf(Nov / 100.0) + "f");
                mValues[1][11] = Float.valueOf(String.valueOf(Dic / 100.0) + "f");

                // Mostrando el costo de los SMS.
                costSms = costSMS / 100.0;
                tvSMSEnviados.setText(getString(R.string.tsmsfe) + ": " + costSMS / 100.0 + " CUC");

                // Mostrando el costo de las transferencias hechas.
                tvGastoT.setText(getString(R.string.tsmsftc) + ": " + String.format("%.2f", costTrasferencia) + " CUC");
                costTrasfer = costTrasferencia;
            }

            // Cerrando el cursor.
            managedCursor.close();
        }
    }

    /**
     * Definir el costo del mesaje luego del análisis de la info disponible.
     * @param address Número del mensaje tomado del cursor.
     * @return El costo en double.
     */
    private Double smsCost(String address) {

        if (address == null) {
            return (double) 0;
        }

        // Keeps only digits and dots. For example, "+53 5212-3456" becomes "5352123456", which
        // starts with '5' and has length 10, so it costs 9.
        String numero = address.replaceAll("[^\\d.]", "");

        // Comienzan las condiciones de coste.
        if (numero.equals("")) {
            return (double) 0;
        } else if (numero.equals("8888")) {
            return (double) 16;
        } else if (numero.charAt(0) == '5' && (numero.length() == 8 | numero.length() == 10)) {
            return (double) 9;
        } else if (numero.equals("2266") | numero.equals("8000") | numero.equals("4222")) {
            return (double) 0;
        } else if (numero.equals("8100")) {
            return (double) 100;
        } else {
            return (double) 60;
        }
    }

    @Override
    public void onClick(View id) {

        // Only the two date buttons are registered with this listener.
        switch (id.getId()) {
            case R.id.btnSelectDateStart:
                showTimePickerDialogStart();
                break;
            case R.id.btnSelectDateEnd:
                showTimePickerDialogEnd();
                break;
        }

    }

}
