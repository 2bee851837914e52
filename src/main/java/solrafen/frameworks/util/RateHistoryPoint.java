package solrafen.frameworks.util;

/**
 * One point of a transfer's rate history: the elapsed time and the rate at that time.
 */
public class RateHistoryPoint {

	/**
	 * Elapsed time of the transfer in microseconds.
	 */
	public final long timeUs;

	/**
	 * Transfer rate in Kb/s.
	 */
	public final int rateKbps;

	public RateHistoryPoint(long timeUs, int rateKbps) {
		this.timeUs = timeUs;
		this.rateKbps = rateKbps;
	}
}
