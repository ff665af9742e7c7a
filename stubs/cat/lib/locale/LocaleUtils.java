/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): locale helpers.
 */
package cat.lib.locale;

import java.util.Locale;

public class LocaleUtils {
	/** The lower-case ISO 3166-1 alpha-2 country of the locale ("" when it names none). */
	public static String getISO1Country(Locale locale) {
		return locale.getCountry().toLowerCase(Locale.ROOT);
	}
}
