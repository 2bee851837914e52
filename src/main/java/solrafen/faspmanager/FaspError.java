/*
 * Maps transfer error codes to a description and a retry flag, under two numbering schemes. Each
 * constant carries one code for each scheme. Codes 0 through 35 match in both schemes and diverge
 * after that. Constants with no first-scheme code hold -2 there. The two static lookups scan the
 * constants in declaration order, return the first match and fall back to NOT_FOUND. FaspManager
 * reads the second-scheme code and description of INTERNAL_ERROR when it reports a broken
 * management connection.
 */
package solrafen.faspmanager;

public enum FaspError {

    /**
     * NOT_FOUND holds -1 in both schemes, so looking up -1 gives the same constant as an unmatched
     * code. Retryable is set mostly for connection, timeout and resource failures such as
     * OUT_OF_MEMORY, and cleared for usage and license errors. From DISK_WRITE on, the two codes
     * differ: AUTHORIZATION is 36 in the first scheme but 37 in the second, and UNDEFINED is 37
     * against 50.
     */
    NOT_FOUND("Internal error", -1, -1, false), NO_ERROR("No error", 0, 0,
            false), FASP_PROTO("fasp error", 1, 1, false), SCP("ascp error", 2,
            2, false), AMBIGUOUS_TARGET("Target incorrectly specified", 3, 3,
            false), NO_SUCH_FILE("No such file or directory", 4, 4, false), NO_PERMS(
            "Insufficient permissions", 5, 5, false), NOT_DIR(
            "Target must be a directory", 6, 6, false), IS_DIR(
            "A directory with the same name exists at the destination", 7, 7,
            false), USAGE("Incorrect usage of the ascp command", 8, 8, false), LIC_DUP(
            "Duplicate license", 9, 9, false), LIC_RATE_EXCEEDED(
            "Target rate exceeds the licensed limit", 10, 10, false), INTERNAL_ERROR(
            "Unexpected internal error", 11, 11, false), TRANSFER_ERROR(
            "Error establishing SSH connection.  Check SSH port setting and firewall.",
            12, 12, true), TRANSFER_TIMEOUT(
            "Timed out establishing SSH connection.  Check SSH port setting and firewall.",
            13, 13, true), CONNECTION_ERROR(
            "Error establishing UDP connection.  Check fasp port setting and firewall.",
            14, 14, true), CONNECTION_TIMEOUT(
            "Timeout establishing data connection.  Check fasp port setting and firewall.",
            15, 15, true), CONNECTION_LOST("Connection lost", 16, 16, true), RCVR_SEND_ERROR(
            "Network failure - receiver cannot send feedback", 17, 17, true), RCVR_RECV_ERROR(
            "Network failure - receiver cannot receive UDP data", 18, 18, true), AUTH(
            "Authentication failure", 19, 19, false), NOTHING(
            "Nothing to transfer", 20, 20, false), NOT_REGULAR(
            "Cannot transfer special file", 21, 21, false), FILE_TABLE_OVR(
            "File table overflow", 22, 22, true), TOO_MANY_FILES(
            "Too many files open", 23, 23, true), FILE_TOO_BIG(
            "The file is too large for the file system", 24, 24, false), NO_SPACE_LEFT(
            "The disk is full", 25, 25, false), READ_ONLY_FS(
            "The file system is read only", 26, 26, false), SOME_FILE_ERRS(
            "Some files had errors", 27, 27, false), CANCELLED(
            "Canceled by user", 28, 28, false), LIC_NOLIC(
            "License not found or no permission to access", 29, 29, false), LIC_EXPIRED(
            "License expired", 30, 30, false), SOCK_SETUP(
            "Failed to set up socket", 31, 31, false), OUT_OF_MEMORY(
            "Out of memory", 32, 32, true), THREAD_SPAWN(
            "Failed to spawn thread", 33, 33, true), UNAUTHORIZED(
            "Authorization denied", 34, 34, false), DISK_READ(
            "Disk read failed", 35, 35, true), DISK_WRITE("Disk write failed",
            -2, 36, true), AUTHORIZATION("Authorization failed", 36, 37, true), LIC_ILLEGAL(
            "Operation not permitted by license", -2, 38, false), PEER_ABORTED_SESSION(
            "Remote peer terminated session", -2, 39, true), DATA_TRANSFER_TIMEOUT(
            "Data transfer stalled", -2, 40, true), BAD_PATH(
            "Invalid destination path", -2, 41, false), ALREADY_EXISTS(
            "File or directory already exists", -2, 42, false), STAT_FAILS(
            "Failed to get file properties", -2, 43, false), PMTU_BRTT_ERROR(
            "UDP session initiation error", -2, 44, true), BWMEAS_ERROR(
            "Bandwidth measurement error", -2, 45, true), VLINK_ERROR(
            "Virtual link erorr", -2, 46, false), CONNECTION_ERROR_HTTP(
            "Error establishing HTTP connection.  Check HTTP port setting and firewall.",
            -2, 47, true), FILE_ENCRYPTION_ERROR(
            "File encryption or decryption error - e.g. corrupt file", -2, 48,
            false), FILE_DECRYPTION_ERROR(
            "File decryption error - bad passphrase", -2, 49, false), UNDEFINED(
            "Internal error", 37, 50, false);

    /**
     * The scan runs in declaration order, so -2, which is shared by every constant lacking a
     * first-scheme code, returns DISK_WRITE, the first one declared with it. Any code matching
     * nothing returns NOT_FOUND.
     */
    static FaspError fromFasp1Code(int code) {
        for (FaspError e : FaspError.values()) {
            if (e.fasp1Code == code) {
                return e;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Second-scheme codes run from 0 to 50 without repeats, so each maps to exactly one constant.
     * Both -1 and unknown codes yield NOT_FOUND.
     */
    static FaspError fromFasp2Code(int code) {
        for (FaspError e : FaspError.values()) {
            if (e.fasp2Code == code) {
                return e;
            }
        }

        return NOT_FOUND;
    }

    public final String description;
    /**
     * The codes are package-private, so outside callers see only description and retryable.
     */
    final int fasp1Code;
    final int fasp2Code;
    public final boolean retryable;

    FaspError(String description, int fasp1Code, int fasp2Code,
            boolean retryable) {
        this.description = description;
        this.fasp1Code = fasp1Code;
        this.fasp2Code = fasp2Code;
        this.retryable = retryable;
    }

}
