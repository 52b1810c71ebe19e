/*
 * Recursive file deletion for the store library.
 */
package net.dx.utils.lib;

import java.io.File;

/**
 * File helpers of the store library.
 */
public class FileUtils {

	/**
	 * Deletes the file, or the folder with everything under it. Returns false when something
	 * stays.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children go first, because a folder cannot be deleted while anything is in it; a file
		// that is already gone also counts as success.
		return file.delete() || !file.exists();
	}
}
