package solrafen.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The RemoteFileTransferLocation object encapsulates the remote server connection credentials and the list of files to be transferred.
 */
public class RemoteFileTransferLocation extends RemoteLocation implements FileTransferLocation {

	private static final long serialVersionUID = -9150213633275476074L;

	/**
	 * Parallel lists. filePaths holds user@host:path strings for the command, and fileOnlyPaths
	 * holds the bare paths. addPath and clearPaths keep the two in step.
	 */
	ArrayList<String> fileOnlyPaths;
	FilePaths filePaths;

	/**
	 * Create a remote server connection with the default SSH key.
	 * @param host
	 *		the name or IP address of the remote server.
	 * @param user
	 *		the username on the remote server.
	 * @param password
	 *		the password for <code>user</code> on the remote server.
	 */
	public RemoteFileTransferLocation(String host, String user, String password) {
		super(host, user, password);

		fileOnlyPaths = new ArrayList<String>();
		filePaths = new FilePaths();
	}

	/**
	 * Create a remote server connection using the specified SSH private key file.
	 * @param host
	 *		the name or IP address of the remote server.
	 * @param user
	 *		the username on the remote server.
	 * @param identity
	 *		the SSH private key file.
	 * @param password
	 *		the password for <code>user</code> on the remote server.
	 */
	public RemoteFileTransferLocation(String host, String user, String identity, String password) {
		super(host, user, identity, password);

		fileOnlyPaths = new ArrayList<String>();
		filePaths = new FilePaths();
	}

	/**
	 * Adds a file path to the remote server address.
	 * @param path
	 *		path that will be transferred (i.e. "/tmp/filename.txt")
	 */
	public void addPath(String path) {
		// user and host are read now, so a later setUser or setHost does not change paths already
		// added. For example, user "u", host "h" and path "/tmp/a" give "u@h:/tmp/a".
		filePaths.addPath(user + "@" + host + ":" + path);
		fileOnlyPaths.add(path);

	}

	/**
	 * Returns an array of strings that specifies user, host, and path in command line format (excluding "-" and "--" arguments).
	 * @return an array of strings that specifies user, host, and path in command line format (excluding "-" and "--" arguments).
	 */
	public String[] buildCommand() {
		return filePaths.buildCommand();
	}

	/**
	 * Remove all stored paths for this remote server.
	 */
	public void clearPaths() {
		filePaths.clear();
		fileOnlyPaths.clear();
	}

	/**
	 * Returns the list of remote file paths without server information, for use in creating user interfaces.
	 * @return the list of remote file paths without server information, for use in creating user interfaces.
	 */
	public List<String> getFileOnlyPaths() {
		// Returns the live list itself. Changes a caller makes to it are not mirrored into
		// filePaths.
		return fileOnlyPaths;
	}

	/**
	 * Returns the list of file paths that will be added to the command line, in user@host:file path format.
	 * @return the list of file paths that will be added to the command line, in user@host:file path format.
	 */
	public List<String> getPaths() {
		return filePaths.getPaths();
	}

	public String getValidationError() {
		return null;
	}

	public String toString() {
		String s = "";
		for (String a : buildCommand()) {
			s += " " + a;
		}
		return s;
	}

	/**
	 * Always valid; neither the path lists nor the credentials are checked.
	 */
	public boolean validate() {
		return true;
	}
}
