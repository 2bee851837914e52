package solrafen.frameworks.util;

import java.util.EventListener;

/**
 * Receives the events posted to a {@link Dispatcher}.
 */
public interface DispatchEventListener extends EventListener 
{
	public void handleEvent(DispatchEvent e);
}
