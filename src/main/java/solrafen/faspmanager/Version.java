/*
 * Lists the two management protocol versions, each with a short number and a management ID.
 * fromString accepts either form after trimming.
 */
package solrafen.faspmanager;

public enum Version 
{
	FASP1("1", "FASPMGR 1"),
	FASP2("2", "FASPMGR 2");

	public static final Version DEFAULT = FASP2;

	/**
	 * For example, " FASPMGR 1 " and "1" both give FASP1. An unknown string fails the assertion
	 * when assertions are enabled, and otherwise gives DEFAULT, which is FASP2.
	 */
	static Version fromString(String str) 
	{
		str = str.trim();
		for (Version version : Version.values()) 
		{
			if (version.version.equals(str) || version.mgmtId.equals(str)) 
			{
				return version;
			}
		}
		assert false : str;
		return DEFAULT;
	}

	String mgmtId;
	String version;

	private Version(String version, String mgmtId) 
	{
		this.version = version;
		this.mgmtId = mgmtId;
	}
	public String toString() 
	{
		return version;
	}
}
