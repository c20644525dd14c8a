package com.fenbetec;

import java.io.File;

/**
 * The app's OCR core: where the recogniser's language files live, and the country codes of
 * recognised country names.
 */
public class FenbeTecCore {
	private static final String LANG_FILE_SUFFIX = ".traineddata";

	private static FenbeTecCore instance;

	public FenbeTecCore() {
		getTessDataDir();
	}

	public static synchronized FenbeTecCore getInstance() {
		if (instance == null)
			instance = new FenbeTecCore();
		return instance;
	}

	/** The language files, <language>.traineddata; made if missing. */
	public static File getTessDataDir() {
		File dir = new File(ScanBizCardApplication.getExternalStorageDirectory(), "tessdata");
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}

	/**
	 * Removes the language files older versions kept on the shared storage. True when any were
	 * removed, so the user can be told to download the languages again.
	 */
	public static boolean uninstallOldLangFiles() {
		File[] oldFiles = new File(ScanBizCardApplication.getOldSDFilesDirectory(), "tessdata").listFiles();
		boolean removed = false;
		if (oldFiles != null) {
			for (File file : oldFiles) {
				if (file.getName().endsWith(LANG_FILE_SUFFIX) && file.delete())
					removed = true;
			}
		}
		return removed;
	}

	/** The two-letter code of a country name; "" when the name is not known. */
	public String getCountryCode(String countryName) {
		return CommonUtils.getCountryCode(ScanBizCardApplication.getInstance(), countryName);
	}
}
