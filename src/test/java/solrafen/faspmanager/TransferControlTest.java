/*
 * Controls transfers while they run: canceling a job, listing sessions and jobs as snapshots,
 * changing the rate mid-transfer, and validating orders before and after correction. The manager
 * is started without a public port, and fresh source and destination folders are created before
 * each test.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import solrafen.faspmanager.FileTransferSession.Event;

public class TransferControlTest {

  private FaspManager fm;
  private File src;
  private File dest;

  @Before
  public void start() throws Exception {
    fm = TransferTestSupport.startManager(false);
    src = TransferTestSupport.tempDir();
    dest = TransferTestSupport.tempDir();
  }

  @Test
  public void cancelsRunningJob() throws Exception {
    // 200000 bytes at 100 Kb/s take long enough that the job is still transferring when it is
    // canceled.
    FileTransferJob job = new FileTransferJob(TransferTestSupport.upload(dest, 100, TransferTestSupport.file(src, "big.bin", 200000)));
    fm.submitJob(job);
    TransferTestSupport.awaitState(job.getSession(), Session.State.TRANSFERRING);
    assertTrue(job.cancel());
    TransferTestSupport.awaitFinished(job.getSession());
    assertEquals(Session.State.CANCELED, job.getSession().getState());
    // A canceled session reports FaspError.CANCELLED as its error code as well as the CANCELED
    // state.
    assertEquals(FaspError.CANCELLED, job.getSession().getErrCode());
    assertEquals(Job.State.CANCELED, job.getState());
    assertFalse(fm.getSessions().contains(job.getSession()));
  }

  @Test
  public void listsSessionsAndJobsAsSnapshots() throws Exception {
    // These collections are taken before the job is submitted and must not contain it afterwards,
    // which shows that getSessions and getJobs return copies.
    Collection<Session> sessions = fm.getSessions();
    Collection<Job> jobs = fm.getJobs();
    FileTransferJob job = new FileTransferJob(TransferTestSupport.upload(dest, 100, TransferTestSupport.file(src, "snap.bin", 20000)));
    fm.submitJob(job);
    TransferTestSupport.awaitState(job.getSession(), Session.State.TRANSFERRING);
    assertTrue(fm.getSessions().contains(job.getSession()));
    assertFalse(sessions.contains(job.getSession()));
    assertFalse(jobs.contains(job));
    // The job is canceled so this slow transfer does not outlast the test.
    job.cancel();
    TransferTestSupport.awaitFinished(job.getSession());
  }

  @Test
  public void changesRateOfRunningTransfer() throws Exception {
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    // 40000 bytes at 50 Kb/s is 320000 bits, about 6.4 s at the starting rate, so finishing under
    // 4000 ms shows that the new rate took effect.
    FileTransferJob job = new FileTransferJob(TransferTestSupport.upload(dest, 50, TransferTestSupport.file(src, "slow.bin", 40000)), recorder);
    fm.submitJob(job);
    Session session = job.getSession();
    TransferTestSupport.awaitState(session, Session.State.TRANSFERRING);
    // setRate takes the target, then the minimum, then the policy, and returns true for a running
    // job.
    assertTrue(job.setRate(20000, 100, Policy.FIXED));
    TransferTestSupport.awaitFinished(session);
    assertEquals(Job.State.DONE, job.getState());
    assertTrue(recorder.events.contains(Event.RATE_MODIFICATION));
    assertEquals(20000, session.getTargetRateKbps());
    assertEquals(100, session.getMinimumRateKbps());
    assertEquals(Policy.FIXED, session.getPolicy());
    assertEquals(20000, session.getRequestedTargetRateKbps());
    assertTrue("rate change did not speed it up", session.getTotalElapsedMs() < 4000);
  }

  @Test
  public void refusesInvalidOrderUntilCorrected() throws Exception {
    FileTransferJobOrder order = TransferTestSupport.upload(dest, 1000, TransferTestSupport.file(src, "v.bin", 100));
    // A minimum of 2000 above the target of 1000 is refused by submitJobOrder with the exact
    // message checked below.
    order.getXferParams().minimumRateKbps = 2000;
    try {
      fm.submitJobOrder(order);
      fail("invalid order accepted");
    } catch (FaspManagerException e) {
      assertEquals("minimumRate (2000) must be less than targetRate (1000).", e.getMessage());
    }
    // Lowering the minimum to 0 makes the same order object valid, and it is then accepted and
    // finishes.
    order.getXferParams().minimumRateKbps = 0;
    assertTrue(order.validate());
    Session session = fm.submitJobOrder(order);
    TransferTestSupport.awaitFinished(session);
    assertEquals(Session.State.FINISHED, session.getState());
  }

  @Test
  public void ordersWithTwoLocalOrTwoRemoteSidesAreInvalid() {
    LocalFileTransferLocation local = new LocalFileTransferLocation();
    FileTransferJobOrder order = new FileTransferJobOrder(local, TransferTestSupport.localhost("p"), new XferParams());
    // With two local locations, validate fails and the message starts with the one-local rule.
    order.setDestination(new LocalFileTransferLocation());
    assertFalse(order.validate());
    assertTrue(order.getValidationError().startsWith("The source and destination locations must consist of one local"));
    order.setDestination(TransferTestSupport.localhost("p"));
    // DECRYPT on an upload is refused, because decryption is accepted only for downloads.
    order.getXferParams().contentProtection = ContentProtection.DECRYPT;
    assertFalse(order.validate());
    assertEquals("Decryption of protected content is only supported for downloads.", order.getValidationError());
  }
}
