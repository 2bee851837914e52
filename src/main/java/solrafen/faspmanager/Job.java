package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code Job} implements a file transfer operations, given pre specified source
 * and destination {@link Location}s as well as a {@link SharedXferParams}, encapsulated within an {@link JobOrder} object
 * 
 */
public abstract class Job {	
	/**
	 * Tracks a JobOrder, its Session and the public job state.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Job.class);
  /**
   * The public states for the transfer.
   */
  public static enum State {
    CANCELED,
    DONE,
    ERROR,
    NOT_STARTED,
    STARTED,
  }

  /**
   * @exclude
   */
  private String jid = "" + MiscUtils.genRandNum();
  /**
   * @exclude
   */
  private JobOrder order;
  /**
   * @exclude
   */
  private Session session;
  /**
   * @exclude
   */
  private long startTime;
  /**
   * @exclude
   */
  private State state = State.NOT_STARTED;

  /**
   * @exclude
   */
  protected Job(JobOrder order) {
    this.order = order;
  }

  /**
   * Cancel the current job. If the job is started, returns the result of the
   * session cancellation; otherwise returns true. The job state is set to
   * CANCELED in every case.
   * 
   * 
   * @return
   *        a boolean indicating if cancellation was successful
   * @throws FaspManagerException 
   * @see #setRate(int, int, Policy) 
   * @see Session#cancel()
   */
  public boolean cancel() throws FaspManagerException {
    boolean success = true;
    // A finished job is only logged; cancellation proceeds and replaces DONE or ERROR with
    // CANCELED.
    if(isFinished()) {
      LOGGER.info("Job is already finished: id=" + getJobId());
    }
    LOGGER.info("Canceling job: id=" + getJobId());
    // The session is told to cancel only while started; if session.cancel() throws, the state is
    // left unchanged.
    if(getState() == State.STARTED) {
      success = session.cancel();
    }
    setState(State.CANCELED);
    return success;
  }

  /**
   * Returns the unique job identifier string generated internally and assigned
   * to the job.
   * 
   * @return the unique job identifier string generated internally and assigned
   * to the job
   */
  public String getJobId() {
    return jid;
  }

  /**
   * Returns the encapsulated {@link JobOrder} for this job, provided at construction
   * time.
   * 
   * @return the {@code JobOrder} provided at construction time
   */
  public JobOrder getOrder() {
    return order;
  }

  /**
   * Returns the {@link Session} object for this job.
   * 
   * @return the session object for this job
   */
  public Session getSession() {
    return session;
  }

  /**
   * Returns the time in milliseconds since 1970 this job was started.
   * 
   * @return the time in milliseconds since 1970 this job was started
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Returns the current {@link Job.State} for this transfer.
   * 
   * @return the current state for this transfer
   * @see Job.State
   */
  public State getState() {
    return state;
  }

  /**
   * Determine whether this job is in either of the following job states:
   * ERROR, DONE
   * 
   * @return indicates if the job has finished
   */

  public boolean isFinished() {
    // CANCELED does not count as finished.
    return getState() == State.ERROR || getState() == State.DONE;
  }

  /**
   * Set the rate and rate policy for the transfer job. Rates are passed in kbps.
   * 
   * @param targetRate
   *        the highest rate allowed for the transfer, in kbps
   * @param minRate
   *        the lowest rate allowed for the transfer, in kbps
   * @param rateFixedPolicy
   *        the rate policy to be observed for the transfer
   * @return a boolean indicating if rates and policy are set successfully
   * @throws FaspManagerException 
   * @see #cancel()
   * @see Session#setRate(int, int, Policy)
   */
  public boolean setRate(int targetRate, int minRate, Policy rateFixedPolicy) throws FaspManagerException {
    boolean success = true;
    if(isFinished()) {
      LOGGER.info("Job is already finished: id=" + getJobId());
    }
    LOGGER.info("Setting rate parameters for job: id=" + getJobId() + " target="
        + targetRate + " minimum=" + minRate + " policy=" + rateFixedPolicy);
    // STARTED delegates to the session and NOT_STARTED reports failure; DONE, ERROR and CANCELED
    // return true without changing anything.
    if(getState() == State.STARTED) {
      success = session.setRate(targetRate, minRate, rateFixedPolicy);
    } else if(getState() == State.NOT_STARTED) {
      success = false;
    }
    return success;
  }

  /**
   * @exclude
   */
  protected void setSession(Session session) {
    this.session = session;
  }

  /**
   * @exclude
   */
  protected void setState(State state) {
    this.state = state;
  }

  /**
   * This method is called by the implementation, do not invoke it
   * 
   * @exclude
   */
  protected void start(int timeout) throws FaspManagerException {
    if(getState() == State.NOT_STARTED) {
      // Recorded before the session starts, so it is set even if start throws. A throw leaves the
      // job NOT_STARTED, so start can be called again.
      startTime = System.currentTimeMillis();
      session.start(timeout); // May throw FaspManagerException
      if(session.getState() == Session.State.FAILED) {
        setState(State.ERROR);
      } else {
        setState(State.STARTED);
      }
    } else {
      // A job starts at most once; any other state is rejected.
      String errMsg = "Job with id " + getJobId() + " cannot "
          + "be started " + "from state " + getState();
      LOGGER.error(errMsg);
      throw new FaspManagerException(errMsg);
    }
  }
}
