package solrafen.faspmanager;

import solrafen.frameworks.util.Constants;

import java.io.Serializable;

/**
 * Transfer parameters common to both file {@link FileTransferSession}s and {@link StreamSession}s(s).
 */
public class SharedXferParams implements Serializable {

	/**
	 * If <code>true</code>, the transfer rates are also given as percentages of the
	 *    network capacity.
	 */
	public boolean autoDetectCapacity = false;

	/**
	 *   A hook that can be used to send auxiliary data, such as a password or authentication
	 *    token, to the destination.
	 */
	public String cookie = "";

	/**
	 * 	The maximum UDP datagram payload size in bytes, not the MTU. A value of 0 (zero)
	 *    leaves it unspecified.
	 */
	public int datagramSize = 0;

	/**
	 * 	The encryption setting.
	 */
	public Encryption encryption = Encryption.DEFAULT;

	/**
	 * The TCP port passed to the transfer command (-P).
	 */
	public int tcpPort = 22;

	/**
	 * The UDP port passed to the transfer command (-O).
	 */
	public int udpPort = 33001;


	private static final long serialVersionUID = -8828542961012116354L;

	/**
	 * This indicates which version of fasp to use - {@link Version#FASP1} or {@link Version#FASP2}.  The default value is {@link Version#FASP2}
	 */
	public Version faspVersion = Version.FASP2;

	/**
	 * 	The type of manifest file to be generated. The default value is none.
	 */
	public Manifest generateManifest = Manifest.DEFAULT;

	/**
	 * The content of the license key.  It is not recommended to specify a license key within the code.
	 */
	public String license = null;

	/**
	 * The path at which to create the local log entry.
	 */
	public String localLogDir = "";

	/**
	 * The target directory in which the manifest is saved.
	 */
	public String manifestDirectory = "";

	/**
	 * The minimum bandwidth to use during the transfer.  The default is 0 Kbit/s.
	 */
	public int minimumRateKbps = 0;

	/**
	 *	Minimum transfer rate as the percentage of the capacity, used only if
	 *    <code>autoDetectCapacity</code> is set.
	 */
	public int minimumRatePercent = 0;

	/**
	 * The policy object is used to assign the policy that is used for this transfer only.
	 */
	public Policy policy = Policy.DEFAULT;

	/**
	 *   The priority for a transfer.  The default is {@link Priority#NORMAL}.
	 */
	public Priority priority = Priority.DEFAULT;

	/**
	 * The path at which to create the remote log entry.
	 */
	public String remoteLogDir = "";

	/**
	 *   The maximum transfer rate.  The default is 10,000 Kbit/s.
	 */
	public int targetRateKbps = 10000;

	/**
	 *	The percentage of the network capacity available to each session, used only if
	 *    <code>autoDetectCapacity</code> is set.
	 */
	public int targetRatePercent = 100;

	/**
	 * The token for the transfer.
	 */
	public String token = "";

	/**
	 * When an error occurs this <code>String</code> will be populated with enough information
	 * to identify the cause.  A <code>null</code> value means that nothing new has gone wrong.
	 */
	protected String validationError = null;

	/**
	 * Returns a string array of shared command-line arguments.
	 * @param isUpload
	 *		true if an upload.
	 * @return a string array of shared command-line arguments.
	 */
	String[] buildCommand(boolean isUpload) {
		// 52 slots. At most 15 are used by the branches below, and the result is trimmed to the
		// count used.
		String[] temp = new String[52];
		int i = 0;

		// The Kbps limits are always emitted. With autoDetectCapacity set, the percentage forms
		// follow them, so -l and -m each appear twice.
		temp[i++] = "-l" + targetRateKbps;
		temp[i++] = "-m" + minimumRateKbps;

		if (autoDetectCapacity) {
			temp[i++] = "-l" + targetRatePercent + "p";
			temp[i++] = "-m" + minimumRatePercent + "p";

			// Capacity detection uses -wf for uploads and -wr for downloads.
			if (isUpload) {
				temp[i++] = "-wf";
			} else {
				temp[i++] = "-wr";
			}
		}

		// 0 means unspecified, so no -Z is added.
		if (datagramSize != 0) {
			temp[i++] = "-Z" + datagramSize;
		}

		// Only NONE adds an argument; every other encryption setting adds nothing here.
		if (encryption == Encryption.NONE) {
			temp[i++] = encryption.commandLineOption;
		}

		if (localLogDir.length() != 0) {
			temp[i++] = "-L";
			temp[i++] = localLogDir;
		}

		// FIXED has an empty option and is left off. ADAPTIVE gives -Q and TRICKLE gives -QQ.
		if (policy != Policy.FIXED) {
			temp[i++] = policy.commandLineOption;
		}

		// Always emitted, e.g. the default NORMAL gives "-U2".
		temp[i++] = priority.getCommandLineOption();

		if (remoteLogDir.length() != 0) {
			temp[i++] = "-R";
			temp[i++] = remoteLogDir;
		}

		// With the defaults these are "-P22" and "-O33001".
		temp[i++] = "-P" + tcpPort;
		temp[i++] = "-O" + udpPort;

		String[] ret = new String[i];
		System.arraycopy(temp, 0, ret, 0, i);

		return ret;
	}

	/**
	 * Only the manifest contributes. With Manifest.NONE the result is empty.
	 */
	String buildOOptionString() {
		StringBuilder s = new StringBuilder();

		if (generateManifest != Manifest.NONE) {
			s.append(generateManifest.getCommandLineOption(manifestDirectory));
		}

		return s.toString();
	}

	/**
	 * If {@link JobOrder#validate} returns false, returns a string describing validation error.
	 * @return a string describing validation error.
	 */
	public String getValidationError() {
		return validationError;
	}

	Version getVersion() {
		return faspVersion;
	}

	/**
	 * This method must be invoked before the job order is submitted to the scheduling API.
	 * @return <code>true</code> if all parameters are within their respective ranges, <code>false</code> otherwise.
	 */
	public boolean validate() {
		// reset any old error
		validationError = null;

		// check data grammar issues (such as ranges, etc)
		if (datagramSize < 0) {
			// The checks stop at the first failure, so their order decides which message is
			// reported. Zero passes the non-negative checks, and minimum equal to target is
			// accepted. Percentages are limited to 0..100 inclusive, and ports to 1..65535.
			// faspVersion is not checked here; JobOrder checks it.
			validationError = "Invalid datagramSize value " + datagramSize + ".  datagramSize must be positive.";
		} else if (minimumRateKbps < 0) {
			validationError = "Invalid minimumRate value " + minimumRateKbps + ".  minimumRate must be positive.";
		} else if (targetRateKbps < 0) {
			validationError = "Invalid targetRate value " + targetRateKbps + ".  targetRate must be positive.";
		} else if (targetRateKbps < minimumRateKbps) {
			validationError = "minimumRate (" +  minimumRateKbps + ") must be less than targetRate (" + targetRateKbps + ").";
		} else if (minimumRatePercent < 0 || minimumRatePercent > 100) {
			validationError = "Invalid minimumRateAsPercent value " + minimumRatePercent +
					".  minimumRateAsPercent must be between 0 and 100.";
		} else if (targetRatePercent < 0 || targetRatePercent > 100) {
			validationError = "Invalid targetRateAsPercent value " + targetRatePercent +
					".  targetRateAsPercent must be between 0 and 100.";
		} else if (targetRatePercent < minimumRatePercent) {
			validationError = "minimumRateAsPercent (" +  minimumRatePercent + ") must be less than targetRateAsPercent (" +
				targetRatePercent + ").";
		} else if (tcpPort < 1 || tcpPort > Constants.PORT_MAX) {
			validationError = "Invalid tcpPort value " + tcpPort + ".  tcpPort must be between 1 and 65535.";
		} else if (udpPort < 1 || udpPort > Constants.PORT_MAX) {
			validationError = "Invalid udpPort value " + udpPort + ".  udpPort must be between 1 and 65535.";
		}
 
		if (validationError != null) {
			return false;
		}

		return true;
	}
}
