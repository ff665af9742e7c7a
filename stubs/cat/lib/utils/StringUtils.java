/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): null-safe text helpers.
 */
package cat.lib.utils;

import java.util.Locale;

public class StringUtils {
	/** substString mode: replace every occurrence. */
	public static final byte REPLACE_ALL = 1;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** null for null or "", else s. */
	public static String notEmpty(String s) {
		return isEmpty(s) ? null : s;
	}

	/** "" for null, else s. */
	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	/** The first n characters. */
	public static String copy(String s, int n) {
		return copy(s, 0, n);
	}

	/** From start to the exclusive end; end -1 runs to the end of the text. */
	public static String copy(String s, int start, int end) {
		if (s == null) return null;
		if (end < 0 || end > s.length()) end = s.length();
		if (start < 0) start = 0;
		return start >= end ? "" : s.substring(start, end);
	}

	public static int charPos(String s, char c) {
		return charPos(s, c, 0);
	}

	public static int charPos(String s, char c, int from) {
		return s == null ? -1 : s.indexOf(c, Math.max(from, 0));
	}

	public static boolean equals(String a, String b, boolean caseSensitive) {
		if (a == null || b == null) return a == b;
		return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	public static int compare(String a, String b, boolean caseSensitive) {
		a = notNull(a);
		b = notNull(b);
		return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	public static String firstCharToUpperCase(String s) {
		return isEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	public static String substString(String src, String find, String replace) {
		return substString(src, find, replace, REPLACE_ALL, 0, true);
	}

	public static String substString(String src, String find, String replace, byte mode) {
		return substString(src, find, replace, mode, 0, true);
	}

	/** Replaces find from start on: every occurrence with REPLACE_ALL, else the first one. */
	public static String substString(String src, String find, String replace, byte mode, int start, boolean caseSensitive) {
		if (src == null || isEmpty(find)) return src;
		String where = caseSensitive ? src : src.toLowerCase(Locale.ROOT);
		String what = caseSensitive ? find : find.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		for (int pos = where.indexOf(what, start); pos >= 0; pos = where.indexOf(what, last)) {
			sb.append(src, last, pos).append(replace);
			last = pos + find.length();
			if (mode != REPLACE_ALL) break;
		}
		return sb.append(src.substring(last)).toString();
	}
}
