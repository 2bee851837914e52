/*
 * Exercises stream sessions. Bytes written to a channel opened on a sending session arrive
 * unchanged on an other-initiated receiving session of the same manager. The receiving side joins
 * a cookie header split across two writes and closes a connection that ends inside the header. A
 * local port held by a running stream refuses a second order until the stream is canceled.
 * Separately, a receiving session and a rate-modification event are checked without submitting
 * anything. The manager is stopped after every test.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import solrafen.faspmanager.StreamSession.Event;
import solrafen.frameworks.util.MiscUtils;
import solrafen.util.XMLUtils;

public class StreamTest {

  @After
  public void stop() throws Exception {
    TransferTestSupport.stopManager();
  }

  private static StreamJobOrder order(int localPort, int remotePort) {
    // Both ends are given their own ports, and the remote side is the current user on localhost.
    return new StreamJobOrder(new LocalStreamLocation(localPort),
        new RemoteStreamLocation("localhost", System.getProperty("user.name"), "secret", remotePort), new StreamXferParams());
  }

  /**
   * Polls up to 400 × 50 ms, about 20 s, for the first other-initiated session in the recorder's
   * log that has seen CHANNEL_START; if none appears, it throws an AssertionError.
   */
  private static StreamSession awaitChannelStart(TransferTestSupport.Recorder recorder, StreamSession sender) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      Session other = recorder.other(sender);
      if (other != null && recorder.of(other).contains(Event.CHANNEL_START)) {
        return (StreamSession) other;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no receiving channel");
  }

  /** Starts a stream to a receiving peer on a manager with a public port. */
  private static StreamJob startStream(TransferTestSupport.Recorder recorder) throws Exception {
    // The manager gets a public port, the setting under which FaspManagerTest sees an
    // other-initiated receiving session appear.
    FaspManager fm = TransferTestSupport.startManager(true);
    fm.addListener((StreamListener) recorder);
    StreamJob job = new StreamJob(order(MiscUtils.getRandomPort(), MiscUtils.getRandomPort()));
    fm.submitJob(job);
    // awaitState gives up silently after about 30 s, so a stream that never reaches STARTING fails
    // only at a later check.
    TransferTestSupport.awaitState(job.getSession(), Session.State.STARTING);
    return job;
  }

  @Test
  public void streamsBytesToReceivingSession() throws Exception {
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    try {
      StreamJob job = startStream(recorder);
      StreamSession sender = (StreamSession) job.getSession();
      assertEquals(Job.State.STARTED, job.getState());
      ChannelInfo channel = sender.openChannel("cookie-1");
      // (byte) i wraps every 256 values, for example i = 128 gives -128, so the data is a
      // repeating 0..255 pattern whose misplacement would show.
      byte[] data = new byte[100000];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) i;
      }
      // All 100000 bytes are written before the receiving session is looked up.
      channel.getSocket().getOutputStream().write(data);

      StreamSession receiver = awaitChannelStart(recorder, sender);
      ChannelInfo received = receiver.getCurrentChannel();
      assertEquals("cookie-1", received.getCookie());
      byte[] got = new byte[data.length];
      // readFully blocks until the full 100000 bytes are read, or throws if the stream ends early.
      new DataInputStream(received.getSocket().getInputStream()).readFully(got);
      assertArrayEquals(data, got);

      // Closing the sender's socket ends the channel, after which both sessions are expected to
      // finish.
      channel.getSocket().close();
      TransferTestSupport.awaitFinished(job.getSession());
      TransferTestSupport.awaitFinished(receiver);
      assertEquals(Job.State.DONE, job.getState());
      assertEquals(data.length, channel.getSentBytes());
      ChannelInfo parsed = new ChannelInfo();
      // The channel's XML text is parsed into a fresh ChannelInfo by an inner parser bound to that
      // object, and the round trip must reproduce the same text.
      XMLUtils.fromString(channel.toString(), parsed.new ChannelInfoXMLParser(parsed));
      assertEquals(channel.toString(), parsed.toString());
      for (Session s : new Session[] { sender, receiver }) {
        List<Object> events = recorder.of(s);
        // In each session CHANNEL_START must come before CHANNEL_STOP; the failure message
        // includes the session and its events.
        assertTrue(s + " " + events, events.indexOf(Event.CHANNEL_START) < events.indexOf(Event.CHANNEL_STOP));
        assertEquals(Event.SESSION_STOP, events.get(events.size() - 1));
      }
    } finally {
      FaspManager.getSingleton().removeListener((StreamListener) recorder);
    }
  }

  @Test
  public void receivingSideKeepsASplitCookieAndClosesAConnectionEndingInIt() throws Exception {
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    try {
      StreamJob job = startStream(recorder);
      ChannelInfo channel = ((StreamSession) job.getSession()).openChannel("cookie-1");
      // The receiving session's remote port is the one the test connects to directly below.
      int port = awaitChannelStart(recorder, (StreamSession) job.getSession()).getRemotePort();

      Socket split = new Socket("127.0.0.1", port);
      // The cookie header is sent in two writes 300 ms apart, "Cookie: ab" and then "c\n", and the
      // receiver must join them into "abc".
      split.getOutputStream().write("Cookie: ab".getBytes());
      Thread.sleep(300);
      split.getOutputStream().write("c\n".getBytes());
      ChannelInfo received = null;
      // Channels are looked up in the static portToChannelHash by the client socket's local port.
      // The loop polls up to 100 × 50 ms while the entry is missing or its cookie is still empty.
      for (int i = 0; i < 100 && (received == null || received.getCookie().length() == 0); i++) {
        Thread.sleep(50);
        received = StreamSession.portToChannelHash.get(split.getLocalPort());
      }
      assertEquals("abc", received.getCookie());

      // "Cookie: x" has no newline, and shutdownOutput then ends the stream. A read of -1 within
      // the 5000 ms timeout shows the receiver closed the connection; a timeout would throw
      // instead.
      Socket cut = new Socket("127.0.0.1", port);
      cut.getOutputStream().write("Cookie: x".getBytes());
      cut.shutdownOutput();
      cut.setSoTimeout(5000);
      assertEquals(-1, cut.getInputStream().read());
      split.close();
      cut.close();
      channel.getSocket().close();
      TransferTestSupport.awaitFinished(job.getSession());
    } finally {
      FaspManager.getSingleton().removeListener((StreamListener) recorder);
    }
  }

  @Test
  public void refusesBusyLocalPortUntilStreamIsCanceled() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(false);
    int localPort = MiscUtils.getRandomPort();
    StreamJob job = new StreamJob(order(localPort, MiscUtils.getRandomPort()));
    fm.submitJob(job);
    TransferTestSupport.awaitState(job.getSession(), Session.State.STARTING);
    // The second order is a download whose local side is the same port the running stream holds.
    StreamJobOrder download = new StreamJobOrder(
        new RemoteStreamLocation("localhost", System.getProperty("user.name"), "secret", MiscUtils.getRandomPort()),
        new LocalStreamLocation(localPort), new StreamXferParams());
    try {
      fm.submitJobOrder(download);
      fail("busy local port accepted");
    } catch (FaspManagerException e) {
      assertEquals("Local port already in use", e.getMessage());
    }
    // cancel returns true for the running job; after that the session must be CANCELED, the job
    // CANCELED and the session gone from the manager's list.
    assertTrue(job.cancel());
    TransferTestSupport.awaitFinished(job.getSession());
    assertEquals(Session.State.CANCELED, job.getSession().getState());
    assertEquals(Job.State.CANCELED, job.getState());
    assertFalse(fm.getSessions().contains(job.getSession()));
    // The same order that was refused is accepted once the port is free, and it is canceled so the
    // manager can stop.
    Session again = fm.submitJobOrder(download);
    TransferTestSupport.awaitState(again, Session.State.STARTING);
    again.cancel();
    TransferTestSupport.awaitFinished(again);
  }

  @Test
  public void receivingSessionReportsProgressBeforeAnyChannel() throws Exception {
    // The session is created directly and never submitted; the recorder listens on the session
    // itself.
    StreamSession receiver = new StreamSession();
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    receiver.addListener((StreamListener) recorder);
    FaspMessage stats = new FaspMessage();
    // The STATS message is built one line at a time through processLine, ending with an empty
    // line.
    for (String line : new String[] { "FASPMGR 2", "Type: STATS", "UserStr: peer", "" }) {
      stats.processLine(line);
    }
    receiver.processMgmtMessage(stats);
    // Exactly one PROGRESS event must result, even though the session has no channel yet.
    assertEquals(Collections.singletonList((Object) Event.PROGRESS), recorder.of(receiver));
  }

  @Test
  public void decodesTargetAndMinimumOfARateModification() {
    StreamSessionEvent event = new StreamSessionEvent(Event.RATE_MODIFICATION);
    // The target 5000 and minimum 1000 are the sixth and seventh space-separated fields of the
    // string.
    event.decode("rate client ck 12 34 5000 1000 Adaptive");
    assertEquals(5000, event.getTargetRateKbps());
    assertEquals(1000, event.getMinimumRateKbps());
  }
}
