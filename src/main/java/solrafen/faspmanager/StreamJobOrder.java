package solrafen.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embodiment of instructions needed by the faspmanager library to schedule and
 * run a FASP stream.
 */
public class StreamJobOrder extends JobOrder {

	private static final long serialVersionUID = 3958357021930813672L;
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamJobOrder.class);

	/**
	 *
	 * @param source
	 *		a LocalStreamLocation describing the source of the stream.
	 * @param destination
	 *		a RemoteStreamLocation describing the destination of the stream.
	 * @param params
	 *		a StreamXferParams object that specifies the transfer parameters of
	 *		this stream.
	 */
	public StreamJobOrder(LocalStreamLocation source, RemoteStreamLocation destination, StreamXferParams params) {
		// A local source makes this an upload; the overload with a remote source makes a download.
		super(source, destination, params);
	}

	/**
	 *
	 * @param source
	 *		a RemoteStreamLocation describing the source of the stream.
	 * @param destination
	 *		a LocalStreamLocation describing the destination of the stream.
	 * @param params
	 *		a StreamXferParams object that specifies the transfer parameters of
	 *		this stream.
	 */
	public StreamJobOrder(RemoteStreamLocation source, LocalStreamLocation destination, StreamXferParams params) {
		super(source, destination, params);
	}

	/**
	 * Returns the client (a stream) of this job.
	 * @return the client (a stream) of this job.
	 */
	public StreamLocation getClient() {
		// The setters only log a mismatched type and still store it, so these casts then throw
		// ClassCastException.
		return (StreamLocation) super.getClient();
	}

	/**
	 * Returns the destination (a stream) of this job.
	 * @return the destination (a stream) of the job.
	 */
	public StreamLocation getDestination() {
		return (StreamLocation) super.getDestination();
	}

	/**
	 * Returns the remote server's location (a stream) for this job.
	 * @return the remote server's location (a stream) for this job.
	 */
	public RemoteStreamLocation getServer() {
		return (RemoteStreamLocation) super.getServer();
	}

	/**
	 * Returns the source (a stream) of this job.
	 * @return the source (a stream) of the job.
	 */
	public StreamLocation getSource() {
		return (StreamLocation) super.getSource();
	}

	/**
	 *
	 * @return the StreamXferParams object.
	 */
	public StreamXferParams getXferParams() {
		return (StreamXferParams) super.getXferParams();
	}

	/**
	 * Sets the destination (a stream) of the job.
	 * @param destination
	 *		the destination (a stream) of the job.
	 */
	public void setDestination(Location destination) {
		if (!(destination instanceof StreamLocation)) {
			// Logs only. The value is still stored below.
			LOGGER.error("destination argument must be a StreamLocation");
		}

		super.setDestination(destination);
	}

	/**
	 * Sets the source (a stream) of the job.
	 * @param source
	 *		the source (a stream) of the job.
	 */
	public void setSource(Location source) {
		if (!(source instanceof StreamLocation)) {
			LOGGER.error("source argument must be a StreamLocation");
		}

		super.setSource(source);
	}

	/**
	 *
	 * @param params
	 *		a StreamXferParams object that contains the transfer parameters of
	 *		this stream.
	 */
	public void setXferParams(SharedXferParams params) {
		if (!(params instanceof StreamXferParams)) {
			// Logs only. A plain SharedXferParams is still stored, and getXferParams() would then
			// fail its cast.
			LOGGER.error("xferParams argument must be an instance of StreamXferParams");
		}

		super.setXferParams(params);
	}

	/**
	 * Returns true if the order is valid.
	 * @return true if the order is valid.
	 */
	public boolean validate() {
		// Adds no checks of its own. The base class-pair check names only the file-transfer
		// location classes, so stream pairs are not compared there.
		return super.validate();
	}
}
