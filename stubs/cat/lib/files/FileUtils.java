/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): file and path helpers.
 */
package cat.lib.files;

import java.io.File;

import cat.lib.errors.ErrorEx;

public class FileUtils {
	public static String concatFolder(String folder, String name) {
		if (folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
		if (name.startsWith("/")) name = name.substring(1);
		return folder + "/" + name;
	}

	public static boolean createFolder(String path, ErrorEx error) {
		File folder = new File(path);
		if (folder.isDirectory() || folder.mkdirs()) return true;
		error.addError("FOLDER_ERROR", "Cannot create " + path);
		return false;
	}

	public static boolean deleteFile(String path, ErrorEx error) {
		if (new File(path).delete()) return true;
		error.addError("FILE_NOT_FOUND", "Cannot delete " + path);
		return false;
	}

	public static boolean fileExist(String path) {
		return new File(path).isFile();
	}

	public static String extractFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
