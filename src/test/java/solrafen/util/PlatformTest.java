/*
 * Checks which embedded engine path Platform builds under a base folder for each OS and CPU pair,
 * by overriding os.name and os.arch for the duration of each call.
 */
package solrafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlatformTest {

  /**
   * System properties are shared by the whole JVM. The finally block therefore restores both even
   * when the call throws, so later code sees the real platform.
   */
  private static String pathOn(String os, String arch) {
    String oldOs = System.getProperty("os.name");
    String oldArch = System.getProperty("os.arch");
    System.setProperty("os.name", os);
    System.setProperty("os.arch", arch);
    try {
      return Platform.ascpEmbeddedPath("/opt/x");
    } finally {
      System.setProperty("os.name", oldOs);
      System.setProperty("os.arch", oldArch);
    }
  }

  @Test
  public void picksEmbeddedEngineByOsAndArch() {
    assertEquals("/opt/x/bin/linux-64/ascp", pathOn("Linux", "amd64"));
    assertEquals("/opt/x/bin/linux-32/ascp", pathOn("Linux", "i386"));
    assertEquals("/opt/x/bin/mac-intel/ascp", pathOn("Mac OS X", "x86_64"));
    // Windows maps to the 32-bit folder even on amd64. An unknown OS or a null base gives null.
    assertEquals("/opt/x/bin/windows-32/ascp", pathOn("Windows 10", "amd64"));
    assertEquals("/opt/x/bin/bsd-64/ascp", pathOn("FreeBSD", "amd64"));
    assertNull(pathOn("Plan 9", "mips"));
    assertNull(Platform.ascpEmbeddedPath(null));
  }
}
