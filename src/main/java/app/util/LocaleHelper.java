/*
 * Stores the chosen language under the "LOCALE" preference and builds a context whose
 * configuration uses that language. getSavedLocale and getLanguage read the value back, falling
 * back to "en".
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.account.SharedPreferenceData;

public class LocaleHelper {
  public static String getSavedLocale(final Context context) {
    final SharedPreferenceData pref = new SharedPreferenceData();
    // An empty saved value, such as before setLocale has ever run, gives "en".
    return pref.getStringValue(context, "LOCALE").isEmpty() ? "en"
        : pref.getStringValue(context, "LOCALE");
  }

  /** The saved language, the one requests send as "language". */
  public static String getLanguage(final Context context) {
    return getSavedLocale(context);
  }

  private static void saveLocale(final Context context, final String lang) {
    final SharedPreferenceData pref = new SharedPreferenceData();
    pref.putString(context, "LOCALE", lang);
  }

  // Applies the language (keeping the current country) and stores it.
  public static Context setLocale(Context context, String language) {
    // The new locale keeps the current country: with en_US active, setLocale(ctx, "fr") applies
    // fr_US.
    Locale locale = new Locale(language);
    if (context.getResources().getConfiguration().locale.getCountry() != null) {
      locale = new Locale(language,
          context.getResources().getConfiguration().locale.getCountry());
    }
    // This changes the process-wide default locale as well as the returned context.
    Locale.setDefault(locale);
    final Resources res = context.getResources();
    final Configuration configuration = new Configuration(res.getConfiguration());
    configuration.setLocale(locale);

    // The original context keeps its old configuration, so callers must use the returned context.
    context = context.createConfigurationContext(configuration);
    saveLocale(context, language);
    return context;
  }
}
