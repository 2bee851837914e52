/*
 * Drives a SelectThread with real loopback sockets. startServer registers a listening channel for
 * a handler and returns its port. After start, accepted connections go to the handler returned
 * from selectAccepted, and readable channels reach its selectRead on the select thread.
 * getChannels lists a handler's channels, terminate ends the loop and join confirms the thread has
 * stopped. The last test covers AddressListParser.
 */
package solrafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SelectThreadTest {

  @Test
  public void acceptsConnectionsAndHandsReadsToHandler() throws Exception {
    final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
    SelectHandler handler = new SelectHandler() {
      public SelectHandler selectAccepted(SocketChannel channel) {
        // Returning this makes the same handler serve the accepted channel.
        return this;
      }

      public void selectRead(SocketChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        try {
          int n = channel.read(buffer);
          // A negative count means the peer closed the connection. Closing the channel cancels its
          // selector registration, so selectRead stops being called for it.
          if (n < 0) {
            channel.close();
          } else {
            received.add(new String(buffer.array(), 0, n, "US-ASCII"));
          }
        } catch (IOException e) {
          received.add(e.toString());
        }
      }
    };
    SelectThread thread = new SelectThread();
    // The first call picks a free port. Asking again for that same port with the same handler
    // returns the port instead of failing.
    int port = thread.startServer(handler);
    assertEquals(port, thread.startServer(port, handler));
    thread.start();
    Socket client = new Socket("127.0.0.1", port);
    OutputStream out = client.getOutputStream();
    out.write("hello".getBytes("US-ASCII"));
    assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
    // Two channels are expected: the listening one and the accepted client.
    assertEquals(2, thread.getChannels(handler).size());
    client.close();
    thread.terminate();
    thread.join(5000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void listsChannelsWhileConnectionsArrive() throws Exception {
    final SelectHandler handler = new SelectHandler() {
      public SelectHandler selectAccepted(SocketChannel channel) {
        return this;
      }

      public void selectRead(SocketChannel channel) {
        try {
          channel.close();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    };
    SelectThread thread = new SelectThread();
    final int port = thread.startServer(handler);
    thread.start();
    final List<Socket> clients = new ArrayList<Socket>();
    // A second thread opens 500 connections while the test thread keeps listing channels, so
    // accepts change the list during the reads. A ConcurrentModificationException from getChannels
    // fails the test.
    Thread connector = new Thread() {
      public void run() {
        try {
          for (int i = 0; i < 500; i++) {
            clients.add(new Socket("127.0.0.1", port));
          }
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    };
    connector.start();
    try {
      while (connector.isAlive()) {
        thread.getChannels(handler);
      }
    } catch (ConcurrentModificationException e) {
      throw new AssertionError("channel list broke while a connection was accepted", e);
    } finally {
      connector.join();
      for (Socket client : clients) {
        client.close();
      }
      thread.terminate();
      thread.join(5000);
    }
  }

  @Test
  public void parsesAddressLists() {
    // Per the expected values, entries are comma-separated, the text up to @ is dropped and #
    // separates host from port. An entry without # is skipped, and a list with no @ at all yields
    // no hosts.
    AddressListParser parser = new AddressListParser("c1@10.0.0.1#33001,host#22,bad");
    parser.parse();
    assertEquals("[10.0.0.1, host]", parser.getHostArray().toString());
    assertEquals("[33001, 22]", parser.getPortArray().toString());
    AddressListParser none = new AddressListParser("no-at-sign#1");
    none.parse();
    assertEquals(0, none.getHostArray().size());
  }
}
