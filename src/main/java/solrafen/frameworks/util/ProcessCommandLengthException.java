/*
 * Signals that a command line is too long for the OS, as ProcessUtils.commandStringFromArray does
 * on Windows, and carries that limit for callers through getMaxLength. Every constructor stores
 * the limit; the two without a message build one from the default text and the limit.
 */
package solrafen.frameworks.util;

/**
 * Exception object for indicating that a command exceeds the maximum length
 * allowed by the OS.
 */
public class ProcessCommandLengthException extends ProcessException {

  // =======================================================
  // Constants
  // =======================================================

  private static final String DEFAULT_ERROR = "Command exceeds maximum length allowed";

  private static final long serialVersionUID = 3003228045805389690L;

  // =======================================================
  // Fields
  // =======================================================

  private int maxLength;

  // =======================================================
  // Methods: Public
  // =======================================================

  public ProcessCommandLengthException (int maxLength) {
    // Example: a limit of 8191 gives "Command exceeds maximum length allowed: 8191".
    super (DEFAULT_ERROR + ": " + maxLength);
    this.maxLength = maxLength;
  }

  public ProcessCommandLengthException (String message, int maxLength) {
    super (message);
    this.maxLength = maxLength;
  }

  public ProcessCommandLengthException (String message, Throwable cause, int maxLength) {
    super (message, cause);
    this.maxLength = maxLength;
  }

  public ProcessCommandLengthException (Throwable cause, int maxLength) {
    super (DEFAULT_ERROR + ": " + maxLength, cause);
    this.maxLength = maxLength;
  }

  /**
   * Returns the limit as passed to the constructor, whatever the message says.
   */
  public int getMaxLength () { return maxLength; }
}
