/*
 * Chooses the app's display locale and applies it. resolveLocale turns the stored LanguageSettings
 * selection into a Locale, falling back to the system locale kept by saveSystemLanguage.
 * wrapContext applies that locale to a new context, and updateResourcesLocale applies it to the
 * application's shared Resources. initLanguage runs the save and both apply steps at start-up, and
 * setLanguage stores a new selection and applies it again.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lornevan.tcg.root.MaApplication;

import java.util.Locale;

public abstract class LanguageUtil {

    /**
     * Selection 0 means none was chosen. Values 1 to 12 map to fixed locales (3 gives Japanese),
     * and any other nonzero value uses the saved system locale. With no selection,
     * MaApplication.isInternational() uses the saved locale. Otherwise the choice is only between
     * simplified Chinese, when LocaleUtil.getLanguage contains "zh-", and English.
     */
    public static Locale resolveLocale(Context context) {
        int lang = LanguageSettings.getInstance(context).getLanguageSelect();
        if (lang != 0) {
            switch (lang) {
                case 1:
                    return Locale.ENGLISH;
                case 2:
                    return Locale.SIMPLIFIED_CHINESE;
                case 3:
                    return Locale.JAPANESE;
                case 4:
                    return Locale.KOREAN;
                case 5:
                    return new Locale("ar");
                case 6:
                    return Locale.GERMAN;
                case 7:
                    return new Locale("pt");
                case 8:
                    return new Locale("es");
                case 9:
                    return new Locale("ru");
                case 10:
                    return Locale.TRADITIONAL_CHINESE;
                case 11:
                    return Locale.FRANCE;
                case 12:
                    return new Locale("tr");
                default:
                    return getSavedLocale(context);
            }
        } else if (MaApplication.isInternational()) {
            return getSavedLocale(context);
        } else {
            return LocaleUtil.getLanguage().contains("zh-") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        }
    }

    public static Locale getSavedLocale(Context context) {
        return LanguageSettings.getInstance(context).getLocale();
    }

    public static void initLanguage(Context context) {
        // Runs before wrapContext and updateResourcesLocale change the process default locale, so
        // what it stores is the locale in effect at start.
        saveSystemLanguage(context);
        wrapContext(context);
        updateResourcesLocale(context);
    }

    public static void setLanguage(Context context, int select) {
        // Stores the selection before updating resources, because updateResourcesLocale reads it
        // back through resolveLocale.
        LanguageSettings.getInstance(context).setLanguageSelect(select);
        updateResourcesLocale(context);
    }

    public static void saveSystemLanguage(Context context) {
        Locale locale;
        // On API 24 and above this takes the first entry of the default locale list, and otherwise
        // Locale.getDefault.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        Log.i("ManageLanguage", "system language: " + locale.getLanguage());
        LanguageSettings.getInstance(context).setLocale(locale);
    }

    /**
     * Changes the application-wide Resources in place, so text loaded from them afterwards uses
     * the resolved locale. On API 24 and above it also replaces the process default locale list
     * and the Locale default.
     */
    public static void updateResourcesLocale(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale locale = resolveLocale(context);
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context.getApplicationContext().createConfigurationContext(configuration);
            Locale.setDefault(locale);
        }
        resources.updateConfiguration(configuration, dm);
    }

    public static Context wrapContext(Context context) {
        return wrapContextWithLocale(context, resolveLocale(context));
    }

    /**
     * Copies the configuration so the given context's resources stay unchanged, and returns a new
     * context that carries the locale. Locale.setDefault is a process-wide side effect of this
     * call.
     */
    private static Context wrapContextWithLocale(Context context, Locale targetLocale) {
        Locale.setDefault(targetLocale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(targetLocale);
        return context.createConfigurationContext(configuration);
    }
}
