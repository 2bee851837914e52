/*
 * Covers scrambling, the printed demo in main, OS detection, random ports and the serialized form
 * of a remote location. Scrambled text must consist of lowercase hex pairs and unscramble back
 * with the same key, for ASCII, accented and non-Latin text alike.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import solrafen.faspmanager.RemoteFileTransferLocation;

public class MiscUtilsTest {

  @Test
  public void scramblesAndUnscramblesAnyText() throws Exception {
    // A single character equal to its key scrambles to the one pair 00.
    assertEquals("00", MiscUtils.scramble("A", "A"));
    String[][] cases = { { "example", "sam" }, { "h\u00e9llo w\u00f6rld", "cl\u00e9" }, { "\u65e5\u672c\u8a9e", "key" }, { "x", "" } };
    for (String[] c : cases) {
      String scrambled = MiscUtils.scramble(c[0], c[1]);
      // The output may only be whole two-digit hex pairs.
      assertTrue(scrambled.matches("([0-9a-f]{2})+"));
      assertEquals(c[0], MiscUtils.unscramble(scrambled, c[1]));
    }
  }

  @Test
  public void mainShowsRoundTrips() throws Exception {
    PrintStream original = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Captures standard output so the lines main prints can be checked. The finally block restores
    // the real stream even if main throws.
    System.setOut(new PrintStream(captured, true));
    try {
      MiscUtils.main(new String[0]);
    } finally {
      System.setOut(original);
    }
    // \R splits on any line break, so the check works with every platform separator. main's second
    // and fourth lines must each show the round-tripped text.
    String[] lines = captured.toString().split("\\R");
    assertEquals("example", lines[1]);
    assertEquals("example", lines[3]);
  }

  @Test
  public void serializedRemoteLocationKeepsItsPassword() throws Exception {
    RemoteFileTransferLocation location = new RemoteFileTransferLocation("host", "\u00fcser", "s\u00e9cretword \u65e5");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(location);
    out.close();
    // ISO-8859-1 maps every byte to one char, so this searches the raw serialized bytes. The
    // password's ASCII part must not appear there in plain form.
    assertFalse(new String(bytes.toByteArray(), "ISO-8859-1").contains("cretword"));
    RemoteFileTransferLocation copy = (RemoteFileTransferLocation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // After deserializing, the password comes back exactly, and the original object still returns
    // it unchanged.
    assertEquals(location.getPassword(), copy.getPassword());
    assertEquals("s\u00e9cretword \u65e5", location.getPassword());
  }

  @Test
  public void detectsOsAndFindsFreePorts() throws Exception {
    // Detection must agree with os.name. fromString accepts the short "Win" and maps an
    // unrecognised name to UNKNOWN.
    assertEquals(System.getProperty("os.name").contains("Linux"), MiscUtils.getOs() == MiscUtils.Os.LINUX);
    assertEquals(MiscUtils.Os.WINDOWS, MiscUtils.Os.fromString("Win"));
    assertEquals(MiscUtils.Os.UNKNOWN, MiscUtils.Os.fromString("Plan 9"));
    // The port must lie between 49152 and 65534 and be bindable on loopback at once; bind throws
    // if it is taken.
    int port = MiscUtils.getRandomPort();
    assertTrue(port >= 49152 && port < 65535);
    ServerSocket socket = new ServerSocket();
    socket.bind(new InetSocketAddress("127.0.0.1", port));
    socket.close();
    assertTrue(MiscUtils.genRandNum() >= 0);
  }
}
