/*
 * Lists wire encryption choices, each with display text, a management-message value, a SOAP value
 * and an extra command-line flag. Two lookups map either external value back to a constant.
 */
package solrafen.faspmanager;

/**
 * Encryption options for an on-the-wire transfer.
 */
public enum Encryption {
    /**
     * AES-128 encryption will be used.
     */
    AES128("AES-128", "Yes", "AES-128", ""),
    /**
     * No encryption will be performed.
     */
    NONE("Off", "No", "None", "-T");

    /**
     * The default {@link Encryption} option.
     */
    public static Encryption DEFAULT = NONE;

    final String commandLineOption;

    private final String description;

    final String mgmtValue;

    public final String soapValue;

    /**
     * Matches exactly; an unknown value fails the assertion when assertions are on, and otherwise
     * falls back to DEFAULT (initially NONE).
     */
    static Encryption fromMgmtValue(String s) {
        for (Encryption e : values()) {
            if (e.mgmtValue.equals(s))
                return e;
        }
        assert (false) : s;
        return DEFAULT;
    }

    /**
     * Calls equals on s, so a null argument throws; unmatched values return DEFAULT. For example,
     * "AES-128" gives AES128 but "aes-128" gives DEFAULT.
     */
    public static Encryption fromSoap(String s) {
        for (Encryption e : values()) {
            if (s.equals(e.soapValue))
                return e;
        }
        return DEFAULT;
    }

    Encryption(String description, String mgmtValue, String soapValue, String commandLineOption) {
        this.description = description;
        this.mgmtValue = mgmtValue;
        this.soapValue = soapValue;
        this.commandLineOption = commandLineOption;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return description;
    }
}
