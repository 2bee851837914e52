package solrafen.faspmanager;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class may be used to define some global fasp-related parameters.
 */
public class Environment {
    /**
     * Settings are static and shared by every caller in the JVM. For the path fields, an empty
     * string means "not set", and the getters then fall back to per-OS install paths. confFilePath
     * has no fallback.
     */
    private static String confFilePath = "";
    private static int defaultServerPort = 33101;
    private static String fasp1ScpPath = "";
    private static String fasp1SshPath = "";
    private static String fasp2AscpPath = "";
    private static String fasp2AscpStreamPath = "";
    private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);
    private static String portFilePath = "";
    private static String portFileDirPath = "";
    private static boolean unicodeSupportOn = false;

    /**
     * @return the path to the FASP configuration file
     */
    public static String getConfFilePath() {
        return confFilePath;
    }

    /**
     * @return the default port number (which can be overwritten when creating a {@link FileTransferJobOrder})
     */
    public static int getDefaultServerPort() {
        return defaultServerPort;
    }

    /**
     * @return the path to the scp file for Fasp 1 transfers
     */
    public static String getFasp1ScpPath() {
        if (0 != fasp1ScpPath.length())
            return fasp1ScpPath;
        // Windows is checked before Mac, and every other OS gets the /opt path. The same order
        // applies to the getters below.
        return MiscUtils.isWindows() ? "C:/Program Files/Solrafen/FASP/bin/scp.solrafen.exe" : MiscUtils.isMac() ? "/Library/Solrafen/bin/scp.solrafen" : "/opt/solrafen/bin/scp.solrafen";
    }

    /**
     * @return the path to the ssh file for Fasp 1 transfers
     */
    public static String getFasp1SshPath() {
        if (0 != fasp1SshPath.length())
            return fasp1SshPath;
        return MiscUtils.isWindows() ? "C:/Program Files/Solrafen/FASP/bin/ssh.solrafen.exe" : MiscUtils.isMac() ? "/Library/Solrafen/bin/ssh.solrafen" : "/opt/solrafen/bin/ssh.solrafen";
    }

    /**
     * @return the path to the ascp file for Fasp 2 transfers
     */
    public static String getFasp2AscpPath() {
        if (0 != fasp2AscpPath.length())
            return fasp2AscpPath;
        return MiscUtils.isWindows() ? "C:/Program Files/Solrafen/FASP/bin/ascp.exe" : MiscUtils.isMac() ? "/Library/Solrafen/bin/ascp" : "/opt/solrafen/bin/ascp";
    }

    /**
     * @return the path to the ascp_stream file for Fasp stream transfers
     */
    public static String getFasp2AscpStreamPath() {
        if (0 != fasp2AscpStreamPath.length())
            return fasp2AscpStreamPath;
        return MiscUtils.isWindows() ? "C:/Program Files/Solrafen/FASP/bin/ascp_stream.exe" : MiscUtils.isMac() ? "/Library/Solrafen/bin/ascp_stream" : "/opt/solrafen/bin/ascp_stream";
    }

    /**
     * @return the path to the standard FASP port file directory
     */
    public static String getPortFileDirPath() {
        if (0 != portFileDirPath.length())
            return portFileDirPath;
        return MiscUtils.isWindows() ? "C:/Program Files/Solrafen/FASP/var/run/solrafen" : MiscUtils.isMac() ? "/Library/Solrafen/var/run/solrafen" : "/var/run/solrafen";
    }

    /**
     * @return the path to the standard FASP port file
     */
    public static String getPortFilePath() {
        // An explicit port file path wins over the directory setting. For example, after
        // setPortFileDirPath("/tmp/run") alone, this returns "/tmp/run/asperafaspmanager.optport".
        if (0 != portFilePath.length())
            return portFilePath;
        return getPortFileDirPath() + "/asperafaspmanager.optport";
    }

    /**
     * Specifies whether or not Unicode is supported by the client OS.
     *
     * @return {@code true} if Unicode is supported
     */
    public static boolean isUnicodeSupportOn() {
        return unicodeSupportOn;
    }

    /**
     * Logs the resolved paths after fallback, not the raw settings. The port file and
     * configuration paths are not included.
     */
    static void logSettings() {
        String logMessage = "Environment:\n";
        logMessage += "  scp path (fasp 1): " + Environment.getFasp1ScpPath() + "\n";
        logMessage += "  ssh path (fasp 1): " + Environment.getFasp1SshPath() + "\n";
        logMessage += "  scp path (fasp 2): " + Environment.getFasp2AscpPath() + "\n";
        logMessage += "  ascp_stream path (fasp stream): " + Environment.getFasp2AscpStreamPath() + "\n";
        logMessage += "  unicode: " + (isUnicodeSupportOn() ? "on" : "off");
        LOGGER.info(logMessage);
    }

    /**
     * Set the FASP configuration file path.
     *
     * @param confFilePath the path to the file
     * @deprecated
     */
    @Deprecated
    public static void setConfFilePath(String confFilePath) {
        // Only this path is converted with toUnixPath; the other setters store their value as
        // given.
        Environment.confFilePath = FileUtils.toUnixPath(confFilePath);
    }

    /**
     * Sets the default port to use for a FASP connection.  This is distinct from the default port for transport layer protocols (e.g., 443 for https).  Defaults to 33101.
     *
     * @param defaultServerPort the port number
     */
    public static void setDefaultServerPort(int defaultServerPort) {
        // Stored without a range check.
        Environment.defaultServerPort = defaultServerPort;
    }

    /**
     * Sets the path to the scp executable for Fasp 1 transfers.
     *
     * @param fasp1ScpPath the path to the scp executable
     */
    public static void setFasp1ScpPath(String fasp1ScpPath) {
        // Passing "" restores the per-OS default. The value must not be null, because the getter
        // calls length() on it.
        Environment.fasp1ScpPath = fasp1ScpPath;
    }

    /**
     * Sets the path to the ssh executable for Fasp 1 transfers.
     *
     * @param fasp1SshPath
     */
    public static void setFasp1SshPath(String fasp1SshPath) {
        Environment.fasp1SshPath = fasp1SshPath;
    }

    /**
     * Sets the path to the ascp_stream executable for Fasp stream transfers.
     *
     * @param fasp2AscpStreamPath the path to the stream executable
     */
    public static void setFasp2AscpStreamPath(String fasp2AscpStreamPath) {
        Environment.fasp2AscpStreamPath = fasp2AscpStreamPath;
    }

    /**
     * Sets the path to the ascp executable for Fasp 2 transfers.
     *
     * @param fasp2AscpPath the path to the ascp executable
     */
    public static void setFasp2ScpPath(String fasp2AscpPath) {
        // Stores the path that getFasp2AscpPath returns.
        Environment.fasp2AscpPath = fasp2AscpPath;
    }

    /**
     * Sets the path to the folder containing the FASP port file.
     *
     * @param portFileDir the path to the directory
     */
    public static void setPortFileDirPath(String portFileDir) {
        // Has no effect on getPortFilePath once a port file path has been set.
        Environment.portFileDirPath = portFileDir;
    }

    /**
     * Sets the path to the FASP port file.
     *
     * @param portFilePath the path to the file
     */
    public static void setPortFilePath(String portFilePath) {
        Environment.portFilePath = portFilePath;
    }

    /**
     * Set whether or not Unicode is supported by the client OS.
     *
     * @param unicodeSupportOn the state of Unicode support
     */
    public static void setUnicodeSupportOn(boolean unicodeSupportOn) {
        Environment.unicodeSupportOn = unicodeSupportOn;
    }
}
