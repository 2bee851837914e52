package solrafen.frameworks.util;

/**
 * Contains a parsed xfer cookie to get several pieces of information.
 */
public class XferCookie {

	/** A unique session id associated with this xfer, e.g. only for this client. */
	public String sessionId = "";

	/** The source (server) that sent this cookie. */
	public String source = "";

	/** If present, designates the (sync) job id. */
	public String jobId = "";

	/** If present, designates the name of the scp or sync job */
	public String name = "";


	/**
	 * Takes in an xfer cookie and parses it.
	 */
	public XferCookie(String xfer) {
		// A null cookie leaves every field an empty string.
		if (xfer == null) {
			return;
		}

		// Fields are colon-separated: source, then session id, then a job id and name whose
		// positions depend on the source. split drops trailing empty fields.
		String tokens[] = xfer.split(":");

		if (tokens[0].length() > 0) {
			this.source = tokens[0];
		}

		if (tokens.length >= 2) {
			this.sessionId = tokens[1];
		}

		// Matched anywhere in the source, and scp is checked before sync.
		if (this.source.contains("solrafen.scp")) {
			if (tokens.length >= 3) {
				this.name = tokens[2];
			}

			this.jobId = this.sessionId;
		} else if (this.source.contains("solrafen.sync")) {
			if (tokens.length >= 3) {
				this.jobId = tokens[2];
			}

			if (tokens.length >= 5) {
				this.name = tokens[4];
			}
		}
	}

}
