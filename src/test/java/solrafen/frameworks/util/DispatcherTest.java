/*
 * Tests the event-dispatch thread. Listeners are registered before start, and work goes in through
 * invokeLater or postEvent. Results come back to the test thread through a bounded blocking queue
 * polled with a timeout, so a stuck dispatcher fails the test instead of hanging it. The second
 * test shows that work queued before stopDispatching still runs once the thread starts, while work
 * queued after the stop never reaches the queue.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatcherTest {

  @Test
  public void invokeLaterRunsOnDispatcherThreadAndEventsReachListeners() throws Exception {
    final Dispatcher dispatcher = new Dispatcher();
    final BlockingQueue<Object> seen = new ArrayBlockingQueue<Object>(10);
    dispatcher.addListener(new DispatchEventListener() {
      public void handleEvent(DispatchEvent e) {
        if ("custom".equals(e.getType())) {
          seen.add(e.getSource());
          e.setHandled(true);
        }
      }
    });
    dispatcher.start();
    // The runnable is passed through the ThreadInvoker interface, which checks that a Dispatcher
    // can be used wherever an invoker is expected.
    ThreadInvoker invoker = dispatcher;
    invoker.invokeLater(new Runnable() {
      public void run() {
        seen.add(Thread.currentThread());
      }
    });
    // The runnable records Thread.currentThread(). Receiving the dispatcher itself therefore
    // proves the task ran on the dispatcher's own thread and not on the caller's.
    assertSame(dispatcher, seen.poll(5, TimeUnit.SECONDS));
    dispatcher.postEvent(new DispatchEvent("custom", "payload"));
    assertEquals("payload", seen.poll(5, TimeUnit.SECONDS));
    dispatcher.stopDispatching();
    dispatcher.join(5000);
    // join gives up after five seconds without throwing, so isAlive has to be checked to tell a
    // finished thread from one that is still looping.
    assertFalse("idle dispatcher kept running", dispatcher.isAlive());
  }

  @Test
  public void deliversEventsQueuedBeforeStop() throws Exception {
    Dispatcher dispatcher = new Dispatcher();
    final BlockingQueue<Object> seen = new ArrayBlockingQueue<Object>(10);
    for (int i = 0; i < 3; i++) {
      final int n = i;
      dispatcher.invokeLater(new Runnable() {
        public void run() {
          seen.add(n);
        }
      });
    }
    dispatcher.stopDispatching();
    dispatcher.invokeLater(new Runnable() {
      public void run() {
        seen.add("after stop");
      }
    });
    // The thread starts only after the stop and the late task. It must drain the three earlier
    // tasks and then exit on its own, which the join waits for.
    dispatcher.start();
    dispatcher.join(5000);
    assertEquals("[0, 1, 2]", seen.toString());
  }
}
