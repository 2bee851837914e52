package solrafen.frameworks.util;

public class Constants 
{
	// In the TCP and UDP packet headers, port information is stored as a 16-bit field:
	// This gives a range of 0 to 2^16 -1
	public static final int PORT_MAX = 65535;
	/**
	 * Port 0 lies below the well-known range, which starts at 1.
	 */
	public static final int PORT_MIN = 0;

	// Port numbers in the range of 1 to 1023 are called well-known ports
	public static final int PORT_WELL_KNOWN_MAX = 1023;
	public static final int PORT_WELL_KNOWN_MIN = 1;

	// ports in the range 1024 to 49151 are called registered ports, and
	// ports in 49152 to 65535 are called ephemeral ports
	public static final int PORT_REGISTERED_MAX = 49151;
	/**
	 * Each range starts one above the previous maximum, so the ranges are contiguous: 1024 to
	 * 49151, then 49152 to 65535.
	 */
	public static final int PORT_REGISTERED_MIN = PORT_WELL_KNOWN_MAX + 1;
	public static final int PORT_EPHEMERAL_MAX = PORT_MAX;
	public static final int PORT_EPHEMERAL_MIN = PORT_REGISTERED_MAX + 1;

}
