package solrafen.frameworks.util;

/**
 * Callback for a process started without blocking the caller.
 */
public interface ProcessListener {

  /**
   * Called once the process has exited.
   * 
   * @param exitCode
   *          the exit code of the process
   * @param output
   *          what the process wrote to its standard output
   * @param error
   *          what the process wrote to its standard error
   */
  public void processFinished (int exitCode, String output, String error);
}
