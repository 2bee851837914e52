/*
 * Checks the manager's life cycle against the engine at stubs/transfer-engine. With a public
 * management port, the manager writes its port number to the port file and accepts TCP connections
 * there. It can be initialized again right after stop. A transfer between two sessions of the same
 * manager shows up as a second, other-initiated session that receives the data. The tests start
 * and stop the manager through TransferTestSupport.
 */
package solrafen.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

public class FaspManagerTest {

  @Test
  public void startsWithPortFileWhenPublicAndStops() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(true);
    int port = fm.getManagementPort();
    assertTrue(fm.isRunning());
    assertTrue(port > 0);
    // The port file must hold exactly the decimal port and nothing else, because its whole
    // contents are compared with "" + port.
    assertEquals("" + port, TransferTestSupport.contents(new File(Environment.getPortFilePath())));
    // Opening and closing a socket shows that something is listening on the port; a refused
    // connection throws and fails the test.
    new Socket("127.0.0.1", port).close();
    TransferTestSupport.stopManager();
    assertFalse(fm.isRunning());
  }

  @Test
  public void initRightAfterStopStartsAgain() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(false);
    fm.stop();
    assertFalse(fm.isRunning());
    // init returns the port it now listens on, and that port is used to connect straight after a
    // stop and a restart.
    int port = fm.init();
    assertTrue(fm.isRunning());
    new Socket("127.0.0.1", port).close();
    TransferTestSupport.stopManager();
  }

  @Test
  public void peerTransferBecomesOtherInitiatedSession() throws Exception {
    FaspManager fm = TransferTestSupport.startManager(true);
    TransferTestSupport.Recorder recorder = new TransferTestSupport.Recorder();
    fm.addListener((FileTransferListener) recorder);
    try {
      File src = TransferTestSupport.tempDir();
      File dest = TransferTestSupport.tempDir();
      // The upload sends 60000 bytes at 500 Kb/s; the same figure is expected as the receiver's
      // byte count below.
      Session sender = fm.submitJobOrder(TransferTestSupport.upload(dest, 500, TransferTestSupport.file(src, "peer.bin", 60000)));
      Session receiver = null;
      // The loop polls up to 200 times at 50 ms, about 10 s, and ends after the first round that
      // finds an other-initiated session.
      for (int i = 0; i < 200 && receiver == null; i++) {
        for (Session s : fm.getSessions()) {
          if (s.isOtherInitiated()) {
            receiver = s;
          }
        }
        Thread.sleep(50);
      }
      assertTrue("no other-initiated session", receiver != null);
      assertTrue(!receiver.getJobId().equals(sender.getJobId()));
      TransferTestSupport.awaitFinished(sender);
      TransferTestSupport.awaitFinished(receiver);
      assertEquals(Session.State.FINISHED, receiver.getState());
      assertFalse(receiver.isUpload());
      assertEquals(60000, receiver.getTotalTransferredBytes());
      assertTrue(recorder.of(receiver).contains(FileTransferSession.Event.FILE_STOP));
    } finally {
      // The listener is removed before the manager stops, so no later test records into this
      // recorder.
      fm.removeListener((FileTransferListener) recorder);
      TransferTestSupport.stopManager();
    }
  }
}
