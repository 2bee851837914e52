package solrafen.faspmanager;

/**
 * Interface for locations (file list or stream) on the local or remote server.
 */
public interface Location {

	/**
	 * Returns an array of strings that describes the location (file list or stream) in a command-line format.
	 * @return an array of strings that describes the location (file list or stream) in a command-line format.
	 */
	public String[] buildCommand();

	/**
	 * Returns the validation error.
	 * @return the validation error.
	 */
	public String getValidationError();

	/**
	 * Validates the arguments given by a client.
	 * @return <code>true</code> if the arguments are valid, <code>false</code> otherwise.
	 */
	public boolean validate();

	/**
	 * Returns a location (file list or stream) as a string in a command-line format.
	 * @return a location (file list or stream) as a string in a command-line format.
	 */
	public String toString();
}
