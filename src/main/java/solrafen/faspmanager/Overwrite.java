package solrafen.faspmanager;

/**
 * The rules for overwriting a file when a file with that name already
 * exists.
 */
public enum Overwrite {
	ALWAYS("Always overwrite", "always"),
	DIFFERENT("Overwrite if the source is different", "diff"),
	/**
	 * Its value is empty because getCommandLineOption expands it into two Overwrite entries.
	 */
	DIFFERENT_AND_OLDER("Overwrite if the source is both different and newer", ""),
	NEVER("Never overwrite", "never"),
	OLDER("Overwrite if older", "older");

	/**
	 * The object set as default, if no other is specified.
	 */
	public static final  Overwrite DEFAULT = DIFFERENT;

	final String commandLineValue;
	private final String description;

	Overwrite(String description, String commandLineValue) {
		this.commandLineValue = commandLineValue;
		this.description = description;
	}

	String getCommandLineOption() {
		if (this == DIFFERENT_AND_OLDER) {
			// Yields "Overwrite=diff,Overwrite=older".
			return "Overwrite=" + DIFFERENT.commandLineValue + ",Overwrite=" + OLDER.commandLineValue;
		} else {
			return "Overwrite=" + commandLineValue;
		}
	}

	/**
	 * Returns the rule for overwriting a file when a file with that name already
	 * exists as a string.
	 * @return the rule for overwriting a file when a file with that name already
	 * exists as a string.
	 */
	public String toString() {
		return description;
	}

}
