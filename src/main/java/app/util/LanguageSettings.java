package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Stores the language selection (0 = follow the device) and the device locale saved at start-up.
 */
public class LanguageSettings {
    private static final String PREFS_NAME = "language_setting";
    private static final String KEY_LANGUAGE_SELECT = "language_select";
    private static final String KEY_SYSTEM_LOCALE = "system_locale";

    private static LanguageSettings instance;

    private final SharedPreferences preferences;

    private LanguageSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LanguageSettings getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageSettings(context);
        }
        return instance;
    }

    public int getLanguageSelect() {
        return preferences.getInt(KEY_LANGUAGE_SELECT, 0);
    }

    public void setLanguageSelect(int select) {
        preferences.edit().putInt(KEY_LANGUAGE_SELECT, select).apply();
    }

    public Locale getLocale() {
        String tag = preferences.getString(KEY_SYSTEM_LOCALE, null);
        if (tag == null || tag.isEmpty()) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(tag);
    }

    public void setLocale(Locale locale) {
        preferences.edit().putString(KEY_SYSTEM_LOCALE, locale.toLanguageTag()).apply();
    }
}
