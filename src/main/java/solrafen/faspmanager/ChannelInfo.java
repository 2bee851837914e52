package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.XMLUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents the information about an individual stream as stored by the FASP manager.  For client usage, the only fields required
 * are cookie (session identifier) and socket (which they should use to monitor when the stream is complete), while the others are used by the
 * session, and less by the client.
 */
public class ChannelInfo extends TransferUnitInfo {
    /**
     * SAX handler that fills a {@link ChannelInfo} from its XML form, delegating the superclass part to the transfer unit parser.
     */
    class ChannelInfoXMLParser extends DefaultHandler {
        /**
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // While inside the superclass element, every callback goes to the transfer unit
            // parser. The inherited fields are filled there, not by reflection here.
            if (parsingTransferUnitInfo) {
                transferUnitInfoXMLParser.characters(ch, start, length);
                return;
            }

            super.characters(ch, start, length);

            // Content is non-null only between a start tag and its end tag. Text arriving outside
            // an element is logged and dropped.
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }

            // SAX may deliver one element's text in several chunks, so the chunks are appended
            // rather than replaced.
            currentElementContent += new String(ch, start, length);
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (parsingTransferUnitInfo) {
                transferUnitInfoXMLParser.endElement(uri, localName, qName);
                // The superclass end tag is forwarded before delegation stops, so the delegate
                // sees its own closing element.
                if (qName.equals(ci.getClass().getSuperclass().getSimpleName())) {
                    parsingTransferUnitInfo = false;
                }
                return;
            }

            super.endElement(uri, localName, qName);

            // The closing ChannelInfo root element carries no field value.
            if (qName.equals(ci.getClass().getSimpleName())) {
                return;
            }

            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }

            try {
                // The element name must equal a field declared in ChannelInfo itself; inherited
                // fields are filled by the delegate. The text is converted to the field's type. Any
                // other element is logged and skipped, leaving the field as it was.
                Field f = ci.getClass().getDeclaredField(qName);
                setField(ci, f, currentElementContent);
            } catch (Exception e) {
                LOGGER.error("Error parsing ChannelInfo XML", e);
            }
            // Resetting here makes stray text between sibling elements hit the check above.
            currentElementContent = null;
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The opening superclass tag switches on delegation before forwarding, so the delegate
            // also receives this start tag.
            if (qName.equals(ci.getClass().getSuperclass().getSimpleName())) {
                parsingTransferUnitInfo = true;
            }
            if (parsingTransferUnitInfo) {
                transferUnitInfoXMLParser.startElement(uri, localName, qName, attributes);
                return;
            }
            super.startElement(uri, localName, qName, attributes);
            // Begins collecting text for this element.
            currentElementContent = "";
        }

        ChannelInfo ci = null;
        String currentElementContent = null;

        boolean parsingTransferUnitInfo = false;

        /**
         * Constructor
         *
         * @param ci
         */
        ChannelInfoXMLParser(ChannelInfo ci) {
            this.ci = ci;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelInfo.class);

    /**
     * Recurring field: receiver's buffer size
     */
    private long bufferReceiveSize = 0;

    /**
     * Recurring field: receiver's buffer occupancy
     */
    private long bufferReceiveUsed = 0;

    /**
     * Recurring field: sender's buffer size
     */
    private long bufferSendSize = 0;

    /**
     * Recurring field: sender's buffer occupancy
     */
    private long bufferSendUsed = 0;

    /**
     * User-defined application info: port number
     */
    private int clientAppPort = 0;

    /**
     * Initial field: user-defined application info: a string which acts as an identifier for the stream
     */
    private String cookie = "";

    /**
     * Recurring field: the time in milliseconds that this channel has existed
     */
    private long elapsedTimeMs = 0;

    /**
     * Recurring field: the number of contiguous bytes received by Fasp
     */
    private long faspContiguousReceivedBytes = 0;

    /**
     * Recurring field: the number of contiguous bytes sent by Fasp
     */
    private long faspContiguousSentBytes = 0;

    /**
     * Recurring field: the number of bytes received by Fasp
     */
    private long faspReceivedBytes = 0;

    /**
     * Recurring field: the number of bytes sent by Fasp
     */
    private long faspSentBytes = 0;

    /**
     * Recurring field: the number of bytes received
     */
    private long receivedBytes = 0;

    /**
     * Recurring field: the number of bytes sent
     */
    private long sentBytes = 0;

    /**
     * The session for this stream
     */
    private StreamSession session = null;

    /**
     * The socket for this stream
     */
    private Socket socket = null;

    /**
     * The time the channel started to be created
     */
    private long startTimeMs = 0;

    String tempCookie = "";

    /**
     * Constructor
     */
    ChannelInfo() {
    }

    /**
     * Constructor
     *
     * @param channelPort
     * @param cookie
     * @param session
     * @throws IOException
     * @throws FaspManagerException
     */
    ChannelInfo(int channelPort, String cookie, StreamSession session) throws IOException, FaspManagerException {
        this.cookie = cookie;
        this.session = session;
        startTimeMs = System.currentTimeMillis();

        LOGGER.info("Creating channel with cookie " + cookie + ": opening socket to port " + channelPort);

        // Retries only while the stream refuses connections, for at most 60 s from startTimeMs.
        // Sleeps double each time: 500, 1000, 2000 ... 32000 ms. After the refusal at about 63.5 s
        // the elapsed check fails, so there are about eight attempts in all.
        long retryTimeoutMs = 60000;
        long timeElapsedMs = 0;
        long sleepMs = 500;
        while (true) {
            // If the stream is still initializing, connecting to the port will throw an exception with the message:
            // "Exception: java.net.ConnectException: Connection refused: localhost/127.0.0.1:38323"
            try {
                socket = new Socket("127.0.0.1", channelPort);
                LOGGER.info("Channel established: " + socket);
                return;
            } catch (UnknownHostException e) {
                throw new Error(e); // Shouldn't happen, since we're explicitly using the loopback address
            } catch (IOException e) {
                // Only a refusal is retried, and it is detected by message text. Any other I/O
                // failure is logged and rethrown at once.
                if (e.getLocalizedMessage().contains("Connection refused")) {
                    timeElapsedMs = System.currentTimeMillis() - startTimeMs;
                    if (timeElapsedMs > retryTimeoutMs) {
                        String errorMessage = "Timed out trying to open channel after " + timeElapsedMs + "ms: " + e.getLocalizedMessage();
                        LOGGER.error(errorMessage);
                        throw new FaspManagerException(errorMessage, e);
                    }
                    LOGGER.info("Waiting for stream to accept connections: " + timeElapsedMs + "ms");
                    // An interrupt ends the retries; the thread's interrupt flag is set again.
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new FaspManagerException("Interrupted while opening channel", ie);
                    }
                    sleepMs *= 2;
                    continue;
                }
                LOGGER.error("Error creating channel: " + e.getLocalizedMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Wraps an already open socket. No cookie or session is set, and the elapsed-time clock starts
     * now.
     */
    ChannelInfo(Socket socket) {
        this.startTimeMs = System.currentTimeMillis();
        this.socket = socket;
    }

    /**
     * Closes the stream
     */
    public void close() {
        // A null socket is ignored, and close errors are logged rather than thrown, so close can
        // be called at any time.
        try {
            if (null != socket)
                socket.close();
        } catch (IOException e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
        }
    }

    public long getBufferReceiveSize() {
        return bufferReceiveSize;
    }

    public long getBufferReceiveUsed() {
        return bufferReceiveUsed;
    }

    public long getBufferSendSize() {
        return bufferSendSize;
    }

    public long getBufferSendUsed() {
        return bufferSendUsed;
    }

    /**
     * Get the port of the client app
     *
     * @return
     */
    public int getClientAppPort() {
        return clientAppPort;
    }

    /**
     * @return the user-assigned cookie for the stream
     */
    public String getCookie() {
        return cookie;
    }

    public long getElapsedTimeMs() {
        return elapsedTimeMs;
    }

    public long getFaspContiguousReceivedBytes() {
        return faspContiguousReceivedBytes;
    }

    public long getFaspContiguousSentBytes() {
        return faspContiguousSentBytes;
    }

    public long getFaspReceivedBytes() {
        return faspReceivedBytes;
    }

    public long getFaspSentBytes() {
        return faspSentBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * @return the session for the stream
     */
    public StreamSession getSession() {
        return session;
    }

    /**
     * @return the socket for the stream
     */
    public Socket getSocket() {
        return socket;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    /**
     * @see solrafen.faspmanager.TransferUnitInfo#processFasp1MgmtMessage(solrafen.faspmanager.FaspMessage)
     */
    @Override
    protected void processFasp1MgmtMessage(FaspMessage fm) {
        LOGGER.error("fasp 1 not supported");
    }

    /**
     * @see solrafen.faspmanager.TransferUnitInfo#processFasp2MgmtMessage(solrafen.faspmanager.FaspMessage)
     */
    @Override
    protected void processFasp2MgmtMessage(FaspMessage fm) {
        // The superclass fields are processed first, and then the channel-specific fields are
        // parsed from the message.
        super.processFasp2MgmtMessage(fm);
        fm.parseChannelString();
        // Recomputed on every message from startTimeMs, so replacing the socket restarts this
        // count.
        elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
        // The client port is always overwritten. Each counter below is updated only when the
        // message carries a non-empty value; otherwise the last reported value is kept.
        clientAppPort = ConversionUtils.intFromString(fm.getClientAppPort(), -1, true);
        if (fm.getBufferSendSize().length() > 0) {
            bufferSendSize = ConversionUtils.longFromString(fm.getBufferSendSize(), -1, true);
        }
        if (fm.getBufferSendUsed().length() > 0) {
            bufferSendUsed = ConversionUtils.longFromString(fm.getBufferSendUsed(), -1, true);
        }
        if (fm.getBufferReceiveSize().length() > 0) {
            bufferReceiveSize = ConversionUtils.longFromString(fm.getBufferReceiveSize(), -1, true);
        }
        if (fm.getBufferReceiveUsed().length() > 0) {
            bufferReceiveUsed = ConversionUtils.longFromString(fm.getBufferReceiveUsed(), -1, true);
        }
        if (fm.getChannelRcv().length() > 0) {
            receivedBytes = ConversionUtils.longFromString(fm.getChannelRcv(), -1, true);
        }
        if (fm.getChannelSnd().length() > 0) {
            sentBytes = ConversionUtils.longFromString(fm.getChannelSnd(), -1, true);
        }
        if (fm.getChannelFaspRcv().length() > 0) {
            faspReceivedBytes = ConversionUtils.longFromString(fm.getChannelFaspRcv(), -1, true);
        }
        if (fm.getChannelFaspRcvCont().length() > 0) {
            faspContiguousReceivedBytes = ConversionUtils.longFromString(fm.getChannelFaspRcvCont(), -1, true);
        }
        if (fm.getChannelFaspSnd().length() > 0) {
            faspSentBytes = ConversionUtils.longFromString(fm.getChannelFaspSnd(), -1, true);
        }
        if (fm.getChannelFaspSndCont().length() > 0) {
            faspContiguousSentBytes = ConversionUtils.longFromString(fm.getChannelFaspSndCont(), -1, true);
        }
    }

    /**
     * @param cookie the cookie to set
     */
    void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * @param session the session to set
     */
    void setSession(StreamSession session) {
        this.session = session;
    }

    /**
     * @param socket the socket to set
     */
    void setSocket(Socket socket) {
        // Replacing the socket restarts the clock that elapsedTimeMs is measured from.
        this.startTimeMs = System.currentTimeMillis();
        this.socket = socket;
    }

    /**
     * @see solrafen.faspmanager.TransferUnitInfo#toString()
     */
    @Override
    public String toString() {
        // The superclass part comes first and sits inside the ChannelInfo element, which is the
        // nesting the parser above delegates on.
        String ret = super.toString();
        ret += XMLUtils.tag("bufferReceiveSize", "" + bufferReceiveSize);
        ret += XMLUtils.tag("bufferReceiveUsed", "" + bufferReceiveUsed);
        ret += XMLUtils.tag("bufferSendSize", "" + bufferSendSize);
        ret += XMLUtils.tag("bufferSendUsed", "" + bufferSendUsed);
        ret += XMLUtils.tag("clientAppPort", "" + clientAppPort);
        ret += XMLUtils.tag("cookie", cookie);
        ret += XMLUtils.tag("elapsedTimeMs", "" + elapsedTimeMs);
        ret += XMLUtils.tag("faspContiguousReceivedBytes", "" + faspContiguousReceivedBytes);
        ret += XMLUtils.tag("faspContiguousSentBytes", "" + faspContiguousSentBytes);
        ret += XMLUtils.tag("faspReceivedBytes", "" + faspReceivedBytes);
        ret += XMLUtils.tag("faspSentBytes", "" + faspSentBytes);
        ret += XMLUtils.tag("receivedBytes", "" + receivedBytes);
        ret += XMLUtils.tag("sentBytes", "" + sentBytes);
        ret += XMLUtils.tag("startTimeMs", "" + startTimeMs);
        return XMLUtils.tag("ChannelInfo",
                ret);
    }
}
