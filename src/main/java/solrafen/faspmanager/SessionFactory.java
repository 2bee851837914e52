package solrafen.faspmanager;

/**
 * Factory for creating Session objects.
 */
public interface SessionFactory {

	/**
	 * Return a Session for the given job.
	 * @param order
	 *		the job for who's session should be returned.
	 * @return a Session for the given job.
	 */
	public Session createSession(JobOrder order);

	/**
	 * Creates a type of {@link Session} based on classType.
	 * @param classType
	 *		the class of Session to create.
	 * @return the Session object of <code>classType</code>.
	 */
	public Session createSession(Class<?> classType);
}
