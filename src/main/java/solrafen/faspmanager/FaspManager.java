/*
 * Runs a management server that sessions connect back to, and routes their messages to Session
 * objects. The management handler passes each readable channel to readKey, which keeps a buffer
 * per channel and feeds newline-terminated lines to a FaspMessage until the message is complete.
 * processMessage then binds the channel to a session, either one registered by a submit call under
 * its job id or a new one from the session factory, and hands the message over. Sessions report
 * events to FmSessionListener, which fans them out to registered listeners.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.MiscUtils;
import solrafen.util.SelectHandler;
import solrafen.util.SelectThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaspManager {

	/**
	 * Accepted management connections stay bound to this handler, so every readable one goes to
	 * readKey.
	 */
	class FmManagementSelectHandler implements SelectHandler {
		public SelectHandler selectAccepted(SocketChannel socketChannel) {
			LOGGER.info("Management connection accepted: " + socketChannel);
			return this;
		}

		public void selectRead(SocketChannel socketChannel) {
			readKey(socketChannel);
		}
	}

	/**
	 * Each listener list is copied under its lock and notified outside it. This lets a listener
	 * add or remove listeners during a callback without changing the list being iterated.
	 * Type-specific listeners run first, then the general session listeners for every kind of
	 * session.
	 */
	class FmSessionListener implements SessionListener {
		public void sessionEvent(Object eventType, Session session) {
			if (session instanceof FileTransferSession) {
				LinkedList<FileTransferListener> clonedListeners = null;
				synchronized (fileTransferListeners) {
					clonedListeners = (LinkedList<FileTransferListener>) fileTransferListeners
							.clone();
				}
				for (FileTransferListener listener : clonedListeners) {
					listener.fileSessionEvent((FileTransferSession.Event) eventType,
							(FileTransferSession) session);
				}
			} else if (session instanceof StreamSession) {
				LinkedList<StreamListener> clonedListeners = null;
				synchronized (streamListeners) {
					clonedListeners = (LinkedList<StreamListener>) streamListeners
							.clone();
				}
				for (StreamListener listener : clonedListeners) {
					listener.streamSessionEvent((StreamSession.Event) eventType,
							(StreamSession) session);
				}
			}
			LinkedList<SessionListener> clonedListeners = null;
			synchronized (sessionListeners) {
				clonedListeners = (LinkedList<SessionListener>) sessionListeners
						.clone();
			}
			for (SessionListener listener : clonedListeners) {
				listener.sessionEvent(eventType, session);
			}
		}
	}

	/**
	 * Starting size of each channel's receive buffer, which keeps unparsed bytes between reads. It
	 * doubles whenever a message does not fit.
	 */
	private static final int BUFSIZE = 8192;

	private static FaspManager fm = null;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(FaspManager.class);

	private static final String RELEASE_VERSION = "0.1";

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static FaspManager getSingleton() {
		if (fm == null) {
			fm = new FaspManager();
		}
		return fm;
	}

	/**
	 * Returns the bytes from the current position through the next newline and advances past it.
	 * If no newline remains, it resets to the mark and returns null, leaving the position
	 * unchanged. Example: on "ab\ncd" from position 0, the first call returns the 3 bytes "ab\n"
	 * and leaves the position at 3. The second call returns null and the position stays at 3.
	 */
	private static byte[] nextLine(ByteBuffer buffer) {
		byte b;
		buffer.mark();
		do {
			if (buffer.remaining() == 0) {
				buffer.reset();
				return null;
			}
			b = buffer.get();
		} while (b != '\n');
		int lineLength = buffer.position();
		buffer.reset();
		byte[] line = new byte[lineLength - buffer.position()];
		buffer.get(line, 0, lineLength - buffer.position());

		return line;
	}

	/**
	 * Only exposed through getCookieMap; this class never reads or writes its entries.
	 */
	private HashMap<Integer, String> channelCookieMap = new HashMap<Integer, String>();

	/**
	 * Receive buffers are kept in write mode between reads, with the position marking the end of
	 * bytes left over from an unfinished message.
	 */
	private HashMap<SocketChannel, ByteBuffer> channelToBufferHash = new HashMap<SocketChannel, ByteBuffer>();

	/**
	 * Entries are removed with the other session maps when a session finishes, so later lookups
	 * return null.
	 */
	private Hashtable<String, Session> cookieToSessionHash = new Hashtable<String, Session>();

	private LinkedList<FileTransferListener> fileTransferListeners = new LinkedList<FileTransferListener>();

	private FmSessionListener fmSessionListener = new FmSessionListener();

	private boolean isManagementPortPublic = false;

	/**
	 * Filled only by submitJob and cleared by stop; finished sessions do not remove their jobs
	 * from here.
	 */
	private Hashtable<String, Job> jobHash = new Hashtable<String, Job>();

	/**
	 * A value of zero or less lets init take the port chosen by the startServer overload without a
	 * port; init then stores the bound port here.
	 */
	private int managementPort = 0;

	private SelectThread selectThread = null;

	private SessionFactory sessionFactory = new DefaultSessionFactory();

	/**
	 * Submitted sessions are keyed by job id and matched against the user string of incoming
	 * messages. This way a launched session's first message finds its own session instead of a new
	 * one being built.
	 */
	private Hashtable<String, Session> sessionHash = new Hashtable<String, Session>();

	private LinkedList<SessionListener> sessionListeners = new LinkedList<SessionListener>();

	/**
	 * Holds only sessions that have sent at least one management message. getSessions and the
	 * local-port checks see only these.
	 */
	private Hashtable<SocketChannel, Session> socketChannelToSessionHash = new Hashtable<SocketChannel, Session>();

	private LinkedList<StreamListener> streamListeners = new LinkedList<StreamListener>();
	private SessionAuthorizer globalAuthorizer = null;

	public void addListener(FileTransferListener fileTransferListener) {
		synchronized (fileTransferListeners) {
			fileTransferListeners.add(fileTransferListener);
		}
	}

	public void addListener(SessionListener sessionListener) {
		synchronized (sessionListeners) {
			sessionListeners.add(sessionListener);
		}
	}

	public void addListener(StreamListener streamListener) {
		synchronized (streamListeners) {
			streamListeners.add(streamListener);
		}
	}

	SessionAuthorizer getAuthorizer() {
		return globalAuthorizer;
	}

	HashMap<Integer, String> getCookieMap() {
		return channelCookieMap;
	}

	Job getJob(String jobId) {
		return jobHash.get(jobId);
	}

	public Collection<Job> getJobs() {
		return new ArrayList<Job>(jobHash.values());
	}

	public int getManagementPort() {
		return managementPort;
	}

	public String getReleaseVersion() {
		return RELEASE_VERSION;
	}

	/**
	 * The argument is matched against message cookies, not job ids, and the lookup returns null
	 * until the session's first management message arrives.
	 */
	public Session getSession(String sessionId) {
		return cookieToSessionHash.get(sessionId);
	}

	private SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public Collection<Session> getSessions() {
		return new ArrayList<Session>(socketChannelToSessionHash.values());
	}

	/**
	 * Calling init while the select thread is alive returns the current port without restarting.
	 * StreamSession receives the select thread before the thread starts. deleteOnExit is
	 * registered even when no port file was written.
	 */
	public int init() throws FaspManagerException {
		if (selectThread != null && selectThread.isAlive()) {
			LOGGER.info("fasp Manager is running already");
			return managementPort;
		}
		LOGGER.info("fasp Manager version " + getReleaseVersion() + " start");
		Environment.logSettings();
		try {
			LOGGER.info("Starting management server socket");
			selectThread = new SelectThread();
			StreamSession.setSelectThread(selectThread);
			if (managementPort <= 0) {
				managementPort = selectThread
						.startServer(new FmManagementSelectHandler());
			} else {
				managementPort = selectThread.startServer(managementPort,
						new FmManagementSelectHandler());
			}
		} catch (IOException e) {
			throw new FaspManagerException(
					"Error initializing management server socket on port "
							+ managementPort, e);
		}
		if (isManagementPortPublic) {
			FileWriter fileWriter = null;
			BufferedWriter bufferedWriter = null;
			try {

				File portFile = new File(Environment.getPortFilePath());
				portFile.getParentFile().mkdirs();
				fileWriter = new FileWriter(portFile);
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(managementPort + "");
			} catch (IOException e1) {
				throw new FaspManagerException("Error writing port file to "
						+ Environment.getPortFilePath(), e1);
			} finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (IOException e2) {
					LOGGER.warn("Error closing buffered writer", e2);
				}
				try {
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (IOException e3) {
					LOGGER.warn("Error closing file writer", e3);
				}
			}
		}
		File pf = new File(Environment.getPortFilePath());
		pf.deleteOnExit();
		selectThread.start();
		return managementPort;
	}

	public boolean isManagementPortPublic() {
		return isManagementPortPublic;
	}

	public boolean isRunning() {
		return selectThread != null && selectThread.isAlive();
	}

	/**
	 * Binding happens only on a channel's first message; later messages reuse the mapped session.
	 * A Transfer session created here takes the user string as its job id, or a random number when
	 * the string is empty, and is not put into sessionHash. An unknown operation trips the assert
	 * when assertions are enabled. Otherwise it only logs and drops the message, leaving the
	 * channel unbound.
	 */
	private void processMessage(FaspMessage message, SocketChannel socketChannel) {
		LOGGER.debug(message.toString());
		if (message.getUserStr() == null) {
			LOGGER.error("UserStr field expected in management message.");
			return;
		}
		Session session = socketChannelToSessionHash.get(socketChannel);
		if (session == null) {
			String userString = message.getUserStr();
			session = sessionHash.get(userString);
			if (session == null) {
				if ("Stream".equals(message.getOperation())) {
					session = sessionFactory.createSession(StreamSession.class);
				} else if ("Transfer".equals(message.getOperation())) {
					session = sessionFactory.createSession(FileTransferSession.class);
					if (message.getUserStr().length() > 0) {
						session.setJobId(message.getUserStr());
					} else {
						session.setJobId(Integer.toString(MiscUtils.genRandNum()));
					}
				} else {
					assert (false) : message.getOperation();
					LOGGER.error("Unknown operation in management message: " + message.getOperation());
					return;
				}
				// Submitted sessions got this listener at submission, so only sessions built here
				// add it.
				session.addListener(fmSessionListener);
			}
			socketChannelToSessionHash.put(socketChannel, session);
			cookieToSessionHash.put(message.getCookie(), session);
			session.setChannel(socketChannel);
			LOGGER.info("New session: id=" + session.getJobId());
		}
		try {
			session.processMgmtMessage(message);
		} catch (IOException e1) {
			LOGGER.error("Error processing management message: " + e1.getLocalizedMessage(), e1);
		}
		// A finished, failed or canceled session is unlinked from all three session maps, and the
		// receive buffer of its channel, which the session has closed, is dropped.
		if (session.isFinished()) {
			channelToBufferHash.remove(session.getChannel());
			sessionHash.remove(session.getJobId());
			socketChannelToSessionHash.remove(session.getChannel());
			cookieToSessionHash.remove(session.getCookie());
		}
	}

	/**
	 * A read failure becomes an ERROR message carrying INTERNAL_ERROR's second-scheme code, 11.
	 * That message goes through processMessage so a bound session receives it, and then the
	 * channel is closed and its buffer dropped. A zero-byte read changes nothing.
	 */
	void readKey(SocketChannel socketChannel) {
		ByteBuffer byteBuffer = channelToBufferHash.get(socketChannel);
		if (byteBuffer == null) {
			byteBuffer = ByteBuffer.allocate(BUFSIZE);
			channelToBufferHash.put(socketChannel, byteBuffer);
		}
		int nbytes = 0;
		try {
			nbytes = socketChannel.read(byteBuffer);
		} catch (IOException ioex) {
			FaspMessage closeMessage = null;
			if (socketChannelToSessionHash.containsKey(socketChannel)) {
				Session s = socketChannelToSessionHash.get(socketChannel);
				LOGGER.error("Socket (" + socketChannel.socket()
						+ ") for session " + s.getJobId()
						+ " closed unexpectedly!", ioex);
				closeMessage = new FaspMessage();
				closeMessage.setSocketChannel(socketChannel);
				closeMessage.setType(FaspMessage.Type.ERROR);
				closeMessage.setInternalMessage(s.getErrDescription());
				closeMessage.setCode(FaspError.INTERNAL_ERROR.fasp2Code + "");
				closeMessage.setDescription(FaspError.INTERNAL_ERROR.description);
				processMessage(closeMessage, socketChannel);
			} else {
				LOGGER.error("Socket (" + socketChannel.socket()
						+ ") closed unexpectedly!", ioex);
			}
			try {
				socketChannel.close();
			} catch (IOException ioex1) {
				LOGGER.warn(ioex.getLocalizedMessage(), ioex1);
			}
			channelToBufferHash.remove(socketChannel);
			return;
		}
		if (nbytes == 0) {
			return;
		}
		// End of stream closes the channel and drops its buffer without notifying the session.
		if (nbytes == -1) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
			channelToBufferHash.remove(socketChannel);
			return;
		}
		// Flipping switches the buffer to read mode. Each outer pass parses one message, which may
		// span several lines. The loop exits only through the return, when no complete line is
		// left.
		byteBuffer.flip();
		while (true) {
			byte[] lineArr;

			FaspMessage message = new FaspMessage();
			message.setSocketChannel(socketChannel);
			int startLinePos = byteBuffer.position();
			while (true) {
				lineArr = nextLine(byteBuffer);
				if (lineArr == null) {
					// keep the unfinished message for the next read
					byteBuffer.position(startLinePos);
					// The partial message restarts from its first line, so lines already fed to
					// the discarded FaspMessage are parsed again once the message is complete.
					byte[] temp = new byte[byteBuffer.limit() - startLinePos];
					byteBuffer.get(temp, 0, byteBuffer.limit() - startLinePos);
					byteBuffer.clear();
					// A leftover that fills the whole buffer means one message exceeds its
					// capacity. Doubling, for example from 8192 to 16384, leaves room for more
					// data. Without it the next read would find no space, return zero bytes and
					// never make progress.
					if (temp.length == byteBuffer.capacity()) {
						byteBuffer = ByteBuffer.allocate(2 * temp.length);
						channelToBufferHash.put(socketChannel, byteBuffer);
					}
					// The put leaves the buffer in write mode with the position after the
					// leftover, which is the state the next read expects.
					byteBuffer.put(temp);
					return;
				}

				String lineStr = null;

				try {
					// Each line is decoded on its own. A UTF-8 character is never split this way,
					// because a newline byte never occurs inside a multibyte sequence.
					lineStr = new String(lineArr, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					LOGGER.warn(e1.getLocalizedMessage(), e1);
					lineStr = new String(lineArr);
				}
				// processLine reports true once the message is complete. The break starts a fresh
				// FaspMessage for the bytes that follow.
				if (message.processLine(lineStr)) {
					processMessage(message, socketChannel);
					break;
				}
			}
		}
	}

	public void removeListener(FileTransferListener fileTransferListener) {
		synchronized (fileTransferListeners) {
			fileTransferListeners.remove(fileTransferListener);
		}
	}

	public void removeListener(SessionListener sessionListener) {
		synchronized (sessionListeners) {
			sessionListeners.remove(sessionListener);
		}
	}

	public void removeListener(StreamListener streamListener) {
		synchronized (streamListeners) {
			streamListeners.remove(streamListener);
		}
	}

	public void setAuthorizer(SessionAuthorizer globalAuthorizer) {
		this.globalAuthorizer =globalAuthorizer;
	}

	public void setManagementPort(int managementPort) {
		this.managementPort = managementPort;
	}

	public void setManagementPortPublic(boolean isManagementPortPublic) {
		this.isManagementPortPublic = isManagementPortPublic;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Terminates the select thread first. Then it cancels unfinished submitted sessions and cleans
	 * up connected ones before clearing every map. Unless called on the select thread, it returns
	 * only once that thread has ended.
	 */
	public void stop() {
		if (isRunning()) {
			LOGGER.info("Stopping the fasp Manager.");
			selectThread.terminate();
			// Unfinished submitted sessions are cancelled here. Sessions built from incoming
			// messages are not in sessionHash and get only the cleanUp below.
			for (Iterator<String> it = sessionHash.keySet().iterator(); it
					.hasNext();) {

				Session session = sessionHash.get(it.next());
				if (!session.isFinished()) {
					try {
						session.cancel();
					} catch (FaspManagerException e) {
						LOGGER.warn(e.getLocalizedMessage(), e);
					}
				}
			}
			sessionHash.clear();
			jobHash.clear();
			for (Session s : socketChannelToSessionHash.values()) {
				s.cleanUp();
			}
			socketChannelToSessionHash.clear();
			cookieToSessionHash.clear();
			// A thread joining itself would wait forever, so the join is skipped when stop runs on
			// the select thread.
			if (Thread.currentThread() != selectThread) {
				try {
					selectThread.join();
				} catch (InterruptedException e) {
					// Restores the interrupt flag so that callers still see it.
					Thread.currentThread().interrupt();
				}
			}
		} else {
			LOGGER.warn("fasp Manager already stopped.");
		}
	}

	/**
	 * Validation and the local-port check run before any registration, so a rejected job leaves
	 * nothing behind. The port check compares only against sessions that already have a management
	 * connection. The job and its session are registered under the job id before start, so the
	 * session's first message can find them.
	 */
	public void submitJob(Job job) throws FaspManagerException {
		LOGGER.info("Job submitted: id=" + job.getJobId() + " cookie="
				+ job.getOrder().getXferParams().cookie);
		if (!job.getOrder().validate()) {
			throw new FaspManagerException(job.getOrder().getValidationError());
		}
		if (job instanceof StreamJob) {
			for (Session s : getSessions()) {
				if (s instanceof StreamSession
						&& (((StreamSession) s).getLocalPort() == ((LocalStreamLocation) job
								.getOrder().getClient()).port)) {
					throw new FaspManagerException(
							"Local port already in use");
				}
			}
		}
		jobHash.put(job.getJobId(), job);
		sessionHash.put(job.getJobId(), job.getSession());
		job.getSession().addListener(fmSessionListener);
		job.start(getManagementPort());
	}

	/**
	 * Works like submitJob, but builds the session from the order through the session factory and
	 * records no Job. An empty job id is replaced by a random number before registration, because
	 * sessionHash is keyed by the job id.
	 */
	public Session submitJobOrder(JobOrder jobOrder) throws FaspManagerException {
		LOGGER.info("Job order submitted: cookie="
				+ jobOrder.getXferParams().cookie);
		if (!jobOrder.validate()) {
			throw new FaspManagerException(jobOrder.getValidationError());
		}
		if (jobOrder instanceof StreamJobOrder) {
			for (Session s : getSessions()) {
				if (s instanceof StreamSession
						&& (((StreamSession) s).getLocalPort() == ((LocalStreamLocation) jobOrder
								.getClient()).port)) {
					throw new FaspManagerException(
							"Local port already in use");
				}
			}
		}
		Session session = getSessionFactory().createSession(jobOrder);
		if (session.getJobId().length() == 0) {
			session.setJobId(Integer.toString(MiscUtils.genRandNum()));
		}
		session.addListener(fmSessionListener);
		sessionHash.put(session.getJobId(), session);
		session.start(getManagementPort());
		return session;
	}

	/**
	 * Takes the same steps as submitJobOrder for a session the caller built, which must already
	 * carry its order.
	 */
	public void submitSession(Session session) throws FaspManagerException {
		JobOrder jobOrder = session.getOrder();
		LOGGER.info("Job order submitted: cookie="
				+ jobOrder.getXferParams().cookie);
		if (!jobOrder.validate()) {
			throw new FaspManagerException(jobOrder.getValidationError());
		}
		if (jobOrder instanceof StreamJobOrder) {
			for (Session s : getSessions()) {
				if (s instanceof StreamSession
						&& (((StreamSession) s).getLocalPort() == ((LocalStreamLocation) jobOrder
								.getClient()).port)) {
					throw new FaspManagerException(
							"Local port already in use");
				}
			}
		}
		if (session.getJobId().length() == 0) {
			session.setJobId(Integer.toString(MiscUtils.genRandNum()));
		}
		session.addListener(fmSessionListener);
		sessionHash.put(session.getJobId(), session);
		session.start(getManagementPort());
	}

}
