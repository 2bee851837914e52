/*
 * A Location that also holds an editable list of file paths.
 */
package solrafen.faspmanager;

import java.util.List;

public interface FileTransferLocation extends Location {
  public void addPath(String path);

  public void clearPaths();

  public List<String> getPaths();
}
