package solrafen.frameworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains functions related to executing and communicating with external
 * processes.
 * 
 */
public class ProcessUtils {

  // =======================================================
  // Constants
  // =======================================================

  private static final Logger LOGGER = LoggerFactory.getLogger (ProcessUtils.class);

  /** Max amount of output to read back from called process */
  public static final int MAX_OUTPUT_TO_READ = 10000;

  /** the max length a Windows command line can be */
  public static final int MAX_WIN_CMD_LEN = 8191;

  private static final String MSG_TIMEOUT = "Timed out waiting for process to end";

  // =======================================================
  // Methods: Public Static
  // =======================================================

  /**
   * Function for helping Windows OS machines build a valid command line
   * 
   * @param args
   *          array of arguments to be joined
   * @return a valid command line with its arguments
   * @throws ProcessCommandLengthException
   *           thrown if the command appears unlikely to fit in the max windows
   *           length
   */
  public static String commandStringFromArray (String[] args) throws ProcessCommandLengthException {
    // Arguments without a space are appended bare. Arguments with a space are quoted unless they
    // contain an unescaped double quote, meaning they already carry their own quoting. So `a b`
    // becomes `"a b"`, `"a b"` stays as is, and `x \"y z` is quoted.
    String cmd = "";
    for (int i = 0; i < args.length; i++) {
      boolean needsQuotes = true;
      if (!args[i].contains (" ")) {
        needsQuotes = false;
      }
      else {
        // an unescaped quote means the argument carries its own quoting;
        // quotes preceded by a backslash are skipped.
        int quoteIndex = -1;
        // Each search starts after the previous quote, so every quote in the argument is examined.
        while ((quoteIndex = args[i].indexOf ("\"", quoteIndex + 1)) >= 0) {
          if (quoteIndex == 0 || args[i].charAt (quoteIndex - 1) != '\\') {
            needsQuotes = false;
            break;
          }
        }
      }
      if (needsQuotes) {
        cmd += "\"" + args[i] + "\"";
      }
      else {
        cmd += args[i];
      }
      // A single space goes between arguments, never after the last one.
      if (args.length - i > 1) cmd += " ";

      // The length is checked after each append, so the exception is thrown as soon as the partial
      // command passes 8191 characters. The check applies only on Windows.
      if (MiscUtils.isWindows ()) {
        if (cmd.length () > MAX_WIN_CMD_LEN) {
          throw new ProcessCommandLengthException (MAX_WIN_CMD_LEN);
        }
      }
    }
    return cmd;
  }

  /**
   * Executes a process in a platform specific way. Output streams are not
   * consumed.
   * 
   * @param cmdArray
   *          Array of command line arguments.
   * @param envVars
   *          Map of environment variables. These are added to (and can
   *          override!) the environment variables inherited from the calling
   *          process
   * @return The newly created Process object
   * @throws ProcessException
   *           If the process couldn't be forked.
   */
  public static Process execProcess (String[] cmdArray, Map<String, String> envVars) throws ProcessException {
    // ProcessBuilder starts from the parent environment; putAll then adds to and overrides it.
    ProcessBuilder pb = new ProcessBuilder (cmdArray);
    if (envVars != null) {
      pb.environment ().putAll (envVars);
    }
    LOGGER.info ("Executing: [" + PrintUtils.stringFromArray (cmdArray, "][") + "]");
    try {
      return pb.start ();
    }
    catch (IOException e) {
      throw new ProcessForkException (e);
    }
  }

  /**
   * Forks an external process and blocks the current thread until the process
   * returns. Uses the ProcessBuilder class to fork the process, and implements
   * the following functionality:
   * 
   * <ul>
   * <li>Builds the command to exec from the first arg supplied, and all following
   * args are used as command args.</li>
   * <li>Take a hashmap param that can add/override the environment variables
   * from the calling JVM</li>
   * <li>Non-blocking IO on stdout/stderr</li>
   * <li>Read from stdout/stderr to prevent sub-process deadlocking</li>
   * <li>Status code is correctly parsed and returned</li>
   * </ul>
   * 
   * @param cmdArray
   *          the command to exec, plus all of the command line args
   * @param envVars
   *          the environment variables to use while forking the sub-process
   * @return an array containing - 0 -> output from executing the command - 1 ->
   *         error output from executing the command - 2 -> the exit code from
   *         executing the command
   * @throws ProcessException
   */
  public static String[] execProcessAndWait (String[] cmdArray, Map<String, String> envVars)
      throws ProcessException {
    try {
      // A timeout of -1 is never checked in waitForProcess, so the catch only supplies a fallback
      // of empty output and exit code -1.
      return execProcessAndWait (cmdArray, envVars, -1);
    }
    catch (TimeoutException e) {
      // We said not to timeout. Bummer if we did.
      assert (false);
      return new String[] { "", "", "-1" };
    }
  }

  /**
   * Forks an external process and blocks the current thread until the process
   * returns, or until a timeout occurs. Uses the ProcessBuilder class to fork
   * the process, and implements the following functionality:
   * 
   * <ul>
   * <li>Builds the command to exec from the first arg supplied, and all
   * following args are used as command args.</li>
   * <li>Take a hashmap param that can add/override the environment variables
   * from the calling JVM</li>
   * <li>Non-blocking IO on stdout/stderr</li>
   * <li>Read from stdout/stderr to prevent sub-process deadlocking</li>
   * <li>Status code is correctly parsed and returned</li>
   * </ul>
   * 
   * @param cmdArray
   *          the command to exec, plus all of the command line args
   * @param envVars
   *          the environment variables to use while forking the sub-process
   * @param timeout
   *          the maximum time to wait for the sub-process to complete. The
   *          sub-process is terminated if the timeout is reached. "0" or "-1"
   *          can be passed as values to indicate no timeout desired.
   * @return an array containing - 0 -> output from executing the command - 1 ->
   *         error output from executing the command - 2 -> the exit code from
   *         executing the command
   * @throws ProcessException
   */
  public static String[] execProcessAndWait (String[] cmdArray, Map<String, String> envVars, long timeout)
      throws TimeoutException, ProcessException {
    Process p = execProcess (cmdArray, envVars);
    try {
      return waitForProcess (p, timeout);
    }
    catch (TimeoutException e) {
      // The process is destroyed so it does not outlive a call that has already given up on it.
      p.destroy ();
      throw (e);
    }
    finally {
      // The pipes are closed once the wait is over, as execProcessNonBlocking does.
      closePipes (p);
    }
  }

  /**
   * Closes the process's three pipes; a failure is only logged.
   */
  private static void closePipes (Process p) {
    try {
      p.getErrorStream ().close ();
      p.getInputStream ().close ();
      p.getOutputStream ().close ();
    }
    catch (IOException e) {
      LOGGER.warn ("Error trying to close pipes to ascp sub process");
    }
  }

  /**
   * Immediately returns a Process and calls listener upon completion.
   * 
   * @param cmdArray
   * @param envVars
   * @param listener
   * @return the process that was started up
   * @throws ProcessException
   */
  public static Process execProcessNonBlocking (String[] cmdArray, Map<String, String> envVars,
      final ProcessListener listener)
          throws ProcessException {
    final Process p = execProcess (cmdArray, envVars);
    // The listener runs on this background thread, not the caller's. The pipes are closed only
    // after the listener returns.
    new Thread ("solrafen.frameworks.util execProcessNonBlocking") {
      @Override
      public void run () {
        String[] retArray = null;
        try {
          retArray = waitForProcess (p, -1);
        }
        catch (TimeoutException e) {
          // We said not to timeout. Bummer if we did.
          assert (false);
          return;
        }
        if (listener != null) {
          // An exit code that fails to parse is reported as -1.
          listener.processFinished (
              ConversionUtils.intFromString (retArray[2], -1, true),
              retArray[0], retArray[1]);
        }
        closePipes (p);
      }
    }.start ();
    return p;
  }

  /**
   * Executes a process in an unicode-friendly way (uses AsProcess on Windows).
   * Intentionally does NOT consume stdout and stderr from the resulting
   * process.
   * 
   * @param cmdArray
   *          The command to run.
   * @param envVars
   *          Environment vars to set up.
   * @return The forked process.
   * @throws ProcessException
   */
  public static Process execUnicodeProcess (String[] cmdArray, Map<String, String> envVars) throws ProcessException {

    // Off Windows this is the plain ProcessBuilder path.
    if (!MiscUtils.isWindows ()) return execProcess (cmdArray, envVars);

    LOGGER.info ("Executing: [" + PrintUtils.stringFromArray (cmdArray, "][") + "]");
    return AsProcess.fork (cmdArray, envVars);
  }

  /**
   * Forks an external process with unicode dust in it, and blocks the current
   * thread until the process returns. Uses AsProcess on Windows and the
   * ProcessBuilder class elsewhere to fork the process.
   * 
   * @param cmdArray
   *          the command to exec, plus all of the command line args
   * @param envVars
   *          the environment variables to use while forking the sub-process
   * @return the exit code from executing the command
   * @throws ProcessException
   */
  public static int execUnicodeProcessAndWait (String[] cmdArray, Map<String, String> envVars)
      throws ProcessException {
    try {
      return execUnicodeProcessAndWait (cmdArray, envVars, -1);
    }
    catch (TimeoutException e) {
      // We said not to timeout. Bummer if we did.
      assert (false);
      return -1;
    }
  }

  /**
   * Forks an external process with unicode dust in it, and blocks the current
   * thread until the process returns, or until a timeout occurs. Uses
   * AsProcess on Windows and the ProcessBuilder class elsewhere to fork the
   * process.
   * 
   * @param cmdArray
   *          the command to exec, plus all of the command line args
   * @param envVars
   *          the environment variables to use while forking the sub-process
   * @param timeout
   *          the maximum time to wait for the sub-process to complete. The
   *          sub-process is terminated if the timeout is reached. "0" or "-1"
   *          can be passed as values to indicate no timeout desired.
   * @return the exit code from executing the command
   * @throws ProcessException
   */
  public static int execUnicodeProcessAndWait (String[] cmdArray, Map<String, String> envVars, long timeout)
      throws TimeoutException, ProcessException {
    if (!MiscUtils.isWindows ()) {
      String[] result = execProcessAndWait (cmdArray, envVars, timeout);
      // Index 2 holds the exit code as text; -1 if it cannot be parsed.
      return ConversionUtils.intFromString (result[2], -1, true);
    }
    Process p = execUnicodeProcess (cmdArray, envVars);
    try {
      return waitForUnicodeProcess (p, timeout);
    }
    catch (TimeoutException e) {
      p.destroy ();
      throw (e);
    }
  }

  /**
   * Executes a process in a way that can handle unicode dust. No output streams
   * are consumed.
   * 
   * @param cmdArray
   *          Array of command args.
   * @param envVars
   *          Map of environment variables.
   * @param listener
   *          The callback to call on completion.
   * @return the process that was started up
   */
  public static Process execUnicodeProcessNonBlocking (String[] cmdArray, Map<String, String> envVars,
      final ProcessListener listener) throws ProcessException {
    if (!MiscUtils.isWindows ()) return execProcessNonBlocking (cmdArray, envVars, listener);
    // On Windows no output is collected, so the listener always gets empty output strings. The
    // exit code stays -1 if the wait throws.
    final Process p = execUnicodeProcess (cmdArray, envVars);
    new Thread ("solrafen.frameworks.util execUnicodeProcessNonBlocking") {
      @Override
      public void run () {
        int exitCode = -1;
        try {
          exitCode = waitForUnicodeProcess (p, -1);
        }
        catch (TimeoutException e) {
          // We said not to timeout. Bummer if we did.
          assert (false);
        }
        if (listener != null) {
          listener.processFinished (exitCode, "", "");
        }
      }
    }.start ();
    return p;
  }

  /**
   * Wait for a process to exit without blocking its standard IO, and throw an
   * exception on timeout if necessary. Periodically reads output and error
   * streams, returns when process exits or timeout is reached. Each stream's
   * text is kept up to about MAX_OUTPUT_TO_READ characters.
   * 
   * @param p
   *          the process to wait for
   * @param timeout
   *          the maximum time to wait for the process to complete (zero or
   *          negative means no timeout)
   * @return a string array with 3 indices - 0: output stream data; 1: error
   *         stream data; 2: exit code
   */
  public static String[] waitForProcess (Process p, long timeout) throws TimeoutException {
    String out = "";
    String err = "";
    int retVal = -1;
    long startTime = System.currentTimeMillis ();
    // getInputStream is the child's standard output.
    InputStream outStream = p.getInputStream ();
    InputStream errStream = p.getErrorStream ();
    while (true) {
      // The timeout is checked once per pass. With the 100 ms sleep below, it can be overrun by
      // about that much plus read time.
      if (timeout > 0 && // only check if it is positive
          (System.currentTimeMillis () - startTime) > timeout) {
        throw new TimeoutException (MSG_TIMEOUT);
      }
      boolean exited = false;
      try {
        // exitValue throws IllegalThreadStateException while the process runs, which makes it a
        // non-blocking poll. It is polled before reading, so all output written before the exit
        // is read in the same pass.
        retVal = p.exitValue ();
        exited = true;
      }
      catch (IllegalThreadStateException e) {
        // still running
      }
      try {
        // Each pass reads only what is available, so a child that keeps a stream open can neither
        // hold up the timeout nor fill one pipe while the other is being read.
        // read output from process
        out = appendAvailable (out, outStream);
        // read error from process
        err = appendAvailable (err, errStream);
      }
      catch (IOException e) {
        LOGGER.error (e.getLocalizedMessage (), e);
        // An I/O error ends the wait, whether or not the process has exited.
        break;
      }
      if (exited) {
        break;
      }
      // still running, don't spin, be nice:
      try {
        Thread.sleep (100);
      }
      catch (InterruptedException e1) {
        // The interruption is logged and waiting goes on.
        LOGGER.info (e1.getLocalizedMessage (), e1);
      }
    }
    String[] retArray = new String[3];
    retArray[0] = out;
    retArray[1] = err;
    // Stored as text; callers parse it back with intFromString.
    retArray[2] = "" + retVal;
    LOGGER.info ("Process terminated with exit code " + retArray[2]
        + "\n  output: " + retArray[0]
            + "\n  error: " + retArray[1]);
    return retArray;
  }

  /**
   * Reads the bytes available now without blocking and appends them to text, one char per byte as
   * ConversionUtils.stringFromInputStream does. Once text has reached MAX_OUTPUT_TO_READ the bytes
   * are still read, so the child never blocks on a full pipe, but dropped.
   */
  private static String appendAvailable (String text, InputStream in) throws IOException {
    byte[] buffer = new byte[in.available ()];
    int count = in.read (buffer, 0, buffer.length);
    if (text.length () >= MAX_OUTPUT_TO_READ) {
      return text;
    }
    return text + new String (buffer, 0, Math.max (count, 0), "ISO-8859-1");
  }

  /**
   * Wait for a process, in a unicode appropriate manner
   * 
   * @param p
   *          the process to wait for
   * @param timeout
   *          the maximum time to wait for the process to complete (zero or
   *          negative means no timeout)
   * @return the exit code from the process
   */
  public static int waitForUnicodeProcess (Process p, long timeout) throws TimeoutException {
    if (!MiscUtils.isWindows ()) {
      String[] retArray = waitForProcess (p, timeout);
      return ConversionUtils.intFromString (retArray[2], -1);
    }
    // This thread blocks in AsProcess.waitFor while the caller polls isDone, so a timeout can
    // still be enforced. exitCode is written before the atomic set, so a reader that sees isDone
    // true also sees the code.
    class WaitThread extends Thread {
      AtomicBoolean isDone;
      int exitCode;
      private AsProcess process;
      public WaitThread (AsProcess process) {
        super ("solrafen.frameworks.util waitForUnicodeProcess.WaitThread");
        this.isDone = new AtomicBoolean (false);
        this.exitCode = -1;
        this.process = process;
      }
      @Override
      public void run () {
        super.run ();
        exitCode = process.waitFor ();
        isDone.set (true);
      }
    };
    // On Windows p must be the AsProcess produced by execUnicodeProcess; any other Process type
    // fails this cast.
    final WaitThread waitThread = new WaitThread ((AsProcess) p);
    waitThread.start ();
    long startTime = System.currentTimeMillis ();
    while (waitThread.isDone.get () == false) {
      if (timeout > 0 && // only check if it is positive
          (System.currentTimeMillis () - startTime) > timeout) {
        // The wait thread keeps running after a timeout; execUnicodeProcessAndWait destroys the
        // process in that case.
        throw new TimeoutException (MSG_TIMEOUT);
      }
      try {
        Thread.sleep (100);
      }
      catch (InterruptedException e) {
        LOGGER.info (e.getLocalizedMessage ());
      }
    }
    LOGGER.debug ("Process terminated with exit code " + waitThread.exitCode);
    return waitThread.exitCode;
  }

}
