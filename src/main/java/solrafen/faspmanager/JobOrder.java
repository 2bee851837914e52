package solrafen.faspmanager;

import java.io.Serializable;

/**
 * Instructions needed by the faspmanager library to schedule and run a file
 * transfer.  The JobOrder specifies a source, a destination and a set
 * of {@link SharedXferParams}.
 *<p>
 * Note: The <code>validate</code> call should return true before the
 * order is executed.
 */
abstract public class JobOrder implements Serializable {
	
	private static final long serialVersionUID = 8770168926953715356L;

	private Location destination;
	private boolean isUpload;
	private Location source;
	/**
	 * If {@link #validate} returns false, this will contain an error message.
	 */
	protected String validationError;
	private SharedXferParams xferParams;

	public JobOrder(LocalLocation source, RemoteLocation destination, SharedXferParams params) {
		this.source = source;
		this.destination = destination;
		xferParams = params;
		isUpload = true;
	}

	public JobOrder(RemoteLocation source, LocalLocation destination, SharedXferParams params) {
		this.source = source;
		this.destination = destination;
		xferParams = params;
		isUpload = false;
	}

	/**
	 * Builds the full argument vector for the transfer executable. The order is: program path,
	 * global options, shared transfer parameters, identity file, then source and destination
	 * arguments. For example, jobId 7 adds "-M7".
	 */
	public String[] buildCommand(int jobId, String remoteId) {
		// The transfer parameters and the paths are built once. The scratch array has room for them
		// and the at most 13 fixed arguments; the result is trimmed to the count actually used.
		String[] commonArgs = xferParams.buildCommand(isUpload());
		String[] sourceArgs = source.buildCommand();
		String[] destinationArgs = destination.buildCommand();
		String[] args = new String[13 + commonArgs.length + sourceArgs.length + destinationArgs.length];
		int i = 0;

		// FASP1 runs scp through the ssh path given after -S. Under any other version, file orders
		// use ascp and all other orders use the stream executable.
		if (xferParams.faspVersion == Version.FASP1) {
			args[i++] = Environment.getFasp1ScpPath();
			args[i++] = "-S";
			args[i++] = Environment.getFasp1SshPath();
			args[i++] = "-a";
			args[i++] = "-r";
		} else if (this instanceof FileTransferJobOrder) {
			args[i++] = Environment.getFasp2AscpPath();
		} else {
			args[i++] = Environment.getFasp2AscpStreamPath();
		}
		// The -f pair is added only when a config file path is set.
		if (Environment.getConfFilePath().length() != 0) {
			args[i++] = "-f";
			args[i++] = Environment.getConfFilePath();
		}
		args[i++] = "-M" + jobId;
		// -u is added only for a non-null, non-empty remoteId.
		if (remoteId != null && remoteId.length() > 0) {
			args[i++] = "-u" + remoteId;
		}
		args[i++] = "-q";
		// Always emitted. With Manifest.NONE the value after -o is empty.
		args[i++] = "-o" + xferParams.buildOOptionString();

		// transfer params
		for (String arg : commonArgs) {
			args[i++] = arg;
		}
		
		// identity file
		RemoteLocation remote;
		// The cast in the else branch requires one side to be a RemoteLocation.
		if (source instanceof RemoteLocation) {
			remote = (RemoteLocation) source;
		} else {
			remote = (RemoteLocation) destination;
		}
		// Password-based locations keep identity as "", so no -i pair is added for them.
		if (remote.getIdentity().length() != 0) {
			args[i++] = "-i";
			args[i++] = remote.getIdentity();
		}

		// source location, destination location
		for (String arg : sourceArgs) {
			args[i++] = arg;
		}
		for (String arg : destinationArgs) {
			args[i++] = arg;
		}

		// create subset array
		String[] ret = new String[i];
		System.arraycopy(args, 0, ret, 0, i);

		return ret;
	}

	/**
	 * Returns the client (a stream or list of files) of this job.
	 * @return the client (a stream or list of files) of this job.
	 */
	public Location getClient() {
		// Returns whichever side is not the remote source.
		if (source instanceof RemoteLocation) {
			return destination;
		} else {
			return source;
		}
	}

	/**
	 * Returns the destination (a stream or list of files) of this job.
	 * @return the destination (a stream or list of files) of the job.
	 */
	public Location getDestination() {
		return destination;
	}

	/**
	 * Returns the remote server's location (stream or file list) for this job.
	 * @return the remote server's location (stream or file list) for this job.
	 */
	public RemoteLocation getServer() {
		if (source instanceof RemoteLocation) {
			return (RemoteLocation) source;
		} else {
			return (RemoteLocation) destination;
		}
	}

	/**
	 * Returns the source (a stream or list of files) of this job.
	 * @return the source (a stream or list of files) of the job.
	 */
	public Location getSource() {
		return source;
	}

	/**
	 * If {@link #validate} returns false, returns a string containing 
	 * an error message.
	 * @return if {@link #validate} returns false, the error as a String.
	 */
	public String getValidationError() {
		return validationError;
	}

	/**
	 *
	 * @return the {@link SharedXferParams} object.
	 */
	public SharedXferParams getXferParams() {
		return xferParams;
	}

	/**
	 * Returns true if the transfer is an upload, false if download.
	 * @return true if the transfer is an upload, false if download.
	 */
	public boolean isUpload() {
		return isUpload;
	}

	/**
	 * Sets the destination (a stream or list of files) of the job.
	 * @param destination
	 *		the destination (a stream or list of files) of the job.
	 */
	public void setDestination(Location destination) {
		this.destination = destination;
	}

	/**
	 * Sets the source (a stream or list of files) of the job.
	 * @param source
	 *		the source (a stream or list of files) of the job.
	 */
	public void setSource(Location source) {
		this.source = source;
	}

	/**
	 * Sets shared transfer parameters, used for both file transfers and stream transfers.
	 * @param xferParams
	 *		a <code>SharedXferParams</code> or <code>StreamXferParams</code> object.
	 */
	public void setXferParams(SharedXferParams xferParams) {
		this.xferParams = xferParams;
	}

	/**
	 * Returns <code>true</code> if the order is valid.  If validate() returns false,
	 * {@link #getValidationError} will return a string detailing the error.
	 * @return <code>true</code> if the order is valid, <code>false</code> otherwise.
	 */
	public boolean validate() {
		validationError = null;
		// Compares exact runtime classes. Only two RemoteFileTransferLocations or two
		// LocalFileTransferLocations are rejected here. The checks run in order, and the first
		// failure supplies the message.
		if ((source.getClass() == RemoteFileTransferLocation.class && destination.getClass() == RemoteFileTransferLocation.class) ||
		    (source.getClass() == LocalFileTransferLocation.class && destination.getClass() == LocalFileTransferLocation.class)) {
			validationError = "The source and destination locations must consist of one local location and one remote location.";
		} else if (!source.validate()) {
			validationError = source.getValidationError();
		} else 	if (!destination.validate()) {
			validationError = destination.getValidationError();
		} else 	if (!xferParams.validate()) {
			validationError = xferParams.getValidationError();
		} else if (xferParams.faspVersion == null) {
			validationError = "The faspVersion must be specified.";
		}

		if (validationError != null) {
			return false;
		} else {
			return true;
		}
	}
}
