/*
 * Checks how failed transfers are reported: a missing source file, a host that is not this
 * machine, a failed sign-in, and a transfer refused by an authorizer. Every case goes through run,
 * which requires a FAILED session, an ERROR job and SESSION_ERROR as the last event before each
 * test checks its own error code.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solrafen.faspmanager.FileTransferSession.Event;

public class TransferFailureTest {

  private FaspManager fm;
  private File src;
  private File dest;

  @Before
  public void start() throws Exception {
    fm = TransferTestSupport.startManager(false);
    src = TransferTestSupport.tempDir();
    dest = TransferTestSupport.tempDir();
  }

  @After
  public void resetAuthorizer() {
    // The authorizer is cleared after each test because the manager stays set up between tests.
    fm.setAuthorizer(null);
  }

  /**
   * Submits the order as a job with the recorder as its listener, waits for the end, and checks
   * the common failure outcome before returning the session.
   */
  private FileTransferSession run(FileTransferJobOrder order, TransferTestSupport.Recorder recorder) throws Exception {
    FileTransferJob job = new FileTransferJob(order, recorder);
    fm.submitJob(job);
    TransferTestSupport.awaitFinished(job.getSession());
    assertEquals(Session.State.FAILED, job.getSession().getState());
    assertEquals(Job.State.ERROR, job.getState());
    assertEquals(Event.SESSION_ERROR, recorder.events.get(recorder.events.size() - 1));
    return (FileTransferSession) job.getSession();
  }

  @Test
  public void reportsMissingSource() throws Exception {
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    // absent.bin is never created, so the only source path does not exist.
    FileTransferSession session = run(TransferTestSupport.upload(dest, 10000, new File(src, "absent.bin")), recorder);
    assertEquals(FaspError.NO_SUCH_FILE, session.getErrCode());
    assertTrue(recorder.events.contains(Event.FILE_ERROR));
    // The missing file is the first entry in the file list; it must be FAILED and carry the same
    // NO_SUCH_FILE code as the session.
    FileInfo info = session.getFileInfoList().get(0);
    assertEquals(TransferUnitInfo.State.FAILED, info.getState());
    assertEquals(FaspError.NO_SUCH_FILE, info.getErrCode());
  }

  @Test
  public void reportsHostThatIsNotThisMachine() throws Exception {
    FileTransferJobOrder order = TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "h.bin", 10));
    // The host is replaced with one in the reserved .invalid domain, and the server paths are
    // cleared before the destination folder is added again.
    order.getServer().setHost("remote.invalid");
    order.getServer().clearPaths();
    order.getServer().addPath(dest.getAbsolutePath());
    FileTransferSession session = run(order, new TransferTestSupport.Recorder());
    assertEquals(FaspError.TRANSFER_ERROR, session.getErrCode());
    // TRANSFER_ERROR is marked retryable.
    assertTrue(session.getErrCode().retryable);
  }

  @Test
  public void answersPasswordQueryAndReportsFailedSignIn() throws Exception {
    FileTransferJobOrder order = TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "p.bin", 10));
    // With an empty password, the session must fail with AUTH after CONNECTING as its second
    // event, and no file may be written.
    order.getServer().setPassword("");
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    FileTransferSession session = run(order, recorder);
    assertEquals(FaspError.AUTH, session.getErrCode());
    assertEquals(Event.CONNECTING, recorder.events.get(1));
    assertFalse(new File(dest, "p.bin").exists());
  }

  @Test
  public void authorizerDeniesTransfer() throws Exception {
    final List<FileTransferSession> asked = new java.util.ArrayList<FileTransferSession>();
    fm.setAuthorizer(new SessionAuthorizer() {
      // This authorizer records each session it is asked about and refuses all of them, so the
      // session fails with UNAUTHORIZED and nothing reaches the destination.
      public boolean authorizationRequest(FileTransferSession session) {
        asked.add(session);
        return false;
      }
    });
    FileTransferSession session = run(TransferTestSupport.upload(dest, 10000, TransferTestSupport.file(src, "d.bin", 10)),
        new TransferTestSupport.Recorder());
    assertEquals(FaspError.UNAUTHORIZED, session.getErrCode());
    assertEquals(session, asked.get(0));
    assertFalse(new File(dest, "d.bin").exists());
  }
}
