package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The RemoteLocation class contains the remote server address, login credentials and the list of files to be transferred.
 */
abstract public class RemoteLocation implements Location, Serializable {

	private static final long serialVersionUID = -7826861260910035954L;

	String host;
	String identity;
	/**
	 * Set by which constructor was used. setSshKeyAuth changes it without touching identity.
	 */
	boolean isSshKeyAuth;
	String password;
	String user;

	public RemoteLocation(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
		isSshKeyAuth = false;
		// Identity is kept as "" rather than null, so JobOrder's length check skips -i.
		identity = "";
	}

	public RemoteLocation(String host, String user, String identity, String password) {
		this.host = host;
		this.user = user;
		this.identity = identity;
		this.password = password;
		isSshKeyAuth = true;
	}

	/**
	 * Returns the host placed in the remote server object. The value is used as the remote host name within the remote server object.
	 * @return the host placed in the remote server object.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Returns the path that points to an SSH private key file.
	 * @return the path that points to an SSH private key file.
	 */
	public String getIdentity() {
		return identity;
	}

	/**
	 * Returns the password on the remote server.
	 * @return the password on the remote server.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the username on the remote server.
	 * @return the username on the remote server.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Returns true if this object's connection is using a key-based authentication.
	 * @return true if this object's connection is using a key-based authentication.
	 */
	public boolean isSshKeyAuth() {
		return isSshKeyAuth;
	}

	/**
	 * Serialized form holds the password scrambled with the user name. It is unscrambled after the
	 * default read, which has already restored user. A null or empty password is left as read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String s = getPassword();
		if (s != null && s.length() > 0) {
			setPassword(MiscUtils.unscramble(s, getUser()));
		}
	}

	/**
	 * Sets the host placed in the remote server object.
	 * @param host the host placed in the remote server object.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Sets the a path that points to an SSH private key file.
	 * @param identity
	 *		a path that points to an SSH private key file.
	 */
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	/**
	 * Sets the password on the remote server.
	 * @param password
	 *		the password on the remote server.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets whether this connection should be using a key-based authentication.
	 * @param isSshKeyAuth
	 *		if <code>true</code>, use key-based authentication, otherwise use password-based authentication.
	 */
	public void setSshKeyAuth(boolean isSshKeyAuth) {
		this.isSshKeyAuth = isSshKeyAuth;
	}


	/**
	 * Sets the username on the remote server.
	 * @param user
	 *		the username on the remote server.
	 */
	public void setUser(String user) {
		this.user = user;
	}

		/**
		 * Swaps in the scrambled password only for the duration of defaultWriteObject, keyed by
		 * the current user. A null or empty password is written unchanged.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
		String s = getPassword();
		if (s != null && s.length() > 0) {
			setPassword(MiscUtils.scramble(s, getUser()));
		}
		out.defaultWriteObject();
		// Puts the plain password back so the live object is unaffected by serialization.
		if (s != null && s.length() > 0) {
			setPassword(s);
		}
	}
}
