package solrafen.frameworks.util;

/**
 * Runs code on a thread of its own choosing.
 */
public interface ThreadInvoker 
{
	/**
	 * Queues the runnable to run later on the invoker's thread.
	 */
	public void invokeLater(Runnable runnable);
}
