/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): number and date texts.
 */
package cat.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NumberToString {
	public static String toString(int n) {
		return String.valueOf(n);
	}

	/** Zero-padded to digits: (5,2) gives "05". */
	public static String toString(int n, int digits) {
		return String.format(Locale.ROOT, "%0" + digits + "d", n);
	}

	public static String toString(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	public static String toNumber(double value, int decimals) {
		return String.format("%." + decimals + "f", value);
	}

	public static String toNumber(int n) {
		return String.valueOf(n);
	}

	public static String toDateString(Date date) {
		return toString(date, "dd-MM-yyyy");
	}

	public static String toDateTimeString(Date date) {
		return toString(date, "dd-MM-yyyy HH:mm");
	}
}
