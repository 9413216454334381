/*
 * Keeps the app's settings and cached readings as single values in Android SharedPreferences, with
 * static save and read methods and no instance state of its own. Each save/read pair opens the
 * same private preferences file by name and uses the same key, so the file name and key together
 * identify one setting. The read side supplies a fallback when the key is absent. Writes go
 * through apply(), which updates the in-memory copy at once and writes to storage in the
 * background, so a later read in the same process sees the new value. A read that runs before any
 * save gets the fallback, and fallbacks differ per setting: an empty string, "0", "-1", a string
 * resource, a storage path or a fixed token.
 */
package cu.lestebang.utiletecsalite.lite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.NonNull;

import cu.lestebang.utiletecsalite.lite.R;

/**
 * Manages the data model for shared preferences
 */

public class PreferenceManager {
    /**
     * Each constant pair gives a preferences file name and the key used inside it. Both strings
     * must stay unchanged, because altering either makes values already on the device unreachable,
     * and reads then return their fallbacks.
     */
    private static final String PREFERENCES_USP = "cu.lestebang.utiletecsa.usp";
    /**
     * The key constant is public while its file name stays private, so other code can refer to the
     * key string. Renaming it changes what is stored and read here too, with the same loss of
     * existing values.
     */
    public static final String PREFERENCES_USP_LOAD = "cu.lestebang.utiletecsa.usp.load";

    private static final String PREFERENCES_PERCENT = "cu.lestebang.utiletecsa.percent";
    public static final String PREFERENCES_PERCENT_LOAD = "cu.lestebang.utiletecsa.percent.load";

    private static final String PREFERENCES_QNAUTAD = "cu.lestebang.utiletecsa.qnautad";
    public static final String PREFERENCES_QNAUTAD_LOAD = "cu.lestebang.utiletecsa.qnautad.load";

    /**
     * Both strings here carry a trailing 2 that the other pairs lack. Readers match on the full
     * string, so this pair has to be kept exactly as written for saveLockedCall and readLockedCall
     * to meet.
     */
    private static final String PREFERENCES_LOCKCALL = "cu.lestebang.utiletecsa.lockcall2";
    private static final String PREFERENCES_LOCKCALL_LOAD = "cu.lestebang.utiletecsa.lockcall.load2";

    private static final String PREFERENCES_LOCKCALL_NUM = "cu.lestebang.utiletecsa.lockcallnum";
    private static final String PREFERENCES_LOCKCALL_NUM_LOAD= "cu.lestebang.utiletecsa.lockcallnum.load";

    private static final String PREFERENCES_EXCALL_NUM = "cu.lestebang.utiletecsa.excallnum";
    private static final String PREFERENCES_EXCALL_NUM_LOAD = "cu.lestebang.utiletecsa.excallnum.load";

    private static final String PREFERENCES_TERM = "cu.lestebang.utiletecsa.term";
    /**
     * This key puts load before term, the reverse of the order in the file name and in most other
     * keys. Only exact equality matters, so the order must not be normalized, or earlier saved
     * terms stop being found.
     */
    private static final String PREFERENCES_TERM_LOAD = "cu.lestebang.utiletecsa.load.term";

    private static final String PREFERENCES_BONO = "cu.lestebang.utiletecsa.bono";
    /**
     * Same reversed key order as the term key above. BONO and BONON are separate files, so the two
     * values never overwrite each other.
     */
    private static final String PREFERENCES_BONO_LOAD = "cu.lestebang.utiletecsa.load.bono";

    private static final String PREFERENCES_BONON = "cu.lestebang.utiletecsa.bonon";
    private static final String PREFERENCES_BONON_LOAD = "cu.lestebang.utiletecsa.load.bonon";

    /**
     * getSharedPreferences hands back a cached instance per file name within the process, so only
     * the first call for a name reads the file from storage. The result is the empty string until
     * saveUSP stores something.
     */
    public static String readUSP(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_USP,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_USP_LOAD, "");
    }

    /**
     * Passing null as saldo makes putString remove the key, so a following readUSP returns ""
     * rather than null. apply() gives no success result; the storage write finishes later.
     */
    public static void saveUSP(@NonNull Context c, String saldo) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_USP,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_USP_LOAD, saldo);
        editor.apply();
    }

    /**
     * The stored text comes back unparsed. A caller that treats it as a number must handle the ""
     * fallback, since for example Integer.parseInt("") throws NumberFormatException.
     */
    public static String readPercentN(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_PERCENT,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_PERCENT_LOAD, "");
    }

    public static void savePercentN(@NonNull Context c, String porciento) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_PERCENT,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_PERCENT_LOAD, porciento);
        editor.apply();
    }

    /**
     * The fallback here is "0" rather than empty, so a caller parsing the result as a number gets
     * zero before any save instead of a parse failure.
     */
    public static String readDateNautaQuota(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_QNAUTAD,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_QNAUTAD_LOAD, "0");
    }

    /**
     * The string is stored as given, with no format check. A later readDateNautaQuota returns
     * exactly this text.
     */
    public static void saveDateNautaQuota(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_QNAUTAD,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_QNAUTAD_LOAD, data);
        editor.apply();
    }

    /**
     * An empty result covers two cases alike: nothing was ever saved, or null was saved and the
     * key removed.
     */
    public static String readLockedCall(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_LOCKCALL,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_LOCKCALL_LOAD, "");
    }

    public static void saveLockedCall(@NonNull Context c, String lock) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_LOCKCALL,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_LOCKCALL_LOAD, lock);
        editor.apply();
    }

    /**
     * This uses a file separate from readLockedCall, so the number and the lock value can be saved
     * and cleared independently.
     */
    public static String readLockedCallNum(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_LOCKCALL_NUM,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_LOCKCALL_NUM_LOAD, "");
    }

    /**
     * The whole string is one value. Nothing here splits, trims or validates it, so any list
     * format is up to the caller.
     */
    public static void saveLockedCallNum(@NonNull Context c, String num) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_LOCKCALL_NUM,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_LOCKCALL_NUM_LOAD, num);
        editor.apply();
    }

    /**
     * The fallback is "", the same as for the lock number. Both can be read without first saving.
     */
    public static String readExCallNum(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_EXCALL_NUM,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_EXCALL_NUM_LOAD, "");
    }

    public static void saveExCallNum(@NonNull Context c, String num) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_EXCALL_NUM,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_EXCALL_NUM_LOAD, num);
        editor.apply();
    }

    public static String readTerm(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_TERM,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_TERM_LOAD, "");
    }

    /**
     * The parameter is named num but is stored as text under the reversed-order term key. readTerm
     * returns it unchanged.
     */
    public static void saveTerm(@NonNull Context c, String num) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_TERM,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_TERM_LOAD, num);
        editor.apply();
    }

    /**
     * The fallback is the homeFragCS string resource, resolved through the Context on every call.
     * Before any save the result follows the Context's current resources, such as its language,
     * while a saved value stays fixed whatever the configuration.
     */
    public static String readBono(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_BONO,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_BONO_LOAD, c.getString(R.string.homeFragCS));
    }

    public static void saveBono(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_BONO,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_BONO_LOAD, data);
        editor.apply();
    }

    /**
     * Unlike readBono, the fallback here is the literal "0", not a resource.
     */
    public static String readBonoNacional(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_BONON,
                Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_BONON_LOAD, "0");
    }

    public static void saveBonoNacional(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCES_BONON,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_BONON_LOAD, data);
        editor.apply();
    }

    /**
     * File and key names are literals, not constants. The key CodigoSaldoPLan, with its capital L,
     * has to match readPlanType character for character.
     */
    public static void savePlanType(@NonNull Context c, String usD) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TipoConsultaSaldoPlan",
                Context.MODE_PRIVATE).edit();
        editor.putString("CodigoSaldoPLan", usD);
        editor.apply();
    }

    /**
     * This returns "Bn" until savePlanType stores another value. Storing null removes the key, and
     * the fallback comes back.
     */
    public static String readPlanType(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TipoConsultaSaldoPlan",
                Context.MODE_PRIVATE);
        return prefs.getString("CodigoSaldoPLan", "Bn");
    }

    /**
     * TipoConsultaSaldo is a different file from TipoConsultaSaldoPlan, so the inquiry code and
     * the plan type never share storage.
     */
    public static void saveTypeInquireSaldo(@NonNull Context c, String code) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TipoConsultaSaldo",
                Context.MODE_PRIVATE).edit();
        editor.putString("CodigoSaldo", code);
        editor.apply();
    }

    /**
     * The fallback "*222" is returned as plain text until saveTypeInquireSaldo stores a different
     * code.
     */
    public static String readRetrieveTypeInquireSaldo(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TipoConsultaSaldo",
                Context.MODE_PRIVATE);
        return prefs.getString("CodigoSaldo", "*222");
    }

    /**
     * This shares its fallback resource with readBono but uses its own file. The two start with
     * the same text and then change independently once either is saved.
     */
    public static String readUSSDMoneyMain(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDMoney",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDMoney_DATA", c.getString(R.string.homeFragCS));
    }

    public static void saveUSSDMoneyMain(@NonNull Context c, String code) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDMoney",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDMoney_DATA", code);
        editor.apply();
    }

    /**
     * The fallback is the fixed token "MB".
     */
    public static String readUSSDMoneyBolsa(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDDATAMOBILE",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDDATA_DATAMOBILE", "MB");
    }

    /**
     * The bag text replaces any earlier value whole, and readUSSDMoneyBolsa returns it unchanged.
     */
    public static void saveUSSDMoneyBolsa(@NonNull Context c, String bag) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDDATAMOBILE",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDDATA_DATAMOBILE", bag);
        editor.apply();
    }

    /**
     * Unlike its neighbours, this setting falls back to an empty string, not to a token.
     */
    public static String readUSSDInternet(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDDATAMOBILEINTERNET",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDDATA_DATAMOBILEINTERNET", "");
    }

    public static void saveUSSDInternet(@NonNull Context c, String internet) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDDATAMOBILEINTERNET",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDDATA_DATAMOBILEINTERNET", internet);
        editor.apply();
    }

    /**
     * The fallback is the fixed token "MIN".
     */
    public static String readUSSDMoneyVoz(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDVOZ",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDVOZ_DATA", "MIN");
    }

    public static void saveUSSDMoneyVoz(@NonNull Context c, String voz) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDVOZ",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDVOZ_DATA", voz);
        editor.apply();
    }

    /**
     * The fallback is the fixed token "SMS".
     */
    public static String readUSSDMoneySMS(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDSMS",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDSMS_DATA", "SMS");
    }

    public static void saveUSSDMoneySMS(@NonNull Context c, String sms) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDSMS",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDSMS_DATA", sms);
        editor.apply();
    }

    /**
     * The fallback is the fixed token "Estado", returned until saveUSSDMoneyAmigo stores another
     * one.
     */
    public static String readUSSDMoneyAmigo(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("USSDAMIGO",
                Context.MODE_PRIVATE);
        return prefs.getString("USSDAMIGO_DATA", "Estado");
    }

    public static void saveUSSDMoneyAmigo(@NonNull Context c, String amigo) {
        SharedPreferences.Editor editor = c.getSharedPreferences("USSDAMIGO",
                Context.MODE_PRIVATE).edit();
        editor.putString("USSDAMIGO_DATA", amigo);
        editor.apply();
    }

    /**
     * A boolean flag. readAdvice yields false until something is saved, so false cannot tell
     * "never saved" from "saved false".
     */
    public static void saveAdvice(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("AvisoG",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("primerAvisoG", bol);
        editor.apply();
    }

    public static boolean readAdvice(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("AvisoG",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("primerAvisoG", false);
    }

    /**
     * The same rule holds for this flag: readInicio returns false both before any save and after
     * saving false.
     */
    public static void saveInicio(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("Inicio",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("primerInicio", bol);
        editor.apply();
    }

    public static boolean readInicio(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Inicio",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("primerInicio", false);
    }

    /**
     * The value m is stored as text, not as a number.
     */
    public static void save99Prefix(@NonNull Context c, String m) {
        SharedPreferences.Editor editor = c.getSharedPreferences("PrefijoLLamada",
                Context.MODE_PRIVATE).edit();
        editor.putString("Prefijo99", m);
        editor.apply();
    }

    /**
     * The fallback "-1" is a string. A caller can compare the result with "-1" using equals to
     * detect that nothing was saved, as long as no save stores that same text.
     */
    public static String read99Prefix(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("PrefijoLLamada",
                Context.MODE_PRIVATE);
        return prefs.getString("Prefijo99", "-1");
    }

    /**
     * NPlans, TxC2 and TxCS are three separate files, so these three notification flags are set
     * and read independently. Each one reads false by default.
     */
    public static void saveNotf(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NPlans",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("NPlansData", bol);
        editor.apply();
    }

    public static boolean readNotf(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NPlans",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("NPlansData", false);
    }

    public static void saveNotf2(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TxC2",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isTxC2", bol);
        editor.apply();
    }

    public static boolean readNotf2(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TxC2",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("isTxC2", false);
    }

    public static void saveNotfSpeed(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TxCS",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isTxCS", bol);
        editor.apply();
    }

    public static boolean readNotfSpeed(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TxCS",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("isTxCS", false);
    }

    public static void saveWifiNauta(@NonNull Context c, boolean bol) {
        SharedPreferences.Editor editor = c.getSharedPreferences("WifiNauta",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isWifiNauta", bol);
        editor.apply();
    }

    public static boolean readWifiNauta(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("WifiNauta",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("isWifiNauta", false);
    }

    /**
     * A single string holds whatever the caller packs into it. This method neither splits nor
     * checks it.
     */
    public static void saveWifiNautaUserPass(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("WifiNautaDefault",
                Context.MODE_PRIVATE).edit();
        editor.putString("isWifiNautaDefault", data);
        editor.apply();
    }

    /**
     * This returns "" when nothing was saved, or after a null save removed the key.
     */
    public static String readWifiNautaUserPass(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("WifiNautaDefault",
                Context.MODE_PRIVATE);
        return prefs.getString("isWifiNautaDefault", "");
    }

    public static void saveReport(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("Reporte",
                Context.MODE_PRIVATE).edit();
        editor.putString("dataReporte", data);
        editor.apply();
    }

    /**
     * The fallback is "1", not "", so a caller parsing it as a number gets a value before any
     * save.
     */
    public static String readReport(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Reporte",
                Context.MODE_PRIVATE);
        return prefs.getString("dataReporte", "1");
    }

    /**
     * This writes the key that both readNotf99 and readNotf992 read.
     */
    public static void savenotf99(@NonNull Context c, String dataNotf99) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NotifAsterisco99",
                Context.MODE_PRIVATE).edit();
        editor.putString("UpDown99", dataNotf99);
        editor.apply();
    }

    /**
     * This reads the same file and key as readNotf992; the two differ only in their fallback. With
     * nothing saved, this returns "ring" and the other returns "-1". After savenotf99(c, "x"),
     * both return "x".
     */
    public static String readNotf99(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NotifAsterisco99",
                Context.MODE_PRIVATE);
        return prefs.getString("UpDown99", "ring");
    }

    public static String readNotf992(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NotifAsterisco99",
                Context.MODE_PRIVATE);
        return prefs.getString("UpDown99", "-1");
    }

    /**
     * putInt stores a Java int. Reading this key with getString would throw ClassCastException,
     * because SharedPreferences keeps the stored type.
     */
    public static void saveMaxM(@NonNull Context c, int dataMax) {
        SharedPreferences.Editor editor = c.getSharedPreferences("MaxMoneyGraphMonth",
                Context.MODE_PRIVATE).edit();
        editor.putInt("maxMoney", dataMax);
        editor.apply();
    }

    /**
     * This returns 10 until saveMaxM stores a value. Any int, including zero or a negative number,
     * is stored as given.
     */
    public static int readMaxM(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("MaxMoneyGraphMonth",
                Context.MODE_PRIVATE);
        return prefs.getInt("maxMoney", 10);
    }


    public static void saveMinsCost(@NonNull Context c, int dataMax) {
        SharedPreferences.Editor editor = c.getSharedPreferences("minCostEspecialZone",
                Context.MODE_PRIVATE).edit();
        editor.putInt("minCost", dataMax);
        editor.apply();
    }

    /**
     * The fallback is 35 until saveMinsCost stores a value.
     */
    public static int readMinsCost(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("minCostEspecialZone",
                Context.MODE_PRIVATE);
        return prefs.getInt("minCost", 35);
    }

    public static void savelimitLogs(Context c, int dataMax) {
        SharedPreferences.Editor editor = c.getSharedPreferences("LimitLogs",
                Context.MODE_PRIVATE).edit();
        editor.putInt("dataLimitLogs", dataMax);
        editor.apply();
    }

    /**
     * The fallback is 10, the same number as readMaxM, but from an unrelated file.
     */
    public static int readlimitLogs(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("LimitLogs",
                Context.MODE_PRIVATE);
        return prefs.getInt("dataLimitLogs", 10);
    }

    /**
     * Notf99Type is a different file from NotifAsterisco99, so this type setting is kept apart
     * from the value written by savenotf99.
     */
    public static void saveNotType(@NonNull Context c, String type) {
        SharedPreferences.Editor editor = c.getSharedPreferences("Notf99Type",
                Context.MODE_PRIVATE).edit();
        editor.putString("BarraOdialogo", type);
        editor.apply();
    }

    /**
     * This returns "-1" until saveNotType stores something.
     */
    public static String readNotfType(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Notf99Type",
                Context.MODE_PRIVATE);
        return prefs.getString("BarraOdialogo", "-1");
    }

    /**
     * The string is stored exactly as passed. readTfPIN returns "0" when nothing was saved, so a
     * stored "0" reads the same as no saved value.
     */
    public static void saveTfPIN(@NonNull Context c, String pin) {
        SharedPreferences.Editor editor = c.getSharedPreferences("Pin",
                Context.MODE_PRIVATE).edit();
        editor.putString("codigoTrasference", pin);
        editor.apply();
    }

    public static String readTfPIN(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Pin",
                Context.MODE_PRIVATE);
        return prefs.getString("codigoTrasference", "0");
    }

    /**
     * As with the PIN, the string is stored unchanged, and readMasterPsw falls back to "0".
     */
    public static void saveMasterPsw(@NonNull Context c, String psw) {
        SharedPreferences.Editor editor = c.getSharedPreferences("Master",
                Context.MODE_PRIVATE).edit();
        editor.putString("MasterPassword", psw);
        editor.apply();
    }

    public static String readMasterPsw(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Master",
                Context.MODE_PRIVATE);
        return prefs.getString("MasterPassword", "0");
    }

    public static void saveDBRoute(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE).edit();
        editor.putString("URL_DATA", data);
        editor.apply();
    }

    /**
     * The method name differs by one word from saveDBRoute, but the two write different files and
     * keys. Only this one pairs with readDBRuta.
     */
    public static void saveDBRuta(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("MyC2BD",
                Context.MODE_PRIVATE).edit();
        editor.putString("CONTACT_2_BD", data);
        editor.apply();
    }

    /**
     * This returns "rutaA" until saveDBRuta stores another value.
     */
    public static String readDBRuta(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("MyC2BD",
                Context.MODE_PRIVATE);
        return prefs.getString("CONTACT_2_BD", "rutaA");
    }

    public static void saveMapRuta(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("MyInternetMap",
                Context.MODE_PRIVATE).edit();
        editor.putString("MYMAP", data);
        editor.apply();
    }

    /**
     * The fallback is the primary external storage directory's path, computed with
     * Environment.getExternalStorageDirectory() on every call. A stored value is returned as a
     * plain path string.
     */
    public static String readMapRuta(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("MyInternetMap",
                Context.MODE_PRIVATE);
        return prefs.getString("MYMAP", Environment.getExternalStorageDirectory().toString());
    }

    public static void savePositionNotf(@NonNull Context c, String pos) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NOTFPOS2",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_NOTFPOS2", pos);
        editor.apply();
    }

    /**
     * The fallback is "down".
     */
    public static String readPositionNotf(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NOTFPOS2",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_NOTFPOS2", "down");
    }

    /**
     * This takes a boxed Boolean, while putBoolean needs a primitive. Passing null throws
     * NullPointerException during unboxing, instead of removing the key as the string setters do.
     */
    public static void saveSpeedOnBar(@NonNull Context c, Boolean speedOnNotf) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NOTFSPEEDBAR",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NOTFSPEEDBAR", speedOnNotf);
        editor.apply();
    }

    /**
     * getBoolean returns a primitive that is boxed here, so the result is never null. It is false
     * until a value is saved.
     */
    public static Boolean readSpeedOnBar(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NOTFSPEEDBAR",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NOTFSPEEDBAR", false);
    }

    /**
     * This takes a boxed Boolean, like saveSpeedOnBar, so null must not be passed.
     */
    public static void saveVoiceNotf(@NonNull Context c, Boolean voiceNotf) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NOTFVOICE",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NOTFVOICE", voiceNotf);
        editor.apply();
    }

    public static Boolean readVoiceNotf(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NOTFVOICE",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NOTFVOICE", false);
    }

    /**
     * The same boxed-Boolean rule applies. The stored flag lives in its own file, separate from
     * the voice flag above.
     */
    public static void saveVoiceNotfNotNum(@NonNull Context c, Boolean voiceNum) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NOTFVOICENOTNUM",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NOTFVOICENOTNUM", voiceNum);
        editor.apply();
    }

    public static Boolean readVoiceNotfNotNum(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NOTFVOICENOTNUM",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NOTFVOICENOTNUM", false);
    }

    /**
     * The parameter named voiceNum is stored under the plan-expiry key. Null fails on unboxing.
     */
    public static void saveNotfExpirePlan(@NonNull Context c, Boolean voiceNum) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NOTFPLANEXP",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NOTFPLANEXP", voiceNum);
        editor.apply();
    }

    public static Boolean readNotfExpirePlan(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NOTFPLANEXP",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NOTFPLANEXP", false);
    }

    /**
     * The boxed Boolean must not be null. readLockEstatTransfer returns false until this runs.
     */
    public static void saveLockEstatTransfer(@NonNull Context c, Boolean lockT) {
        SharedPreferences.Editor editor = c.getSharedPreferences("LOCKTRANSFER",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_LOCKTRANSFER", lockT);
        editor.apply();
    }

    public static Boolean readLockEstatTransfer(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("LOCKTRANSFER",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_LOCKTRANSFER", false);
    }

    /**
     * All numbers travel as one string. Any separator between them is up to the caller, since this
     * method stores the text whole.
     */
    public static void saveFriendsNums(@NonNull Context c, String friendsNums) {
        SharedPreferences.Editor editor = c.getSharedPreferences("FRIENDNUM",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_FRIENDNUM", friendsNums);
        editor.apply();
    }

    public static String readFriendsNums(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("FRIENDNUM",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_FRIENDNUM", "");
    }

    /**
     * A saved id replaces the whole stored string, not one entry in it.
     */
    public static void saveViewHome(@NonNull Context c, String id) {
        SharedPreferences.Editor editor = c.getSharedPreferences("VIEWHOME",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_VIEWHOME", id);
        editor.apply();
    }

    /**
     * The fallback is one string made of seven tokens, each starting with cbHS, joined with no
     * separator. After a save, only the saved text remains.
     */
    public static String readViewHome(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("VIEWHOME",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_VIEWHOME", "cbHSSaldocbHSBonocbHS99cbHSAnonimacbHSRecargacbHSTransferenciacbHSPlanes");
    }

    public static void saveFriendPrice(@NonNull Context c, String pricesFriend) {
        SharedPreferences.Editor editor = c.getSharedPreferences("FRIENDPRICE",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_FRIENDPRICE", pricesFriend);
        editor.apply();
    }

    /**
     * The reader's name differs from saveFriendPrice, but both use the FRIENDPRICE file and
     * DATA_FRIENDPRICE key.
     */
    public static String readVFriendPrice(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("FRIENDPRICE",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_FRIENDPRICE", "");
    }

    /**
     * The parameter named pricesFriend is stored as the transfer count int. readTransferCount
     * returns 0 before any save.
     */
    public static void saveTransferCount(@NonNull Context c, int pricesFriend) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TRANSFERCOUNT",
                Context.MODE_PRIVATE).edit();
        editor.putInt("DATA_TRANSFERCOUNT", pricesFriend);
        editor.apply();
    }

    public static int readTransferCount(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TRANSFERCOUNT",
                Context.MODE_PRIVATE);
        return prefs.getInt("DATA_TRANSFERCOUNT", 0);
    }

    /**
     * The value is stored as text, not as a long.
     */
    public static void saveTransferCountDate(@NonNull Context c, String dCount) {
        SharedPreferences.Editor editor = c.getSharedPreferences("TRANSFERCOUNTDATE",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_TRANSFERCOUNTDATE", dCount);
        editor.apply();
    }

    public static String readTransferCountDate(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("TRANSFERCOUNTDATE",
                Context.MODE_PRIVATE);
        // The fallback is a fixed string of digits, returned as text. A caller needing a number
        // must parse it, and Long.parseLong accepts it because its 13 digits fit in a long.
        return prefs.getString("DATA_TRANSFERCOUNTDATE", "1529854026024");
    }

    /**
     * A boxed Boolean; null throws on unboxing. readAutoConnectWIFI returns false until a value is
     * saved.
     */
    public static void saveAutoConnectWIFI(@NonNull Context c, Boolean autoWIFI) {
        SharedPreferences.Editor editor = c.getSharedPreferences("AUTOCONN",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_AUTOCONN", autoWIFI);
        editor.apply();
    }

    public static Boolean readAutoConnectWIFI(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("AUTOCONN",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_AUTOCONN", false);
    }

    /**
     * The same boxed-Boolean rule applies here, with a separate file so this flag doesn't collide
     * with the others.
     */
    public static void saveWifiNotf(@NonNull Context c, Boolean voiceNum) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NWIFIE",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NWIFIE", voiceNum);
        editor.apply();
    }

    public static Boolean readWifiNotf(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NWIFIE",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NWIFIE", false);
    }

    /**
     * The boxed parameter must not be null. readCopy returns false before any save.
     */
    public static void saveCopy(@NonNull Context c, Boolean freeNumCopy) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NCP",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NCP", freeNumCopy);
        editor.apply();
    }

    public static Boolean readCopy(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NCP",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NCP", false);
    }

    public static void saveSaldoNauta(@NonNull Context c, String moneyNauta) {
        SharedPreferences.Editor editor = c.getSharedPreferences("MONEYNAUTA",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_MONEYNAUTA", moneyNauta);
        editor.apply();
    }

    /**
     * The fallback is "0", so numeric parsing of an unsaved value yields zero.
     */
    public static String readSaldoNauta(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("MONEYNAUTA",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_MONEYNAUTA", "0");
    }

    public static void saveTiempoRestante(@NonNull Context c, String timeLeft) {
        SharedPreferences.Editor editor = c.getSharedPreferences("REMAINTIME",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_REMAINTIME", timeLeft);
        editor.apply();
    }

    /**
     * The fallback "0:0:0" has three colon-separated fields. Splitting it on ':' gives three "0"
     * parts, the same shape a caller would expect from a saved value.
     */
    public static String readTiempoRestante(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("REMAINTIME",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_REMAINTIME", "0:0:0");
    }

    /**
     * This takes a primitive boolean, unlike the Boolean setters above, so a null argument can't
     * reach it.
     */
    public static void saveNautaSaldo(@NonNull Context c, boolean check) {
        SharedPreferences.Editor editor = c.getSharedPreferences("NAUTA_SALDO",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_NAUTA_SALDO", check);
        editor.apply();
    }

    public static boolean readNautaSaldo(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("NAUTA_SALDO",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_NAUTA_SALDO", false);
    }

    /**
     * This also takes a primitive boolean. The matching reader returns false until it is called.
     */
    public static void saveUpdateCubacel(@NonNull Context c, boolean check) {
        SharedPreferences.Editor editor = c.getSharedPreferences("CUBACEL_AUTO",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DATA_CUBACEL_AUTO", check);
        editor.apply();
    }

    public static boolean readUpdateCubacel(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("CUBACEL_AUTO",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("DATA_CUBACEL_AUTO", false);
    }

    public static void saveCubacelInfo(@NonNull Context c, String data) {
        SharedPreferences.Editor editor = c.getSharedPreferences("CUBACELINFO",
                Context.MODE_PRIVATE).edit();
        editor.putString("DATA_CUBACELINFO", data);
        editor.apply();
    }

    /**
     * The fallback is "", the same as after a null save removed the key.
     */
    public static String readCubacelInfo(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("CUBACELINFO",
                Context.MODE_PRIVATE);
        return prefs.getString("DATA_CUBACELINFO", "");
    }

    /**
     * Unlike every other reader, this one reads the app's default preferences file rather than a
     * named one. It returns false until true is stored under dark_theme.
     */
    public static boolean readDarkDay(Context c) {
        // The package is spelled out because inside this class the simple name PreferenceManager
        // refers to this class itself, which has no getDefaultSharedPreferences.
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("dark_theme", false);
    }
}
