package com.fenbetec;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The recognition languages by their Tesseract codes, and the user's default one (the preference
 * "defaultLanguage", English unless chosen). English comes with the recogniser; another language is
 * usable once its file has been downloaded into the tessdata directory.
 */
public class LanguageManager {
	private static final String LANGUAGE_KEY = "defaultLanguage";
	private static final String DEFAULT_LANGUAGE = "eng";

	private static final String[] CODES = { "eng", "deu", "fra", "spa", "ita", "por", "nld", "swe", "dan", "nor", "fin", "pol" };
	private static final String[] NAMES = { "English", "German", "French", "Spanish", "Italian", "Portuguese", "Dutch", "Swedish",
			"Danish", "Norwegian", "Finnish", "Polish" };

	private static LanguageManager instance;

	public static synchronized LanguageManager getInstance() {
		if (instance == null)
			instance = new LanguageManager();
		return instance;
	}

	String[] getLanguages() {
		return CODES;
	}

	public String getDefaultLang(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, DEFAULT_LANGUAGE);
	}

	void setDefaultLang(Context context, String lang) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, lang).commit();
	}

	/** The language's English name; an unknown code is shown as it is. */
	public String getPrettyName(String lang) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equals(lang))
				return NAMES[i];
		}
		return lang;
	}

	/** There are no flag images for the languages, so this is 0, which leaves the flag empty. */
	public int getDrawableId(String lang) {
		return 0;
	}

	boolean isInstalled(String lang) {
		return DEFAULT_LANGUAGE.equals(lang) || new File(FenbeTecCore.getTessDataDir(), lang + ".traineddata").exists();
	}
}
