package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

/**
 * The LocalStreamLocation class encapsulates the local endpoint of a stream including the port.
 */
public class LocalStreamLocation extends LocalLocation implements StreamLocation {

	private static final long serialVersionUID = 483912386097551113L;

	int port;

	/**
	 * Create a <code>StreamLocation</code> that will use a random TCP port.
	 */
	public LocalStreamLocation() {
		// The random port is chosen once, at construction, not when the transfer starts.
		port = MiscUtils.getRandomPort();
	}

	/**
	 * Create a <code>StreamLocation</code> with the specified TCP port.
	 *
	 * @param port
	 *	the TCP port.
	 */
	public LocalStreamLocation(int port) {
		this.port = port;
	}

	/**
	 * Emits the port as -x, e.g. port 5000 gives {"-x", "5000"}.
	 */
	public String[] buildCommand() {
		String[] ret = new String[2];

		ret[0] = "-x";
		ret[1] = "" + port;

		return ret;

	}
	/**
	 * Return the TCP port that will be used.
	 * @return the TCP port that will be used.
	 */
	public int getPort() {
		return port;
	}

	public String getValidationError() {
		return null;
	}

	/**
	 * Set the TCP port that will be used.
	 * @param port
	 *		the TCP port that will be used.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the local endpoint of the stream as a string in command-line format.
	 *
	 * @return
	 *		the local endpoint of the stream as a string in command-line format.
	 */
	public String toString() {
		// Joins the arguments, putting one space before each, e.g. " -x 5000".
		String s = "";
		for (String a : buildCommand()) {
			s += " " + a;
		}
		return s;
	}

	/**
	 * Always valid; any port value is accepted here.
	 */
	public boolean validate() {
		return true;
	}
}
