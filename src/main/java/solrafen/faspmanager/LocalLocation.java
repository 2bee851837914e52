package solrafen.faspmanager;

import java.io.Serializable;

/**
 * Locations (file list or stream) of the local side of a transfer
 */
abstract public class LocalLocation implements Location, Serializable {

	/**
	 * Local side of a transfer. JobOrder's constructor overloads use it to tell uploads from
	 * downloads.
	 */
	private static final long serialVersionUID = 6131037287427265761L;}
