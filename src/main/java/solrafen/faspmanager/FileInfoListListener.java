/*
 * Receives per-file callbacks from a session: fileAdded when a file first appears, fileUpdated
 * afterwards.
 */
package solrafen.faspmanager;

import java.util.EventListener;

/**
 * @exclude
 */
public interface FileInfoListListener extends EventListener {
  void fileAdded(FileTransferSession session, FileInfo fileInfo);

  void fileUpdated(FileTransferSession session, FileInfo fileInfo);
}
