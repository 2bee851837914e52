package solrafen.faspmanager;

/**
 * The attributes of the source and destination file compared to determine whether to skip the transfer (if source and destination are identical) or resume the transfer (if there is a partial)

<table>
<tr><td><b>RESUME POLICY</b></td><td><b>Description</b></td></tr>
<tr><td>OFF</td><td>Do not attempt to skip or resume some or all of the transfer</td></tr>
<tr><td>FILE_ATTRIBUTES</td><td>Compare only the file attributes</td></tr>
<tr><td>SPARSE_CHECKSUM</td><td>Compare the file attributes, plus compute and compare a sparse checksum</td></tr>
<tr><td>FULL_CHECKSUM</td><td>Compare the file attributes, plus compute and compare full file checksum.</td></tr>
</table>
 */
public enum Resume {
	/**
	 * Arguments are description, management value, SOAP value and the digit that follows -k.
	 * Declaration order differs from digit order, so ordinal() is not the level.
	 */
	FILE_ATTRIBUTES("Compare file attributes", "FileAttributes", "Attributes", "1"),
	FULL_CHECKSUM("Compare full file checksums", "FullChecksum", "Full Checksum", "3"),
	OFF("None", "Off", "None", "0"),
	SPARSE_CHECKSUM("Compare sparse file checksums", "SparseChecksum", "Sparse Checksum", "2");

	/**
	 * The object used by default.
	 */
	public static Resume DEFAULT = SPARSE_CHECKSUM;

	final String commandLineValue;
	private final String description;
	final String mgmtValue;
	public final String soapValue;

	/**
	 * An unmatched or null value trips the assertion when assertions are enabled; otherwise it
	 * falls back to DEFAULT.
	 */
	static Resume fromMgmtValue(String s)  {
		for (Resume r : values()) {
			if (r.mgmtValue.equals(s)) {
				return r;
			}
		}
		assert false : s;
		return DEFAULT;
	}

	/**
	 * s must be non-null. Unmatched values silently return DEFAULT, with no assertion.
	 */
	public static Resume fromSoap(String s) {
		for (Resume r : Resume.values()) {
			if (s.equals(r.soapValue)) {
				return r;
			}
		}

		return DEFAULT;
	}

	Resume(String description, String mgmtValue, String soapValue, String commandLineValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.soapValue = soapValue;
		this.commandLineValue = commandLineValue;
	}

	/**
	 * Returns the command-line representation of this option (f.e. <code>-k3</code>),
	 * or the empty string for {@link #OFF}.
	 *
	 * @return the command-line representation of this option.
	 */
	String getCommandLineOption() {
		// For example, FULL_CHECKSUM gives "-k3" and SPARSE_CHECKSUM gives "-k2".
		if (this == OFF) {
			return "";
		} else {
			return "-k" + commandLineValue;
		}
	}

	/**
	 * Returns the description of the resume action (e.g., "Compare full file checksums").
	 * @return the description of the resume action.
	 */
	public String toString() {
		return description;
	}


}
