/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): ErrorEx.
 * Holds the errors recorded by a call; getError() gives the code of the first one, or null.
 */
package cat.lib.errors;

import java.util.ArrayList;
import java.util.List;

public class ErrorEx {
	private final List<String[]> errors = new ArrayList<String[]>();

	public synchronized void clearErrors() {
		errors.clear();
	}

	public synchronized String getError() {
		return errors.isEmpty() ? null : errors.get(0)[0];
	}

	public synchronized void setError(String code, String... texts) {
		String[] error = new String[texts.length + 1];
		error[0] = code;
		System.arraycopy(texts, 0, error, 1, texts.length);
		errors.add(error);
	}

	public void addError(String code, String description) {
		setError(code, "DESCRIPTION: " + description);
	}

	/** Reads "KEY: value" lines; the value after "DESCRIPTION: " becomes the code. */
	public void setErrorFromText(String text) {
		String code = text;
		for (String line : text.split("\n")) {
			if (line.startsWith("DESCRIPTION: ")) code = line.substring(13).trim();
		}
		setError(code, text);
	}
}
