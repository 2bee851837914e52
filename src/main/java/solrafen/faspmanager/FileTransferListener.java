/*
 * Receives the event code and the session after each recognized management message.
 */
package solrafen.faspmanager;

import java.util.EventListener;

public interface FileTransferListener extends EventListener {
  void fileSessionEvent(FileTransferSession.Event eventCode, FileTransferSession session);
}
