/*
 * Builds a FileTransferSession from the order and job id, and keeps the job state in step with the
 * session's outcome.
 */
package solrafen.faspmanager;

public class FileTransferJob extends Job {

  private class SessionListener implements FileTransferListener {
    @Override
    public void fileSessionEvent(FileTransferSession.Event eventCode, FileTransferSession session) {
      // Keys on the session state, not the event code: FAILED gives ERROR, FINISHED gives DONE.
      switch(session.getState()) {
      case FAILED:
        setState(State.ERROR);
        break;
      case FINISHED:
        setState(State.DONE);
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * The constructor for a transfer order
   * 
   */
  public FileTransferJob(FileTransferJobOrder order) {
    super(order);
    FileTransferSession session = new FileTransferSession(order, getJobId());
    session.addListener(new SessionListener());
    super.setSession(session);
  }
  
  /**
   * The constructor for a transfer order, with the option to pass a transfer listener
   * 
   */
  public FileTransferJob(FileTransferJobOrder order, FileTransferListener listener) {
    super(order);
    FileTransferSession session = new FileTransferSession(order, getJobId());
    // Sessions notify the last-added listener first, so the job state is already updated before
    // this listener runs.
    session.addListener(listener);
    session.addListener(new SessionListener());
    super.setSession(session);
  }
  
}
