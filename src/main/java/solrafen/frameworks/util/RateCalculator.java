package solrafen.frameworks.util;

/**
 * A ring of (time, cumulative bytes) samples. The rate is the byte difference to the newest sample
 * that is at least one period older.
 */
public class RateCalculator {

	private class UsecAndBytes {
		long elapsedUsec = 0L;
		long bytesWritten = 0L;

		UsecAndBytes() {
		}

		UsecAndBytes(long elapsedUsec, long bytesWritten) {
			this.elapsedUsec = elapsedUsec;
			this.bytesWritten = bytesWritten;
		}
	}

	int currentIndex = 0;
	/**
	 * Compared directly with elapsedUsec differences, so it is in microseconds.
	 */
	int period = 0;				// Time span over which to compute the transfer rate.
	UsecAndBytes[] data;

	/**
	 * To calculate transfer rate, you must know the time span over which you want to measure rate and how often you
	 * will update the rate value.  If you try to measure 1 second rate and you only update your rate every 10 seconds,
	 * the value returned will be 10 seconds rate.
	 * @param period Time span over which you want to measure rate.
	 * @param updateFreq Used to size the pool of stored data points.
	 */
	public RateCalculator(int period, int updateFreq) {
		this.period = period;
		// E.g. updateFreq 5 gives 2*5+10 = 20 slots.
		int entries = (2*updateFreq)+10;
		data = new UsecAndBytes[entries];
		// Every slot starts at time 0 with 0 bytes, and getRateKbps treats time 0 as an empty
		// slot.
		this.clearData();
	}

	/**
	 * Add new data point; if the time equals the last point's time, only its byte count is updated.
	 */
	public void addDataPt(long elapsedUsec, long bytesWritten) {
		// Add a new data point
		if (data[currentIndex].elapsedUsec == elapsedUsec) {
			data[currentIndex].bytesWritten = bytesWritten;
		} else {
			// Advances and wraps, overwriting the oldest sample once the ring is full.
			currentIndex++;
			if (currentIndex == data.length) currentIndex = 0;
			data[currentIndex] = new UsecAndBytes(elapsedUsec, bytesWritten);
		}
	}

	public void clearData() {
		for (int i = 0; i < data.length; i++) {
			data[i] = new UsecAndBytes();
		}
	}


	public int getRateKbps() {
		//TODO what rate to return when transfer is done - last non zero or current=0 (or your own thread doesn't call?)
		// When elapsedUsec rolls over at 4294967295, the delta is corrected below
		int checkIndex;	// Test one index at this time
		long elapsedDeltaUsec;   // Always positive

		long currentUsec = data[currentIndex].elapsedUsec;
		long currentBytes = data[currentIndex].bytesWritten;
		checkIndex = currentIndex - 1;
		while (true) {
			if (checkIndex < 0) checkIndex = data.length - 1;
			// An empty slot (time and byte count both zero), or coming back round to the newest
			// slot, ends the walk back. A sample of zero bytes at a later time is a real baseline.
			if (checkIndex != currentIndex && (data[checkIndex].bytesWritten != 0L || data[checkIndex].elapsedUsec != 0L)) {
				if ((currentUsec - data[checkIndex].elapsedUsec) < period) {
					checkIndex--;
				} else {
					// We have a checkIndex far back enough that covers span of interest
					// As elapsedUsec rolls over it is a positive number
					if (currentUsec < data[checkIndex].elapsedUsec) {
						elapsedDeltaUsec = (long) (currentUsec + (4.294967295E9 - data[checkIndex].elapsedUsec));
					} else {
						elapsedDeltaUsec = currentUsec - data[checkIndex].elapsedUsec;
					}
					currentBytes -= data[checkIndex].bytesWritten;
					break;					// Good
				}
			} else {
				if (data[checkIndex].elapsedUsec == 0L) {
					// this is an empty cell
					return 0;
				} else {
					// Exhausted all data points and never got to wanted period
					// Handle the wrap also: final element into first element
					if (currentIndex != data.length-1) {
						// The slot after the newest holds the oldest sample of a full ring and
						// serves as the baseline.
						if (currentUsec < data[currentIndex + 1].elapsedUsec) {
							elapsedDeltaUsec = (long) (currentUsec + (4.294967295E9 - data[currentIndex + 1].elapsedUsec));
						} else {
							elapsedDeltaUsec = currentUsec - data[currentIndex + 1].elapsedUsec;
						}
						currentBytes -= data[currentIndex + 1].bytesWritten;
					} else {
						// Current point at last index in pool so check the first index
						if (currentUsec < data[0].elapsedUsec) {
							elapsedDeltaUsec = (long) (currentUsec + (4.294967295E9 - data[0].elapsedUsec));
						} else {
							elapsedDeltaUsec = currentUsec - data[0].elapsedUsec;
						}
						currentBytes -= data[0].bytesWritten;
					}
					break;
				}
			}
		}

		// Avoids dividing by zero when the baseline has the same time as the newest sample.
		if (elapsedDeltaUsec == 0L) {
			return 0;
		} else {
			// 8000 turns bytes per microsecond into kbps: 125,000 bytes over 1,000,000 usec gives
			// 8000*125000/1000000 = 1000.
			long kbps = 8000L * currentBytes;
			kbps = kbps/elapsedDeltaUsec;		// integer division truncates
			return (int) kbps;
		}
	}
}
