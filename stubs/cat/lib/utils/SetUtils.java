/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): array helpers.
 */
package cat.lib.utils;

public class SetUtils {
	public static boolean stringInArray(String s, boolean caseSensitive, String[] array) {
		for (String item : array) {
			if (StringUtils.equals(s, item, caseSensitive)) return true;
		}
		return false;
	}
}
