package com.fenbetec;

import android.net.Uri;

/**
 * URL text helpers.
 */
public class UriUtils {
	/**
	 * Joins two parts of a URL with exactly one slash between them; an empty part gives the other
	 * part as it is. ("http://a.com/", "/rest.php") gives "http://a.com/rest.php".
	 */
	public static String appendWithSlash(String base, String part) {
		if (base == null || base.length() == 0) return part;
		if (part == null || part.length() == 0) return base;
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		while (part.startsWith("/")) part = part.substring(1);
		return base + "/" + part;
	}

	/**
	 * The scheme and host of what the user typed ("https://" when no scheme is given), or "" when
	 * it holds no host. " my.domain.com/x " gives "https://my.domain.com".
	 */
	public static String getUrlValid(String url) {
		String u = url.trim();
		if (u.length() == 0) return "";
		if (!u.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) u = "https://" + u;
		Uri uri = Uri.parse(u);
		String host = uri.getHost();
		return host == null || host.length() == 0 ? "" : uri.getScheme().toLowerCase() + "://" + host;
	}
}
