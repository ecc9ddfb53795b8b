/*
 * Stores the chosen language code in private preferences and sets it as the process-wide default
 * Locale.
 */
package com.belnovo.diodos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Locale;

/** Applies and remembers the app-language override. */
public final class LanguageManager {

    public final SharedPreferences prefs;

    public LanguageManager(Context context) {
        this.prefs = context.getSharedPreferences("language_settings", Context.MODE_PRIVATE);
    }

    public final void setLanguage(String code) {
        prefs.edit().putString("selected_language", code).apply();
        // For "system" the device's configured locale is set again as the default. Any other code
        // becomes a language-only Locale; a null code throws here, after it was saved.
        Locale.setDefault(code.equals("system")
                ? Resources.getSystem().getConfiguration().locale : new Locale(code));
    }
}
