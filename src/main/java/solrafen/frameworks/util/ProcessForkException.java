/*
 * Signals that an external process could not be started, as a ProcessException subtype. The
 * constructors given no message use a fixed default text, and the others pass the message and
 * cause straight to the superclass.
 */
package solrafen.frameworks.util;

/**
 * Exception object for indicating that an external process could not be started.
 */
public class ProcessForkException extends ProcessException {

  // =======================================================
  // Constants
  // =======================================================

  private static final long serialVersionUID = 958778612428905425L;

  private static final String DEFAULT_ERROR = "Failed to start process";

  // =======================================================
  // Methods: Public
  // =======================================================

  public ProcessForkException () {
    super (DEFAULT_ERROR);
  }

  public ProcessForkException (String msg) {
    super (msg);
  }

  public ProcessForkException (String msg, Throwable cause) {
    super (msg, cause);
  }

  /**
   * ProcessUtils.execProcess uses this form to wrap the IOException from ProcessBuilder.start.
   */
  public ProcessForkException (Throwable cause) {
    super (DEFAULT_ERROR, cause);
  }
}
