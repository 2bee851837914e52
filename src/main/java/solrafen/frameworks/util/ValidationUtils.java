package solrafen.frameworks.util;

/**
 * A class for validating other primitive data types and comprising generally checks.
 *
 */
public class ValidationUtils {

	public static boolean validatePort(int port) {
		// Both ends are accepted, covering the full 16-bit port range.
		return port >= Constants.PORT_MIN && port <= Constants.PORT_MAX;
	}

}
