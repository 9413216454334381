/*
 * Gathers the app's shared constant values: two groups of string keys, where many entries in the
 * first group have a counterpart in the second, plus a few numbers, a browser user-agent string
 * and one mutable flag. Every field is static, so each value is fixed when the class is
 * initialized, except initTuto, which any code can change.
 */
package cu.lestebang.utiletecsalite.lite.util;

import cu.lestebang.utiletecsalite.lite.MyApplication;

public final class Constants {
    /**
     * Holds the int literal 10.
     */
    public static final int centavosEconomica = 10;
    /**
     * Takes whatever MyApplication.centavos holds when Constants is initialized. If that field is
     * not a compile-time constant and later changes, this copy does not follow it.
     */
    public static final int centavos = MyApplication.centavos;

    /**
     * Callers see the string values, not the constant names, and several values differ from their
     * names: NOTF_TYPE holds "Notf99Type" and DATA_NOTF_TYPE holds "BarraOdialogo". All string
     * values in this class are distinct, so no two keys collide.
     */
    public static final String RUTABD = "MyC2BD";
    public static final String USSD = "USSDMoney";
    public static final String INTERNET = "USSDDATAMOBILEINTERNET";
    public static final String SMS = "USSDSMS";
    public static final String VOZ = "USSDVOZ";
    public static final String NTF = "NPlans";
    public static final String TC = "TxC";
    public static final String LOCKTRANSFER = "LOCKTRANSFER";
    public static final String NTF2 = "TxC2";
    public static final String NTFS = "TxCS";
    public static final String AMIGO = "USSDAMIGO";
    public static final String REMAINTIME = "REMAINTIME";
    public static final String NOTFPOS = "NOTFPOS2";
    public static final String FRIENDNUM = "FRIENDNUM";
    public static final String FRIENDPRICE = "FRIENDPRICE";
    public static final String BOLSA = "USSDDATAMOBILE";
    public static final String MONEYNAUTA = "MONEYNAUTA";
    public static final String NAUTA_SALDO = "NAUTA_SALDO";
    public static final String EndDateAlarm = "EndDateAlarm";
    public static final String NCP = "NCP";
    public static final String USERNauta = "USERNauta";
    public static final String PassNauta = "PassNauta";
    public static final String DATA_PREFS_NAME = "URL_DATA";
    /**
     * PREFS_NAME and DATA_PREFS_NAME have values of their own, "MyPrefsFile" and "URL_DATA", with
     * no counterpart in the other group.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String AUTOCONN = "AUTOCONN";
    public static final String CUBACELINFO = "CUBACELINFO";
    public static final String TIPO_CONSULTA_SALDO = "TipoConsultaSaldo";
    public static final String TIPO_CONSULTA_SALDO_PLAN = "TipoConsultaSaldoPlan";
    public static final String INICIO = "Inicio";
    public static final String RUTAMAP = "MyInternetMap";
    public static final String WN = "WifiNauta";
    public static final String WNDEFAULT = "WifiNautaDefault";
    public static final String URLWEL = "URLWifiELogout";
    public static final String CERTIFICADO_NAUTA = "CertificadoN";
    public static final String REPORTE = "Reporte";
    public static final String NWIFIE = "NWIFIE";
    public static final String VIEWHOME = "VIEWHOME";
    public static final String NOTFSPEEDBAR = "NOTFSPEEDBAR";
    public static final String NOTFPLANEXP = "NOTFPLANEXP";
    public static final String NOTF_TYPE = "Notf99Type";
    public static final String NOTFVOICENOTNUM = "NOTFVOICENOTNUM";
    public static final String CUBACEL_AUTO = "CUBACEL_AUTO";
    public static final String LIMIT_LOGS = "LimitLogs";
    public static final String NOTFVOICE = "NOTFVOICE";
    public static final String MIN_COST = "minCostEspecialZone";
    public static final String MASTERPCP = "Master";
    public static final String MAX_MONEY = "MaxMoneyGraphMonth";
    public static final String TPIN = "Pin";
    public static final String ADVICE = "AvisoG";
    public static final String MAIN_NOTIF_99 = "NotifAsterisco99";
    public static final String MAIN_PREFIJO_99 = "PrefijoLLamada";
    public static final String TRANSFERCOUNT = "TRANSFERCOUNT";
    public static final String TRANSFERCOUNTDATE = "TRANSFERCOUNTDATE";

    //Data
    public static final String DATA_NOTF_TYPE = "BarraOdialogo";
    /**
     * Second group. Many keys above have a counterpart here; for example, USSD is "USSDMoney" and
     * DATA_USSD is "USSDMoney_DATA". The values vary in form: some add a DATA_ prefix, some a
     * _DATA suffix, some an is, data or primer prefix, and some use a different word entirely.
     */
    public static final String DATA_NOTFPLANEXP = "DATA_NOTFPLANEXP";

    public static final String DATA_REMAINTIME = "DATA_REMAINTIME";
    public static final String DATA_LOCKTRANSFER = "DATA_LOCKTRANSFER";
    public static final String DATA_FRIENDNUM = "DATA_FRIENDNUM";
    public static final String DATA_FRIENDPRICE = "DATA_FRIENDPRICE";
    public static final String DATA_MONEYNAUTA = "DATA_MONEYNAUTA";
    public static final String DATA_TRANSFERCOUNT = "DATA_TRANSFERCOUNT";
    public static final String DATA_TRANSFERCOUNTDATE = "DATA_TRANSFERCOUNTDATE";
    public static final String DATA_LIMIT_LOGS = "dataLimitLogs";

    /**
     * These pair with MAIN_NOTIF_99 and MAIN_PREFIJO_99, and their names drop the MAIN_ part.
     */
    public static final String DATA_NOTIF_99 = "UpDown99";
    public static final String DATA_PREFIJO_99 = "Prefijo99";

    public static final String DATA_NCP = "DATA_NCP";
    public static final String DATA_NAUTA_SALDO = "DATA_NAUTA_SALDO";
    public static final String DATA_TIPO_CONSULTA_SALDO = "CodigoSaldo";
    public static final String DATA_TIPO_CONSULTA_SALDO_PLAN = "CodigoSaldoPLan";

    public static final String  DATA_EndDateA = "EndDateAlarm_DATA";
    public static final String  DATA_AUTOCONN = "DATA_AUTOCONN";
    public static final String  DATA_NTFS = "isTxCS";
    public static final String  DATA_NTF2 = "isTxC2";
    public static final String  DATA_NTF = "NPlansData";
    public static final String  DATA_MIN_COST = "minCost";
    public static final String  DATA_TC = "isTxC";
    public static final String  DATA_TPIN = "codigoTrasference";

    public static final String  DATA_MASTERPCP = "MasterPassword";

    public static final String DATA_NOTFVOICE = "DATA_NOTFVOICE";
    public static final String DATA_NOTFVOICENOTNUM = "DATA_NOTFVOICENOTNUM";
    public static final String DATA_CUBACELINFO = "DATA_CUBACELINFO";
    public static final String DATA_CUBACEL_AUTO = "DATA_CUBACEL_AUTO";
    /**
     * Pair with RUTABD and RUTAMAP, whose values "MyC2BD" and "MyInternetMap" share no form with
     * "CONTACT_2_BD" and "MYMAP".
     */
    public static final String DATA_RUTABD = "CONTACT_2_BD";
    public static final String DATA_RUTAMAP = "MYMAP";

    /**
     * Its name differs from its counterpart PassNauta, while its value extends that one as
     * "PassNauta_DATA".
     */
    public static final String DATA_PassNautaN = "PassNauta_DATA";
    public static final String DATA_USERNauta = "USERNauta_DATA";
    public static final String DATA_CERTIFICADO_NAUTA = "dataCertificadoN";
    public static final String DATA_NOTFSPEEDBAR = "DATA_NOTFSPEEDBAR";
    public static final String DATA_NOTFPOS = "DATA_NOTFPOS2";
    public static final String DATA_INTERNET = "USSDDATA_DATAMOBILEINTERNET";
    public static final String DATA_AMIGO = "USSDAMIGO_DATA";
    public static final String DATA_SMS = "USSDSMS_DATA";
    public static final String DATA_VOZ = "USSDVOZ_DATA";
    public static final String DATA_USSD = "USSDMoney_DATA";
    public static final String DATA_BOLSA = "USSDDATA_DATAMOBILE";
    public static final String DATA_VIEWHOME = "DATA_VIEWHOME";

    public static final String DATA_WN = "isWifiNauta";
    public static final String DATA_WNDEFAULT = "isWifiNautaDefault";
    public static final String DATA_REPORTE = "dataReporte";
    public static final String DATA_NWIFIE = "DATA_NWIFIE";

    public static final String DATA_MAX_MONEY = "maxMoney";
    public static final String DATA_URLWEL = "URLWifiELogout_DATA";

    public static final String DATA_ADVICE = "primerAvisoG";

    /**
     * An int compile-time constant, so its value 1 is copied into each place that uses it.
     */
    public static final int CODIGO_SOLICITUD_PERMISO = 1;
    /**
     * Pairs with INICIO above, whose value is "Inicio".
     */
    public static final String DATA_INICIO = "primerInicio";

    /**
     * Computed once at class initialization, so it holds the time Constants was first used in this
     * process, not the time when it is read.
     */
    public static final long MILLISCURRENTTIME = System.currentTimeMillis();
    /**
     * Desktop browser user-agent string kept in one place. Both parts are literals, so the whole
     * value is a compile-time constant joined before run time.
     */
    public static final String userAgent =  "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) " +
            "AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30";
    /**
     * The five factors of a 365-day year expressed in milliseconds.
     */
    private static final int DAYS_IN_YEAR = 365;
    private static final int HOURS_IN_DAY = 24;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int SECONDS_IN_MINUTE = 60;
    private static final int MILLIS_IN_SECOND = 1000;
    public static final long twoDayInMillies = 212400000L;

    /**
     * Written as a literal equal to 365 × 24 × 60 × 60 × 1000 = 31,536,000,000, the product of the
     * five private factors above.
     */
    public static final long MILLISECONDS_IN_YEAR = 31536000000L;
    /**
     * The only non-final field here. It is public and static, so one value starting at false is
     * shared and writable by any code in the process.
     */
    public static boolean initTuto = false;
}
