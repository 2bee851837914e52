/*
 * Collects path strings in insertion order and hands them out as an array or as the live backing
 * Vector.
 */
package solrafen.faspmanager;

import java.io.Serializable;
import java.util.Vector;

class FilePaths implements Serializable {
  private static final long serialVersionUID = -3482280078030106412L;

  Vector<String> paths = new Vector<String>();

  void addPath(String path) {
    paths.add(path);
  }

  /**
   * The array keeps insertion order, and an empty list yields a zero-length array.
   */
  String[] buildCommand() {
    // copy the list of paths into the command array
    String[] commandArray = new String[paths.size()];
    int idx = 0;
    for (String path : paths)
      commandArray[idx++] = path;
    return commandArray;
  }

  void clear() {
    paths.clear();
  }

  Vector<String> getPaths() {
    return paths;
  }
}
