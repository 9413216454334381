/*
 * Stores the chosen language code in the default shared preferences and wraps a context so its
 * resources use that language. onAttach reads the stored code, falling back to a given default or
 * to the current default language, and hands it to setLocale, which saves it again and builds the
 * localized context. On API 24 and up a new configuration context is returned; below that the
 * existing resources are updated in place and the same context comes back.
 */
package cu.lestebang.utiletecsalite.lite.Configuracion;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language the user picked and gives each activity and the application a context whose
 * resources use it.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        // With nothing stored, the current default language is used, e.g. "es" on a Spanish
        // device. Since setLocale also changes that default, later calls fall back to the last
        // language set.
        String lang = getPersistedData(context, Locale.getDefault().getLanguage());
        return setLocale(context, lang);
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static Context setLocale(Context context, String language) {
        // Persisting here means every onAttach writes the code back, even when it came from the
        // default.
        persist(context, language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }

        return updateResourcesLegacy(context, language);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(SELECTED_LANGUAGE, language).apply();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the process-wide default, which affects formatting elsewhere
        // and the fallback onAttach(Context) reads.
        Locale.setDefault(locale);

        // Copying the configuration leaves the original context's resources untouched, so callers
        // must use the returned context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        // Here the live configuration object is changed and pushed with updateConfiguration, so
        // the given context itself is relocalized.
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
