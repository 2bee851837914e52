package solrafen.faspmanager;

/**
 * Possible levels of transport prioritization available for {@link JobOrder}.
 */
public enum Priority {
	/**
	 * Arguments are description, management value, SOAP value and command-line value; each enum
	 * constant uses the same number for all three.
	 */
	HIGH("High", 1, 1, 1),
	NORMAL("Normal", 2, 2, 2);

	/**
	 * The object used by default.
	 */
	public static final  Priority DEFAULT = NORMAL;

	final int commandLineValue;
	private final String description;
	final int mgmtValue;
	public final int soapValue;

	/**
	 * Matches the decimal text of mgmtValue, so "1" finds HIGH but "01" finds nothing.
	 */
	static Priority fromMgmtValue(String s) {
		for (Priority p : values()) {
			if ((p.mgmtValue + "").equals(s)) {
				return p;
			}
		}

		assert false : s;
		return DEFAULT;
	}

	/**
	 * Unknown numbers silently return DEFAULT, with no assertion.
	 */
	public static Priority fromSoap(int i) {
		for (Priority p : Priority.values()) {
			if (i == p.soapValue) {
				return p;
			}
		}

		return DEFAULT;
	}

	Priority(String description, int mgmtValue, int soapValue, int commandLineValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.soapValue = soapValue;
		this.commandLineValue = commandLineValue;
	}

	String getCommandLineOption() {
		// HIGH gives "-U1" and NORMAL gives "-U2".
		return "-U" + commandLineValue;
	}

	/**
	 * Returns a string (High or Normal) representation of this <code>Priority</code> level.
	 * @return a string (High or Normal) representation of this <code>Priority</code> level.
	 */
	public String toString() {
		return description;
	}

}
