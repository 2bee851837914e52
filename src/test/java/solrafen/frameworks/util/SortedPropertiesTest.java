/*
 * SortedProperties is bound to a file path. load reads the file, and save writes the keys in
 * sorted order; keys() enumerates them sorted too. Loading a file that does not exist yet leaves
 * the set empty rather than failing.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortedPropertiesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void savesKeysSortedAndLoadsThemBack() throws Exception {
    File f = new File(tmp.getRoot(), "settings.properties");
    SortedProperties props = new SortedProperties(f.getPath());
    props.load();
    assertEquals(0, props.size());
    props.setProperty("zeta", "1");
    props.setProperty("alpha", "2");
    props.setProperty("mid", "3");
    props.save();
    List<String> keys = new ArrayList<String>();
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
      // Comment lines starting with # are skipped, and each key is the text before the first =.
      if (!line.startsWith("#")) {
        keys.add(line.substring(0, line.indexOf('=')));
      }
    }
    assertEquals("[alpha, mid, zeta]", keys.toString());
    assertEquals("[alpha, mid, zeta]", Collections.list(props.keys()).toString());

    SortedProperties loaded = new SortedProperties(f.getPath());
    loaded.load();
    // A fresh instance loaded from the saved file must hold the same entries.
    assertEquals(props, loaded);
  }
}
