/*
 * Parses one space-separated event line into typed fields for a given StreamSession.Event. decode
 * reads fixed token positions: token 1 tells whether the side is "server", and tokens 2 to 4 hold
 * the cookie, session id and job id. These are followed either by an error, or by type-specific
 * fields and then fields found after "channel-info" and "channel-error" markers. The channel
 * cookie is replaced by the entry that FaspManager's singleton cookie map holds for the channel's
 * first port, when that entry is non-empty. The rest of the class is getters and setters.
 */
package solrafen.faspmanager;

import solrafen.util.AddressListParser;

import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StreamSessionEvent {
	private static final Logger LOGGER =
        LoggerFactory.getLogger(StreamSessionEvent.class);

	private double bufferedBytes;
    private long bufferReceiveSize;
    private long bufferReceiveUsed;
    private long bufferSendSize;
    private long bufferSendUsed;
	private String channelCookie;
	private String channelErrorCode;
	private String channelErrorDescription;
    private String channelHash;
	private String channelName;
    private String cookie;
    private String errorCode;
	private String errorDescription;
    private String eventStr;
	private int localPort;
	private int minimumRateKbps;
	private Policy policy;
	private double receivedBytes;
	private int remotePort;
    private double sentBytes;
    private boolean server;
    private String sessionId;
    private String sessionJobId;
	private int targetRateKbps;

	/**
	 * Set at construction rather than read from the line; it decides which fields decode expects
	 * after token 4.
	 */
	private StreamSession.Event type;

	public StreamSessionEvent(StreamSession.Event type) {
		this.type = type;
	}

	/**
	 * Needs at least five tokens, and token 0 is not read. Splitting on a single space means
	 * doubled spaces yield empty tokens that shift every position, and malformed numbers throw
	 * NumberFormatException.
	 */
	public void decode(String event) {
		event = event.trim();
		eventStr = event;
		String[] tokens = event.split(" ");
		int size = tokens.length;

		if (tokens[1].equals("server")) {
			server = true;
		} else {
			server = false;
		}
		cookie = tokens[2];
		sessionId = tokens[3];
		sessionJobId = tokens[4];

		// Error lines stop here, so no channel or buffer fields are read. For "... c1 s1 j1 error
		// 12 disk full", errorCode is "12" and errorDescription is "disk full " with a trailing
		// space.
		if ((size > 5) && tokens[5].equals("error")) {
			errorCode = tokens[6];
			errorDescription = "";
			for (int i = 7; i < size; i++) {
				errorDescription += tokens[i] + " ";
			}
			return;
		}

		// SESSION_START reads ports from tokens 5 and 6. RATE_MODIFICATION reads target rate,
		// minimum rate and policy from tokens 5 to 7.
		if (type == StreamSession.Event.SESSION_START) {
			localPort = Integer.parseInt(tokens[5]);
			remotePort = Integer.parseInt(tokens[6]);
		} else if (type == StreamSession.Event.RATE_MODIFICATION) {
			targetRateKbps = Integer.parseInt(tokens[5]);
			minimumRateKbps = Integer.parseInt(tokens[6]);
			policy = Policy.fromMgmtValue(tokens[7]);
		}
		
		// Finds the first "channel-info" marker and points just past it. For "... channel-info n
		// ck h 100 ...", the name is n, the cookie ck, the hash h, and the index is left at 100.
		int channelInfoStart = -1;
		for (int i = 0; i < size; i++) {
			if (tokens[i].equals("channel-info")) {
				channelInfoStart = i + 1;
				break;
			}
		}
		if (channelInfoStart > 0) {
			channelName = tokens[channelInfoStart++];
			channelCookie = tokens[channelInfoStart++];
			channelHash = tokens[channelInfoStart++];
			// Prefer the cookie recorded in FaspManager's cookie map for
			// this channel's local app port.
			AddressListParser addrListParser = new AddressListParser(channelName);
			// The first port in the channel name's address list is taken as the app port and must
			// parse as an int.
			addrListParser.parse();
			int appPort = Integer.parseInt(addrListParser.getPortArray().get(0));
			
			HashMap<Integer, String> channelCookieMap = FaspManager.getSingleton().getCookieMap();
			LOGGER.info("look for port " + appPort + " name " + channelName + " in channel cookiemap of size " + channelCookieMap.size());
			String foundCookie = channelCookieMap.get(appPort);
			// Only a non-empty cookie from the map overrides the one in the line; otherwise the
			// whole map is logged.
			if(null != foundCookie && foundCookie.length() != 0)
			{
				channelCookie = foundCookie;
				LOGGER.info("found cookie " + channelCookie + " for port  " + appPort + " channel Name " + channelName);
			}
			else
			{
				LOGGER.info("can't find local app port " + appPort + " in channel cookiemap");
				Set<Integer> keyset = channelCookieMap.keySet();
				for (Integer key : keyset) {
					LOGGER.info("port " + key + " name " + channelCookieMap.get(key));
				}
			}
		}

		// Buffer statistics follow the channel-info fields.
		if (type == StreamSession.Event.PROGRESS ||
				type == StreamSession.Event.CHANNEL_STOP) {
			if (server) {
				bufferedBytes = Double.parseDouble(tokens[channelInfoStart++]);
				receivedBytes = Double.parseDouble(tokens[channelInfoStart++]);
			} else {
				bufferedBytes = Double.parseDouble(tokens[channelInfoStart++]);
				sentBytes = Double.parseDouble(tokens[channelInfoStart++]);
			}

			bufferSendSize = Long.parseLong(tokens[channelInfoStart++]);
			bufferSendUsed = Long.parseLong(tokens[channelInfoStart++]);
			bufferReceiveSize = Long.parseLong(tokens[channelInfoStart++]);
			bufferReceiveUsed = Long.parseLong(tokens[channelInfoStart++]);
			LOGGER.info("BUFFERS " + bufferSendSize + "/" + bufferSendUsed + 
					"/" + bufferReceiveSize + "/" + bufferReceiveUsed);
		}
		
		int channelErrorStart = -1;
		for (int i = 0; i < size; i++) {
			if (tokens[i].equals("channel-error")) {
				channelErrorStart = i + 1;
				break;
			}
		}
		if (channelErrorStart > 0) {
			// Only the single token after the code is kept as the description, unlike
			// errorDescription, which joins every remaining token.
			channelErrorCode = tokens[channelErrorStart++];
			channelErrorDescription = tokens[channelErrorStart];
		}
	}

	public double getBufferedBytes() {
		return bufferedBytes;
	}

	/**
	 * The long buffer counts are widened to double by these getters.
	 */
	public double getBufferReceiveSize() {
		return bufferReceiveSize;
	}

	public double getBufferReceiveUsed() {
		return bufferReceiveUsed;
	}

	public double getBufferSendSize() {
		return bufferSendSize;
	}

	public double getBufferSendUsed() {
		return bufferSendUsed;
	}

	public String getChannelCookie() {
		return channelCookie;
	}

	public String getChannelErrorCode() {
		return channelErrorCode;
	}

	public String getChannelErrorDescription() {
		return channelErrorDescription;
	}

	public String getChannelHash() {
		return channelHash;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getCookie() {
		return cookie;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getEventStr() {
		return eventStr;
	}

	public int getLocalPort() {
		return localPort;
	}

	public int getMinimumRateKbps() {
		return minimumRateKbps;
	}

	public Policy getPolicy() {
		return policy;
	}

	public double getReceivedBytes() {
		return receivedBytes;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public double getSentBytes() {
		return sentBytes;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSessionJobId() {
		return sessionJobId;
	}

	public int getTargetRateKbps() {
		return targetRateKbps;
	}

	public StreamSession.Event getType() {
		return type;
	}

	public boolean isServer() {
		return server;
	}

	public void setBufferedBytes(double bufferedBytes) {
		this.bufferedBytes = bufferedBytes;
	}

	public void setBufferReceiveSize(long bufferReceiveSize) {
		this.bufferReceiveSize = bufferReceiveSize;
	}

	public void setBufferReceiveUsed(long bufferReceiveUsed) {
		this.bufferReceiveUsed = bufferReceiveUsed;
	}

	public void setBufferSendSize(long bufferSendSize) {
		this.bufferSendSize = bufferSendSize;
	}

	public void setBufferSendUsed(long bufferSendUsed) {
		this.bufferSendUsed = bufferSendUsed;
	}

	public void setChannelCookie(String channelCookie) {
		this.channelCookie = channelCookie;
	}

	public void setChannelErrorCode(String channelErrorCode) {
		this.channelErrorCode = channelErrorCode;
	}

	public void setChannelErrorDescription(String channelErrorDescription) {
		this.channelErrorDescription = channelErrorDescription;
	}

	public void setChannelHash(String channelHash) {
		this.channelHash = channelHash;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setEventStr(String eventStr) {
		this.eventStr = eventStr;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setMinimumRateKbps(int minimumRateKbps) {
		this.minimumRateKbps = minimumRateKbps;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void setReceivedBytes(double receivedBytes) {
		this.receivedBytes = receivedBytes;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setSentBytes(double sentBytes) {
		this.sentBytes = sentBytes;
	}

	public void setServer(boolean server) {
		this.server = server;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionJobId(String sessionJobId) {
		this.sessionJobId = sessionJobId;
	}

	public void setTargetRateKbps(int targetRateKbps) {
		this.targetRateKbps = targetRateKbps;
	}

	/**
	 * A later decode parses according to the new type.
	 */
	public void setType(StreamSession.Event type) {
		this.type = type;
	}
}
