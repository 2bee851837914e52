package solrafen.frameworks.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * - Scramble/unscramble
 * 
 * - isWindows
 * 
 * - genRandNum
 */
public class MiscUtils {
  
  // =======================================================
  // Fields
  // =======================================================
  
  public static enum Os {
    LINUX ("Linux"), MAC ("Mac"), WINDOWS ("Windows"), UNKNOWN ("Unknown");
    
    /**
     * Matching is by substring of each constant's display name and is case-sensitive, so a partial
     * name such as "Win" maps to WINDOWS. The first constant in declaration order wins, and a name
     * matching none yields UNKNOWN.
     */
    public static Os fromString (String name) {
      for (Os os : Os.values()) {
        if (os.name.contains (name)) {
          return os;
        }
      }
      return Os.UNKNOWN;
    }
    
    private Os (String name) { this.name = name; }
    
    @Override
    public String toString () { return name; }

// =======================================================
// Fields
// =======================================================

    
    public String name;
  }
  
  /**
   * Stays null until the first getOs call, then holds the detected value for the life of the JVM.
   */
  public static Os cachedOs = null;
  
  private static final String ENCODING = "UTF-8";

  public static final Logger LOGGER = LoggerFactory.getLogger (MiscUtils.class);
  
  /**
   * Seeded from the clock, so sequences differ between runs but are not repeatable.
   */
  private final static Random numGen = new Random (System
      .currentTimeMillis ());

  // =======================================================
  // Methods: Public
  // =======================================================
  
  public static int genRandNum () {
    return numGen.nextInt (Integer.MAX_VALUE);
  }

  /**
   * @return detected OS enum
   */
  public static Os getOs () {
    // Windows is tested before Mac and Mac before Linux; the first substring match in "os.name"
    // wins. The result is cached, so later changes to the property are not seen.
    if (cachedOs == null) {
      String osString = System.getProperty ("os.name");
      if (osString.indexOf (Os.WINDOWS.toString ()) != -1) {
        cachedOs = Os.WINDOWS;
      }
      else if (osString.indexOf (Os.MAC.toString ()) != -1) {
        cachedOs = Os.MAC;
      }
      else if (osString.indexOf (Os.LINUX.toString ()) != -1) {
        cachedOs = Os.LINUX;
      }
      else {
        cachedOs = Os.UNKNOWN;
      }
      if (cachedOs == Os.UNKNOWN) {
        LOGGER.warn ("Unknown OS");
      }
      else {
        LOGGER.info ("Detected OS: " + cachedOs);
      }
    }
    return cachedOs;
  }
  
  /**
   * 
   * @return random port between 49152 and 65534 that can be bound locally
   */
  public static int getRandomPort() {

      // Keeps drawing ports until one binds on the loopback address. The probe socket is closed
      // before returning, so the port is only known to be free at that moment.
      while (true) {
        // Math.random is in [0, 1), so this yields 49152 to 65534; 65535 is never picked.
        int port = (int) ((Math.random () * (Constants.PORT_EPHEMERAL_MAX - Constants.PORT_EPHEMERAL_MIN)) + Constants.PORT_EPHEMERAL_MIN);
        Socket socket = new Socket ();
        try {
          // A failed bind lands in the catch below, which closes the socket, and the loop then
          // draws another port.
          socket.bind (new InetSocketAddress ("127.0.0.1", port));
          socket.close ();
          return port;
        }
        catch (IOException e) {
          try {
            socket.close ();
          }
          catch (IOException ce) {}
        }
      }
  }
  
  /**
   * @return true if this is a mac, false otherwise
   */
  public static boolean isMac () {
    if (getOs () == Os.MAC) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * @return true if this is a pc, false otherwise
   */
  public static boolean isWindows () {
    if (getOs () == Os.WINDOWS) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Demo of round trips through both the hex string form and the raw byte form.
   */
  public static void main (String[] args) throws Exception {
    String stringForTesting = "example";
    String passPhraseForTesting = "sam";
    
    System.out.println (scramble (stringForTesting, passPhraseForTesting));
    
    System.out.println (unscramble (
        scramble (stringForTesting, passPhraseForTesting), passPhraseForTesting));
    
    String s = ConversionUtils.hexStringFromString (
        new String (scrambleUnscrambleBytes(
                        stringForTesting.getBytes (ENCODING), 
                        passPhraseForTesting)));
    System.out.println (s);
    
    System.out.println (new String (scrambleUnscrambleBytes (
        ConversionUtils.stringFromHexString (s).getBytes    (ENCODING), 
        passPhraseForTesting)));
  }
  
  /**
   * Scramble a String by xor'ing its bytes with the bytes of the key
   * and hex-encoding the result.
   * 
   * @param
   * text   - the string to scramble
   * key - causes text to be scrambled
   * @return text scrambled, as a hex string
   */
  public static String scramble (String text, String key) {
    byte[] bytes = null;
    try {
        bytes = text.getBytes (ENCODING);
    } catch (UnsupportedEncodingException e) {
        bytes = text.getBytes ();
        LOGGER.warn (e.getLocalizedMessage (), e);
    }
    // The XORed bytes are hex-encoded as they are; decoding them as text first would lose those
    // that are not valid UTF-8.
    return ConversionUtils.hexStringFromBytes (scrambleUnscrambleBytes (bytes, key));
  }
  
  /**
   * Each byte is XORed with the key bytes repeated cyclically. Applying it twice with the same key
   * restores the input, so one method both scrambles and unscrambles. With a 3-byte key, byte 4
   * uses key byte 1 (4 % 3).
   */
  public static byte[] scrambleUnscrambleBytes (byte[] rawBytes, String key) {
    // An empty key is replaced by a fixed default so the modulo below never divides by zero.
    if (key.length () == 0) { // make sure we have at least SOME passphrase
      key = "samisbad";
    }
    
    byte[] passBytes = null;
    try {
      passBytes = key.getBytes (ENCODING);
    }
    catch (Exception e) {
      passBytes = key.getBytes ();
      LOGGER.warn (e.getLocalizedMessage (), e);
    }
    byte[] encoded = new byte[rawBytes.length];
    for (int i = 0; i < rawBytes.length; i++) {
      // The cast keeps only the low 8 bits of the int result.
      encoded[i] = (byte) (rawBytes[i]
          ^ passBytes[i % passBytes.length]);
    }
    return encoded;
  }

  /**
   * reverse scramble operation - see above
   */
  public static String unscramble (String text, String key) {
    // The hex layer is undone first, then the same XOR is applied and the result read as UTF-8.
    byte[] decoded = scrambleUnscrambleBytes (ConversionUtils.bytesFromHexString (text), key);
    try {
      return new String (decoded, ENCODING);
    } catch (UnsupportedEncodingException e) {
      return new String (decoded);
    }
  }
  

}
