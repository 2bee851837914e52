/*
 * Queues events from any thread and delivers them in posting order on the dispatcher's own thread.
 * Each event goes to the listeners from the most recently added to the first added, until one
 * marks it handled. invokeLater wraps a Runnable in an event that a listener built into the
 * constructor runs. After stopDispatching, new posts are dropped, and run ends once the queue is
 * empty.
 */
package solrafen.frameworks.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

/**
 * Dispatches posted events to the registered listeners on its own thread.
 */
public class Dispatcher extends Thread implements ThreadInvoker 
{
	private static final String RUNNABLE_EVENT = "Runnable Event";
	
	private LinkedBlockingQueue<DispatchEvent> eventQueue = new LinkedBlockingQueue<DispatchEvent>();
	private AtomicBoolean isStop = new AtomicBoolean(false);
    private EventListenerList listeners = new EventListenerList();

	public Dispatcher()
	{
		super("solrafen.frameworks.util.Dispatcher");

		DispatchEventListener listener = new DispatchEventListener()
		{
			public void handleEvent(DispatchEvent e) 
			{
				// The type is compared by reference against the RUNNABLE_EVENT constant that
				// invokeLater uses.
				if(e.getType() == RUNNABLE_EVENT)
				{
					((Runnable) e.getSource()).run();
					e.setHandled(true);
				}
			}
		};

		addListener(listener);
	}

	public void addListener(DispatchEventListener listener) 
	{ 
		listeners.add(DispatchEventListener.class, listener);
	}

	public void invokeLater(Runnable runnable)
	{
		postEvent(new DispatchEvent(RUNNABLE_EVENT, runnable));
	}
	
	void notifyListeners(DispatchEvent event) 
	{
		Object[] listenerList = listeners.getListenerList();

		// The listener list holds pairs of class and listener, so the loop steps by two and reads
		// the listener at i+1. Walking backward reaches the built-in Runnable listener, added
		// first, last.
		for (int i = listenerList.length-2; i >= 0; i -= 2) 
		{
			((DispatchEventListener) listenerList[i+1]).handleEvent(event);
			if(event.isHandled())
			{
				break;
			}
		}
	}

	/**
	 * Posts made after a stop are dropped without notice. A put that is interrupted is retried,
	 * and the interrupt is not passed on.
	 */
	public void postEvent(DispatchEvent event) 
	{
		while(true)
		{
			try
			{
				if(isStop.get())
				{
					return;
				}

				eventQueue.put(event);

				return;
			}
			catch(InterruptedException e)
			{
				continue;
			}
		}
	}

	public void removeListener(DispatchEventListener listener) 
	{ 
		listeners.remove(DispatchEventListener.class, listener);
	}
	
	public void run()
	{
		// Events posted before the stop are still delivered, because the loop continues while the
		// queue is not empty.
		while(eventQueue.size() > 0 || !isStop.get())
		{
			try
			{
				// A bounded wait lets an idle dispatcher see the stop flag and end.
				DispatchEvent event = eventQueue.poll(100, TimeUnit.MILLISECONDS);
				if(event != null)
				{
					notifyListeners(event);
				}
			}
			catch(InterruptedException e)
			{
				continue;
			}
		}
	}
	
	public void stopDispatching()
	{
		// Returns immediately; it does not wait for the dispatcher thread to finish the queue.
		isStop.set(true);
	}
}
