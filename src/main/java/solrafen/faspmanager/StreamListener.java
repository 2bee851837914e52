/*
 * Callback interface through which StreamSession passes each event together with its session.
 */
package solrafen.faspmanager;

import java.util.EventListener;

public interface StreamListener extends EventListener {
	void streamSessionEvent(StreamSession.Event e, StreamSession session);
}
