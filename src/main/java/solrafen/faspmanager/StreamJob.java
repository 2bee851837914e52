package solrafen.faspmanager;

/**
 * Embodiment of a FASP stream, including the event methods when the job
 * changes state.
 */
public class StreamJob extends Job {

	/**
	 * Listens for events on the underlying job.
	 */
	private class SessionListener implements StreamListener {
		public void streamSessionEvent(StreamSession.Event e, StreamSession session) {
			// Reads the session's state rather than the event. FAILED becomes ERROR, FINISHED
			// becomes DONE, STARTING becomes STARTED, and all other states leave the job
			// unchanged.
			switch (session.getState()) {
				case FAILED:
					setState(Job.State.ERROR);
					break;

				case FINISHED:
					setState(Job.State.DONE);
					break;

				case STARTING:
					setState(Job.State.STARTED);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Creates an object of StreamJob using the specified JobOrder.
	 * @param order
	 *		the JobOrder on which this job will be created.
	 */
	public StreamJob(JobOrder order) {
		super(order);
		
		// The session carries this job's id, which ends up as -M in the command.
		StreamSession session = new StreamSession(order, getJobId());
		session.addListener(new SessionListener());
		setSession(session);
	}

	/**
	 * Creates an object of StreamJob using the specified JobOrder and
	 * StreamListener.
	 *
	 * @param order
	 *		the JobOrder on which this job will be created.
	 * @param listener
	 *		handlers {@link StreamSession.Event}s thrown by this job's {@link StreamSession}
	 */
	public StreamJob(JobOrder order, StreamListener listener) {
		super(order);

		StreamSession session = new StreamSession(order, getJobId());
		// The caller's listener is registered alongside the internal one that keeps the job state
		// in step.
		session.addListener(listener);
		session.addListener(new SessionListener());
		setSession(session);
	}
}
