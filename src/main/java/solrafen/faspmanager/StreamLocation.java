package solrafen.faspmanager;

/**
 * A StreamLocation extends Location by adding a port.
 */
public interface StreamLocation extends Location {
    /**
     * Get a port used for the stream.
     * 
     * @return a port number used for stream transfers.
     */
    int getPort();

	/**
	 * Set a port used for the stream.
	 * 
	 * @param port
	 *            a port number used for stream transfers.
	 */
    void setPort(int port);
}
