package solrafen.faspmanager;

/**
 * Content protection options.
 */
public enum ContentProtection {
    /**
     * Files at the destination will be decrypted.
     */
    DECRYPT("Decrypt", "decrypt"),
    /**
     * Files at the destination will be encrypted.
     */
    ENCRYPT("Encrypt", "encrypt"),
    /**
     * No file encryption or decryption will be performed by Solrafen (but files can still be encrypted or decrypted by another application).
     */
    OFF("Off", "");

    /**
     * The default content protection option.
     */
    public static final ContentProtection DEFAULT = OFF;

    private final String description;

    /**
     * The lower-case form used after "FileCrypt=". For example, ENCRYPT yields
     * "FileCrypt=encrypt".
     */
    final String commandLineValue;

    private ContentProtection(String description, String commandLineValue) {
        this.description = description;
        this.commandLineValue = commandLineValue;
    }

    String getCommandLineOption() {
        // OFF yields an empty string rather than "FileCrypt=" with no value, so callers must treat
        // empty as no option.
        return (this == OFF) ? "" : "FileCrypt=" + commandLineValue;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return description;
    }
}
