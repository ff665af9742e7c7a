/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): validation helpers.
 */
package cat.lib.utils;

import cat.lib.errors.ErrorEx;

public class ValidaUtils {
	public static boolean validaEmail(String email, ErrorEx error) {
		if (email != null && email.matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}")) return true;
		error.addError("EMAIL_ERROR", "Invalid e-mail: " + email);
		return false;
	}
}
