package solrafen.faspmanager;

import java.util.List;

/**
 * The LocalFileTransferLocation class encapsulates the local server name including the list of files to be transferred.
 */
public class LocalFileTransferLocation extends LocalLocation implements FileTransferLocation {
	
	private static final long serialVersionUID = 2562510470308129933L;

	FilePaths filePaths;

	/**
	 * Create a new object.
	 */
	public LocalFileTransferLocation() {
		// Paths are stored as given, with no user@host prefix added.
		filePaths = new FilePaths();
	}

	/**
	 * Adds a file path to the local server address.
	 * @param path
	 *		path that will be transferred (i.e. "c:\folder\filename.txt")
	 */
	public void addPath(String path) {
		filePaths.addPath(path);
	}

	/**
	 * Returns an array of strings that specifies the local path in command line format (excluding "-" and "--" arguments).
	 * @return an array of strings that specifies the local path in command line format (excluding "-" and "--" arguments).
	 */
	public String[] buildCommand() {
		return filePaths.buildCommand();
	}

	/**
	 * Remove all stored paths for this local server.
	 */
	public void clearPaths() {
		filePaths.clear();
	}

	/**
	 * Returns the list of file paths that will be added to the command line.
	 * @return the list of file paths that will be be added to the command line.
	 */
	public List<String> getPaths() {
		return filePaths.getPaths();
	}

	public String getValidationError() {
		return null;
	}

	/**
	 * Joins the buildCommand() output, putting one space before each element.
	 */
	public String toString() {
		String s = "";
		for (String a : buildCommand()) {
			s += " " + a;
		}
		return s;
	}

	/**
	 * Always valid; the path list is not checked.
	 */
	public boolean validate() {
		return true;
	}
}
