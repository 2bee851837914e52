/*
 * Loads a product XML file and checks the combined name-and-version string. Spaces around the name
 * are trimmed, and a lower-case name element is read next to an upper-case VERSION. Without a name
 * element, a built-in default name is joined with the version.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductInfoTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsNameAndVersion() throws Exception {
    File f = tmp.newFile("product.xml");
    Files.write(f.toPath(), "<PRODUCT><name> Transfer Tool </name><VERSION>1.5.1.63582</VERSION></PRODUCT>".getBytes(StandardCharsets.UTF_8));
    ProductInfo info = new ProductInfo();
    info.load(f.getPath());
    assertEquals("Transfer Tool 1.5.1.63582", info.getNameAndVersion());

    Files.write(f.toPath(), "<PRODUCT><VERSION>2</VERSION></PRODUCT>".getBytes(StandardCharsets.UTF_8));
    info = new ProductInfo();
    info.load(f.getPath());
    assertEquals("Acme Unknown Product 2", info.getNameAndVersion());
  }
}
