/*
 * Wraps an NIO socket channel together with the cookie and optional stream session it belongs to,
 * plus a name and index that callers assign later through setters. The constructor only logs
 * identifying values, and every field is plain mutable state behind a getter and setter.
 */
package solrafen.faspmanager;

import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApiSocketChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiSocketChannel.class);
    private String channelName;
    private String cookie;
    private int index;
    private StreamSession session;
    private SocketChannel socketChannel;

    public ApiSocketChannel(SocketChannel sc, String cookie, StreamSession session) {
        String streamJobId = null;
        String streamId = null;
        // A null session or null ids become empty strings only so the log line prints readable
        // text; the session field keeps whatever was passed.
        if (session == null) {
            streamJobId = streamId = "";
        } else {
            streamJobId = session.getJobId();
            streamId = session.sessionId;
            if (streamJobId == null)
                streamJobId = "";
            if (streamId == null)
                streamId = "";
        }
        // The sc argument must be connected, because an unconnected socket reports a null remote
        // address and calling toString on it would throw.
        LOGGER.info("created  socket channel cookie " + cookie + " streamJobId " + streamJobId + " streamID " + streamId + " remoteAddr " + sc.socket().getRemoteSocketAddress().toString());
        this.socketChannel = sc;
        this.cookie = cookie;
        this.session = session;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getCookie() {
        return cookie;
    }

    public int getIndex() {
        return index;
    }

    public StreamSession getSession() {
        return session;
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    /**
     * Returns the empty string only when no session is attached; otherwise the session's job id is
     * returned unchanged.
     */
    public String getStreamJobId() {
        if (session == null)
            return "";
        else
            return session.getJobId();
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSession(StreamSession session) {
        this.session = session;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }
}
