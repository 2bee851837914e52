/*
 * Names the hours, minutes and seconds units and converts whole-number durations between each unit
 * and seconds, handing the hour and minute arithmetic to CalcUtils; toString gives each unit's
 * display label.
 */
package solrafen.frameworks.util;

public enum TimeUnitE {

	HOURS ("Hours"),
	MINUTES ("Minutes"),
	SECONDS ("Seconds"),
	;

	public static final TimeUnitE DEFAULT = SECONDS;


	public static long secondsFromUnit(long value, TimeUnitE unit) {
		// A negative input yields -1 rather than a converted value.
		if (value < 0) {
			return -1;
		}
		switch (unit) {
			case HOURS:
				return CalcUtils.hoursToSeconds(value);

			case MINUTES:
				return CalcUtils.minutesToSeconds(value);

			case SECONDS:
				return value;
		}
		assert false;
		return -1;
	}

	public static long secondsToUnit(long seconds, TimeUnitE unit) {
		if (seconds < 0) {
			return -1;
		}
		switch (unit) {
			case HOURS:
				return CalcUtils.secondsToHours(seconds);

			case MINUTES:
				return CalcUtils.secondsToMinutes(seconds);

			case SECONDS:
				return seconds;
		}
		assert false;
		return -1;
	}


	private String description;


	TimeUnitE(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

}
