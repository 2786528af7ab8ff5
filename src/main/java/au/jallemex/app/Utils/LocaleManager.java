package au.jallemex.app.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.annotation.StringDef;

import au.jallemex.app.app.Constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Keeps the language the user picked and wraps contexts so their resources use it. The choice is
 * stored in the default preferences; before any choice the company's Constants.DEFAULT_LANGUAGE
 * is used.
 */
public class LocaleManager {

    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";
    public static final String DANISH = "da";
    public static final String ARABIC = "ar";

    private static final String LANGUAGE_KEY = "language_key";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ENGLISH, FRENCH, DANISH, ARABIC})
    public @interface LocaleDef {
        String[] SUPPORTED_LOCALES = {ENGLISH, FRENCH, DANISH, ARABIC};
    }

    /**
     * The languages as the language picker shows them, in the order of LocaleDef.
     */
    public @interface LocaleDefDisplay {
        String[] SUPPORTED_Display_LOCALES = {"English", "Français", "Dansk", "العربية"};
    }

    public static Context setLocale(Context context) {
        return updateResources(context, getLanguagePref(context));
    }

    public static Context setNewLocale(Context context, @LocaleDef String language) {
        setLanguagePref(context, language);
        return updateResources(context, language);
    }

    public static String getLanguagePref(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LANGUAGE_KEY, Constants.DEFAULT_LANGUAGE);
    }

    /**
     * The picker's name for a language code, for example "da" gives "Dansk". An unknown code is
     * returned as it is.
     */
    public static String getDisplayLanguage(String language) {
        for (int i = 0; i < LocaleDef.SUPPORTED_LOCALES.length; i++) {
            if (LocaleDef.SUPPORTED_LOCALES[i].equalsIgnoreCase(language))
                return LocaleDefDisplay.SUPPORTED_Display_LOCALES[i];
        }
        return language;
    }

    private static void setLanguagePref(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(LANGUAGE_KEY, language).commit();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }
}
