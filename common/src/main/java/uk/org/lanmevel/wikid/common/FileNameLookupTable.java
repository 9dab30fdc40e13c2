package uk.org.lanmevel.wikid.common;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Locates the file of a page in the wiki folder from the file name computed for the page,
 * without regard to letter case.
 */
public class FileNameLookupTable {

	// Lower-case file name to the name the file is stored under.
	private final HashMap<String, String> fileNames = new HashMap<String, String>();

	/**
	 * @return The name the file is stored under, or null if there is none.
	 */
	public String getFileName(String fileName) {
		return fileNames.get(fileName.toLowerCase(Locale.ROOT));
	}

	public void addFileName(String fileName) {
		fileNames.put(fileName.toLowerCase(Locale.ROOT), fileName);
	}

	/**
	 * Forgets the names recorded so far and records every file in the given folder.
	 */
	public void scanDirectory(File dir) {
		fileNames.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					addFileName(file.getName());
				}
			}
		}
	}
}
