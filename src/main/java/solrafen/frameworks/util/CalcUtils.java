package solrafen.frameworks.util;

public class CalcUtils 
{
	public static long hoursToSeconds(long hours)
	{
		return hours * 3600;
	}
	
	/**
	 * Windows times are in 100 nanosecond intervals since January 1, 1601.  Java times are
	 * milliseconds since January 1970.  This converts the former into the latter.
	 */
	public static long javaTimeFromWindowsTime(long windowsTime)
	{
		// Example: 116444736000000000 ticks / 10000 = 11644473600000 ms, which gives 0, the Java
		// epoch.
		return (windowsTime/10000) - 11644473600000L;
	}
	
	public static long minutesToSeconds(long minutes)
	{
		return minutes * 60;
	}

	public static long secondsToHours(long seconds)
	{
		// Rounds half up to the nearest hour. For example, 5400 s gives 2 and 5399 s gives 1.
		return seconds / 3600 + (seconds % 3600 >= 1800 ? 1 : 0);
	}

	public static long secondsToMinutes(long seconds)
	{
		return seconds / 60 + (seconds % 60 >= 30 ? 1 : 0);
	}
}
