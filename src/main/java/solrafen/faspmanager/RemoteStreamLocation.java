package solrafen.faspmanager;

/**
 * The RemoteStreamLocation encapsulates the remote server connection credentials and the TCP port to be used.
 */
public class RemoteStreamLocation extends RemoteLocation implements StreamLocation {

	private static final long serialVersionUID = 1399852323240657895L;

	/**
	 * The remote stream port is independent of SharedXferParams.tcpPort and udpPort.
	 */
	int port;

	/**
	 * Create a remote server connection with the default SSH key.
	 * @param host
	 *		the name or IP address of the remote server.
	 * @param user
	 *		the username on the remote server.
	 * @param password
	 *		the password for <code>user</code> on the remote server.
	 */
	public RemoteStreamLocation(String host, String user, String password) {
		super(host, user, password);

		// The default server port is read once, at construction.
		port = Environment.getDefaultServerPort();
	}

	/**
	 * Create a remote server connection with the default SSH key and the
	 * specified stream port.
	 * @param host
	 *		the name or IP address of the remote server.
	 * @param user
	 *		the username on the remote server.
	 * @param password
	 *		the password for <code>user</code> on the remote server.
	 * @param port
	 *      the TCP port used by the remote endpoint of the stream.
	 */
	public RemoteStreamLocation(String host, String user, String password, int port) {
		// Not to be confused with the four-String overload, whose third argument is the identity
		// file rather than the password.
		super(host, user, password);

		this.port = port;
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
	public RemoteStreamLocation(String host, String user, String identity, String password) {
		super(host, user, identity, password);

		port = Environment.getDefaultServerPort();
	}

	/**
	 * Create a remote server connection given all connection parameters.
	 * @param host
	 *		the name or IP address of the remote server.
	 * @param user
	 *		the username on the remote server.
	 * @param identity
	 *		the SSH private key file.
	 * @param password
	 *		the password for <code>user</code> on the remote server.
	 * @param port
	 *		the TCP port used by the remote endpoint of the stream.
	 */
	public RemoteStreamLocation(String host, String user, String identity, String password, int port) {
		super(host, user, identity, password);

		this.port = port;
	}

	/**
	 * Four arguments: -y with the port, then -z with user@host. For example, port 5001, user "u"
	 * and host "h" give {"-y", "5001", "-z", "u@h"}. A null user or host appears as the text
	 * "null".
	 */
	public String[] buildCommand() {
		String[] ret = new String[4];

		ret[0] = "-y";
		ret[1] = "" + port;
		ret[2] = "-z";
		ret[3] = user + "@" + host;

		return ret;
	}

	/**
	 * Return the TCP used to communicate with the remote endpoint of the stream.
	 * @return the TCP port used to communicate with the remote endpoint of the stream.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the validation error message.
	 * @return the validation error message.
	 */
	public String getValidationError() {
		return null;
	}

	/**
	 * Sets the TCP port used to communicate with the remote endpoint of the stream.
	 * @param port
	 *		the TCP port used to communicate with the remote endpoint of the stream.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the remote endpoint of the stream as a string in command-line format.
	 * @return the remote endpoint of the stream as a string in command-line format.
	 */
	@Override
	public String toString() {
		// Joins the arguments, putting one space before each element.
		String s = "";
		for (String a : buildCommand()) {
			s += " " + a;
		}
		return s;
	}

	/**
	 * Always valid; neither the port nor the credentials are checked.
	 */
	public boolean validate() {
		return true;
	}

}
