/*
 * Applies the user's saved night mode and colour theme to activities that extend it. onCreate
 * reads both from the default shared preferences. onResume recreates the activity when the stored
 * theme name no longer matches the one applied. The two fields carry the applied theme name and
 * the preferences from onCreate to onResume.
 */
package cu.lestebang.utiletecsalite.lite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

public class BaseActivity extends AppCompatActivity {

    /**
     * Theme name applied in onCreate; onResume compares it with the current stored value.
     */
    private String currentTheme;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays -1 when the stored name matches no case, which then falls to the default Lilac
        // style in the second switch.
        int themeId = -1;
        sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // A false or absent "dark_theme" gives day mode; the delegate sets the mode for this
        // activity only, not app-wide.
        if(sharedPref.getBoolean("dark_theme", false)){
            //noinspection ResourceType
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            //noinspection ResourceType
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Maps the stored name to an index and then to a style. For example, "Teal" gives 7 and
        // then Theme_App_Teal. Matching is case-sensitive, so "teal" gives -1 and ends up as
        // Lilac.
        currentTheme = sharedPref.getString("current_theme", "Lilac");
        switch (currentTheme){
            case "Lilac":
                themeId = 0;
                break;
            case "Mint":
                themeId = 1;
                break;
            case "Red":
                themeId = 2;
                break;
            case "Pink":
                themeId = 3;
                break;
            case "DeepPurple":
                themeId = 4;
                break;
            case "Blue":
                themeId = 5;
                break;
            case "Cyan":
                themeId = 6;
                break;
            case "Teal":
                themeId = 7;
                break;
            case "Amber":
                themeId = 8;
                break;
            case "DeepOrange":
                themeId = 9;
                break;
            case "Brown":
                themeId = 10;
                break;
            case "BlueGrey":
                themeId = 11;
                break;
        }
        switch (themeId){
            case 0: setTheme(R.style.Theme_App_Lilac);break;
            case 1: setTheme(R.style.Theme_App_Mint);break;
            case 2: setTheme(R.style.Theme_App_Red);break;
            case 3: setTheme(R.style.Theme_App_Pink);break;
            case 4: setTheme(R.style.Theme_App_DeepPurple);break;
            case 5: setTheme(R.style.Theme_App_Blue);break;
            case 6: setTheme(R.style.Theme_App_Cyan);break;
            case 7: setTheme(R.style.Theme_App_Teal);break;
            case 8: setTheme(R.style.Theme_App_Amber);break;
            case 9: setTheme(R.style.Theme_App_DeepOrange);break;
            case 10: setTheme(R.style.Theme_App_Brown);break;
            case 11: setTheme(R.style.Theme_App_BlueGrey);break;
            default: setTheme(R.style.Theme_App_Lilac);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If "current_theme" changed while this activity was paused, recreate rebuilds it so that
        // onCreate applies the new theme.
        String latestTheme = sharedPref.getString("current_theme", "Lilac");
        if (!currentTheme.equals(latestTheme))
            this.recreate();
    }
}
