package solrafen.faspmanager;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.StringUtils;

/**
 * Possible manifest file options for a transfer.
 */
public enum Manifest {
	NONE("None", "none"),
	TEXT("Text",  "text");

	final String commandLineValue;
	private final String description;

	/**
	 * The default object used if none is specified.
	 */
	public static  Manifest DEFAULT = NONE;

	Manifest(String description, String commandLineValue) {
		this.description = description;
		this.commandLineValue = commandLineValue;
	}

	/**
	 * Returns a string in a command-line format to set the type of manifest to create for this transfer.
	 * @param directory
	 *		the directory in which the manifest will be saved (the empty string to accept the session default).
	 * @return 
	 *		a sting in a command-line format to set the type of manifest to create for this transfer.
	 */
	String getCommandLineOption(String directory) {
		// NONE contributes nothing to the -o value.
		if (this == NONE) {
			return "";
		}

		String s =  "FileManifest=" + commandLineValue;
		// TEXT without a directory gives "FileManifest=text". A directory is converted to Unix
		// form, quoted, and appended.
		if (directory != null && directory.length() > 0) {
			s += ",FileManifestPath=" + StringUtils.addQuotes(FileUtils.toUnixPath(directory));
		}

		return s;
	}

	/**
	 * Returns the type of manifest as a string.
	 * @return the type of manifest as a string.
	 */
	public String toString() {
		return description;
	}
}
