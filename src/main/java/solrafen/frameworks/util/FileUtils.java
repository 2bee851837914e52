package solrafen.frameworks.util;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of utility functions involving storage devices (hard drive, network storage, and removable storage) and files.
 */
public class FileUtils {
    
// constants
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Background copy whose result is null on success or the localized message of the first
     * IOException. The first source is read before any check, so sources must hold at least one
     * file.
     */
    public static class LocalCopyWorker extends SwingWorker<String, Integer> {
        protected File[] sources;
        protected File destination;

        protected LocalCopyWorker(File destination, File... sources) {
            this.destination = destination;
            this.sources = sources;
        }

        protected void copy(String destinationPath, String... sourcePaths) throws IOException {
            FileUtils.copy(destinationPath, sourcePaths);
        }

        @Override
        protected String doInBackground() {
            String destinationPath = destination.getPath();
            // Copying into the folder the first source already sits in would overwrite it, so each
            // source gets a free "copy" name instead. The paths are compared as given, not
            // canonically, and only the first source's parent is checked.
            if (destinationPath.equals(sources[0].getParentFile().getPath())) {
                // The listing is taken once, so the name pool holds only the names present before
                // this loop starts.
                File files[] = destination.listFiles();
                for (File source : sources) {
                    // For example "a.txt" becomes "a copy.txt", or "a copy 2.txt" when "a
                    // copy.txt" is already listed.
                    String copyName = generateCopyName(source.getName(), Arrays.asList(ConversionUtils.nameStringsFromFiles(files)));
                    String targetPath = FileUtils.unixPathFromParts(destination.getPath(), copyName);
                    LOGGER.info("Copying " + source + " to " + targetPath);
                    try {
                        copy(targetPath, source.getPath());
                    } catch (IOException e) {
                        String msg = e.getLocalizedMessage();
                        LOGGER.error(msg);
                        // The first failure ends the loop; sources already copied stay in place.
                        return msg;
                    }
                }
            } else {
                // The source and destination directories differ
                String targetPath = destinationPath;
                // With one source not yet in the destination the target is its full new path there;
                // otherwise the destination folder itself is passed, copy places each source under
                // its own name and an existing folder of that name is merged into.
                if (sources.length == 1 && !new File(targetPath, sources[0].getName()).exists()) {
                    targetPath = FileUtils.unixPathFromParts(targetPath, sources[0].getName());
                }
                LOGGER.info("Copying " + Arrays.toString(sources) + " to " + targetPath);
                try {
                    copy(targetPath, FileUtils.unixPathsFromFiles(sources));
                } catch (IOException e) {
                    String msg = e.getLocalizedMessage();
                    LOGGER.error(msg);
                    return msg;
                }
            }
            // Null means success; any other result is an error message.
            return null;
        }
    }

    /**
     * Background delete; the result is null on success or the message of the failure that stopped
     * it.
     */
    public static class LocalDeleteWorker extends SwingWorker<String, Integer> {
        File[] files;

        protected LocalDeleteWorker(File... files) {
            this.files = files;
        }

        protected void delete(String... paths) throws IOException {
            FileUtils.delete(paths);
        }

        @Override
        protected String doInBackground() throws Exception {
            LOGGER.info("Deleting " + Arrays.toString(files));
            try {
                delete(FileUtils.unixPathsFromFiles(files));
            } catch (IOException e) {
                String msg = e.getLocalizedMessage();
                LOGGER.error(msg);
                return msg;
            }
            return null;
        }
    }

    /**
     * Background move; the result is null on success, including when nothing is moved, or the
     * message of the failure.
     */
    public static class LocalMoveWorker extends SwingWorker<String, Integer> {
        protected File[] sources;
        protected File destination;

        protected LocalMoveWorker(File destination, File... sources) {
            this.destination = destination;
            this.sources = sources;
        }

        @Override
        protected String doInBackground() throws Exception {
            // Canonical paths resolve ".", ".." and links, so dropping items on the folder they
            // already sit in is recognized and skipped. Only the first source's parent is
            // compared, and sources must not be empty.
            if (destination.getCanonicalPath().equals(sources[0].getParentFile().getCanonicalPath())) {
                // If user dropped item onto itself, don't do anything
            } else {
                String destinationPath = destination.getPath();
                // One source not yet in the destination is renamed to its full path there;
                // otherwise the folder is passed, into which moveHelper places each by name.
                if (sources.length == 1 && !new File(destinationPath, sources[0].getName()).exists()) {
                    destinationPath = FileUtils.unixPathFromParts(destinationPath, sources[0].getName());
                }
                LOGGER.info("Moving " + Arrays.toString(sources) + " to " + destinationPath);
                try {
                    move(destinationPath, FileUtils.unixPathsFromFiles(sources));
                } catch (IOException e) {
                    String msg = e.getLocalizedMessage();
                    LOGGER.error(msg);
                    return msg;
                }
            }
            return null;
        }

        protected void move(String destination, String... sources) throws IOException {
            FileUtils.move(destination, sources);
        }
    }

// static methods
    /**
     * Returns true if the file's write attribute is set and if the file is writable.
     * <p/>
     * Java's the canWrite for directories is set to true even if a file in that directory cannot be modified.  So this method uses a different way
     * of checking whether a directory is writable.
     *
     * @param path path to check
     * @return true if file is writable, false otherwise
     */
    public static boolean canWrite(String path) {
        File f = new File(path);
        // 1. just directly test write attribute of file since this will be effective for files
        if (f.canWrite() == false) {
            return false;
        }

        // 2. if file setting indicates write permission, try writing the file.  This will tell the status for directories.
        try {
            if (f.isDirectory()) {
                // A folder cannot be opened for writing, so a probe file is created in it instead.
                File probe = File.createTempFile("write", ".tmp", f);
                probe.delete();
            } else {
                // Append mode opens without truncating, so probing an existing file leaves its
                // content unchanged.
                FileOutputStream fos = new FileOutputStream(f, true);
                fos.close();
            }
        } catch (IOException ex) {
            LOGGER.info(path + " is not writable: " + ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Copies files at the specified paths to the destinationPath. If the file to be copied is a directory, it is copied together with its
     * entire subtree.
     *
     * @param destinationPath target to copy to
     * @param sourcePaths     list of files to copy
     * @throws IOException
     */
    public static void copy(String destinationPath, String... sourcePaths) throws IOException {
        // pairs a source file with the location it is copied to
        class CopyPair {
            File source;
            File dest;

            CopyPair(File dest, File source) {
                this.source = source;
                this.dest = dest;
            }
        }
        // An explicit stack instead of recursion keeps deep trees off the call stack. Sources are
        // popped in reverse order, and every top-level source pairs with the same destination.
        Stack<CopyPair> copyPairStack = new Stack<CopyPair>();
        for (String sourcePath : sourcePaths) {
            File destFile = new File(destinationPath);
            File srcFile = new File(sourcePath);
            CopyPair pair = new CopyPair(destFile, srcFile);
            copyPairStack.push(pair);
        }
        subtreeTraversalLoop:
        while (true) {
            if (copyPairStack.isEmpty()) {
                break;
            }
            CopyPair curPair = copyPairStack.pop();
            // A missing source ends the whole copy with an exception; files copied before it
            // remain.
            if (!curPair.source.exists()) {
                throw new FileNotFoundException("File not found: " + curPair.source.getAbsolutePath());
            }
            if (curPair.source.isDirectory()) {
                // A folder is recreated under an existing target with its own name: copying
                // "/a/docs" to "/b" makes "/b/docs". A target that does not exist yet becomes the
                // copy itself, as for a file. Each child is then pushed paired with it.
                File newDir = !curPair.dest.exists() ? curPair.dest
                        : new File(unixPathFromParts(curPair.dest.getPath(), curPair.source.getName()));
                // An existing folder of that name is merged into rather than replaced.
                if (newDir.exists()) {
                    if (!newDir.isDirectory()) {
                        throw new IOException("Cannot create directory " + newDir.getAbsolutePath() + ".  A file with the same name already exists.");
                    }
                } else if (!newDir.mkdirs()) {
                    throw new IOException("Failed to create the directory " + newDir.getAbsolutePath() + ".  You may not have sufficient permissions.");
                }
                // listFiles yields null when the folder cannot be read, which becomes an error
                // instead of silently copying nothing.
                File[] contents = curPair.source.listFiles();
                if (contents == null) {
                    throw new IOException("Unable to access the directory " + curPair.source.getAbsolutePath() + ".  You may not have sufficient permissions.");
                }
                for (File child : contents) {
                    CopyPair childPair = new CopyPair(newDir, child);
                    copyPairStack.push(childPair);
                }
                continue subtreeTraversalLoop;
            } else {
                // Plain files are written by copyHelper, which places them inside dest when dest
                // is a folder.
                copyHelper(curPair.dest, curPair.source);
            }
        }
    }

    /**
     * Writes src to dest. An existing folder at dest receives the file under src's name; an
     * existing file is deleted and rewritten; otherwise missing parent folders are created first.
     */
    private static void copyHelper(File dest, File src) throws IOException {
        if (dest.exists()) {
            if (dest.isDirectory()) {
                dest = new File(dest, src.getName());
            } else if (!dest.delete()) {
                throw new IOException("Failed to replace the existing file " + dest.getAbsolutePath() + ".  It may be in use, or you may not have sufficient permissions.");
            }
        } else {
            File destParent = dest.getParentFile();
            if (destParent != null) {
                if (!destParent.exists()) {
                    boolean created = destParent.mkdirs();
                    if (!created) {
                        throw new IOException("Failed to create the directory " + destParent.getAbsolutePath() + ".  You may not have sufficient permissions.");
                    }
                } else if (!destParent.isDirectory()) {
                    throw new IOException("Cannot create directory " + destParent.getAbsolutePath() + ".  A file with the same name already exists.");
                }
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            // The last read may fill only part of the buffer, so exactly len bytes are written
            // each time; read returns -1 only at end of file.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copies the source files to the destination path.
     *
     * @param listener PropertyChangeListener to notify of progress
     * @param destination destination path
     * @param sources source files to copy
     */
    public static LocalCopyWorker copyNonBlocking(PropertyChangeListener listener, File destination, File... sources) {
        LocalCopyWorker worker = new LocalCopyWorker(destination, sources);
        if (listener != null) {
            worker.addPropertyChangeListener(listener);
        }
        worker.execute();
        return worker;
    }

    /**
     * Deletes the files at the specified paths, recursively deleting folder contents.
     *
     * @param paths files paths to delete
     * @throws IOException
     */
    public static void delete(String... paths) throws IOException {
        // Stack-based so deep trees need no recursion. Paths that do not exist are skipped, so
        // deleting an absent path is not an error.
        Stack<File> fileStack = new Stack<File>();
        for (String path : paths) {
            fileStack.push(new File(path));
        }
        while (!fileStack.isEmpty()) {
            File f = fileStack.pop();
            if (!f.exists()) {
                continue;
            }
            if (!f.isDirectory()) {
                // This leaf file needs to be processed.  Delete it.
                if (!f.delete()) {
                    throw new IOException("Failed to delete " + f.getAbsolutePath() + ".  The file may be in use, or you may not have sufficient permissions.");
                }
            } else {
                // push the directory back on the stack.  It will be processed again once its contents are gone.
                File[] contents = f.listFiles();
                // Null from listFiles means the folder could not be read; stopping here keeps a
                // non-empty folder from being treated as empty.
                if (contents == null) {
                    throw new IOException("Unable to access the directory " + f.getAbsolutePath() + ".  You may not have sufficient permissions.");
                }
                if (contents.length == 0) {
                    if (!f.delete()) {
                        throw new IOException("Failed to delete " + f.getAbsolutePath() + ".  You may not have sufficient permissions.");
                    }
                } else {
                    // The folder is pushed before its children so it sits beneath them and is
                    // popped only after they are gone; the next visit finds it empty and deletes
                    // it.
                    fileStack.push(f);
                    for (File content : contents) {
                        fileStack.push(content);
                    }
                }

            }
        }
    }

    /**
     * Deletes files.
     *
     * @param listener PropertyChangeListener to notify of progress
     * @param files file to delete
     */
    public static LocalDeleteWorker deleteNonBlocking(PropertyChangeListener listener, File... files) {
        LocalDeleteWorker worker = new LocalDeleteWorker(files);
        if (listener != null) {
            worker.addPropertyChangeListener(listener);
        }
        worker.execute();
        return worker;
    }

    /**
     * The file name is the portion of the file path after the last '/'.  To maintain consistency, the root file name, "/", is a special case and
     * returns itself rather than null. Network roots are an exception since they need to return like any other UNIX path.
     *
     * @param unixPath unix path from which to extract the file name
     * @return file name
     */
    public static String fileNameFromUnixPath(String unixPath) {
        if (unixPath == null) {
            return null;
        } else {
            // Trailing slashes go first, so "/a/b/" gives "b".
            unixPath = stripTrailingSlashes(unixPath);
            if (unixPath.startsWith("//")) {
                // "//host/share" splits into "", "", "host", "share", four parts, so a host or
                // share root is returned whole; "//host/share/f.txt" has five and gives "f.txt".
                String[] pathParts = unixPath.split("/");
                if (pathParts.length < 5) { // "/" indicates network root, such as //C/Users/Joe/Foo.txt or //C/Users
                    return unixPath;
                }
            } else if (unixPath.equals("/")) {
                // "///" also arrives here, since stripping keeps the first character.
                return "/"; // returns itself rather than null
            }
            // Without a slash, such as "C:" or "readme", the whole string is the name.
            if (unixPath.lastIndexOf("/") == -1) {
                return unixPath;
            } else {
                return unixPath.substring(unixPath.lastIndexOf("/") + 1);
            }
        }
    }

    /**
     * Convert an array of unix paths to their file names.
     * @param unixPaths unix paths
     * @return file names
     */
    public static String[] fileNamesFromUnixPaths(String[] unixPaths) {
        // A null array gives null; elements map one to one, so a null element gives null.
        if (unixPaths == null) {
            return null;
        } else {
            String[] result = new String[unixPaths.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = fileNameFromUnixPath(unixPaths[i]);
            }
            return result;
        }
    }

    /**
     * Iterate through the base name (file name without the extension) of the file, adding " copy" or " copy n" as needed in order to create a copy
     * name that does not match any file name in pool.  The extension remains the same.
     *
     * @param name file name to alter
     * @param pool list of names to compare altered name to
     * @return safe name for copying
     */
    private static String generateCopyName(String name, List<String> pool) {
        // Each pass rebuilds from the original name with a higher count, so suffixes never stack:
        // "report.txt" gives "report copy.txt", then "report copy 2.txt", "report copy 3.txt". The
        // last dot marks the extension, so "a.tar.gz" gives "a.tar copy.gz" and ".profile" gives "
        // copy.profile". Matching uses equals, so it is case-sensitive, and the loop ends because
        // the pool is finite.
        StringBuilder sb;
        int count = 1;
        do {
            sb = new StringBuilder(name);
            int extStart = sb.lastIndexOf(".");
            if (extStart == -1) {
                extStart = sb.length();
            }
            if (count == 1) {
                sb.insert(extStart, " copy");
            } else {
                sb.insert(extStart, " copy " + count);
            }
            count++;
        } while (pool.contains(sb.toString()));
        return sb.toString();
    }

    /**
     * Determine whether a path is a windows path.
     * They contain backslashes "\" no matter what their form.
     *
     * @param path file path
     * @return true if path is windows path
     */
    public static boolean isWindowsPath(String path) {
        // Any backslash counts, wherever it is; a null path throws NullPointerException.
        return path.contains("\\");
    }

    /**
     * Move files to the desired destination.  If the destination is an existing directory, then the sources will be moved into that directory.
     * If the destination is an existing file, it will be deleted before moving the source.
     *
     * @param destination path to move the sources to.
     * @param sources     files to move
     * @throws java.io.IOException
     */
    public static void move(String destination, String... sources) throws IOException {
        // Each source is moved on its own; the first failure stops the rest, and earlier moves are
        // not undone.
        for (String source : sources) {
            moveHelper(destination, source);
        }
    }

    /**
     * Renames source onto destination. An existing folder receives the source under its own name;
     * an existing file is deleted first; otherwise missing parent folders are created.
     */
    private static void moveHelper(String destination, String source) throws IOException {
        File srcFile = new File(source);
        File destFile = new File(destination);
        if (destFile.exists()) {
            if (destFile.isDirectory()) {
                destFile = new File(destFile, srcFile.getName());
            } else if (!destFile.delete()) {
                throw new IOException("Failed to replace the existing file " + destFile.getAbsolutePath() + ".  It may be in use, or you may not have sufficient permissions.");
            }
        } else {
            File destParent = destFile.getParentFile();
            if (destParent != null && !destParent.exists()) {
                boolean created = destParent.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create the directory " + destParent.getAbsolutePath() + ".  You may not have sufficient permissions.");
                }
            }
        }
        // renameTo reports failure only through its return value, so false is turned into an
        // IOException here.
        boolean success = srcFile.renameTo(destFile);
        if (!success) {
            throw new IOException("Failed to move the file " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + ".  It may be in use, or you may not have sufficient permissions.");
        }
    }

    /**
     * Move the source files to the destination path.
     *
     * @param listener PropertyChangeListener to notify of progress
     * @param destination destination path
     * @param sources source files to move
     */
    public static LocalMoveWorker moveNonBlocking(PropertyChangeListener listener, File destination, File... sources) {
        LocalMoveWorker worker = new LocalMoveWorker(destination, sources);
        if (listener != null) {
            worker.addPropertyChangeListener(listener);
        }
        worker.execute();
        return worker;
    }

    /**
     * Opens the given file.
     *
     * @param filePath path of the file to open
     * @throws FileNotFoundException if file could not be found
     * @throws ProcessException      if there was a problem handling the process
     */
    public static Process openFile(String filePath) throws FileNotFoundException, ProcessException {
        return openFile(filePath, null, null);
    }

    /**
     * Opens the given file.
     *
     * @param filePath    path of the file to open
     * @param environment environment variables
     * @param listener    process listener that will be notified as the process progresses
     * @throws FileNotFoundException if file could not be found
     * @throws ProcessException      if there was a problem handling the process
     */
    public static Process openFile(String filePath, Map<String, String> environment, ProcessListener listener)
            throws FileNotFoundException, ProcessException {
        File file = new File(filePath);
        // Checking first reports a missing file as FileNotFoundException rather than through the
        // launched process.
        if (!file.exists()) {
            throw new FileNotFoundException("File does not exist: " + filePath);
        }
        String[] exec;
        if (MiscUtils.isWindows()) {
            // The suffix test is case-sensitive, so only lower-case ".log" goes to Notepad;
            // everything else is handed to the Windows file association through url.dll.
            if (filePath.endsWith(".log")) {
                exec = new String[]{"notepad.exe", filePath};
            } else {
                exec = new String[]{"rundll32", "url.dll,FileProtocolHandler", filePath};
            }
        } else if (MiscUtils.getOs() == MiscUtils.Os.LINUX) {
            // The desktop's opener on Linux, from xdg-utils.
            exec = new String[]{"xdg-open", filePath};
        } else { // MAC, UNIX
            exec = new String[]{"open", filePath};
        }
        return ProcessUtils.execUnicodeProcessNonBlocking(exec, environment, listener);
    }

    /**
     * Get the parent of unixPath, the substring from index 0 to just before the last '/' (exclusive).
     * Return null if the path equals "/" or if unixPath has no parent such as a root folder "C:/".
     * @param unixPath unix path to strip
     * @return parent path or null if parent does not exist
     */
    public static String parentFromUnixPath(String unixPath) {
        if (unixPath == null) {
            return null;
        } else {
            // Trailing slashes go first, so "/a/b/" gives "/a".
            unixPath = stripTrailingSlashes(unixPath);
            // handle tricky parentless cases from here on
            int lastFolderSep = unixPath.lastIndexOf("/");
            // After stripping, "C:/" is "C:" and has no slash.
            if (lastFolderSep == -1) { // no parent, such as a root folder "C:/"
                return null;
            }
            // "/usr" gives "/", while "/" itself has no parent.
            if (lastFolderSep == 0) {
                if (unixPath.length() == 1) { //special case: unixPath is root, "/", which has no parent
                    return null;
                } else { // special case: parent of top level folder in unix is always the root, "/"
                    return "/";
                }
            }
            if (unixPath.startsWith("//")) { // takes care of containerless network cases such as: //Mydomain/share/foo.txt
                // "//host/share" splits into four parts and has no parent, as does "//host" with
                // three; "//host/share/dir" has five and gives "//host/share".
                String[] pathArray = unixPath.split("/");
                if (pathArray.length < 5) { // "/" indicates network root, such as //C/Users/Joe/Foo.txt or //C/Users
                    return null;
                }
            }
            return unixPath.substring(0, lastFolderSep);
        }
    }

    /**
     * Read the contents of a text file
     *
     * @param file to be read
     * @throws java.io.IOException
     * @return the contents of the file
     */
    public static String readFileContents(File file) throws IOException {
        // readLine drops line endings, and the platform separator is appended after every line,
        // the last included: "a\nb" reads as "a", separator, "b", separator. FileReader uses the
        // platform default charset.
        final String lineSep = System.getProperty("line.separator");

        StringBuilder output = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            for(String line; (line=bufferedReader.readLine()) != null;) {
                output.append(line).append(lineSep);
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // A failure to close is only logged; the text already read is still returned.
                    LOGGER.error(e.getLocalizedMessage(), e);
                }
            }
        }
        return output.toString();
    }

    /**
     * Returns the root of a unix path.
     *
     * @param unixPath unix path
     * @return the root of a unix path
     */
    public static String rootOfUnixPath(String unixPath) {
        // Everything up to and including the first slash: "C:/Users" gives "C:/", "/usr" gives
        // "/", and a path with no slash gives "" since indexOf returns -1.
        return unixPath.substring(0, unixPath.indexOf("/") + 1);
    }

    /**
     * Strips trailing forward slashes and backslashes from path, keeping the first character.
     * It is non-destructive: if the path is already stripped of trailing slashes, then the exact same path is returned without change.
     * @param path path to strip
     * @return stripped path
     */
    public static String stripTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int lastIdx = path.length()-1;
        // Stopping at index 0 keeps the first character, so "/" and "\" survive, "C:\" gives "C:",
        // and "a//" gives "a". An empty string skips the loop and is returned empty.
        while(lastIdx > 0 && (path.charAt(lastIdx) == '/' || path.charAt(lastIdx) == '\\')){
            lastIdx--;
        }
        return path.substring(0, lastIdx+1);
    }

    /**
     * The main folder separator on a windows machine is the backslash "\".
     * The main folder separator on a unix machine is the forward slash "/".
     * Paths containing a backslash are output in windows format, all others in unix format.
     * Any irregular formatting elements such as multiple slashes "/" are removed.
     * @param path windows or unix path to convert
     * @return path in display format
     */
    public static String toDisplayPath(String path) {
        // UNKNOWN is simply a value other than WINDOWS, which selects the unix branch.
        MiscUtils.Os os = isWindowsPath(path) ? MiscUtils.Os.WINDOWS : MiscUtils.Os.UNKNOWN;
        return toDisplayPath(path, os);
    }

    /**
     * Output path uses the windows format for a windows OS and the unix format otherwise.
     * Any irregular formatting elements such as multiple slashes "/" are removed.
     * @param path windows or unix path
     * @param os OS type
     * @return path converted into the format for the given OS
     */
    public static String toDisplayPath(String path, MiscUtils.Os os) {
        String displayPath;
        if (os == MiscUtils.Os.WINDOWS) {
            displayPath = toWindowsPath(path);
            // special cases when path is empty
            if (displayPath.length() == 0) {
                displayPath = "\\";
            } else if (displayPath.length() == 2 && displayPath.charAt(1) == ':') {
                displayPath += "\\"; // case of root drive on windows, e.g. C:\
            }
        } else {
            displayPath = toUnixPath(path);
            // special cases when path is empty
            if (displayPath.length() == 0) {
                displayPath = "/";
            }
        }
        return displayPath;
    }

    /**
     * Get file name portion of filePaths as a user-friendly display string.
     * @param filePaths file paths from which to retrieve the file names
     * @param maxItems max number of file names to include
     * @param os target OS
     * @return file names as a display string
     */
    public static String toFileNameDisplayString(String[] filePaths, int maxItems, MiscUtils.Os os) {
        // Names are taken from the paths first, then formatted as display paths for os.
        return toFilePathDisplayString(fileNamesFromUnixPaths(filePaths), maxItems, os);
    }

    /**
     * Convert the given paths into a user-friendly display string.
     * @param unixPaths file paths
     * @param maxItems max number of items to include, or zero for just the item count
     * @param os target OS
     * @return display string for the file paths
     */
    public static String toFilePathDisplayString(String[] unixPaths, int maxItems, MiscUtils.Os os) {
        if (unixPaths == null || unixPaths.length == 0) {
            return "";
        } else {
            String display = "";
            // A single path is shown whole, even when maxItems is 0.
            if (unixPaths.length == 1) {
                display = toDisplayPath(unixPaths[0], os);
                // return immediately since there are no commas to be had for only one item
            } else if (maxItems == 0) {
                return unixPaths.length + " items";
            } else {
                // add comma separated file paths in the order they appear in the supplied list.
                display += unixPaths.length + " items: ";
                // With paths a, b, c and maxItems 2 the result is "3 items: a, b, ...".
                int i;
                for (i = 0; i < maxItems && i < unixPaths.length; ++i) {
                    if (i == 0) {
                        display += toDisplayPath(unixPaths[0], os);
                    } else {
                        display += ", " + toDisplayPath(unixPaths[i], os);
                    }
                }
                // The ellipsis is added only when some paths were left out.
                if (maxItems < unixPaths.length) {
                    display += ", ...";
                }
            }
            return display;
        }
    }

    /**
     * Transforms the path into conformance to the UNIX conventions: forward slashes separate folders in the path.
     *
     * @param path the path to transform
     * @return transformed path
     */
    public static String toUnixPath(String path) {
        if (path == null) {
            return null;
        }
        // Stripping before replacing removes trailing slashes of either kind.
        path = stripTrailingSlashes(path);
        path = path.replace('\\', '/');
        if (path.startsWith("//")) { //special case for network volume on windows
            // The collapse also shrinks the leading pair to one slash, so one is added back:
            // "\\host\share" becomes "//host/share", while "C:\a\\b" becomes "C:/a/b".
            return "/" + path.replaceAll("/+", "/");
        } else {
            return path.replaceAll("/+", "/");
        }
    }

    /**
     * Transforms the unixPath into conformance to the Windows conventions: backslashes separate folders in the path.
     *
     * @param unixPath the path to transform
     * @return transformed path
     */
    public static String toWindowsPath(String unixPath) {
        if (unixPath == null) {
            return null;
        }
        unixPath = stripTrailingSlashes(unixPath);
        unixPath = unixPath.replace('/', '\\');
        if (unixPath.startsWith("\\\\")) { //special case for network volume on windows
            // In the regex "\\\\+" matches one or more backslashes and the replacement "\\\\" is
            // one literal backslash; the leading pair is restored as in toUnixPath, so
            // "//host/share" becomes "\\host\share".
            return "\\" + unixPath.replaceAll("\\\\+", "\\\\");
        } else {
            return unixPath.replaceAll("\\\\+", "\\\\");
        }
    }

    /**
     * Creates a unix path composed of these components.  Joins the parts together in order, adding a slash between them. Multiple slashes
     * are collapsed and trailing slashes are removed.
     *
     * @param unixPathComponents the path components to append in order
     * @return the assembled unix path
     */
    public static String unixPathFromParts(String... unixPathComponents) {
        String path = "";
        // No components give "".
        if (unixPathComponents.length == 0) {
            return path;
        }
        path = unixPathComponents[0];
        // A lone "/" first part gets no extra slash, so ("/", "a") builds "/a/" rather than
        // "//a/", which toUnixPath would keep as a network path.
        if (!path.equals("/")) {
            path += "/"; //add slash after first component, since these always get added after components
        }
        for (int i = 1; i < unixPathComponents.length; ++i) {
            String component = unixPathComponents[i];
            // Null and "/" components add nothing.
            if (component != null && !component.equals("/")) {
                int startIdx = 0;
                // Leading slashes are cut so a part like "/x" after "/" cannot form a leading "//"
                // that toUnixPath treats as a network prefix.
                while (startIdx < component.length()) {
                    if (component.charAt(startIdx) == '/') {
                        startIdx++;
                    } else {
                        break;
                    }
                }
                component = component.substring(startIdx);
                path += component + "/";
            }
        }
        // The final pass collapses doubled slashes and drops the trailing one: ("/a", "b/", "/c")
        // builds "/a/b//c/" and returns "/a/b/c".
        return toUnixPath(path);
    }

    /**
     * Create a forward slash path for each file and return them as an array.
     * @param files files which to get the paths for
     * @return paths of the files
     */
    public static String[] unixPathsFromFiles(File[] files) {
        // A null array gives null; paths are converted in order with toUnixPath.
        if (files == null) {
            return null;
        } else {
            String[] output = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                output[i] = toUnixPath(files[i].getPath());
            }
            return output;
        }
    }

}
