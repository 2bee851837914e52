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
    assertEquals("" + port, TransferTestSupport.contents(new File(Environment.getPortFilePath())));
    new Socket("127.0.0.1", port).close();
    TransferTestSupport.stopManager();
    assertFalse(fm.isRunning());
  }
}
