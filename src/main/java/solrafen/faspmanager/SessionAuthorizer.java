package solrafen.faspmanager;

/**
 * After a {@link FileTransferSession} has preformed all requests with the server and
 * before the transfer begins, the <i>authorizationRequest</i> method is invoked with the session
 * that is to perform the transfer.
 */
public interface SessionAuthorizer {

	/**
	 * Asks if the process encapsulated by {@link FileTransferSession} will be executed.
	 * @param session
	 *		the <code>FileTransferSession</code> that will be executed if <code>true</code> is returned.
	 * @return <code>true</code> if the <code>FileTransferSession</code> should be executed, <code>false</code> otherwise.
	 */
	public boolean authorizationRequest(FileTransferSession session);

}
