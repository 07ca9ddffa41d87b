package app.util;

import android.content.res.Resources;

/**
 * Reads the device's language list. The app's own resources and Locale.getDefault() follow the
 * chosen app language, so the system resources are read instead.
 */
public abstract class LocaleUtil {

    /**
     * Returns the device locales as comma-separated BCP-47 tags, e.g. "zh-CN,en-US".
     */
    public static String getLanguage() {
        return Resources.getSystem().getConfiguration().getLocales().toLanguageTags();
    }
}
