package solrafen.frameworks.util;

/**
 * Exception object for indicating that an external process could not be run.
 */
public class ProcessException extends Exception {

  private static final long serialVersionUID = -2739204617349650412L;

  public ProcessException (String msg) {
    super (msg);
  }

  public ProcessException (String msg, Throwable cause) {
    super (msg, cause);
  }
}
