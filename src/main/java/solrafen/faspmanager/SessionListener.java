package solrafen.faspmanager;

import java.util.EventListener;

/**
 * The SessionListener, once registered with a Session, receives events from the
 * state-machine of the Session.
 */
public interface SessionListener extends EventListener {

	/**
	 * This method will be called on the <code>SessionListener</code> upon an
	 * event of the session.
	 * @param e
	 *		the object that sent this event.
	 * @param session
	 *		the session that generated this event.
	 */
	public void sessionEvent(Object e, Session session);
}
