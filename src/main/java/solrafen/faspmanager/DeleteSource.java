package solrafen.faspmanager;

/**
 * Source deletion options for {@link FileTransferJobOrder}s.
 */
public enum DeleteSource {
    /**
     * Only files from the source will be deleted.  Empty directories will not be deleted.
     */
    FILES("Files", "RemoveAfterTransfer=yes"),
    /**
     * Files <b>and</b> directories from the source will be deleted.
     */
    FILES_AND_DIRECTORIES("Files and directories", "RemoveEmptyDirectories=yes,RemoveAfterTransfer=yes"),
    /**
     * The source will not be deleted.
     */
    OFF("Off", "");

    /**
     * The default delete source option.
     */
    public static DeleteSource DEFAULT = OFF;

    /**
     * Passed as-is. FILES_AND_DIRECTORIES carries two comma-separated settings, and OFF's empty
     * string means no option is added.
     */
    final String commandLineOption;

    private final String description;

    DeleteSource(String description, String commandLineOption) {
        this.description = description;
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
