/*
 * Exercises FileUtils in several ways: tree copy, move and delete, both blocking and through the
 * worker calls whose futures yield null on success or an error message on failure. It also covers
 * path-string conversion and display helpers, the writability check, and opening a file with the
 * desktop opener. Each test builds a small tree under a JUnit temporary folder: src/docs holding
 * a.txt and sub/b.txt. Blocking calls take the destination path first and then the source paths.
 * Worker calls take a first argument the tests pass as null, then a destination folder and a
 * source file.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent folders first, so nested names such as sub/b.txt can be written in one
   * call. It returns the file so callers can pass it straight into assertions.
   */
  private static File write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private File docs() throws IOException {
    File docs = tmp.newFolder("src", "docs");
    write(new File(docs, "a.txt"), "A");
    write(new File(docs, "sub/b.txt"), "B");
    return docs;
  }

  @Test
  public void copiesMovesAndDeletesTrees() throws Exception {
    File docs = docs();
    File dest = tmp.newFolder("dest");
    // When the destination is an existing folder, the source folder is copied inside it, giving
    // dest/docs. When the destination does not exist, as with renamed below, the copy takes the
    // destination's name instead.
    FileUtils.copy(dest.getPath(), docs.getPath());
    // trim drops the line separator that readFileContents appends to every line, as
    // readsFileContentsLineByLine shows.
    assertEquals("B", FileUtils.readFileContents(new File(dest, "docs/sub/b.txt")).trim());
    File renamed = new File(tmp.getRoot(), "renamed");
    FileUtils.copy(renamed.getPath(), docs.getPath());
    assertTrue(new File(renamed, "sub/b.txt").isFile());

    File moved = new File(tmp.getRoot(), "moved/docs");
    // The parent folder "moved" does not exist yet, so the move has to create it.
    FileUtils.move(moved.getPath(), new File(dest, "docs").getPath());
    assertTrue(new File(moved, "a.txt").isFile());
    assertFalse(new File(dest, "docs").exists());

    // delete accepts several paths; the absent one must not stop the existing tree from being
    // removed.
    FileUtils.delete(moved.getPath(), new File(tmp.getRoot(), "absent").getPath());
    assertFalse(moved.exists());
    try {
      // A missing source must raise FileNotFoundException; reaching the AssertionError means the
      // copy went ahead silently.
      FileUtils.copy(dest.getPath(), new File(tmp.getRoot(), "absent").getPath());
      throw new AssertionError("missing source copied");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void workersCopyFoldersIntoDestinationOrBesideThemselves() throws Exception {
    File docs = docs();
    File dest = tmp.newFolder("dest");
    // get waits at most ten seconds, and a null result means the worker reported no error.
    assertNull(FileUtils.copyNonBlocking(null, dest, docs).get(10, TimeUnit.SECONDS));
    assertTrue(new File(dest, "docs/sub/b.txt").isFile());
    assertFalse(new File(dest, "docs/docs").exists());

    // Copying into the folder that already holds the source makes a sibling named with a " copy"
    // suffix, not a nested docs/docs.
    assertNull(FileUtils.copyNonBlocking(null, docs.getParentFile(), docs).get(10, TimeUnit.SECONDS));
    assertTrue(new File(docs.getParentFile(), "docs copy/sub/b.txt").isFile());
    assertFalse(new File(docs.getParentFile(), "docs copy/docs").exists());
    File a = new File(docs, "a.txt");
    // For a file, the suffix goes before the extension, so a.txt becomes "a copy.txt".
    assertNull(FileUtils.copyNonBlocking(null, docs, a).get(10, TimeUnit.SECONDS));
    assertEquals("A", FileUtils.readFileContents(new File(docs, "a copy.txt")).trim());

    assertNull(FileUtils.moveNonBlocking(null, dest, a).get(10, TimeUnit.SECONDS));
    assertTrue(new File(dest, "a.txt").isFile());
    assertFalse(a.exists());
    assertNull(FileUtils.deleteNonBlocking(null, new File(dest, "docs")).get(10, TimeUnit.SECONDS));
    assertFalse(new File(dest, "docs").exists());
  }

  @Test
  public void workersMergeIntoAFolderOfTheSameNameAndNeverNestTheMove() throws Exception {
    File docs = docs();
    File dest = tmp.newFolder("dest");
    write(new File(dest, "docs/old.txt"), "O");
    assertNull(FileUtils.copyNonBlocking(null, dest, docs).get(10, TimeUnit.SECONDS));
    assertTrue(new File(dest, "docs/sub/b.txt").isFile());
    assertTrue(new File(dest, "docs/old.txt").isFile());
    assertFalse(new File(dest, "docs/docs").exists());
    // Moving docs into a destination that already has a docs folder returns an error message
    // instead of null. The source stays where it was and is never nested as dest/docs/docs.
    String error = FileUtils.moveNonBlocking(null, dest, docs).get(10, TimeUnit.SECONDS);
    assertTrue(error, error.startsWith("Failed to move the file"));
    assertFalse(new File(dest, "docs/docs").exists());
    assertTrue(new File(docs, "a.txt").isFile());
  }

  @Test
  public void canWriteTellsWritableFoldersAndFiles() throws Exception {
    File dir = tmp.newFolder("w");
    assertTrue(FileUtils.canWrite(dir.getPath()));
    assertTrue(FileUtils.canWrite(write(new File(dir, "f.txt"), "x").getPath()));
    // A missing path is not writable. The checks must leave no probe file behind, so the folder
    // still holds only f.txt.
    assertFalse(FileUtils.canWrite(new File(dir, "absent").getPath()));
    assertEquals(1, dir.list().length);
    dir.setWritable(false);
    // Skips the last check when the user can still write to a folder marked read-only, since
    // canWrite would then correctly report true.
    assumeTrue("the user can write anywhere", !dir.canWrite());
    assertFalse(FileUtils.canWrite(dir.getPath()));
  }

  @Test
  public void readsFileContentsLineByLine() throws Exception {
    String sep = System.getProperty("line.separator");
    // The input has no trailing newline, yet every line read back ends with the platform
    // separator, the last one included.
    assertEquals("a" + sep + "b" + sep, FileUtils.readFileContents(write(tmp.newFile("r.txt"), "a\nb")));
  }

  @Test
  public void convertsAndDisplaysPaths() {
    // Backslashes become slashes, doubled separators collapse and a trailing separator is dropped.
    // A leading double backslash is kept as the // of a network share.
    assertEquals("C:/a/b", FileUtils.toUnixPath("C:\\a\\\\b\\"));
    assertEquals("//host/share", FileUtils.toUnixPath("\\\\host\\share"));
    assertEquals("\\\\host\\share", FileUtils.toWindowsPath("//host/share/"));
    // Display paths use the separator of the given OS. A bare drive keeps its trailing separator,
    // and an empty path on Linux shows as the root.
    assertEquals("C:\\", FileUtils.toDisplayPath("C:/", MiscUtils.Os.WINDOWS));
    assertEquals("/", FileUtils.toDisplayPath("", MiscUtils.Os.LINUX));
    assertEquals("C:\\a", FileUtils.toDisplayPath("C:\\a\\"));
    assertEquals("/a/b", FileUtils.toDisplayPath("/a//b/"));
    assertEquals("b", FileUtils.fileNameFromUnixPath("/a/b/"));
    // The root and a bare share name are their own file names and have no parent (null), so
    // walking up from any path stops there.
    assertEquals("/", FileUtils.fileNameFromUnixPath("/"));
    assertEquals("//host/share", FileUtils.fileNameFromUnixPath("//host/share"));
    assertEquals("f.txt", FileUtils.fileNameFromUnixPath("//host/share/f.txt"));
    assertEquals("/", FileUtils.parentFromUnixPath("/usr"));
    assertNull(FileUtils.parentFromUnixPath("/"));
    assertNull(FileUtils.parentFromUnixPath("C:/"));
    assertNull(FileUtils.parentFromUnixPath("//host/share"));
    assertEquals("//host/share", FileUtils.parentFromUnixPath("//host/share/dir"));
    // Parts are joined with single slashes whatever slashes they carry at their ends, and a lone
    // root part does not double the slash.
    assertEquals("/a/b/c", FileUtils.unixPathFromParts("/a", "b/", "/c"));
    assertEquals("/a", FileUtils.unixPathFromParts("/", "a"));
    assertEquals("C:/", FileUtils.rootOfUnixPath("C:/Users"));
    assertTrue(FileUtils.isWindowsPath("a\\b"));
    // The item count is always shown. The second argument caps how many entries are listed, with
    // "..." marking the rest, and 0 lists none. The file-name variant lists only last components.
    assertEquals("3 items: /a, /b, ...", FileUtils.toFilePathDisplayString(new String[] { "/a", "/b", "/c" }, 2, MiscUtils.Os.LINUX));
    assertEquals("3 items", FileUtils.toFilePathDisplayString(new String[] { "/a", "/b", "/c" }, 0, MiscUtils.Os.LINUX));
    assertEquals("2 items: x, y", FileUtils.toFileNameDisplayString(new String[] { "/p/x", "/q/y" }, 5, MiscUtils.Os.LINUX));
  }

  @Test
  public void opensFileWithDesktopOpener() throws Exception {
    // Runs only on Linux, where BROWSER set to echo in the child's environment makes the opener
    // print the path. The listener should then see exit code 0 followed by that path.
    assumeTrue(MiscUtils.getOs() == MiscUtils.Os.LINUX);
    File f = write(tmp.newFile("open.txt"), "x");
    final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
    FileUtils.openFile(f.getPath(), Collections.singletonMap("BROWSER", "echo"), new ProcessListener() {
      public void processFinished(int exitCode, String output, String error) {
        done.add(exitCode + " " + output.trim());
      }
    });
    assertEquals("0 " + f.getPath(), done.poll(20, TimeUnit.SECONDS));
    try {
      // A missing file is rejected with FileNotFoundException.
      FileUtils.openFile(new File(tmp.getRoot(), "absent").getPath());
      throw new AssertionError("missing file opened");
    } catch (FileNotFoundException expected) {
    }
  }
}
