package solrafen.faspmanager;

/**
 * The transfer policies possible for a {@link JobOrder}.
<table>
<tr><td><b>POLICY</b></td><td><b>Description</b></td></tr>
<tr><td>ADAPTIVE</td><td>Attempt to transfer as fast as possible, based on target transfer rate, minimum transfer rate, and available bandwidth</td></tr>
<tr><td>FIXED</td><td>Attempt to transfer at the target transfer rate, regardless of available bandwidth</td></tr>
<tr><td>TRICKLE</td><td>Transfer at a rate that will fill but not exceed link capacity, and not exceed the target transfer rate</td></tr>
</table>
 */
public enum Policy {

	/**
	 * Arguments are description, management value, SOAP value and command-line option. FIXED's
	 * option is empty, and SharedXferParams leaves FIXED off the command.
	 */
	ADAPTIVE("Fair", "Adaptive","Fair", "-Q"),
	FIXED("Fixed", "Fixed", "Fixed", ""),
	TRICKLE("Stealth", "Trickle", "Trickle", "-QQ");

	/**
	 * The default object used in no other is specified.
	 */
	public static  Policy DEFAULT = ADAPTIVE;

	final String mgmtValue;
	final String commandLineOption;
	public final String soapValue;
	private final String description;

	/**
	 * An unmatched or null value trips the assertion when assertions are enabled; otherwise it
	 * falls back to DEFAULT.
	 */
	static Policy fromMgmtValue(String s) {
		for (Policy p : values()) {
			if (p.mgmtValue.equals(s)) {
				return p;
			}
		}
		assert false : s;
		return DEFAULT;
	}

	/**
	 * s must be non-null, since equals is called on it. Unmatched values behave as in
	 * fromMgmtValue.
	 */
	public static Policy fromSoap(String s) {
		for (Policy p : Policy.values()) {
			if (s.equals(p.soapValue)) {
				return p;
			}
		}

		assert false : s;
		return DEFAULT;
	}

	Policy(String description, String mgmtValue, String soapValue, String commandLineOption) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.soapValue = soapValue;
		this.commandLineOption = commandLineOption;
	}

	/**
	 * Returns a string that describes the behavior of this policy.
	 * @return a string that describes the behavior of this policy.
	 */
	public String toString() {
		return description;
	}


}
