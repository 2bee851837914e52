/*
 * Turns management messages for a stream session into StreamSession events for registered
 * listeners, and matches incoming stream connections to channels by cookie. processMgmtMessage
 * maps each message type to an Event, records ports, the scheduling policy and the channel named
 * in the message. On the side the other end initiated, it also starts a server on the remote port
 * through the shared select thread. The static select handler reads a "Cookie: " line from each
 * accepted connection, stores it on the ChannelInfo found by the connection's peer port, and fires
 * CHANNEL_START for that channel's session. portToChannelHash and the select thread are static and
 * shared by every session, so setSelectThread must run before a server-side SESSION message
 * arrives. On the client side, openChannel connects to the local port and writes the cookie line
 * itself.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.SelectHandler;
import solrafen.util.SelectThread;
import solrafen.util.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A session carrying one or more stream channels, each identified by a
 * cookie. The channel an event refers to is available through
 * getCurrentChannel.
 */
public class StreamSession extends Session {
	/**
	 * StreamSession events.
	 */
	public static enum Event {
		BANDWIDTH_MEASUREMENT("BANDWIDTH_MEASUREMENT"),
		CHANNEL_ERROR("CHANNEL_ERROR"), CHANNEL_START("CHANNEL_START"),
		CHANNEL_STOP("CHANNEL_STOP"), CONNECTING("CONNECTING"),
		PROGRESS("PROGRESS"), RATE_MODIFICATION("RATE_MODIFICATION"),
		SESSION_ERROR("SESSION_ERROR"), SESSION_START("SESSION_START"),
		SESSION_STOP("SESSION_STOP");

		/**
		 * Linear search over values() comparing strValue; an unknown or null string returns null
		 * instead of throwing as valueOf would.
		 */
		public static Event fromString(String s) {
			for (Event e : values()) {
				if (e.strValue.equals(s)) {
					return e;
				}
			}
			return null;
		}

		public final String strValue;

		Event(String str) {
			strValue = str;
		}
	}

	/**
	 * One static instance serves every session. It finds the ChannelInfo by the accepted socket's
	 * peer port, because at accept time the connection is not yet tied to any session.
	 */
	static class StreamSessionSelectHandler implements SelectHandler {
		public SelectHandler selectAccepted(SocketChannel socketChannel) {
			LOGGER.info("Stream connection accepted: " + socketChannel);
			// If processMgmtMessage saw the channel first, the map already holds its ChannelInfo
			// and only the socket is attached. Otherwise a new entry waits for that message to
			// attach the session.
			Integer port = socketChannel.socket().getPort();
			ChannelInfo ci = portToChannelHash.get(port);
			if (null == ci) {
				ci = new ChannelInfo(socketChannel.socket());
				portToChannelHash.put(port, ci);
			} else {
				ci.setSocket(socketChannel.socket());
			}
			// Returns the same static handler, so reads on the accepted channel also come to
			// selectRead.
			return selectHandler;
		}

		public void selectRead(SocketChannel socketChannel) {
			ChannelInfo ci;
			Integer port = socketChannel.socket().getPort();
			// Relies on selectAccepted having already put an entry for this peer port.
			ci = portToChannelHash.get(port);
			// Reads one byte at a time so nothing past the newline is consumed. Bytes after the
			// cookie line stay in the socket for blocking use of the channel.
			ByteBuffer buf = ByteBuffer.allocate(1);
			boolean done = false;
			int nbytes;

			try {
				// A read of 0 leaves the line unfinished; what was read stays in tempCookie.
				while (0 < (nbytes = socketChannel.read(buf))) {
					byte b = buf.get(0);
					if (COOKIE_END == b) {
						done = true;
						break;
					}
					// Each byte is cast straight to a char. For example, the bytes "Cookie: abc"
					// followed by a newline build tempCookie as "Cookie: abc".
					ci.tempCookie += ((char) b);
					buf.clear();
				}
				// -1 means the peer closed before the newline arrived. The channel is dropped, and
				// no event fires because done stays false.
				if (-1 == nbytes) {
					selectThread.unregisterChannel(socketChannel);
					socketChannel.close();
				}
			} catch (IOException e) {
				LOGGER.error("Error occurred while reading cookie: " + 
						e.getLocalizedMessage(), e);
				selectThread.unregisterChannel(socketChannel);
				return;
			}

			if (done) {
                // The line must begin with COOKIE_START; "Cookie: abc" stores cookie "abc". On a
                // bad line the stored cookie is left unchanged, but the channel still leaves the
                // select loop and CHANNEL_START can still fire.
                if ( ci.tempCookie.indexOf(COOKIE_START) != 0 ) {
                    LOGGER.error("Bad cookie: " + ci.getCookie());
                } 
		        else { 
                    ci.setCookie(ci.tempCookie.substring(COOKIE_START.length()));
                    LOGGER.info("Received cookie for channel " + ci.getName() + ": " + ci.getCookie());
                }
				// Unregistered first because a SocketChannel registered with a selector cannot be
				// switched to blocking mode.
				selectThread.unregisterChannel(socketChannel);
				try {
					socketChannel.configureBlocking(true);
				}
				catch( IOException ioe ) {
				    LOGGER.warn( ioe.getLocalizedMessage(), ioe );
				}
				// Whichever arrives second fires CHANNEL_START. If the cookie comes before
				// processMgmtMessage links a session, nothing fires here, and processMgmtMessage
				// later sees a non-empty cookie and notifies. If the message comes first, it holds
				// back, and this branch fires.
				StreamSession ss = ci.getSession();
				if (null == ss) {
					LOGGER.debug("No session found for channel with cookie=" +
							ci.getCookie() + ", do nothing");
				} else {
					// currentChannel and currentEvent are set before notifying, so listeners
					// calling getCurrentChannel see this channel. This runs on the select thread.
					ss.currentChannel = ci;
					ss.currentEvent = Event.CHANNEL_START;
					ss.invokeListeners(ss.currentEvent);
				}
			}
		}
	}

	/**
	 * SAX handler that refills a session from the XML that toString writes. Elements inside the
	 * superclass-named element are forwarded to the Session parser; each other leaf element sets
	 * the same-named declared field by reflection.
	 */
	class StreamSessionXMLParser extends DefaultHandler {
		String currentElementContent = null;
		boolean parsingSession = false;
		StreamSession ss = null;

		StreamSessionXMLParser(StreamSession session) {
			ss = session;
		}

		@Override
		public void characters(char[] ch, int start, int length)
			throws SAXException {
			if (parsingSession) {
				getSessionXMLParser().characters(ch, start, length);
				return;
			}
			super.characters(ch, start, length);

			// Text outside a tracked element, such as text after an end tag has reset the buffer,
			// is rejected.
			if (null == currentElementContent) {
				LOGGER.error("Unexpected callback");
				return;
			}
			// SAX may split one element's text over several callbacks, so the pieces are appended.
			currentElementContent += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
			throws SAXException
		{
			if (parsingSession) {
				getSessionXMLParser().endElement(uri, localName, qName);
				// The closing superclass tag is itself forwarded before forwarding stops.
				if (qName.equals(ss.getClass().
						getSuperclass().getSimpleName())) {
					parsingSession = false;
				}
				return;
			}
			super.endElement(uri, localName, qName);

			if (qName.equals(ss.getClass().getSimpleName())) {
				return; // </StreamSession> encountered
			}
			if (null == currentElementContent) {
				LOGGER.error("Unexpected callback");
				return;
			}
			try {
				// Only a String is assigned. A field that is not declared on the runtime class, or
				// cannot hold a String, raises an exception that is logged, and parsing continues.
				ss.getClass().getDeclaredField(qName).set(ss,
						currentElementContent);
			} catch (Exception e) {
				LOGGER.error("Error parsing StreamSession XML", e);
			}
			// Cleared so that characters between elements are rejected until the next start tag.
			currentElementContent = null;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			// Checked before forwarding so the opening superclass tag itself reaches the Session
			// parser.
			if (qName.equals(ss.getClass().getSuperclass().getSimpleName())) {
				parsingSession = true;
			}
			if (parsingSession) {
				getSessionXMLParser().startElement(uri, localName, qName, attributes);
				return;
			}
			super.startElement(uri, localName, qName, attributes);
			// An empty string marks that text for this element is now being collected.
			currentElementContent = "";
		}
	}

	static final char COOKIE_END = '\n';

	static final String COOKIE_START = "Cookie: ";
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamSession.class);
	/**
	 * Shared by all sessions and written both by selectAccepted and by processMgmtMessage, keyed
	 * by port number.
	 */
	static HashMap<Integer, ChannelInfo> portToChannelHash = new HashMap<Integer, ChannelInfo>();
	private static SelectHandler selectHandler = null;
	private static SelectThread selectThread = null;
	/**
	 * Must be called before any server-side SESSION message, because processMgmtMessage calls
	 * startServer with this thread and handler.
	 */
	static void setSelectThread(SelectThread selectThread) {
		StreamSession.selectThread = selectThread;
		StreamSession.selectHandler = new StreamSessionSelectHandler();
	}
	HashMap<String, ApiSocketChannel> apiSocketChannels =
		new HashMap<String, ApiSocketChannel>();
	LinkedList<ChannelInfo> channelList = new LinkedList<ChannelInfo>();

	/**
	 * Hold the last channel and event. They are overwritten by each message and by selectRead, and
	 * read by listeners during a callback.
	 */
	ChannelInfo currentChannel = null;
	Event currentEvent = Event.SESSION_START;

	/**
	 * Stays -1 until a message supplies a local port; openChannel refuses to run while it is 0 or
	 * less.
	 */
	int localPort = -1;
	JobOrder order;
	int remotePort = -1;
	String schedulingPolicy = null;
	private DefaultHandler streamSessionXMLParser = null;

	protected StreamSession() {
		// Every constructor builds the parser, because getXMLParser returns it.
		streamSessionXMLParser = new StreamSessionXMLParser(this);
	}

	public StreamSession(JobOrder order) {
		super(order);
		this.order = order;
		streamSessionXMLParser = new StreamSessionXMLParser(this);
	}
	
	protected StreamSession(JobOrder order, String sessionId) {
		super(order, sessionId);
		this.order = order;
		streamSessionXMLParser = new StreamSessionXMLParser(this);
	}

	public void addListener(StreamListener l) {
		// Stored in the inherited listenerList under the StreamListener.class key, which
		// invokeListeners uses to pick them out.
		listenerList.add(StreamListener.class, l);
	}

	@Override
	void cleanUp() {
		super.cleanUp();
		// Closes and forgets every channel of this session; the static portToChannelHash is left
		// untouched.
		for (ChannelInfo ci : channelList) {
			ci.close();
		}
		channelList.clear();
	}

	/**
	 * Returns the first channel whose name equals channelName, or null; channelName must not be
	 * null.
	 */
	ChannelInfo findChannelByName(String channelName) {
		for (ChannelInfo ci : channelList) {
			if (channelName.equals(ci.getName())) {
				return ci;
			}
		}
		return null;
	}

	/**
	 * Matches on the local port of each channel's socket, which on the client is the app port the
	 * server reports back, so every listed channel needs a socket.
	 */
	ChannelInfo findLocalChannelByAppPort(int port) {
		for (ChannelInfo ci : channelList) {
			if (port == ci.getSocket().getLocalPort()) {
				return ci;
			}
		}
		return null;
	}

	HashMap<String, ApiSocketChannel> getApiSocketChannels() {
		return apiSocketChannels;
	}

	public List<ChannelInfo> getChannels() {
		// Returns the live list, so changes by a caller alter the session's channels.
		return channelList;
	}

	public ChannelInfo getCurrentChannel() {
		return currentChannel;
	}

	public int getLocalPort() {
		return localPort;
	}

	@Override
	public StreamJobOrder getOrder() {
		// The cast throws ClassCastException if the session's order is not a StreamJobOrder.
		return (StreamJobOrder) super.getOrder();
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getSchedulingPolicy() {
		return schedulingPolicy;
	}

	/**
	 * @see Session#getXMLParser()
	 */
	@Override
	DefaultHandler getXMLParser() {
		return streamSessionXMLParser;
	}

	/**
	 * @see Session#invokeListeners(Object)
	 */
	@Override
	protected void invokeListeners(Object event) {
		super.invokeListeners(event);
		// The array holds class/listener pairs. Walking backward in steps of two notifies the most
		// recently added listener first: for [StreamListener.class, a, StreamListener.class, b], b
		// is called at i=2, then a at i=0. Session listeners run first, through super.
		final Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == StreamListener.class) {
				((StreamListener) listeners[i + 1]).streamSessionEvent(
						(Event) event, this);
			}
		}
	}

	/**
	 * Opens a channel to the local stream port and sends the given cookie,
	 * which lets the server identify the stream. Opening a channel is only
	 * allowed on the client side.
	 * 
	 * @return the new channel, or null if the stream has not started yet.
	 */
	@SuppressWarnings("resource")
    public ChannelInfo openChannel(String cookie) throws FaspManagerException {
		// True means this is the server side, where channels arrive through selectAccepted
		// instead.
		if (isOtherInitiated()) {
			String msg = "openChannel must be called by the client";
			LOGGER.error(msg);
			throw new FaspManagerException(msg);
		}
		
		if (localPort <= 0) {
			LOGGER.warn("Unable to open channel: stream has not started yet.");
			return null;
		}

		ChannelInfo chInfo;
		try {
		    chInfo = new ChannelInfo(localPort, cookie, this);
		} catch (IOException e) {
			String msg = "Error opening channel: " + e.getLocalizedMessage();
			LOGGER.error(msg, e);
			throw new FaspManagerException(msg, e);
		}
		// Added before the cookie is written so a later message's findLocalChannelByAppPort can
		// match it; it is removed again if the write fails.
		channelList.add(chInfo);
		
		OutputStream stream = null;
		try {
			stream = chInfo.getSocket().getOutputStream();
			// Cookie "abc" sends "Cookie: abc" plus a newline, the line selectRead expects.
			// getBytes uses the platform default charset.
			stream.write((COOKIE_START + cookie + COOKIE_END).getBytes());
			LOGGER.info("Sent cookie: " + cookie);
		}
		catch (IOException e) {
			// Closing a Socket's output stream also closes the socket.
			if (null != stream) {
			    try {
					stream.close();
				}
				catch (IOException e2) {
					LOGGER.warn(e.getLocalizedMessage(), e);
				}
			}
			channelList.remove(chInfo);
			String msg = "Error sending cookie: " + e.getLocalizedMessage();
			LOGGER.error(msg, e);
			throw new FaspManagerException(msg, e);
		}

		return chInfo;
	}

	/**
	 * @see Session#processMgmtMessage(FaspMessage)
	 */
	@Override
	void processMgmtMessage(FaspMessage msg)
		throws IOException
	{
		// Unhandled types return at once without calling super or notifying listeners.
		switch (msg.getType()) {
			case DONE:
				currentEvent = Event.SESSION_STOP;
				break;
			case ERROR:
				currentEvent = Event.SESSION_ERROR;
				break;
			case CHANNELERROR:
				currentEvent = Event.CHANNEL_ERROR;
				break;
			case NOTIFICATION:
				currentEvent = Event.RATE_MODIFICATION;
				// A NOTIFICATION that carries a bandwidth measurement becomes
				// BANDWIDTH_MEASUREMENT; any other NOTIFICATION becomes RATE_MODIFICATION.
				if (0 != msg.getBwMeasurement().length()) {
					currentEvent = Event.BANDWIDTH_MEASUREMENT;
				}
				break;
			case INIT:
			case QUERY:
				currentEvent = Event.CONNECTING;
				break;
			case SESSION:
				currentEvent = Event.SESSION_START;
				break;
			case STATS:
				currentEvent = Event.PROGRESS;
				break;
			case STOP:
				currentEvent = Event.CHANNEL_STOP;
				break;
			default:
				LOGGER.warn("Unhandled event: " + msg.getType());
				return;
		}
		try {
			// If super fails, listeners still receive the chosen event before the exception is
			// rethrown.
			super.processMgmtMessage(msg);
		}
		catch (IOException e) {
			invokeListeners(currentEvent);
			throw e;
		}
		
		// Empty fields keep the previous value.
		if (msg.getLocalPort().length() > 0) {
			localPort = ConversionUtils.intFromString(msg.getLocalPort(), -1,
					true);
		}
		if (msg.getRemotePort().length() > 0) {
			remotePort = ConversionUtils.intFromString(msg.getRemotePort(), -1,
					true);
		}
		if (msg.getSchedulingPolicy().length() > 0) {
			schedulingPolicy = msg.getSchedulingPolicy();
		}

		ChannelInfo chInfo;
		// A known channel name reuses its ChannelInfo. A new channel is found on the server
		// through the port map shared with selectAccepted, and on the client by the app port it
		// was opened from. Either way, a new channel turns the event into CHANNEL_START whatever
		// the message type.
		if (msg.getChannel().length() > 0) {
			chInfo = findChannelByName(msg.getChannel());
			if (chInfo == null) {
				msg.parseChannelString();
				if (isOtherInitiated()) {
					Integer port = ConversionUtils.intFromString(
							msg.getServerAscpPort(), -1, true);
					// The key is the server ascp port from the channel string, the same number
					// selectAccepted sees as the peer port. If the connection was accepted first,
					// its ChannelInfo, with socket and possibly cookie, is reused here.
					chInfo = portToChannelHash.get(port);
					if (null == chInfo) {
						chInfo = new ChannelInfo();
						portToChannelHash.put(port, chInfo);
					}
					chInfo.setSession(this);
					channelList.add(chInfo);
				} else {
					chInfo = findLocalChannelByAppPort(ConversionUtils.
							intFromString(msg.getClientAppPort(), -1, true));
					if (null == chInfo) {
						LOGGER.error("Channel from port " + msg.getClientAppPort() +
								" not found for client session");
						// An unknown client port ends processing without notifying listeners.
						return;
					}
				}
	            currentEvent = Event.CHANNEL_START;
			}
			chInfo.processFasp2MgmtMessage(msg);
			// currentChannel changes only when the message names a channel; otherwise the previous
			// one remains.
			currentChannel = chInfo;
		}

		// On the server, a SESSION message starts listening on the remote port. A failure is
		// reported as an internal error, listeners are notified, and the exception is rethrown.
		if ((isOtherInitiated()) &&
				(msg.getType() == FaspMessage.Type.SESSION)) {
			try {
				selectThread.startServer(ConversionUtils.intFromString(
						msg.getRemotePort(), -1, true), selectHandler);
			} catch (IOException e) {
				handleInternalError("Error starting server: " +
						e.getLocalizedMessage());
				invokeListeners(currentEvent);
				throw e;
			}
		}

		// On the server, a CHANNEL_START or PROGRESS for a channel whose cookie has not arrived is
		// held back; selectRead fires CHANNEL_START once the cookie line is read.
		if ((isOtherInitiated()) && 
				((currentEvent == Event.CHANNEL_START) ||
				 (currentEvent == Event.PROGRESS)) &&
				(null != currentChannel) &&
				(0 == currentChannel.getCookie().length())) {
			LOGGER.info("Waiting for cookie for channel: " +
					currentChannel.getName());
		} else {
			invokeListeners(currentEvent);
		}
	}

	public void removeListener(StreamListener l) {
		listenerList.remove(StreamListener.class, l);
	}

	@Override
	public String toString() {
		// Produces the XML that StreamSessionXMLParser reads back: a StreamSession element
		// wrapping the Session part and these tags.
		String result = super.toString();

		String channelInfoList = "";
		for (ChannelInfo ci : channelList) {
			// Each ChannelInfo's own XML is concatenated into the channelInfoList element.
			channelInfoList += ci.toString();
		}
		result += XMLUtils.tag("channelInfoList", channelInfoList);

		result += XMLUtils.tag("currentChannel", "" + currentChannel);
		result += XMLUtils.tag("localPort", "" + localPort);
		result += XMLUtils.tag("order", "" + order);
		result += XMLUtils.tag("remotePort", "" + remotePort);
		result += XMLUtils.tag("schedulingPolicy", schedulingPolicy);
		return XMLUtils.tag("StreamSession", result);
	}
}
