package solrafen.faspmanager;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Points the library at the stand-in engine and runs the manager. The surefire configuration sets
 * SOLRAFEN_PEER_PORT_FILE; the manager's port file goes there, so the stand-in reports a
 * receiving peer only while a test runs the manager with a public port.
 */
class TransferTestSupport {

  static final String PORT_FILE = System.getenv("SOLRAFEN_PEER_PORT_FILE");

  static FaspManager startManager(boolean publicPort) throws Exception {
    String engine = new File("stubs/transfer-engine").getAbsolutePath();
    Environment.setFasp2ScpPath(engine);
    Environment.setFasp2AscpStreamPath(engine);
    Environment.setFasp1ScpPath(engine);
    Environment.setPortFilePath(PORT_FILE);
    FaspManager fm = FaspManager.getSingleton();
    if (fm.isRunning() && fm.isManagementPortPublic() == publicPort) {
      return fm;
    }
    stopManager();
    fm.setManagementPortPublic(publicPort);
    fm.setManagementPort(0);
    fm.init();
    return fm;
  }

  static void stopManager() {
    FaspManager fm = FaspManager.getSingleton();
    if (fm.isRunning()) {
      fm.stop();
    }
    new File(PORT_FILE).delete();
  }

  static File tempDir() throws IOException {
    File dir = Files.createTempDirectory("xfer").toFile();
    dir.deleteOnExit();
    return dir;
  }

  static File file(File dir, String name, int size) throws IOException {
    File f = new File(dir, name);
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++) {
      data[i] = (byte) (i * 31 + name.length());
    }
    Files.write(f.toPath(), data);
    return f;
  }

  static String contents(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  static RemoteFileTransferLocation localhost(String password) {
    return new RemoteFileTransferLocation("localhost", System.getProperty("user.name"), password);
  }

  static FileTransferJobOrder upload(File dest, int rateKbps, File... sources) {
    LocalFileTransferLocation src = new LocalFileTransferLocation();
    for (File s : sources) {
      src.addPath(s.getAbsolutePath());
    }
    RemoteFileTransferLocation dst = localhost("secret");
    dst.addPath(dest.getAbsolutePath());
    XferParams params = new XferParams();
    params.targetRateKbps = rateKbps;
    return new FileTransferJobOrder(src, dst, params);
  }

  /**
   * Waits for a final state and for the manager to unlink the session, which it does once the
   * session's listeners (a job's among them) have seen the last event.
   */
  static void awaitFinished(Session session) throws InterruptedException {
    for (int i = 0; i < 600 && (!session.isFinished() || FaspManager.getSingleton().getSessions().contains(session)); i++) {
      Thread.sleep(50);
    }
    assertTrue("session did not finish: " + session.getState(), session.isFinished());
  }

  static void awaitState(Session session, Session.State state) throws InterruptedException {
    for (int i = 0; i < 600 && session.getState() != state; i++) {
      Thread.sleep(50);
    }
  }

  /** Records the events of every session it listens to, in order. */
  static class Recorder implements FileTransferListener, StreamListener {
    final List<Object> events = new ArrayList<Object>();
    final List<Session> sessions = new ArrayList<Session>();

    public synchronized void fileSessionEvent(FileTransferSession.Event event, FileTransferSession session) {
      events.add(event);
      sessions.add(session);
    }

    public synchronized void streamSessionEvent(StreamSession.Event event, StreamSession session) {
      events.add(event);
      sessions.add(session);
    }

    synchronized List<Object> of(Session session) {
      List<Object> result = new ArrayList<Object>();
      for (int i = 0; i < events.size(); i++) {
        if (sessions.get(i) == session) {
          result.add(events.get(i));
        }
      }
      return result;
    }

    synchronized Session other(Session session) {
      for (Session s : sessions) {
        if (s != session && s.isOtherInitiated()) {
          return s;
        }
      }
      return null;
    }
  }
}
