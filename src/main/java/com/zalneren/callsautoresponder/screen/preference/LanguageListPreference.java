/*
 * Offers the app languages from UiConst as a list and applies the chosen one through the
 * application class. Construction reads the saved "language_key" preference, falling back to "en".
 * It maps each language code to a display-name resource and fills the entries with names and the
 * entry values with codes in the same order. With one language or none, the preference is hidden
 * instead. Each change notification passes the current value to
 * CallsAutoresponderApplication.setLanguage, and the summary shows the code in place of "%s".
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;

public class LanguageListPreference extends ListPreference {
    private SharedPreferences preferences;



    private String[] languageCodes;


    public LanguageListPreference(Context context) {
        super(context);
        initialize(context);
    }

    public LanguageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Returns 0 for any code other than en, fr, de or ru; getLanguageNames treats 0 as "no name".
     */
    private int getLanguageNameRes(String code) {
        int res = 0;
        if ("en".equals(code)) {
            res = R.string.lang_name_en;
        } else if ("fr".equals(code)) {
            res = R.string.lang_name_fr;
        } else if ("de".equals(code)) {
            res = R.string.lang_name_de;
        } else if ("ru".equals(code)) {
            res = R.string.lang_name_ru;
        }
        return res;
    }

    private String[] getLanguageNames(Context context) {
        String[] languagesNames = new String[languageCodes.length];
        for (int i = 0; i < languageCodes.length; i++) {
            int nameRes = getLanguageNameRes(languageCodes[i]);
            // An unrecognised code gets an empty name instead of a lookup of resource 0, so the
            // names array stays the same length as the codes array.
            String name = nameRes > 0 ? context.getResources().getString(nameRes) : "";
            languagesNames[i] = name;
        }
        return languagesNames;
    }

    private void initialize(Context context) {
        languageCodes = UiConst.getLanguages();
        String language;

        preferences = CallsAutoresponderApplication.getPreferences(context);

        language = preferences.getString("language_key", "en");
        Logger.info("LanguageListPreference", "initialization value=" + language);

        // In the hidden branch the entries and values are never set, so nothing else is configured
        // for a single-language build.
        if (languageCodes.length <= 1) {
            setVisible(false);
        } else {
            String[] languagesNames = getLanguageNames(context);
            setEntries(languagesNames);
            setEntryValues(languageCodes);
            // The saved language becomes the default, so the list starts on it when no value has
            // been stored for this preference yet.
            setDefaultValue(language);
        }
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        String language = getValue();
        // This runs on every change notification, after the superclass has finished its own
        // handling.
        CallsAutoresponderApplication.setLanguage(language);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence superSummary = super.getSummary();
        // "%s" is replaced with the language code, for example "de", not with its display name.
        String replacedSummary = superSummary.toString().replace("%s", getValue());

        return replacedSummary;
    }
}
