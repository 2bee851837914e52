/*
 * Runs file transfers through the engine and checks the results. Uploads and downloads on
 * localhost are compared byte for byte, and the tests check the order and number of session
 * events, byte and file totals, rate history and job state. Further cases cover two orders running
 * at once, an order of 1100 files with long names, a FASP1 transfer, and sessions built by the
 * caller or by a replaced factory. Tests that add a recorder remove it in finally, so events from
 * one test are not collected by another.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import solrafen.faspmanager.FileTransferSession.Event;
import solrafen.frameworks.util.RateHistoryPoint;

public class FileTransferTest {

  private FaspManager fm;

  @Before
  public void start() throws Exception {
    // startManager reuses a running manager whose public-port setting already matches, so one
    // manager without a public port serves the tests in this class.
    fm = TransferTestSupport.startManager(false);
  }

  @Test
  public void uploadsFilesWithEvents() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    // The two files total 200000 + 1000 = 201000 bytes, the figure expected below for both
    // transferred and source bytes.
    File a = TransferTestSupport.file(src, "a.bin", 200000);
    File b = TransferTestSupport.file(src, "b.bin", 1000);
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    fm.addListener((FileTransferListener) recorder);
    try {
      FileTransferSession session = (FileTransferSession) fm.submitJobOrder(TransferTestSupport.upload(dest, 1000, a, b));
      TransferTestSupport.awaitFinished(session);
      assertEquals(Session.State.FINISHED, session.getState());
      assertEquals(TransferTestSupport.contents(a), TransferTestSupport.contents(new File(dest, "a.bin")));
      assertEquals(TransferTestSupport.contents(b), TransferTestSupport.contents(new File(dest, "b.bin")));
      List<Object> events = recorder.of(session);
      // The first event is CONNECTING and the last is SESSION_STOP. SESSION_START must come after
      // at least one event and before the first FILE_START, and the first PROGRESS must come
      // before the last FILE_STOP.
      assertEquals(Event.CONNECTING, events.get(0));
      assertEquals(Event.SESSION_STOP, events.get(events.size() - 1));
      int start = events.indexOf(Event.SESSION_START);
      assertTrue(start > 0 && start < events.indexOf(Event.FILE_START));
      assertTrue(events.indexOf(Event.PROGRESS) < events.lastIndexOf(Event.FILE_STOP));
      // There is one FILE_STOP per file, so two here.
      assertEquals(2, Collections.frequency(events, Event.FILE_STOP));
      assertEquals(201000, session.getTotalTransferredBytes());
      assertEquals(201000, session.getSourceSizeBytes());
      assertEquals(2, session.getCompletedFileCount());
      // 201000 of 201000 bytes gives 100 percent.
      assertEquals(100, session.getProgressPct());
      assertEquals(2, session.getFileInfoList().size());
      FileInfo first = session.getFileInfoList().get(0);
      assertEquals(200000, first.getWrittenBytes());
      assertEquals(TransferUnitInfo.State.FINISHED, first.getState());
      // The copy matches the original in toString, and a HashSet of both has size 1, so equals and
      // hashCode treat them as the same file.
      FileInfo copy = first.getCopy();
      assertEquals(first.toString(), copy.toString());
      assertEquals(100, copy.getProgressPct());
      assertEquals(1, new HashSet<FileInfo>(Arrays.asList(first, copy)).size());
      List<RateHistoryPoint> history = session.getRateHistory();
      assertTrue(history.size() > 2);
      int peak = 0;
      for (RateHistoryPoint p : history) {
        peak = Math.max(peak, p.rateKbps);
      }
      // With a target of 1000 Kb/s, the highest recorded rate must lie strictly between 500 and
      // 2000.
      assertTrue("peak rate " + peak, peak > 500 && peak < 2000);
      // The last history point must have rate 0.
      assertEquals(0, history.get(history.size() - 1).rateKbps);
    } finally {
      fm.removeListener((FileTransferListener) recorder);
    }
  }

  @Test
  public void downloadsFiles() throws Exception {
    File remote = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    File a = TransferTestSupport.file(remote, "r.bin", 5000);
    // For a download, the remote location is the source and the local location holds the
    // destination folder.
    RemoteFileTransferLocation src = TransferTestSupport.localhost("secret");
    src.addPath(a.getAbsolutePath());
    LocalFileTransferLocation dst = new LocalFileTransferLocation();
    dst.addPath(dest.getAbsolutePath());
    Session session = fm.submitJobOrder(new FileTransferJobOrder(src, dst, new XferParams()));
    TransferTestSupport.awaitFinished(session);
    assertEquals(Session.State.FINISHED, session.getState());
    // isUpload is false when the local side is the destination.
    assertTrue(!session.isUpload());
    assertEquals(TransferTestSupport.contents(a), TransferTestSupport.contents(new File(dest, "r.bin")));
  }

  @Test
  public void runsFileTransferJob() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    // The recorder is given to the job rather than to the manager, so recorder.events holds only
    // this job's session events.
    FileTransferJob job = new FileTransferJob(TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "j.bin", 3000)), recorder);
    fm.submitJob(job);
    // The job is listed by getJobs as soon as submitJob returns.
    assertTrue(fm.getJobs().contains(job));
    TransferTestSupport.awaitFinished(job.getSession());
    assertEquals(Job.State.DONE, job.getState());
    assertEquals(Event.SESSION_STOP, recorder.events.get(recorder.events.size() - 1));
    assertTrue(new File(dest, "j.bin").isFile());
    // Reflection reads the manager's private channelToBufferHash. The loop then waits up to 100 ×
    // 50 ms, about 5 s, for it to become empty, which shows that the receive buffer of each ended
    // connection is dropped.
    Field buffers = FaspManager.class.getDeclaredField("channelToBufferHash");
    buffers.setAccessible(true);
    Map<?, ?> receiveBuffers = (Map<?, ?>) buffers.get(fm);
    for (int i = 0; i < 100 && !receiveBuffers.isEmpty(); i++) {
      Thread.sleep(50);
    }
    assertTrue("receive buffers of ended connections are kept", receiveBuffers.isEmpty());
  }

  @Test
  public void runsTwoOrdersAtOnceEachWithItsOwnEvents() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    fm.addListener((FileTransferListener) recorder);
    try {
      // Both orders are submitted before either is awaited, so the two transfers overlap.
      Session first = fm.submitJobOrder(TransferTestSupport.upload(dest, 2000, TransferTestSupport.file(src, "one.bin", 50000)));
      Session second = fm.submitJobOrder(TransferTestSupport.upload(dest, 2000, TransferTestSupport.file(src, "two.bin", 50000)));
      assertTrue(!first.getJobId().equals(second.getJobId()));
      TransferTestSupport.awaitFinished(first);
      TransferTestSupport.awaitFinished(second);
      assertEquals(Session.State.FINISHED, first.getState());
      assertEquals(Session.State.FINISHED, second.getState());
      for (Session s : new Session[] { first, second }) {
        // Recorder.of filters by session identity, so each session must have exactly one
        // SESSION_STOP and one FILE_START of its own.
        assertEquals(1, Collections.frequency(recorder.of(s), Event.SESSION_STOP));
        assertEquals(1, Collections.frequency(recorder.of(s), Event.FILE_START));
      }
    } finally {
      fm.removeListener((FileTransferListener) recorder);
    }
  }

  @Test
  public void receivesAnInitLongerThanTheReceiveBuffer() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    File[] files = new File[1100];
    // Each of the 1100 files holds 10 bytes and is named by its index followed by 80 'n'
    // characters. Names run from 81 characters ("0nn…") to 84 ("1099nn…"), so the order as a whole
    // is long.
    for (int i = 0; i < files.length; i++) {
      // A char array of 80 zero chars, with each zero replaced by 'n', gives a string of 80 'n'
      // characters.
      files[i] = TransferTestSupport.file(src, i + new String(new char[80]).replace('\0', 'n'), 10);
    }
    Session session = fm.submitJobOrder(TransferTestSupport.upload(dest, 100000, files));
    TransferTestSupport.awaitFinished(session);
    assertEquals(Session.State.FINISHED, session.getState());
    // The destination must hold exactly 1100 entries, one per file.
    assertEquals(1100, dest.list().length);
  }

  @Test
  public void runsFasp1Transfer() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    FileTransferJobOrder order = TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "f1.bin", 7000), TransferTestSupport.file(src, "f2.bin", 3000));
    // The protocol version is set on the order's parameters before submission, and getFaspVersion
    // must report it back.
    order.getXferParams().faspVersion = Version.FASP1;
    FileTransferSession session = (FileTransferSession) fm.submitJobOrder(order);
    TransferTestSupport.awaitFinished(session);
    assertEquals(Session.State.FINISHED, session.getState());
    assertEquals(Version.FASP1, session.getFaspVersion());
    // The two files total 7000 + 3000 = 10000 bytes.
    assertEquals(10000, session.getTotalTransferredBytes());
    assertEquals(100, session.getProgressPct());
    assertTrue(new File(dest, "f2.bin").isFile());
  }

  @Test
  public void runsCallerBuiltSessionsAndFactories() throws Exception {
    File src = TransferTestSupport.tempDir();
    File dest = TransferTestSupport.tempDir();
    // The session is built directly from the order and passed to submitSession, without going
    // through the session factory.
    FileTransferSession own = new FileTransferSession(TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "own.bin", 100)));
    fm.submitSession(own);
    TransferTestSupport.awaitFinished(own);
    assertEquals(Session.State.FINISHED, own.getState());
    assertTrue(new File(dest, "own.bin").isFile());

    final List<Session> made = new ArrayList<Session>();
    // The anonymous factory subclass records every session it creates, so the next assertion can
    // check that submitJobOrder created exactly one session this way and returned that same one.
    fm.setSessionFactory(new DefaultSessionFactory() {
      @Override
      public Session createSession(JobOrder jobOrder) {
        Session s = super.createSession(jobOrder);
        made.add(s);
        return s;
      }
    });
    try {
      Session session = fm.submitJobOrder(TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "made.bin", 100)));
      assertEquals(Collections.singletonList(session), made);
      TransferTestSupport.awaitFinished(session);
      assertEquals(Session.State.FINISHED, session.getState());
    } finally {
      // The default factory is put back in finally, so later tests do not run through this
      // recording factory.
      fm.setSessionFactory(new DefaultSessionFactory());
    }
  }
}
