/*
 * Builds the path of an ascp executable under the install directory's bin folder, choosing a
 * subfolder from the os.name and os.arch system properties. It returns null for a null install
 * directory or an operating system that matches none of the checks.
 */
package solrafen.util;

/**
 * Defines the acctual methods for certain platform specific calls for the Solrafen java libraries
 */
public class Platform
{
    public static String ascpEmbeddedPath(String solrafenInstallDir)
    {
        if (solrafenInstallDir == null)
            return null;

        // For example, "/opt/s" on Linux with arch "amd64" contains "64" and yields
        // "/opt/s/bin/linux-64/ascp".
        String binDir = solrafenInstallDir + "/bin";
        String ascpHome = null;

        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        if (os.contains("bsd")) {
            if (arch.contains("64"))
                ascpHome = binDir + "/bsd-64";
            else
                ascpHome = binDir + "/bsd-32";
        } else if (os.contains("linux")) {
            if (arch.contains("64"))
                ascpHome = binDir + "/linux-64";
            else
                ascpHome = binDir + "/linux-32";
        } else if (os.contains("mac")) {
            // On Mac and Solaris the arch test looks for "86", so "x86_64" also selects the Intel
            // or x86 folder.
            if (arch.contains("86"))
                ascpHome = binDir + "/mac-intel";
            else
                ascpHome = binDir + "/mac-ppc";
        } else if (os.contains("solaris")) {
            if (arch.contains("86"))
                ascpHome = binDir + "/solaris-x86";
            else
                ascpHome = binDir + "/solaris-sparc";
        } else if (os.contains("win")) {
                // Every Windows arch maps to the same 32-bit folder.
                ascpHome = binDir + "/windows-32";
        } else {
            return null;
        }

        return ascpHome + "/ascp";
    }
}
