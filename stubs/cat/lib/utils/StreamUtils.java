/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): stream helpers.
 */
package cat.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cat.lib.errors.ErrorEx;

public class StreamUtils {
	/** The whole stream in the charset, or null with the error recorded. */
	public static String inputStreamToString(InputStream input, String charset, ErrorEx error) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
			input.close();
			return out.toString(charset);
		}
		catch (IOException e) {
			error.setError("SOCKET_ERROR", "DESCRIPTION: Error reading the answer", "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
}
