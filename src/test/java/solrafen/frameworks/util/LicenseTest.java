/*
 * Loads a license from plain files, gzipped files and strings, and checks the parsed fields and
 * validity. Text after the closing LICENSE element, such as signature lines, must not disturb
 * parsing. writeLicense must reproduce the fixture byte for byte. reload rereads from the path
 * given to setPath, replacing the values loaded earlier.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

  /**
   * The expiration date is written with quotes inside the element, and getExpirationDate returns
   * it with the quotes kept.
   */
  private static final String LICENSE = "<LICENSE version=\"2.0\">\n"
      + "  <PRODUCT_ID>p-7</PRODUCT_ID>\n  <CUSTOMER_ID>c-1</CUSTOMER_ID>\n  <LICENSE_ID>l-3</LICENSE_ID>\n"
      + "  <ACCOUNTS>ANY</ACCOUNTS>\n  <MAXIMUM_BANDWIDTH>45000</MAXIMUM_BANDWIDTH>\n"
      + "  <EXPIRATION_DATE>\"2030-01-01\"</EXPIRATION_DATE>\n</LICENSE>\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared checks, so every load route is held to the same parsed values.
   */
  private static void assertLoaded(License license) {
    assertTrue(license.isValid());
    assertEquals("2.0", license.getVersion());
    assertEquals("p-7", license.getProductId());
    assertEquals("ANY", license.getAccounts());
    assertEquals("\"2030-01-01\"", license.getExpirationDate());
    assertEquals(45000, license.getMaximumBandwidthKbps());
  }

  @Test
  public void loadsPlainAndGzippedFilesAndStringsWithTrailingText() throws Exception {
    File plain = tmp.newFile("plain.lic");
    // Trailing text, including a stray tag, follows the closing element.
    Files.write(plain.toPath(), (LICENSE + "signature line one\nline two <x>\n").getBytes(StandardCharsets.UTF_8));
    License license = new License();
    license.loadFile(plain.getPath());
    assertLoaded(license);
    assertEquals(plain.getPath(), license.getPath());

    File gzipped = tmp.newFile("gz.lic");
    // The same fixture, gzip-compressed under a .lic name; loadFile must read it exactly like the
    // plain file.
    OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipped));
    out.write(LICENSE.getBytes(StandardCharsets.UTF_8));
    out.close();
    license = new License();
    license.loadFile(gzipped.getPath());
    assertLoaded(license);

    license = new License();
    license.loadString(LICENSE + "trailing\n<garbage\n");
    assertLoaded(license);
  }

  @Test
  public void writesReloadsAndValidates() throws Exception {
    License license = new License();
    license.loadString(LICENSE);
    File written = tmp.newFile("out.lic");
    license.writeLicense(written.getPath());
    // The written file must equal the fixture exactly, indentation and newlines included.
    assertEquals(LICENSE, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

    license.setPath(written.getPath());
    // Replaces the bandwidth with the word unlimited and removes the ACCOUNTS element before
    // reloading.
    Files.write(written.toPath(), LICENSE.replace("45000", "unlimited").replace("  <ACCOUNTS>ANY</ACCOUNTS>\n", "")
        .getBytes(StandardCharsets.UTF_8));
    license.reload();
    // A missing element reads as an empty string and the word unlimited maps to License.UNLIMITED;
    // with those values the license is no longer valid.
    assertEquals("", license.getAccounts());
    assertEquals(License.UNLIMITED, license.getMaximumBandwidthKbps());
    assertFalse(license.isValid());
  }
}
