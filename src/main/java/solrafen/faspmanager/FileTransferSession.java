package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@code FileTransferSession} provides transfer status to this transfer in addition
 * to basic session information such as engine arguments, state, calculated rate
 * and throughput.
 * 
 * The transfer specific extension consists of file related data such as
 * {@link FileInfo} objects for each file processed by the engine for this
 * transfer.
 * 
 * {@code FileTransferSession} also dispatches each {@link Event} to the
 * registered listeners. The user is responsible for implementing the call back
 * actions for these events, by creating classes that implement
 * {@link FileTransferListener}.
 * 
 * 
 * @see FileTransferJobOrder
 * 
 */
public class FileTransferSession extends Session {

  /**
   * Derived from the management message type in processMgmtMessage.
   */
  public enum Event {
    BANDWIDTH_MEASUREMENT, CONNECTING, FILE_ERROR, FILE_START, FILE_STOP, PROGRESS, 
    RATE_MODIFICATION, SESSION_ERROR, SESSION_START, SESSION_STOP
  }
  
  private final static Logger LOGGER = LoggerFactory.getLogger(FileTransferSession.class);
  /**
   * @exclude
   */
  private int completedFileCount = 0;
  /**
   * @exclude
   */
  private FileInfo currentFileInfo = null;
  /**
   * @exclude
   */
  private String destination = null;

  private Event event;
  
  /**
   * Set while a message is processed and cleared once the file listeners have been notified.
   */
  private boolean fileAdded = false;
  
  /**
   * @exclude
   */
  private List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
  
  private boolean fileUpdated = false;
  
  /**
   * @exclude
   */
  private int progressPct = 0;
  /**
   * @exclude
   */
  private String[] source = null;
  /**
   * @exclude
   */
  private int sourceFileCount = 0;

  /**
   * @exclude
   */
  private long sourceSizeBytes = 0L;
  
  /**
   * @exclude
   */
  protected FileTransferSession() {
  }
  
  /**
   * @exclude
   */
  protected FileTransferSession(FileTransferSession fts) {
    super(fts);
    
    // Copies every non-final, non-static field declared here, so the copy shares fileInfoList, and
    // with it the lock, with fts.
    for(Field field : FileTransferSession.class.getDeclaredFields()) {
      try {
        int modifiers = field.getModifiers();
        if(!Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers)) {
          field.set(this, field.get(fts));
        }
      } catch (IllegalAccessException e) {
        LOGGER.error(e.getLocalizedMessage(), e);
      }
    }
  }
  
  /**
   * Construct a FileTransferSession with the transfer order provided.
   * 
   * @param order
   */
  public FileTransferSession(JobOrder order) {
    super(order);
  }

  /**
   * @exclude
   */
  protected FileTransferSession(JobOrder order, String jobId) {
    super(order, jobId);
  }
  
  public void addListener(FileInfoListListener l) {
    listenerList.add(FileInfoListListener.class, l);
  }
  
  public void addListener(FileTransferListener l) {
    listenerList.add(FileTransferListener.class, l);
  }
  
  @Override
  Map<String,String> buildEnv() {
    Map<String,String> env = super.buildEnv();
    XferParams xferParams = getOrder().getXferParams();
    if(xferParams.contentProtection != ContentProtection.OFF) {
      // The password reaches the engine environment only when content protection is on in either
      // direction.
      env.put("SOLRAFEN_SCP_FILEPASS", xferParams.contentProtectionPass);
    }
    return env;
  }
  
  /**
   * Returns the {@link FileInfo} associated with the file name. If none is
   * found, null is returned.
   * 
   * @param name
   *        the file name
   * @return the file info associated with the file name
   */
  protected FileInfo findFileInfo(String name) {
    // Linear scan under the list lock; the first entry with a matching name wins.
    synchronized(fileInfoList) {
      for(FileInfo fileInfo : fileInfoList) {
        if(fileInfo.getName().equals(name)) return fileInfo;
      }
    }
    return null;
  } 
  
  /**
   * The listener array holds pairs of class and listener, hence the step of 2 and the cast of the
   * element at i+1.
   */
  protected void fireFileAdded(FileInfo fileInfo) {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==FileInfoListListener.class) {
        ((FileInfoListListener)listeners[i+1]).fileAdded(this, fileInfo);
      }         
    }
  }
  
  protected void fireFileUpdated(FileInfo fileInfo) {
 // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==FileInfoListListener.class) {
        ((FileInfoListListener)listeners[i+1]).fileUpdated(this, fileInfo);
      }         
    }     
  }
  
  /**
   * Returns the number of files completed.
   * 
   * @return the number of files completed
   */
  public int getCompletedFileCount() {
    return completedFileCount;
  }

  /**
   * Returns the latest FileInfo associated with the last STATS, STOP, or FILEERROR
   * message for a file.
   * 
   * @return the latest file info associated with the last STATS, STOP, or FILEERROR
   * message for a file.
   */
  public FileInfo getCurrentFileInfo() {
    return currentFileInfo;
  }

  /**
   * Returns the destination path for the session, as reported by the engine.
   * 
   * @return the destination path for the session
   */
  public String getDestination() {
    return destination;
  }

  /**
   * Returns a list containing the latest file info for each file associated with
   * this session.
   * 
   * @return the list containing the latest file info for each file associated
   * with this session
   */
  public List<FileInfo> getFileInfoList() {
    // Shallow copy: the list can be iterated freely, but its FileInfo objects are the live ones
    // still being updated.
    List<FileInfo> copy;
    synchronized(fileInfoList) {
      copy = new ArrayList<FileInfo>(fileInfoList);
    }
    return copy;
  }

  @Override
  public FileTransferJobOrder getOrder() {
    return (FileTransferJobOrder) super.getOrder();
  }

  /**
   * Returns the calculated percent progress completed by this transfer.
   * 
   * @return the percent progress
   */
  public int getProgressPct() {
    return progressPct;
  }

  /**
   * Returns a list of the source file paths for the session, as reported by the
   * engine.
   * 
   * @return the source file paths for the session
   */
  public String[] getSource() {
    return source;
  }

  /**
   * Returns the precalculated source file count, as reported by the engine.
   * 
   * @return the precalculated source file count
   */
  public int getSourceFileCount() {
    return sourceFileCount;
  }

  /**
   * Returns the precalculated source size in bytes, as reported by the engine.
   * 
   * @return the precalculated source size in bytes
   */
  public long getSourceSizeBytes() {
    return sourceSizeBytes;
  }

  @Override
  DefaultHandler getXMLParser() {
    throw new Error("Method not implemented.");
  }

  @Override
  protected void invokeListeners(Object o) {
    // Base listeners run first; o must be an Event whenever a FileTransferListener is registered.
    super.invokeListeners(o);
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==FileTransferListener.class) {
        ((FileTransferListener)listeners[i+1]).fileSessionEvent((Event) o, this);
      }         
    }
  } 

  @Override
  protected void processFasp1MgmtMessage(FaspMessage msg) {
    super.processFasp1MgmtMessage(msg);
    processFaspMgmtMessageHelper(msg);
    // Progress follows the most recently added file, not necessarily currentFileInfo.
    FileInfo fileInfo = null;
    synchronized(fileInfoList) {
      if(fileInfoList.size()>0) {
        fileInfo = fileInfoList.get(fileInfoList.size() - 1);
      }
    }
    if(fileInfo!=null) progressPct = fileInfo.getProgressPct();

    if(getInstantRateKbps() > 0 && fileInfo != null) {
      // Remaining bytes times 8 gives bits, and kbps times 1000 gives bits per second: 10,000,000
      // bytes at 8000 kbps gives 80,000,000 / 8,000,000 = 10 s.
      setEtaS(((fileInfo.getSizeBytes()-fileInfo.getWrittenBytes()) * 8) / (getInstantRateKbps() * 1000));
    }
  }

  @Override
  protected void processFasp2MgmtMessage(FaspMessage msg) {
    super.processFasp2MgmtMessage(msg);
    processFaspMgmtMessageHelper(msg);

    // The pre-transfer totals use 0 as the parse fallback, so a failed parse keeps them out of the
    // progress and ETA guards below.
    if(msg.getPreXferSourceBytes().length() > 0) {
      sourceSizeBytes = ConversionUtils.longFromString(
          msg.getPreXferSourceBytes(), 0L, true);
    }
    if(msg.getPreXferSourceFileCount().length() > 0) {
      sourceFileCount = ConversionUtils.intFromString(
          msg.getPreXferSourceFileCount(), 0, true);
    }
    // Written bytes are capped at the source total, so a completed transfer reports 100 and never
    // more; 750 of 1000 bytes gives 75.
    if(sourceSizeBytes > 0) {
      progressPct = (int) (Math.min(getTotalWrittenBytes(), sourceSizeBytes) * 100 / sourceSizeBytes);
    }
    if(getInstantRateKbps() > 0 && sourceSizeBytes > getTotalWrittenBytes()) {
      setEtaS(((sourceSizeBytes - getTotalWrittenBytes()) * 8) / (getInstantRateKbps() * 1000));
    }
  }
  
  /**
   * Shared by both protocol versions. Only FILEERROR, STATS and STOP messages that name a file
   * create or update a FileInfo.
   */
  private void processFaspMgmtMessageHelper(FaspMessage msg) {
    if(msg.getDestination().length() > 0) {
      destination = msg.getDestination();
    }
    if(msg.getSource().length() > 0) {
      // The engine reports the source paths as one tab-separated string.
      source = msg.getSource().split("\t");
    }
    if(msg.getFile().length() > 0) {
      if(msg.getType() == FaspMessage.Type.FILEERROR
          || msg.getType() == FaspMessage.Type.STATS
          || msg.getType() == FaspMessage.Type.STOP) {
        // Lookup the last fileInfo for this file.
        // If not found create it, set fileAdded, and add to collection.
        // If found, add data to fileInfo.
        FileInfo fileInfo = findFileInfo(msg.getFile());
        if(fileInfo == null) {
          fileInfo = new FileInfo();
          synchronized(fileInfoList) {
            fileInfoList.add(fileInfo);
            fileAdded = true;
          }
          // FILE_START is reported only when a file's first message is STATS.
          if(msg.getType() == FaspMessage.Type.STATS) {
            event = Event.FILE_START;
          }
        } else {
          fileUpdated = true;
        }
        if(msg.getType() == FaspMessage.Type.STOP) {
          // Counts STOP messages, so a repeated STOP for the same file increments the count again.
          completedFileCount++;
        }
        if(msg.getVersion() == Version.FASP1) {
          fileInfo.processFasp1MgmtMessage(msg);
        } else {
          fileInfo.processFasp2MgmtMessage(msg);
        }
        currentFileInfo = fileInfo;
      }
    }
  }
  
  @Override
  void processMgmtMessage(FaspMessage msg) throws IOException {
    // Unknown types return here, before base processing and before any listener runs.
    switch (msg.getType()) {
      case DONE:
        event = Event.SESSION_STOP;
        break;
  
      case ERROR:
        event = Event.SESSION_ERROR;
        break;
  
      case FILEERROR:
        event = Event.FILE_ERROR;
        break;
  
      case NOTIFICATION:
        event = Event.RATE_MODIFICATION;
        if(msg.getBwMeasurement().length() != 0) {
          event = Event.BANDWIDTH_MEASUREMENT;
        }
        break;
  
      case INIT:
      case QUERY:
        event = Event.CONNECTING;
        break;
  
      case SESSION:
        event = Event.SESSION_START;
        break;
  
      case STATS:
        event = Event.PROGRESS;
        break;
  
      case STOP:   
        event = Event.FILE_STOP;
        break;
        
      default:
        LOGGER.warn("Unhandled event: " + msg.getType());
        return;
    }
  
  
    // The reply is Allowed unless an authorizer is installed and refuses this session.
    if(msg.getType().equals(FaspMessage.Type.QUERY) 
        && msg.getQuery().equals("AUTHORIZATION")) {
      FaspMessage outMsg = new FaspMessage();
      outMsg.setType(FaspMessage.Type.QUERYRSP);
      outMsg.setQuery("AUTHORIZATION");
      outMsg.setSessionId(sessionId);
      String response = "Allowed";
      if(FaspManager.getSingleton().getAuthorizer() != null
          && !FaspManager.getSingleton().getAuthorizer().authorizationRequest(this)) {
        response = "Denied";
        LOGGER.warn("Job Id: " + getJobId() + " - User's authorizer denied the transfer");
      }
      outMsg.setQueryResponse(response);
      try {
        sendMgmtMessage(outMsg, msg.getVersion());
      } catch(IOException e) {
        String message = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
        LOGGER.error(message, e);
        // A failed reply is reported as an internal error and rethrown, so base processing and
        // listeners are skipped for this message.
        handleInternalError(message);
        throw e;
      }
    }
    
    try {
      super.processMgmtMessage(msg);
    } catch (IOException e) {
      // Listeners still see the event before the exception propagates; the file flags stay set
      // until a later message completes.
      invokeListeners(event);
      throw e;
    }
  
    invokeListeners(event);
    
    // File listeners run after session listeners, and at most one of added or updated fires per
    // message, always with currentFileInfo.
    if(fileAdded) {
      fileAdded = false;
      fireFileAdded(currentFileInfo);
    } else if(fileUpdated) {
      fileUpdated = false;
      fireFileUpdated(currentFileInfo);
    }
    
  }

  public void removeListener(FileInfoListListener l) {
    listenerList.remove(FileInfoListListener.class, l);
  }
  
  public void removeListener(FileTransferListener l) {
    listenerList.remove(FileTransferListener.class, l);
  }

  /**
   * @exclude
   */
  protected void setProgressPct(int progressPct) {
    this.progressPct = progressPct;
  }

  /**
   * @exclude
   */
  protected void setSourceFileCount(int sourceFileCount) {
    this.sourceFileCount = sourceFileCount;
  }

  /**
   * @exclude
   */
  protected void setSourceSizeBytes(long sourceSizeBytes) {
    this.sourceSizeBytes = sourceSizeBytes;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
