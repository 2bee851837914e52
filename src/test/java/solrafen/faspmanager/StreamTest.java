package solrafen.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import solrafen.faspmanager.StreamSession.Event;
import solrafen.frameworks.util.MiscUtils;

public class StreamTest {

  @After
  public void stop() throws Exception {
    TransferTestSupport.stopManager();
  }

  private static StreamJobOrder order(int localPort, int remotePort) {
    return new StreamJobOrder(new LocalStreamLocation(localPort),
        new RemoteStreamLocation("localhost", System.getProperty("user.name"), "secret", remotePort), new StreamXferParams());
  }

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

  @Test
  public void streamsBytesToReceivingSession() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(true);
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    fm.addListener((StreamListener) recorder);
    try {
      StreamJob job = new StreamJob(order(MiscUtils.getRandomPort(), MiscUtils.getRandomPort()));
      fm.submitJob(job);
      StreamSession sender = (StreamSession) job.getSession();
      TransferTestSupport.awaitState(sender, Session.State.STARTING);
      assertEquals(Job.State.STARTED, job.getState());
      ChannelInfo channel = sender.openChannel("cookie-1");
      byte[] data = new byte[100000];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) i;
      }
      channel.getSocket().getOutputStream().write(data);

      StreamSession receiver = awaitChannelStart(recorder, sender);
      ChannelInfo received = receiver.getCurrentChannel();
      assertEquals("cookie-1", received.getCookie());
      byte[] got = new byte[data.length];
      new DataInputStream(received.getSocket().getInputStream()).readFully(got);
      assertArrayEquals(data, got);

      channel.getSocket().close();
      TransferTestSupport.awaitFinished(job.getSession());
      TransferTestSupport.awaitFinished(receiver);
      assertEquals(Job.State.DONE, job.getState());
      assertEquals(data.length, channel.getSentBytes());
      for (Session s : new Session[] { sender, receiver }) {
        List<Object> events = recorder.of(s);
        assertTrue(s + " " + events, events.indexOf(Event.CHANNEL_START) < events.indexOf(Event.CHANNEL_STOP));
        assertEquals(Event.SESSION_STOP, events.get(events.size() - 1));
      }
    } finally {
      fm.removeListener((StreamListener) recorder);
    }
  }

  @Test
  public void refusesBusyLocalPortUntilStreamIsCanceled() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(false);
    int localPort = MiscUtils.getRandomPort();
    StreamJob job = new StreamJob(order(localPort, MiscUtils.getRandomPort()));
    fm.submitJob(job);
    TransferTestSupport.awaitState(job.getSession(), Session.State.STARTING);
    StreamJobOrder download = new StreamJobOrder(
        new RemoteStreamLocation("localhost", System.getProperty("user.name"), "secret", MiscUtils.getRandomPort()),
        new LocalStreamLocation(localPort), new StreamXferParams());
    try {
      fm.submitJobOrder(download);
      fail("busy local port accepted");
    } catch (FaspManagerException e) {
      assertEquals("Local port already in use", e.getMessage());
    }
    assertTrue(job.cancel());
    TransferTestSupport.awaitFinished(job.getSession());
    assertEquals(Session.State.CANCELED, job.getSession().getState());
    assertEquals(Job.State.CANCELED, job.getState());
    assertFalse(fm.getSessions().contains(job.getSession()));
    Session again = fm.submitJobOrder(download);
    TransferTestSupport.awaitState(again, Session.State.STARTING);
    again.cancel();
    TransferTestSupport.awaitFinished(again);
  }
}
