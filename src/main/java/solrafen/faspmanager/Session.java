package solrafen.faspmanager;

import solrafen.faspmanager.FaspMessage.Type;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProcessUtils;
import solrafen.frameworks.util.RateCalculator;
import solrafen.frameworks.util.RateHistoryPoint;
import solrafen.util.XMLUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds a FASP session
 */
public abstract class Session {

    /**
     * XML parser class
     */
    class SessionXMLParser extends DefaultHandler {
        /**
         * Constructor
         *
         * @param aSession
         */
        SessionXMLParser(Session aSession) {
            // The parser writes values into this session, not into a copy.
            super();
            session = aSession;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }
            // SAX may split one element's text across several calls, so the pieces are appended,
            // not replaced.
            currentElementContent = currentElementContent + new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // The root element is named after the runtime class's simple name. Its closing tag
            // carries no field value, so it is skipped.
            if (qName.equals(session.getClass().getSimpleName())) {
                return;
            }
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }
            try {
                // The element name is looked up as a field declared on the runtime subclass only;
                // getDeclaredField does not search Session's own fields. The text is stored as a
                // String, so the field must be a String. Any lookup or set failure is logged and
                // parsing goes on with the next element.
                session.getClass().getDeclaredField(qName).set(session, currentElementContent);
            } catch (Exception e) {
                LOGGER.error("Error parsing Session XML", e);
            }
            // Reset after each leaf element, so text arriving between a closing tag and the next
            // opening tag is logged as unexpected.
            currentElementContent = null;
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Each opening tag starts a new accumulation, so any text a parent element holds
            // before its first child is discarded.
            currentElementContent = "";
        }

        /**
         * Variable for accumulating information as it comes in to the parser
         */
        String currentElementContent = null;

        /**
         * session object being parsed
         */
        Session session = null;
    }

    /* public types */

    /**
     * Transfer states
     */
    public enum State {
        /**
         * Authenticating
         */
        AUTHENTICATING("Authenticating"),

        /**
         * Canceled
         */
        CANCELED("Canceled"),

        /**
         * Canceling
         */
        CANCELING("Canceling"),

        /**
         * Connecting
         */
        CONNECTING("Connecting"),

        /**
         * Error
         */
        FAILED("Error"),

        /**
         * Complete
         */
        FINISHED("Complete"),

        /**
         * Started
         */
        IDLE("Started"),

        /**
         * Starting
         */
        STARTING("Starting"),

        /**
         * Transferring
         */
        TRANSFERRING("Transferring");

        /**
         * name field of instance
         */
        private String name = null;

        /**
         * Constructor
         * 
         * @param aName
         *            name of instance
         */
        State(String aName) {
            name = aName;
        }

        /**
         * Gets a string description of this object
         * 
         * @return name of this transfer state
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            // The display name is what appears in toString output. FAILED shows as "Error",
            // FINISHED as "Complete" and IDLE as "Started".
            return name;
        } /* toString */
    } /* enum State */

    /**
     * Default maximum number of rate history points
     */
    private static final int DEF_MAX_RATE_HISTORY_POINTS = 500;

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

    /**
     * Maximum number of points to store in rateHistory
     */
    private static int maxRateHistoryPoints = DEF_MAX_RATE_HISTORY_POINTS;

    /**
     * @return The maximum number of rate history points.
     */
    public static int getMaxRateHistoryPoints() {
        return maxRateHistoryPoints;
    }

    /**
     * @param aMaxRateHistoryPoints
     *            The maximum number of rate history points.
     */
    public static void setMaxRateHistoryPoints(int aMaxRateHistoryPoints) {
        // The limit is static and applies to every session, including running ones, from their
        // next history update.
        maxRateHistoryPoints = aMaxRateHistoryPoints;
    }

    /**
     * Average packet loss percent
     */
    private int avgLossPct = 0;

    /**
     * Average transfer rate bps
     */
    private long avgRateBps = 0;

    /**
     * Bandwidth cap of the session in kbps. Value of -1 means unlimited
     */
    private int bandwidthCapKbps = -1;

    /**
     * A value indicating suitability of file list for bandwidth management
     */
    private int bwmInfo = 0;

    /**
     * Bandwidth management's suggested rate in Kb/s
     */
    private int bwmRateKbps = 0;

    /**
     * Transfer cookie
     */
    private String cookie = "";

    /**
     * Encryption method
     */
    private Encryption encryption = null;

    /**
     * Error code
     */
    private FaspError errCode = FaspError.NO_ERROR;

    /**
     * Error description
     */
    private String errDescription = "";

    /**
     * Estimated time of arrival
     */
    private long etaS = -1;

    /**
     * FASP version
     */
    private Version faspVersion = Version.FASP2;

    /**
     * Remote host
     */
    private String host = "";

    /**
     * Instantaneous transfer rate in Kb/s
     */
    private int instantRateKbps = 0;

    /**
     * True if this was an inbound session
     */
    private boolean isOtherInitiated = false;

    /**
     * True if this is an upload, false if a download
     */
    private boolean isUpload = true;

    /**
     * The job ID
     */
    private String jobId = "";

    /**
     * Listener list
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Minimum transfer rate in Kb/s
     */
    private int minimumRateKbps = 0;

    /**
     * The job order that this session is transferring
     */
    private JobOrder order = null;

    /**
     * ascp process handle
     */
    private Process pHandle = null;

    /**
     * Adaptive rate policy
     */
    private Policy policy = null;

    /**
     * Transfer priority clause value
     */
    private Priority priority = null;

    /**
     * Rate calculator
     */
    protected RateCalculator rateCalculator = new RateCalculator(1000000, 1);

    /**
     * Rate history list. Contains RateHistoryPoint objects
     */
    protected List<RateHistoryPoint> rateHistory = new ArrayList<RateHistoryPoint>();

    /**
     * In case of setRate calls, the requested minimum rate (Kb/s)
     */
    private int requestedMinimumRateKbps = -1;

    /**
     * In case of setRate calls, the requested policy
     */
    private Policy requestedPolicy = null;

    /**
     * In case of setRate calls, the requested target rate (Kb/s)
     */
    private int requestedTargetRateKbps = -1;

    /**
     * Round trip time between ascp and server
     */
    private int rttMs = 0;

    /**
     * The socket channel used for management communication
     */
    private SocketChannel sc = null;

    /**
     * Unique identifier
     */
    protected String sessionId = "";

    /**
     * XML parser
     */
    private SessionXMLParser sessionXMLParser = null;

    /**
     * Time the session is started
     */
    private long startTimeMs = -1;

    /**
     * Transfer state
     */
    private State state = State.IDLE;

    /**
     * Target transfer rate in Kb/s
     */
    private int targetRateKbps = 0;

    /**
     * Transfer token
     */
    private String token = "";

    /**
     * Total elapsed time in usec
     */
    private long totalElapsedUsec = 0;

    /**
     * Total lost bytes
     */
    private long totalLostBytes = 0;

    /**
     * Used internally by processMgmtMessage
     */
    private long totalLostBytesTemp = 0;

    /**
     * Total start bytes
     */
    private long totalStartBytes = 0;

    /**
     * Used internally by processMgmtMessage
     */
    private long totalStartBytesTemp = 0;

    /**
     * Total transferred bytes
     */
    private long totalTransferredBytes = 0;

    /**
     * Used internally by processMgmtMessage
     */
    private long totalTransferredBytesTemp = 0;

    /**
     * Total written bytes
     */
    private long totalWrittenBytes = 0;

    /**
     * Used internally by processMgmtMessage
     */
    private long totalWrittenBytesTemp = 0;

    /**
     * UDP port
     */
    private int udpPort = -1;

    /**
     * Remote user name
     */
    private String user = "";

    /**
     * Management message buffer size
     */
    private static final int BUFSIZE = 8 * 1024;

    /* constructors */

    /**
     * Constructor for receiving sessions initiated from the other side
     * 
     */
    protected Session() {
        // There is no order here. requestedTargetRateKbps and requestedMinimumRateKbps stay at -1
        // and requestedPolicy stays null until a management message supplies them. buildEnv, start
        // and password queries all dereference the order.
        init(null);
        isOtherInitiated = true;
    }

    /**
     * Constructor.
     * 
     * @param anOrder
     *            -- the job order for this session
     * 
     */
    public Session(JobOrder anOrder) {
        init(anOrder);
        isOtherInitiated = false;
    }

    /**
     * Constructor
     * 
     * @param anOrder
     *            -- the job order for this session
     * @param aJobId
     *            -- the job ID for this session
     */
    protected Session(JobOrder anOrder, String aJobId) {
        init(anOrder);
        isOtherInitiated = false;
        // A UserStr in a later message that differs from this job ID is only logged; the job ID is
        // not replaced.
        jobId = aJobId;
    }

    /**
     * Copy constructor
     * 
     * @param aSession
     *            session to copy
     * 
     */
    protected Session(Session aSession) {
        /* we have to copy all data members */
        for (Field field : Session.class.getDeclaredFields()) {
            // Every non-static, non-final field declared on Session is copied by reference. The
            // copy therefore shares the listener list, channel, process handle and order with the
            // source. Subclass fields are not copied here.
            try {
                int modifiers = field.getModifiers();
                if (!Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers)) {
                    field.set(this, field.get(aSession));
                }
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
        // A fresh calculator and history are installed, so the copy's rate data starts empty and
        // is not shared with the source.
        rateCalculator = new RateCalculator(1000000, 1);
        rateHistory = new ArrayList<RateHistoryPoint>();
    }

    /* public methods */

    /**
     * Adds a session listener
     * 
     * @param aListener
     *            listener to add
     */
    public void addListener(SessionListener aListener) {
        listenerList.add(SessionListener.class, aListener);
    }

    /**
     * Returns true if ascp is no longer running
     * 
     * @return true if ascp is no longer running
     */
    public boolean ascpExited() {
        // No process has been launched yet, or the session was initiated from the other side, so
        // it counts as not exited.
        if (pHandle == null) {
            return false;
        }
        try {
            // exitValue throws while the process is still running, which is caught below and
            // reported as not exited. An exit value of 259 is also reported as not exited.
            return pHandle.exitValue() != 259;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * Returns a Map containing the correct environment variables to pass to <code>ascp</code>
     * @return map of environment variables to their values 
     */
    Map<String, String> buildEnv() {
        Map<String, String> map = new HashMap<String, String>();
        // Credentials reach ascp through environment variables. Null or empty values are left out,
        // so ascp sees no variable rather than an empty one.
        if (getOrder().getServer().getPassword() != null && getOrder().getServer().getPassword().length() != 0) {
            map.put("SOLRAFEN_SCP_PASS", getOrder().getServer().getPassword());
        }
        if (getOrder().getXferParams().cookie != null && getOrder().getXferParams().cookie.length() != 0) {
            map.put("SOLRAFEN_SCP_COOKIE", getOrder().getXferParams().cookie);
        }
        if (getOrder().getXferParams().token != null && getOrder().getXferParams().token.length() != 0) {
            map.put("SOLRAFEN_SCP_TOKEN", getOrder().getXferParams().token);
        }
        if (getOrder().getXferParams().license != null && getOrder().getXferParams().license.length() != 0) {
            map.put("SOLRAFEN_SCP_LICENSE", getOrder().getXferParams().license);
        }
        return map;
    }

    /**
     * Cancels the session
     * 
     * @return true if successful
     * 
     * @throws FaspManagerException
     *             cancel failed
     */
    public boolean cancel() throws FaspManagerException {
        // A session already in a terminal state counts as cancelled, so repeated cancels return
        // true without sending anything.
        if (isFinished()) {
            LOGGER.info("Session already ended: id=" + getJobId() + " cookie=" + cookie);
            return true;
        } else if (sc == null) {
            LOGGER.info("The channel has not been connected. It is too early to cancel the session: id=" + getJobId()
                    + " cookie=" + cookie);
            return false;
        }
        // The state is set before sending so that the ERROR arriving in reply is mapped to
        // CANCELED.
        setState(State.CANCELING);
        FaspMessage msg = new FaspMessage();
        msg.setType(FaspMessage.Type.CANCEL);
        try {
            sendMgmtMessage(msg, getFaspVersion());
        } catch (IOException e) {
            throw new FaspManagerException("Error canceling session: " + e.getLocalizedMessage(), e);
        }
        LOGGER.info("Cancel sent for session: id=" + getJobId() + " cookie=" + cookie);
        return true;
    }

    /**
     * Clean up loose ends
     */
    void cleanUp() {
        try {
            if (sc != null) {
                // Errors while closing are only logged, because this runs on terminal paths that
                // must not throw.
                sc.close();
            }
        } catch (IOException e) {
            LOGGER.warn("Error closing channel: " + sc, e);
        }
    }

    /**
     * Getter for avgLossPct
     * 
     * @return the avgLossPct
     */
    public int getAvgLossPct() {
        return avgLossPct;
    }

    /**
     * Getter for avgRateBps
     * 
     * @return the avgRateBps
     */
    public long getAvgRateBps() {
        return avgRateBps;
    }

    /**
     * Getter for bandwidthCapKbps
     * 
     * @return the bandwidthCapKbps
     */
    public int getBandwidthCapKbps() {
        return bandwidthCapKbps;
    }

    /**
     * Getter for bwmInfo
     * 
     * @return A value indicating suitability of file list for bandwidth management
     */
    public int getBwmInfo() {
        return bwmInfo;
    }

    /**
     * Getter for bwmRateKbps
     * 
     * @return the bwmRateKbps
     */
    public int getBwmRateKbps() {
        return bwmRateKbps;
    }

    /**
     * Getter for channel
     * 
     * @return the channel
     */
    SocketChannel getChannel() {
        return sc;
    }

    /**
     * Getter for cookie
     * 
     * @return the cookie
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Getter for encryption
     * 
     * @return the encryption
     */
    public Encryption getEncryption() {
        return encryption;
    }

    /**
     * Getter for errCode
     * 
     * @return the errCode
     */
    public FaspError getErrCode() {
        return errCode;
    }

    /**
     * Getter for errDescription
     * 
     * @return the errDescription
     */
    public String getErrDescription() {
        return errDescription;
    }

    /**
     * Getter for etaS
     * 
     * @return the etaS
     */
    public long getEtaS() {
        return etaS;
    }

    /**
     * Getter for faspVersion
     * 
     * @return the faspVersion
     */
    public Version getFaspVersion() {
        return faspVersion;
    }

    /**
     * Getter for host
     * 
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * Getter for instantRateKbps
     * 
     * @return the instantRateKbps
     */
    public int getInstantRateKbps() {
        return instantRateKbps;
    }

    /**
     * Getter for jobId
     * 
     * @return the jobId
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * Getter for minimumRateKbps
     * 
     * @return the minimumRateKbps
     */
    public int getMinimumRateKbps() {
        return minimumRateKbps;
    }

    /**
     * Getter for order
     * 
     * @return the order
     */
    public JobOrder getOrder() {
        return order;
    }

    /**
     * Getter for policy
     * 
     * @return the policy
     */
    public Policy getPolicy() {
        return policy;
    }

    /**
     * Getter for priority
     * 
     * @return priority
     */
    public Priority getPriority() {
        return priority;
    }

    /**
     * Gets the rate history
     * 
     * @return the rate history as a list of data points
     */
    public List<RateHistoryPoint> getRateHistory() {
        ArrayList<RateHistoryPoint> r = null;
        // The processing methods change the list under the same lock. Copying under it gives
        // callers a snapshot they can iterate while new points arrive.
        synchronized (rateHistory) {
            r = new ArrayList<RateHistoryPoint>(rateHistory);
        }
        return r;
    }

    /**
     * Getter for requestedMinimumRateKbps
     * 
     * @return the requestedMinimumRateKbps
     */
    public int getRequestedMinimumRateKbps() {
        return requestedMinimumRateKbps;
    }

    /**
     * Getter for requestedPolicy
     * 
     * @return the requestedPolicy
     */
    public Policy getRequestedPolicy() {
        return requestedPolicy;
    }

    /**
     * Getter for requestedTargetRateKbps
     * 
     * @return the requestedTargetRateKbps
     */
    public int getRequestedTargetRateKbps() {
        return requestedTargetRateKbps;
    }

    /**
     * Getter for rttMs
     * 
     * @return the rttMs
     */
    public int getRttMs() {
        return rttMs;
    }

    /**
     * Getter for sessionXMLParser
     * 
     * @return sessionXMLParser
     */
    protected SessionXMLParser getSessionXMLParser() {
        return sessionXMLParser;
    }

    /**
     * Getter for startTimeMs
     * 
     * @return the startTimeMs
     */
    public long getStartTimeMs() {
        return startTimeMs;
    }

    /**
     * Getter for state
     * 
     * @return the state
     */
    public State getState() {
        // This getter has a side effect. If ascp exits while still CONNECTING, the session becomes
        // FAILED with NOT_FOUND. isFinished and toString go through here and can trigger it.
        if (ascpExited() && state == State.CONNECTING) {
            state = State.FAILED;
            errDescription = "ascp prematurely terminated";
            errCode = FaspError.NOT_FOUND;
        }
        return state;
    }

    /**
     * Getter for targetRateKbps
     * 
     * @return the targetRateKbps
     */
    public int getTargetRateKbps() {
        return targetRateKbps;
    }

    /**
     * Getter for token
     * 
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * Getter for totalElapsedUsec in milliseconds
     * 
     * @return total elapsed time (ms)
     */
    public long getTotalElapsedMs() {
        // Integer division truncates, so 2,345,678 usec gives 2345 ms.
        return totalElapsedUsec / 1000;
    }

    /**
     * Getter for totalElapsedUsec
     * 
     * @return total elapsed time (usec)
     */
    public long getTotalElapsedUsec() {
        return totalElapsedUsec;
    }

    /**
     * Getter for totalLostBytes
     * 
     * @return the totalLostBytes
     */
    public long getTotalLostBytes() {
        return totalLostBytes;
    }

    /**
     * Getter for totalStartBytes
     * 
     * @return the totalStartBytes
     */
    public long getTotalStartBytes() {
        return totalStartBytes;
    }

    /**
     * Getter for totalTransferredBytes
     * 
     * @return the totalTransferredBytes
     */
    public long getTotalTransferredBytes() {
        return totalTransferredBytes;
    }

    /**
     * Getter for totalWrittenBytes
     * 
     * @return the totalWrittenBytes
     */
    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }

    /**
     * Getter for udpPort
     * 
     * @return the udpPort
     */
    public int getUdpPort() {
        return udpPort;
    }

    /**
     * Getter for user
     * 
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * Gets the XML parser. Each concrete subclass must implement this
     * 
     * @return Each concrete subclass should return its XML parser object
     */
    abstract DefaultHandler getXMLParser();

    /**
     * Sets the session's internal Error state to reflect the specified event
     * 
     * @param errString
     *            error string to record
     */
    protected void handleInternalError(String errString) {
        // errCode is left as it was, and the management channel is closed.
        setState(State.FAILED);
        errDescription = errString;
        cleanUp();
    }

    /**
     * @param anOrder
     *            initial shared xfer params
     */
    private void init(JobOrder anOrder) {
        // The parser is created even without an order, so every session has one.
        sessionXMLParser = new SessionXMLParser(this);
        if (anOrder != null) {
            order = anOrder;
            isUpload = order.isUpload();
        } else {
            // Without an order, faspVersion and the requested values keep their field defaults.
            return;
        }
        SharedXferParams sp = order.getXferParams();
        faspVersion = sp.faspVersion;
        // The requested values are seeded from the order. Management messages fill them only while
        // they are still -1 or null, so the order's values win.
        requestedMinimumRateKbps = sp.minimumRateKbps;
        requestedTargetRateKbps = sp.targetRateKbps;
        requestedPolicy = sp.policy;
    }

    /**
     * @param msg
     *            XML message to pass to listeners
     * 
     */
    protected void invokeListeners(Object msg) {
        // EventListenerList keeps a flat array of (class, listener) pairs. Hence the step of 2 and
        // the start at length - 2, which visits the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        /* process listeners last to first, notifying those that are interested
         * in this event */
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SessionListener.class) {
                ((SessionListener) listeners[i + 1]).sessionEvent(msg, this);
            }
        }
    }

    /**
     * Returns true if this session has finished transferring either in error, cancelled or was successful
     * 
     * @return true if this session is finished transferring
     */
    public boolean isFinished() {
        // Only FAILED, FINISHED and CANCELED are terminal. CANCELING still counts as running.
        return getState() == State.FAILED || getState() == State.FINISHED || getState() == State.CANCELED;
    }

    /**
     * Getter for isOtherInitiated
     * 
     * @return the isOtherInitiated
     */
    public boolean isOtherInitiated() {
        return isOtherInitiated;
    }

    /**
     * Getter for isUpload
     * 
     * @return the isUpload
     */
    public boolean isUpload() {
        return isUpload;
    }

    /**
     * Update internal representation of this session to reflect data in the passed in message.
     * 
     * @param msg
     *            FASP message to process
     */
    protected void processFasp1MgmtMessage(FaspMessage msg) {
        // The version of the last message received is kept and later used by setRate.
        faspVersion = Version.FASP1;
        if (msg.getUserStr().length() > 0) {
            // The first non-empty UserStr becomes the job ID. A different value later is only
            // logged.
            if (jobId.length() == 0) {
                jobId = msg.getUserStr();
            } else if (!jobId.equals(msg.getUserStr())) {
                LOGGER.warn("UserStr " + msg.getUserStr() + " does not match job ID " + jobId);
            }
        }
        if (msg.getServiceLevel().length() > 0) {
            bandwidthCapKbps = ConversionUtils.intFromString(msg.getServiceLevel(), -1, true);
        }
        if (msg.getCookie().length() > 0) {
            cookie = msg.getCookie();
        }
        if (msg.getEncryption().length() > 0) {
            encryption = Encryption.fromMgmtValue(msg.getEncryption());
        }
        if (msg.getHost().length() > 0) {
            host = msg.getHost();
        }
        if (msg.getDirection().length() > 0) {
            // Any direction value other than "Receive" counts as an upload.
            if (msg.getDirection().equals("Receive")) {
                isUpload = false;
            } else {
                isUpload = true;
            }
        }
        if (msg.getMinRate().length() > 0) {
            minimumRateKbps = ConversionUtils.intFromString(msg.getMinRate(), -1, true);
            // The reported rate becomes the requested one only if neither the order nor setRate
            // set it.
            if (requestedMinimumRateKbps == -1) {
                requestedMinimumRateKbps = minimumRateKbps;
            }
        }
        if (msg.getAdaptive().length() > 0) {
            policy = Policy.fromMgmtValue(msg.getAdaptive());
            if (requestedPolicy == null) {
                requestedPolicy = policy;
            }
        }
        // FASP1 messages carry no priority, so it is reset to DEFAULT on every message.
        priority = Priority.DEFAULT;
        if (msg.getRexInfo().length() > 0) {
            // Only the first "/"-separated field of RexInfo is read as the round trip time; for
            // example, "45/7" gives 45.
            rttMs = ConversionUtils.intFromString(new StringTokenizer(msg.getRexInfo(), "/").nextToken(), -1, true);
        }
        if (msg.getRate().length() > 0) {
            targetRateKbps = ConversionUtils.intFromString(msg.getRate(), -1, true);
            if (requestedTargetRateKbps == -1) {
                requestedTargetRateKbps = targetRateKbps;
            }
        }
        if (msg.getToken().length() > 0) {
            token = msg.getToken();
        }
        if (msg.getElapsedUsec().length() > 0) {
            totalElapsedUsec = ConversionUtils.longFromString(msg.getElapsedUsec(), -1L, true);
        }
        if (msg.getPort().length() > 0) {
            udpPort = ConversionUtils.intFromString(msg.getPort(), -1, true);
        }
        if (msg.getUser().length() > 0) {
            user = msg.getUser();
        }

        /* In Fasp1, the lost data is estimated by multiplying the number of lost blocks with the length of a block. */
        long lostBytes = 0;
        if (msg.getBlockInfo().length() > 0) {
            String[] bs = msg.getBlockInfo().split("/");
            /* bs[2] contains the lost block count */
            lostBytes = ConversionUtils.longFromString(bs[2], 0L, true);
            // For example, 3 lost blocks with Encryption.NONE give 3 * 1460 = 4380 bytes. Any
            // other encryption value, whose blocks carry less payload, gives 3 * 1428 = 4284 bytes.
            lostBytes *= encryption == Encryption.NONE ? 1460 : 1428;
        }
        // In FASP1 the loss total is rebuilt on every message as the total kept for earlier files
        // plus the estimate for the current one. It is never added to in place, so a repeated
        // report for the same file does not count its loss twice.
        totalLostBytes = totalLostBytesTemp + lostBytes;
        if (totalLostBytes + totalTransferredBytes > 0) {
            // Integer percentage of loss over all bytes sent. For example, 50 lost and 950
            // transferred give 5. The check avoids dividing by zero before any data is counted.
            avgLossPct = (int) (totalLostBytes * 100 / (totalLostBytes + totalTransferredBytes));
        }

        /* start/written registers reflect the current file only, so totals of earlier files are kept in the temp counters */
        long transferredBytes = 0;
        // Bytes moved for the current file are its written offset minus its start offset, so a
        // resumed part is not counted as transferred. For example, start 200 and written 1000 give
        // 800. Both fields must be present, or the file counts as 0.
        if (msg.getStartByte().length() > 0 && msg.getWritten().length() > 0) {
            transferredBytes = ConversionUtils.longFromString(msg.getWritten(), 0L, true)
                    - ConversionUtils.longFromString(msg.getStartByte(), 0L, true);
        }
        // The kept totals of files that ended (STOP) or failed (FILEERROR) are added to the
        // current file's figure. For example, a first file stopped at 800 and a second at 300 give
        // 1100.
        totalTransferredBytes = totalTransferredBytesTemp + transferredBytes;

        long startBytes = 0;
        if (msg.getStartByte().length() > 0) {
            startBytes = ConversionUtils.longFromString(msg.getStartByte(), 0L, true);
        }
        // Start offsets are summed across files in the same way as transferred bytes.
        totalStartBytes = totalStartBytesTemp + startBytes;

        long writtenBytes = 0;
        if (msg.getWritten().length() > 0) {
            writtenBytes = ConversionUtils.longFromString(msg.getWritten(), 0L, true);
        }
        totalWrittenBytes = totalWrittenBytesTemp + writtenBytes;
        // Time is rounded down to a 100 ms bucket, so 1,234,567 usec becomes 1,200,000. All
        // messages in one bucket share one history time.
        long currentTimeUsec = totalElapsedUsec - totalElapsedUsec % 100000L;
        rateCalculator.addDataPt(currentTimeUsec, totalTransferredBytes);
        setInstantRateKbps(rateCalculator.getRateKbps());
        synchronized (rateHistory) {
            // Only one point is kept per bucket. Trailing points with the same time are dropped
            // before the new one is added, and this includes a terminal zero point if another
            // message lands in the same bucket.
            while (rateHistory.size() > 0 && rateHistory.get(rateHistory.size() - 1).timeUs == currentTimeUsec) {
                rateHistory.remove(rateHistory.size() - 1);
            }
            rateHistory.add(new RateHistoryPoint(currentTimeUsec, getInstantRateKbps()));
            // A terminal message adds a second, zero-rate point at the same time, so the history
            // ends at zero.
            if (msg.getType() == Type.ERROR || msg.getType() == Type.DONE) {
                rateHistory.add(new RateHistoryPoint(currentTimeUsec, 0));
            }
            // The oldest points are removed once the new ones are in, so the list never holds more
            // than the limit, and a lowered limit takes effect at the next update.
            while (rateHistory.size() > getMaxRateHistoryPoints()) {
                rateHistory.remove(0);
            }
        }
        // Message types not listed here leave the state unchanged.
        switch (msg.getType()) {
            case DONE:
                /* Transfer completed successfully */
                setState(State.FINISHED);
                break;
            case FILEERROR:
                /* aggregating if this occurs on multiple files */
                totalStartBytesTemp += startBytes;
                totalLostBytesTemp += lostBytes;
                totalTransferredBytesTemp += transferredBytes;
                totalWrittenBytesTemp += writtenBytes;
                break;
            case ERROR:
                /* Transfer failed */
                errCode = FaspError.fromFasp1Code(ConversionUtils.intFromString(msg.getCode(), -1, true));
                errDescription = msg.getDescription();
                // cancel() sets CANCELING before sending, so the ERROR that ends a cancelled
                // transfer is recorded as CANCELED, not FAILED.
                if (getState() == State.CANCELING) {
                    setState(State.CANCELED);
                } else {
                    setState(State.FAILED);
                }
                break;
            case QUERY:
                /* Remote host requested authentication */
                setState(State.AUTHENTICATING);
                break;
            case INIT:
                setState(State.CONNECTING);
                break;
            case SESSION:
                setState(State.TRANSFERRING);
                break;
            case STOP:
                /* A file ended; keep its counters */
                totalStartBytesTemp += startBytes;
                totalLostBytesTemp += lostBytes;
                totalTransferredBytesTemp += transferredBytes;
                totalWrittenBytesTemp += writtenBytes;
                break;
        }
    }

    /**
     * Update internal representation of this session to reflect data in the passed in message.
     * 
     * @param msg
     *            FASP message to process
     */
    protected void processFasp2MgmtMessage(FaspMessage msg) {
        // FASP2 reports loss, transferred bytes and file bytes as session totals, so only start
        // bytes use a kept counter.
        faspVersion = Version.FASP2;
        /* only update the attributes present in the message */
        if (msg.getSessionId().length() > 0) {
            sessionId = msg.getSessionId();
        }
        if (msg.getBwInfo().length() > 0) {
            bwmInfo = ConversionUtils.intFromString(msg.getBwInfo(), 0, true);
        }
        if (msg.getBwMeasurement().length() > 0) {
            bwmRateKbps = ConversionUtils.intFromString(msg.getBwMeasurement(), 0, true);
        }
        if (msg.getUserStr().length() > 0) {
            if (jobId.length() == 0) {
                jobId = msg.getUserStr();
            } else if (!jobId.equals(msg.getUserStr())) {
                LOGGER.warn("UserStr " + msg.getUserStr() + " does not match job ID " + jobId);
            }
        }
        if (msg.getServiceLevel().length() > 0) {
            bandwidthCapKbps = ConversionUtils.intFromString(msg.getServiceLevel(), -1, true);
        }
        if (msg.getCookie().length() > 0) {
            cookie = msg.getCookie();
        }
        if (msg.getEncryption().length() > 0) {
            encryption = Encryption.fromMgmtValue(msg.getEncryption());
        }
        if (msg.getHost().length() > 0) {
            host = msg.getHost();
        }
        if (msg.getDirection().length() > 0) {
            if (msg.getDirection().equals("Receive")) {
                isUpload = false;
            } else {
                isUpload = true;
            }
        }
        if (msg.getMinRate().length() > 0) {
            minimumRateKbps = ConversionUtils.intFromString(msg.getMinRate(), -1, true);
            if (requestedMinimumRateKbps == -1) {
                requestedMinimumRateKbps = minimumRateKbps;
            }
        }
        if (msg.getAdaptive().length() > 0) {
            policy = Policy.fromMgmtValue(msg.getAdaptive());
            if (requestedPolicy == null) {
                requestedPolicy = policy;
            }
        }
        if (msg.getPriority().length() > 0) {
            priority = Priority.fromMgmtValue(msg.getPriority());
        }
        if (msg.getDelay().length() > 0) {
            rttMs = ConversionUtils.intFromString(msg.getDelay(), -1, true);
        }
        if (msg.getRate().length() > 0) {
            targetRateKbps = ConversionUtils.intFromString(msg.getRate(), -1, true);
            if (requestedTargetRateKbps == -1) {
                requestedTargetRateKbps = targetRateKbps;
            }
        }
        if (msg.getToken().length() > 0) {
            token = msg.getToken();
        }
        if (msg.getElapsedUsec().length() > 0) {
            totalElapsedUsec = ConversionUtils.longFromString(msg.getElapsedUsec(), -1L, true);
        }
        if (msg.getLoss().length() > 0) {
            // The loss is taken as a cumulative total, replacing any earlier value.
            totalLostBytes = ConversionUtils.longFromString(msg.getLoss(), -1L, true);
        }
        long startBytes = 0;
        if (msg.getStartByte().length() > 0) {
            startBytes = ConversionUtils.longFromString(msg.getStartByte(), 0L, true);
        }
        // Start offsets are still per file and are added to the kept total on STOP.
        totalStartBytes = totalStartBytesTemp + startBytes;
        if (msg.getTransferBytes().length() > 0) {
            // The transferred total replaces the earlier one, with no per-file sum.
            totalTransferredBytes = ConversionUtils.longFromString(msg.getTransferBytes(), -1L, true);
        }
        if (msg.getFileBytes().length() > 0) {
            totalWrittenBytes = ConversionUtils.longFromString(msg.getFileBytes(), -1L, true);
        }
        if (msg.getPort().length() > 0) {
            udpPort = ConversionUtils.intFromString(msg.getPort(), -1, true);
        }
        if (msg.getUser().length() > 0) {
            user = msg.getUser();
        }
        if (totalLostBytes + totalTransferredBytes > 0) {
            avgLossPct = (int) (totalLostBytes * 100 / (totalLostBytes + totalTransferredBytes));
        }
        if (totalElapsedUsec > 0) {
            // The average rate is bits per second over elapsed time. For example, 1,250,000 bytes
            // in 2,000,000 usec give 1,250,000 * 8 * 1,000,000 / 2,000,000 = 5,000,000 bps.
            avgRateBps = totalTransferredBytes * 8 * 1000 * 1000 / totalElapsedUsec;
        }
        // Same 100 ms bucketing as FASP1, so history points from both versions line up on the same
        // grid.
        long currentTimeUsec = totalElapsedUsec - totalElapsedUsec % 100000L;
        rateCalculator.addDataPt(currentTimeUsec, totalTransferredBytes);
        setInstantRateKbps(rateCalculator.getRateKbps());
        synchronized (rateHistory) {
            while (rateHistory.size() > 0 && rateHistory.get(rateHistory.size() - 1).timeUs == currentTimeUsec) {
                rateHistory.remove(rateHistory.size() - 1);
            }
            rateHistory.add(new RateHistoryPoint(currentTimeUsec, getInstantRateKbps()));
            if (msg.getType() == Type.ERROR || msg.getType() == Type.DONE) {
                rateHistory.add(new RateHistoryPoint(currentTimeUsec, 0));
            }
            while (rateHistory.size() > getMaxRateHistoryPoints()) {
                rateHistory.remove(0);
            }
        }
        if (msg.getType() == Type.DONE) {
            /* Transfer completed successfully */
            setState(State.FINISHED);
        } else if (msg.getType() == Type.ERROR) {
            /* Transfer failed */
            errCode = FaspError.fromFasp2Code(ConversionUtils.intFromString(msg.getCode(), -1, true));
            errDescription = msg.getDescription();
            // Same rule as FASP1: an ERROR received while CANCELING becomes CANCELED.
            if (getState() == State.CANCELING) {
                setState(State.CANCELED);
            } else {
                setState(State.FAILED);
            }
        } else if (msg.getType() == Type.INIT) {
            setState(State.CONNECTING);
        } else if (msg.getType() == Type.SESSION) {
            // In FASP2, SESSION only means STARTING; the state moves to TRANSFERRING on the first
            // STATS message. This differs from FASP1, where SESSION goes straight to TRANSFERRING.
            setState(State.STARTING);
        } else if (msg.getType() == Type.STATS && getState() != State.CANCELING) {
            // A STATS sent before the engine saw the cancel leaves CANCELING in place.
            setState(State.TRANSFERRING);
        } else if (msg.getType() == Type.STOP) {
            // Only start bytes are kept per file, since the other totals come from the message
            // itself.
            totalStartBytesTemp += startBytes;
        }
    }

    /**
     * Called when a management message is received
     * 
     * @param msg
     *            management message received from the server
     * @throws IOException
     *             Exception encountered interacting with the connection to the server
     */
    void processMgmtMessage(FaspMessage msg) throws IOException {
        // A message of any other version updates no fields, but it still gets the cleanup and
        // query handling below.
        if (msg.getVersion() == Version.FASP1) {
            processFasp1MgmtMessage(msg);
        } else if (msg.getVersion() == Version.FASP2) {
            processFasp2MgmtMessage(msg);
        }
        if (msg.getType() == Type.ERROR || msg.getType() == Type.DONE) {
            // The channel is closed only after the message has been applied, so the terminal state
            // and error fields are already set.
            cleanUp();
        } else if (msg.getType().equals(Type.QUERY)) {
            // Only PASSWORD queries are answered. The reply uses the same protocol version as the
            // query and carries the order's password and token.
            if (msg.getQuery().equals("PASSWORD")) {
                FaspMessage q = new FaspMessage();
                q.setType(Type.QUERYRSP);
                q.setPassword(getOrder().getServer().getPassword());
                q.setToken(getOrder().getXferParams().token);
                try {
                    sendMgmtMessage(q, msg.getVersion());
                } catch (IOException e) {
                    String errStr = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
                    LOGGER.error(errStr, e);
                    // The session is marked FAILED and its channel closed before the exception is
                    // passed on.
                    handleInternalError(errStr);
                    throw e;
                }
            }
        }
    }

    /**
     * Removes a session listener
     * 
     * @param aListener
     *            the session listener to remove
     */
    public void removeListener(SessionListener aListener) {
        listenerList.remove(SessionListener.class, aListener);
    }

    /**
     * Sends a management message through the channel
     * 
     * @param msg
     *            message to send
     * @param faspVersion
     *            FASP version to send to server
     * @throws IOException
     *             Exception encountered interacting with the connection to the server
     */
    protected void sendMgmtMessage(FaspMessage msg, Version faspVersion) throws IOException {
        // The channel must already be set. Each message gets a new 8 KiB buffer.
        msg.write(sc, ByteBuffer.allocate(BUFSIZE), faspVersion);
    }

    /**
     * Setter for avgLossPct
     * 
     * @param aAvgLossPct
     *            the avgLossPct to set
     */
    protected void setAvgLossPct(int aAvgLossPct) {
        avgLossPct = aAvgLossPct;
    }

    /**
     * Setter for avgRateBps
     * 
     * @param aAvgRateBps
     *            the avgRateBps to set
     */
    protected void setAvgRateBps(long aAvgRateBps) {
        avgRateBps = aAvgRateBps;
    }

    /**
     * Setter for bandwidthCapKbps
     * 
     * @param aBandwidthCapKbps
     *            the bandwidthCapKbps to set
     */
    protected void setBandwidthCapKbps(int aBandwidthCapKbps) {
        bandwidthCapKbps = aBandwidthCapKbps;
    }

    /**
     * Setter for bwmInfo
     * 
     * @param aBwmInfo
     *            A value indicating suitability of file list for bandwidth management
     */
    protected void setBwmInfo(int aBwmInfo) {
        bwmInfo = aBwmInfo;
    }

    /**
     * Setter for bwmRateKbps
     * 
     * @param aBwmRateKbps
     *            the bwmRateKbps to set
     */
    protected void setBwmRateKbps(int aBwmRateKbps) {
        bwmRateKbps = aBwmRateKbps;
    }

    /**
     * Setter for channel
     * 
     * @param aChannel
     *            the channel to set
     */
    void setChannel(SocketChannel aChannel) {
        sc = aChannel;
    }

    /**
     * Setter for cookie
     * 
     * @param aCookie
     *            the cookie to set
     */
    protected void setCookie(String aCookie) {
        cookie = aCookie;
    }

    /**
     * Setter for encryption
     * 
     * @param aEncryption
     *            the encryption to set
     */
    protected void setEncryption(Encryption aEncryption) {
        encryption = aEncryption;
    }

    /**
     * Setter for errCode
     * 
     * @param aErrCode
     *            the errCode to set
     */
    protected void setErrCode(FaspError aErrCode) {
        errCode = aErrCode;
    }

    /**
     * Setter for errDescription
     * 
     * @param aErrDescription
     *            the errDescription to set
     */
    protected void setErrDescription(String aErrDescription) {
        errDescription = aErrDescription;
    }

    /**
     * Setter for etaS
     * 
     * @param aEtaS
     *            the etaS to set
     */
    protected void setEtaS(long aEtaS) {
        etaS = aEtaS;
    }

    /**
     * Setter for faspVersion
     * 
     * @param aFaspVersion
     *            the faspVersion to set
     */
    protected void setFaspVersion(Version aFaspVersion) {
        faspVersion = aFaspVersion;
    }

    /**
     * Setter for host
     * 
     * @param aHost
     *            the host to set
     */
    protected void setHost(String aHost) {
        host = aHost;
    }

    /**
     * Setter for instantRateKbps
     * 
     * @param aInstantRateKbps
     *            the instantRateKbps to set
     */
    protected void setInstantRateKbps(int aInstantRateKbps) {
        instantRateKbps = aInstantRateKbps;
    }

    /**
     * Setter for jobId
     * 
     * @param aJobId
     *            the jobId to set
     */
    protected void setJobId(String aJobId) {
        jobId = aJobId;
    }

    /**
     * Setter for minimumRateKbps
     * 
     * @param aMinimumRateKbps
     *            the minimumRateKbps to set
     */
    protected void setMinimumRateKbps(int aMinimumRateKbps) {
        minimumRateKbps = aMinimumRateKbps;
    }

    /**
     * Setter for order
     * 
     * @param anOrder
     *            the order to set
     */
    protected void setOrder(JobOrder anOrder) {
        order = anOrder;
    }

    /**
     * Setter for isOtherInitiated
     * 
     * @param aIsOtherInitiated
     *            the isOtherInitiated to set
     */
    protected void setOtherInitiated(boolean aIsOtherInitiated) {
        isOtherInitiated = aIsOtherInitiated;
    }

    /**
     * Setter for policy
     * 
     * @param aPolicy
     *            the policy to set
     */
    protected void setPolicy(Policy aPolicy) {
        policy = aPolicy;
    }

    /**
     * Setter for priority
     * 
     * @param aPriority
     *            the priority to set
     */
    protected void setPriority(Priority aPriority) {
        priority = aPriority;
    }

    /**
     * Modify the transfer parameters
     * 
     * @param aTargetRateKbps
     *            the new target rate (Kb/s)
     * @param aMinimumRateKbps
     *            the new min rate (Kb/s)
     * @param aPolicy
     *            the new policy
     * 
     * @return true if attempted to change the params
     */
    public boolean setRate(int aTargetRateKbps, int aMinimumRateKbps, Policy aPolicy) throws FaspManagerException {
        // No rate change is sent to a finished session; the caller gets false.
        if (isFinished()) {
            LOGGER.info("Session already ended: id=" + getJobId() + " cookie=" + getCookie());
            return false;
        } else if (sc == null) {
            LOGGER.info("The channel has not been connected. It is too early to set the session rate: id=" + getJobId() + " cookie=" + getCookie());
            return false;
        }
        // The requested values are recorded before sending. They hold the caller's request even if
        // sending fails, and later messages do not overwrite them because they are no longer -1 or
        // null.
        requestedMinimumRateKbps = aMinimumRateKbps;
        requestedPolicy = aPolicy;
        requestedTargetRateKbps = aTargetRateKbps;
        FaspMessage msg = new FaspMessage();
        msg.setType(FaspMessage.Type.RATE);
        msg.setRate(aTargetRateKbps);
        msg.setMinRate(aMinimumRateKbps);
        msg.setAdaptive(aPolicy);
        try {
            // faspVersion is the one from the last management message, or FASP2 before any arrive.
            sendMgmtMessage(msg, faspVersion);
        } catch (IOException e) {
            throw new FaspManagerException("Error modifying session rate: " + e.getLocalizedMessage(), e);
        }
        LOGGER.info("Setting rate parameters: target=" + aTargetRateKbps + " minimum=" + aMinimumRateKbps + " policy=" + aPolicy + " id=" + getJobId()
                + " cookie=" + getCookie());
        return true;
    }

    /**
     * Setter for rttMs
     * 
     * @param aRttMs
     *            the rttMs to set
     */
    protected void setRttMs(int aRttMs) {
        rttMs = aRttMs;
    }

    /**
     * Setter for startTimeMs
     * 
     * @param aStartTimeMs
     *            the startTimeMs to set
     */
    protected void setStartTimeMs(long aStartTimeMs) {
        startTimeMs = aStartTimeMs;
    }

    /**
     * Setter for state
     * 
     * @param aState
     *            the state to set
     */
    protected void setState(State aState) {
        state = aState;
    }

    /**
     * Setter for targetRateKbps
     * 
     * @param aTargetRateKbps
     *            the targetRateKbps to set
     */
    protected void setTargetRateKbps(int aTargetRateKbps) {
        targetRateKbps = aTargetRateKbps;
    }

    /**
     * Setter for token
     * 
     * @param aToken
     *            the token to set
     */
    protected void setToken(String aToken) {
        token = aToken;
    }

    /**
     * Setter for totalElapsedUsec
     * 
     * @param aTotalElapsedUsec
     *            the totalElapsedUsec to set
     */
    protected void setTotalElapsedMs(long aTotalElapsedUsec) {
        // The argument is stored without conversion in totalElapsedUsec.
        totalElapsedUsec = aTotalElapsedUsec;
    }

    /**
     * Setter for totalLostBytes
     * 
     * @param aTotalLostBytes
     *            the totalLostBytes to set
     */
    protected void setTotalLostBytes(long aTotalLostBytes) {
        totalLostBytes = aTotalLostBytes;
    }

    /**
     * Setter for totalStartBytes
     * 
     * @param aTotalStartBytes
     *            the totalStartBytes to set
     */
    protected void setTotalStartBytes(long aTotalStartBytes) {
        totalStartBytes = aTotalStartBytes;
    }

    /**
     * Setter for totalTransferredBytes
     * 
     * @param aTotalTransferredBytes
     *            the totalTransferredBytes to set
     */
    protected void setTotalTransferredBytes(long aTotalTransferredBytes) {
        totalTransferredBytes = aTotalTransferredBytes;
    }

    /**
     * Setter for totalWrittenBytes
     * 
     * @param aTotalWrittenBytes
     *            the totalWrittenBytes to set
     */
    protected void setTotalWrittenBytes(long aTotalWrittenBytes) {
        totalWrittenBytes = aTotalWrittenBytes;
    }

    /**
     * Setter for udpPort
     * 
     * @param aUdpPort
     *            the udpPort to set
     */
    protected void setUdpPort(int aUdpPort) {
        udpPort = aUdpPort;
    }

    /**
     * Setter for isUpload
     * 
     * @param aIsUpload
     *            the isUpload to set
     */
    protected void setUpload(boolean aIsUpload) {
        isUpload = aIsUpload;
    }

    /**
     * Setter for user
     * 
     * @param aUser
     *            the user to set
     */
    protected void setUser(String aUser) {
        user = aUser;
    }

    /**
     * Launch a transfer through ascp
     * 
     * @param port
     *            port passed to the ascp command
     * 
     * @throws FaspManagerException
     */
    protected void start(int port) throws FaspManagerException {
        // CONNECTING is set before launching, so getState can turn an early ascp exit into FAILED.
        setState(State.CONNECTING);
        // This is wall-clock start time in ms, separate from the elapsed time reported by ascp.
        startTimeMs = System.currentTimeMillis();
        try {
            // The command comes from the order with this port and job ID, and the environment from
            // buildEnv.
            if (Environment.isUnicodeSupportOn()) {
                pHandle = ProcessUtils.execUnicodeProcessNonBlocking(getOrder().buildCommand(port, getJobId()), buildEnv(), null);
            } else {
                pHandle = ProcessUtils.execProcessNonBlocking(getOrder().buildCommand(port, getJobId()), buildEnv(), null);
            }
        } catch (ProcessException e) {
            // A launch failure is recorded on the session as FAILED with INTERNAL_ERROR, not
            // thrown to the caller.
            errCode = FaspError.INTERNAL_ERROR;
            errDescription = "Error starting transfer process: " + e.getLocalizedMessage();
            setState(State.FAILED);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        // The output nests each field as an XML tag inside a Session element. The "id" and "jobId"
        // tags both hold the job ID. The state goes through getState, so building the string can
        // switch a CONNECTING session to FAILED.
        String result = "";
        result += XMLUtils.tag("id", getJobId());
        result += XMLUtils.tag("startTimeMs", "" + getStartTimeMs());
        result += XMLUtils.tag("jobId", jobId);
        result += XMLUtils.tag("state", "" + getState());
        result += XMLUtils.tag("bandwidthCapKbps", "" + bandwidthCapKbps);
        result += XMLUtils.tag("cookie", cookie);
        result += XMLUtils.tag("encryption", "" + encryption);
        result += XMLUtils.tag("errCode", "" + errCode);
        result += XMLUtils.tag("errDescription", errDescription);
        result += XMLUtils.tag("host", host);
        result += XMLUtils.tag("isOtherInitiated", "" + isOtherInitiated);
        result += XMLUtils.tag("isUpload", "" + isUpload);
        result += XMLUtils.tag("minimumRateKbps", "" + minimumRateKbps);
        result += XMLUtils.tag("policy", "" + policy);
        result += XMLUtils.tag("priority", "" + priority);
        result += XMLUtils.tag("rttMs", "" + rttMs);
        result += XMLUtils.tag("targetRateKbps", "" + targetRateKbps);
        result += XMLUtils.tag("token", token);
        result += XMLUtils.tag("totalElapsedUsec", "" + totalElapsedUsec);
        result += XMLUtils.tag("totalLostBytes", "" + totalLostBytes);
        result += XMLUtils.tag("totalTransferredBytes", "" + totalTransferredBytes);
        result += XMLUtils.tag("totalWrittenBytes", "" + totalWrittenBytes);
        result += XMLUtils.tag("udpPort", "" + udpPort);
        result += XMLUtils.tag("user", user);
        return XMLUtils.tag("Session", result);
    }

}
