/*
 * Holds one management message as a set of string fields and converts it to and from lines of
 * "Prefix: value" text on a socket. The Property enum ties each wire prefix to a field of this
 * class found by reflection, so processLine, setField, toString and write all walk
 * Property.values() instead of naming fields one by one. Reading goes from
 * processReadMessage(ByteBuffer), which decodes US-ASCII, to processReadMessage(CharBuffer), which
 * hands each newline-ended line to processLine. Lines are tried as a version id until one is
 * recognized, later lines fill fields, and a blank line ends the message. write emits the given
 * version id, every non-empty property and a closing blank line; parseChannelString splits an
 * already-read channel value into client and server endpoints.
 */
package solrafen.faspmanager;

import solrafen.util.AddressListParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FaspMessage {
  /**
   * Enum order is the order in which write emits lines and toString lists them, and the order in
   * which processLine tests prefixes. Each prefix ends with a colon, so no prefix is the leading
   * part of another: "RateInfo: x" does not start with "Rate:".
   */
  private enum Property {
    ADAPTIVE("Adaptive:", "adaptive"),
    ARG_SCANS_ATTEMPTED("ArgScansAttempted:", "argScansAttempted"),
    ARG_SCANS_COMPLETED("ArgScansCompleted:", "argScansCompleted"),
    BLOCK_INFO("BlockInfo:", "blockInfo"),
    BUFFER_RCV_SIZE("BufferRcvSize:", "bufferReceiveSize"),
    BUFFER_RCV_USED("BufferRcvUsed:", "bufferReceiveUsed"),
    BUFFER_SND_SIZE("BufferSndSize:", "bufferSendSize"),
    BUFFER_SND_USED("BufferSndUsed:", "bufferSendUsed"),
    BW_INFO("BWInfo:", "bwInfo"),
    BW_MEASUREMENT("BWMeasurement:", "bwMeasurement"),
    BYTES_CONT("Bytescont:", "bytesCont"),
    CHANNEL("Channel:", "channel"),
    CHANNEL_FASP_RCV("ChannelFaspRcv:", "channelFaspRcv"),
    CHANNEL_FASP_RCV_CONT("ChannelFaspRcvCont:", "channelFaspRcvCont"),
    CHANNEL_FASP_SND("ChannelFaspSnd:", "channelFaspSnd"),
    CHANNEL_FASP_SND_CONT("ChannelFaspSndCont:", "channelFaspSndCont"),
    CHANNEL_RCV("ChannelRcv:", "channelRcv"),
    CHANNEL_SND("ChannelSnd:", "channelSnd"),
    CODE("Code:", "code"),
    COMMAND("Command:", "command"),
    COMMAND_ID("CommandId:", "commandId"),
    COOKIE("Cookie:", "cookie"),
    DELAY("Delay:", "delay"),
    DESCRIPTION("Description:", "description"),
    DESTINATION("Destination:", "destination"),
    DESTINATION_PORT("DestinationPort:", "destinationPort"),
    DIR_CREATES_ATTEMPTED("DirCreatesAttempted:", "dirCreatesAttempted"),
    DIR_CREATES_FAILED("DirCreatesFailed:", "dirCreatesFailed"),
    DIR_CREATES_PASSED("DirCreatesPassed:", "dirCreatesPassed"),
    DIR_SCANS_COMPLETED("DirScansCompleted:", "dirScansCompleted"),
    DIRECTION("Direction:", "direction"),
    DISK_INFO("DiskInfo:", "diskInfo"),
    ELAPSED("Elapsed:", "elapsed"),
    ELAPSED_USEC("Elapsedusec:", "elapsedUsec"),
    ENCRYPTION("Encryption:", "encryption"),
    FILE("File:", "file"),
    FILE_BYTES("FileBytes:", "fileBytes"),
    FILE_SCANS_COMPLETED("FileScansCompleted:", "fileScansCompleted"),
    HOST("Host:", "host"),
    LOCAL_PORT("LocalPort:", "localPort"),
    LOSS("Loss:", "loss"),
    MANIFEST_FILE("ManifestFile:", "manifestFile"),
    MIN_RATE("MinRate:", "minRate"),
    NAME("Name:", "name"),
    OPERATION("Operation:", "operation"),
    PASSWORD("Password:", "password"),
    PATH_SCANS_ATTEMPTED("PathScansAttempted:", "pathScansAttempted"),
    PATH_SCANS_EXCLUDED("PathScansExcluded:", "pathScansExcluded"),
    PATH_SCANS_FAILED("PathScansFailed:", "pathScansFailed"),
    PATH_SCANS_IRREGULAR("PathScansIrregular:", "pathScansIrregular"),
    PMTU("PMTU:", "pmtu"),
    POLICY("Policy:", "policy"),
    PORT("Port:", "port"),
    PRE_XFER_SOURCE_BYTES("PreTransferBytes:", "preXferSourceBytes"),
    PRE_XFER_SOURCE_DIRS("PreTransferDirs:", "preXferSourceDirs"),
    PRE_XFER_SOURCE_FILE_COUNT("PreTransferFiles:", "preXferSourceFileCount"),
    PRIORITY("Priority:", "priority"),
    PROGRESS("Progress:", "progress"),
    QUERY("Query:", "query"),
    QUERY_RESPONSE("QueryResponse:", "queryResponse"),
    RATE("Rate:", "rate"),
    RATE_INFO("RateInfo:", "rateInfo"),
    REMAINING("Remaining:", "remaining"),
    REMOTE("Remote:", "remote"),
    REMOTE_PORT("RemotePort:", "remotePort"),
    RESUME_CHECK("ResumeCheck:", "resumeCheck"),
    REX_INFO("RexInfo:", "rexInfo"),
    SCHEDULING_POLICY("SchedulingPolicy:", "schedulingPolicy"),
    SERVICE_LEVEL("ServiceLevel:", "serviceLevel"),
    SESSION_ID("SessionId:", "sessionId"),
    SIZE("Size:", "size"),
    SOURCE("Source:", "source"),
    SOURCE_PORT("SourcePort:", "sourcePort"),
    START_BYTE("StartByte:", "startByte"),
    STREAM_JOB_ID("StreamJobId:", "streamJobId"),
    TCP_PORT("TcpPort:", "tcpPort"),
    TOKEN("Token:", "token"),
    TRANSFER_BYTES("TransferBytes:", "transferBytes"),
    TRANSFERS_ATTEMPTED("TransfersAttempted:", "transfersAttempted"),
    TRANSFERS_FAILED("TransfersFailed:", "transfersFailed"),
    TRANSFERS_PASSED("TransfersPassed:", "transfersPassed"),
    TRANSFERS_SKIPPED("TransfersSkipped:", "transfersSkipped"),
    TYPE("Type:", "type"),
    UDP_PORT("UdpPort:", "udpPort"),
    USER("User:", "user"),
    USER_STR("UserStr:", "userStr"),
    WRITTEN("Written:", "written");

    final String prefix;

    /**
     * Stays null when the reflective lookup fails; the constructor only logs that failure.
     */
    Field field = null;

    Property(final String p, final String f) {
      this.prefix = p;
      // retrieve field
      try {
        // Looks the name up among FaspMessage's own declared fields, so the second constructor
        // argument must match a field below exactly, e.g. BUFFER_RCV_SIZE binds to
        // bufferReceiveSize and PRE_XFER_SOURCE_FILE_COUNT to preXferSourceFileCount.
        this.field = FaspMessage.class.getDeclaredField(f);
      } catch (Exception e) {
        LOGGER.error(e.getLocalizedMessage(), e);
      }
    }
  }

  public enum Type {
    CANCEL, CHANNELERROR, DONE, ERROR, FILEERROR, INIT, NOP, NOTIFICATION, QUERY, QUERYRSP, RATE, SESSION, STATS, STOP;

    /**
     * Compares against constant names exactly and case-sensitively: "STATS" gives STATS, while
     * "Stats" or an unknown word logs an error and falls back to NOP.
     */
    static public Type fromString(final String s) {
      for (Type t : Type.values()) {
        if (s.equals(t.toString())) return t;
      }
      LOGGER.error("Type " + s + " not found.");
      return NOP;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(FaspMessage.class);

  /**
   * Every protocol field starts as "" rather than null, so write and toString skip fields that
   * were never set, since both drop empty values.
   */
  private String adaptive = "";
  private String argScansAttempted = "";
  private String argScansCompleted = "";
  private String blockInfo = "";
  private String bufferReceiveSize = "";
  private String bufferReceiveUsed = "";
  private String bufferSendSize = "";
  private String bufferSendUsed = "";
  private String bwInfo = "";
  private String bwMeasurement = "";
  private String bytesCont = "";
  private String channel = "";
  private String channelFaspRcv = "";
  private String channelFaspRcvCont = "";
  private String channelFaspSnd = "";
  private String channelFaspSndCont = "";
  private String channelRcv = "";
  private String channelSnd = "";
  /**
   * The client* and server* address fields have no Property entry: only parseChannelString fills
   * them, and neither write nor toString includes them.
   */
  private String clientAppAddr = "";
  private String clientAppPort = "";
  private String clientAscpAddr = "";
  private String clientAscpPort = "";
  private String code = "";
  private String command = "";
  private String commandId = "";
  private String cookie = "";
  private String delay = "";
  private String description = "";
  private String destination = "";
  private String destinationPort = "";
  private String dirCreatesAttempted = "";
  private String dirCreatesFailed = "";
  private String dirCreatesPassed = "";
  private String direction = "";
  private String dirScansCompleted = "";
  private String diskInfo = "";
  private String elapsed = "";
  private String elapsedUsec = "";
  private String encryption = "";
  private String file = "";
  private String fileBytes = "";
  private String fileScansCompleted = "";
  private String host = "";
  /**
   * Has no Property entry either; only setInternalMessage changes it, so it is never read from or
   * written to the socket.
   */
  private String internalMessage = "";
  private String localPort = "";
  private String loss = "";
  private String manifestFile = "";

  private String minRate = "";
  private String name = "";
  private String operation = "";
  private String password = "";
  private String pathScansAttempted = "";
  private String pathScansExcluded = "";

  private String pathScansFailed = "";
  private String pathScansIrregular = "";

  private String pmtu = "";
  private String policy = "";
  private String port = "";
  private String preXferSourceBytes = "";
  private String preXferSourceDirs = "";
  private String preXferSourceFileCount = "";
  private String priority = "";
  private String progress = "";
  private String query = "";
  private String queryResponse = "";

  private String rate = "";
  private String rateInfo = "";
  private String remaining = "";
  private String remote = "";
  private String remotePort = "";
  private String resumeCheck = "";
  private String rexInfo = "";
  private String schedulingPolicy = "";
  private String serverAppAddr = "";
  private String serverAppPort = "";
  private String serverAscpAddr = "";
  private String serverAscpPort = "";
  private String serviceLevel = "";
  private String sessionId = "";
  private String size = "";

  // this is not a protocol field
  private SocketChannel socketChannel = null;

  private String source = "";
  private String sourcePort = "";
  private String startByte = "";
  private String streamJobId = "";
  private String tcpPort = "";

  private String token = "";
  private String transferBytes = "";
  private String transfersAttempted = "";
  private String transfersFailed = "";
  private String transfersPassed = "";
  private String transfersSkipped = "";

  /**
   * Unlike the other protocol fields this holds a Type, so processLine converts its text with
   * Type.fromString instead of using setField. In write its toString() is the constant name, which
   * is never empty, so "Type: NOP" or e.g. "Type: STATS" is emitted whenever type is non-null.
   */
  private Type type = Type.NOP;
  private String udpPort = "";
  private String user = "";
  private String userStr = "";

  // this is not a protocol field
  private Version version = null;
  /**
   * Set by processLine from the message's first recognized line and cleared by
   * processReadMessage(CharBuffer) before each read.
   */
  private String written = "";

  public String getAdaptive() {
    return adaptive;
  }

  public String getArgScansAttempted() {
    return argScansAttempted;
  }

  public String getArgScansCompleted() {
    return argScansCompleted;
  }

  public String getBlockInfo() {
    return blockInfo;
  }

  public String getBufferReceiveSize() {
    return bufferReceiveSize;
  }

  public String getBufferReceiveUsed() {
    return bufferReceiveUsed;
  }

  public String getBufferSendSize() {
    return bufferSendSize;
  }

  public String getBufferSendUsed() {
    return bufferSendUsed;
  }

  public String getBwInfo() {
    return bwInfo;
  }

  public String getBwMeasurement() {
    return bwMeasurement;
  }

  public String getBytesCont() {
    return bytesCont;
  }

  public String getChannel() {
    return channel;
  }

  public String getChannelFaspRcv() {
    return channelFaspRcv;
  }

  public String getChannelFaspRcvCont() {
    return channelFaspRcvCont;
  }

  public String getChannelFaspSnd() {
    return channelFaspSnd;
  }

  public String getChannelFaspSndCont() {
    return channelFaspSndCont;
  }

  public String getChannelRcv() {
    return channelRcv;
  }

  public String getChannelSnd() {
    return channelSnd;
  }

  public String getClientAppAddr() {
    return clientAppAddr;
  }

  public String getClientAppPort() {
    return clientAppPort;
  }

  public String getClientAscpAddr() {
    return clientAscpAddr;
  }

  public String getClientAscpPort() {
    return clientAscpPort;
  }

  public String getCode() {
    return code;
  }

  public String getCommand() {
    return command;
  }

  public String getCommandId() {
    return commandId;
  }

  public String getCookie() {
    return cookie;
  }

  public String getDelay() {
    return delay;
  }

  public String getDescription() {
    return description;
  }

  public String getDestination() {
    return destination;
  }

  public String getDestinationPort() {
    return destinationPort;
  }

  public String getDirCreatesAttempted() {
    return dirCreatesAttempted;
  }

  public String getDirCreatesFailed() {
    return dirCreatesFailed;
  }

  public String getDirCreatesPassed() {
    return dirCreatesPassed;
  }

  public String getDirection() {
    return direction;
  }

  public String getDirScansCompleted() {
    return dirScansCompleted;
  }

  public String getDiskInfo() {
    return diskInfo;
  }

  public String getElapsed() {
    return elapsed;
  }

  public String getElapsedUsec() {
    return elapsedUsec;
  }

  public String getEncryption() {
    return encryption;
  }

  public String getFile() {
    return file;
  }

  public String getFileBytes() {
    return fileBytes;
  }

  public String getFileScansCompleted() {
    return fileScansCompleted;
  }

  public String getHost() {
    return host;
  }

  public String getInternalMessage() {
    return internalMessage;
  }

  public String getLocalPort() {
    return localPort;
  }

  public String getLoss() {
    return loss;
  }

  public String getManifestFile() {
    return manifestFile;
  }

  public String getMinRate() {
    return minRate;
  }

  public String getName() {
    return name;
  }

  public String getOperation() {
    return operation;
  }

  public String getPassword() {
    return password;
  }

  public String getPathScansAttempted() {
    return pathScansAttempted;
  }

  public String getPathScansExcluded() {
    return pathScansExcluded;
  }

  public String getPathScansFailed() {
    return pathScansFailed;
  }

  public String getPathScansIrregular() {
    return pathScansIrregular;
  }

  public String getPmtu() {
    return pmtu;
  }

  public String getPolicy() {
    return policy;
  }

  public String getPort() {
    return port;
  }

  public String getPreXferSourceBytes() {
    return preXferSourceBytes;
  }

  public String getPreXferSourceDirs() {
    return preXferSourceDirs;
  }

  public String getPreXferSourceFileCount() {
    return preXferSourceFileCount;
  }

  public String getPriority() {
    return priority;
  }

  public String getProgress() {
    return progress;
  }

  public String getQuery() {
    return query;
  }

  public String getQueryResponse() {
    return queryResponse;
  }

  public String getRate() {
    return rate;
  }

  public String getRateInfo() {
    return rateInfo;
  }

  public String getRemaining() {
    return remaining;
  }

  public String getRemote() {
    return remote;
  }

  public String getRemotePort() {
    return remotePort;
  }

  public String getResumeCheck() {
    return resumeCheck;
  }

  public String getRexInfo() {
    return rexInfo;
  }

  public String getSchedulingPolicy() {
    return schedulingPolicy;
  }

  public String getServerAppAddr() {
    return serverAppAddr;
  }

  public String getServerAppPort() {
    return serverAppPort;
  }

  public String getServerAscpAddr() {
    return serverAscpAddr;
  }

  public String getServerAscpPort() {
    return serverAscpPort;
  }

  public String getServiceLevel() {
    return serviceLevel;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getSize() {
    return size;
  }

  public SocketChannel getSocketChannel() {
    return socketChannel;
  }

  public String getSource() {
    return source;
  }

  public String getSourcePort() {
    return sourcePort;
  }

  public String getStartByte() {
    return startByte;
  }

  public String getStreamJobId() {
    return streamJobId;
  }

  public String getTcpPort() {
    return tcpPort;
  }

  public String getToken() {
    return token;
  }

  public String getTransferBytes() {
    return transferBytes;
  }

  public String getTransfersAttempted() {
    return transfersAttempted;
  }

  public String getTransfersFailed() {
    return transfersFailed;
  }

  public String getTransfersPassed() {
    return transfersPassed;
  }

  public String getTransfersSkipped() {
    return transfersSkipped;
  }

  public Type getType() {
    return type;
  }

  public String getUdpPort() {
    return udpPort;
  }

  public String getUser() {
    return user;
  }

  public String getUserStr() {
    return userStr;
  }

  public Version getVersion() {
    return version;
  }

  public String getWritten() {
    return written;
  }

  /**
   * Must run after the channel field is filled. The endpoints are assigned only when the parser
   * yields exactly four ports, in the order client ascp, client app, server ascp, server app. With
   * any other count the eight fields keep their earlier values, which are "" on a fresh message.
   * The code expects at least four hosts whenever there are four ports.
   */
  void parseChannelString() {
    AddressListParser parser = new AddressListParser(channel);
    parser.parse();
    ArrayList<String> hostArray = parser.getHostArray();
    ArrayList<String> portArray = parser.getPortArray();
    if (portArray.size() == 4) {
      clientAscpAddr = hostArray.get(0);
      clientAscpPort = portArray.get(0);
      clientAppAddr = hostArray.get(1);
      clientAppPort = portArray.get(1);
      serverAscpAddr = hostArray.get(2);
      serverAscpPort = portArray.get(2);
      serverAppPort = portArray.get(3);
      serverAppAddr = hostArray.get(3);
    }

    LOGGER.debug("CLIENT app=" + clientAppAddr + ":" + clientAppPort + " ascp=" + clientAscpAddr + ":" + clientAscpPort + " | SERVER app="
        + serverAppAddr + ":" + serverAppPort + " ascp=" + serverAscpAddr + ":" + serverAscpPort);
  }

  /*
   * return true if message is empty
   */
  boolean processLine(final String line) {
    // A null, empty or whitespace-only line marks the end of the message: returning true makes
    // processReadMessage stop its loop.
    if (line == null || line.trim().length() == 0) {
      return true;
    }

    // Once a version is known, every further line is treated as a field line.
    if (version != null) {
      Property p = null;
      String trimmedLine = line.trim();

      // get property
      for (Property pt : Property.values()) {
        // Matches the trimmed line against each prefix and takes the first hit, so leading spaces
        // and a trailing "\r" do not hide a field.
        if (trimmedLine.startsWith(pt.prefix)) {
          p = pt;
          break;
        }
      }

      // An unknown line is logged and skipped. Returning false keeps reading, so it does not end
      // the message.
      if (p == null) {
        LOGGER.warn("Management message field not recognized: " + trimmedLine);
        return false;
      }

      if (p == Property.TYPE) {
        // For "Type: STATS" the text after "Type:" is trimmed to "STATS" and becomes Type.STATS.
        // Routing it through setField would fail, because that stores a String into a field that
        // holds a Type.
        type = Type.fromString(trimmedLine.substring(p.prefix.length()).trim());
        return false;
      }

      // A command is logged at info level and then stored like any other field.
      if (p == Property.COMMAND) {
        String newCommand = trimmedLine.substring(p.prefix.length()).trim();
        LOGGER.info("Command received: " + newCommand);
        setField(p, trimmedLine);
        return false;
      }

      setField(p, trimmedLine);
      return false;
    }

    // get Version
    if (Version.fromString(line) == Version.FASP1) {
      version = Version.FASP1;
    } else if (Version.fromString(line) == Version.FASP2) {
      version = Version.FASP2;
    } else {
      LOGGER.error("fasp version not recognized: " + line);
    }
    return false;
  }

  void processReadMessage(ByteBuffer buffer) throws CharacterCodingException {
    // The decoder from newDecoder reports malformed or unmappable input by default, so any
    // non-ASCII byte throws CharacterCodingException to the caller. The whole remaining buffer is
    // consumed.
    Charset usAscii = Charset.forName("us-ascii");
    CharsetDecoder decoder = usAscii.newDecoder();
    CharBuffer fmb = decoder.decode(buffer);

    // A FaspManagerException from the line parser is printed and not passed on, so the caller sees
    // only decoding failures.
    try {
      processReadMessage(fmb);
    } catch (FaspManagerException e) {
      e.printStackTrace();
    }
  }

  void processReadMessage(final CharBuffer fm) throws FaspManagerException {
    // reset version
    version = null;
    boolean gotEmptyLine = false;
    int start = 0;

    // process message lines
    for (int i = 0; i < fm.length() && !gotEmptyLine; ++i) {
      if (fm.get(i) == '\n') {
        String line = fm.subSequence(start, i).toString();
        start = i + 1;
        gotEmptyLine = processLine(line);
      }
    }
  }

  /**
   * Stores the policy's management value as text, so it goes out as the "Adaptive:" field.
   */
  public void setAdaptive(final Policy p) {
    adaptive = p.mgmtValue;
  }

  public void setAdaptive(final String adaptive) {
    this.adaptive = adaptive;
  }

  public void setCode(final String code) {
    this.code = code;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * Takes everything after the prefix and trims it, so "Rate:  500 " stores "500". A reflection
   * failure, such as a null field from a failed lookup, is printed and leaves the field unchanged.
   */
  private void setField(final Property p, final String trimmedLine) {
    try {
      String value = trimmedLine.substring(p.prefix.length()).trim();
      p.field.set(this, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setInternalMessage(String m) {
    internalMessage = m;
  }

  /**
   * Stored as a decimal string, since write and toString only handle text, e.g. 100 becomes "100".
   */
  public void setMinRate(final int minRate) {
    this.minRate = minRate + "";
  }

  public void setMinRate(final String minRate) {
    this.minRate = minRate;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public void setQuery(final String query) {
    this.query = query;
  }

  public void setQueryResponse(final String queryResponse) {
    this.queryResponse = queryResponse;
  }

  /**
   * Same int-to-text conversion as setMinRate.
   */
  public void setRate(final int rate) {
    this.rate = rate + "";
  }

  public void setRate(final String rate) {
    this.rate = rate;
  }

  public void setSessionId(final String sessionId) {
    this.sessionId = sessionId;
  }

  public void setSocketChannel(SocketChannel ch) {
    socketChannel = ch;
  }

  public void setToken(final String token) {
    this.token = token;
  }

  public void setType(final Type t) {
    type = t;
  }

  /**
   * Lists each property with a non-empty value in enum order as "Prefix value | ", e.g.
   * "FaspMessage: Rate: 500 | Type: STATS | ". A failure on one field is logged and the rest are
   * still listed.
   */
  @Override
  public String toString() {
    String rv = "FaspMessage: ";

    for (Property p : Property.values()) {
      try {
        Object o = p.field.get(this);
        if (o == null) {
          continue;
        }
        String s = o.toString();
        if (s == null) {
          LOGGER.error("field " + p.field + " value cannot be converted tos string");
          s = "???";
        }
        if (s.length() > 0) {
          rv += p.prefix + " " + p.field.get(this) + " | ";
        }
      } catch (Exception e) {
        LOGGER.error(e.getLocalizedMessage(), e);
      }
    }

    return rv;
  }

  /**
   * The first line uses the version argument's mgmtId, not the version field read from an incoming
   * message. Values are trimmed, empty ones are skipped, and the closing blank line is the
   * terminator that processLine treats as the end of a message.
   */
  void write(SocketChannel sc, ByteBuffer bb, Version version) throws IOException {
    String message = version.mgmtId + '\n';

    for (Property p : Property.values()) {
      Object o;
      try {
        o = p.field.get(this);
      } catch (IllegalAccessException e) {
        LOGGER.error(e.getLocalizedMessage(), e);
        // IllegalAccessException can only come from a bad binding between a Property and its
        // field, so it is turned into an Error instead of being treated as an I/O problem.
        throw new Error("Bad code in FaspMessage!");
      }
      if (o == null) {
        continue;
      }
      if (o.toString().trim().length() > 0) {
        message += p.prefix + " " + o.toString().trim() + '\n';
      }
    }

    message += '\n';
    // String.getBytes() uses the platform default charset, while the reader decodes strictly as
    // US-ASCII, so a peer reading this message may reject non-ASCII values.
    ByteBuffer b = ByteBuffer.wrap(message.getBytes());
    int count = 0;
    int wantToWrite = b.remaining();
    // A single SocketChannel.write may send fewer bytes than remain, or none on a non-blocking
    // channel. The loop keeps writing until the count matches the full message length.
    while (count != wantToWrite) {
      try {
        count += sc.write(b);
      } catch (IOException e) {
        // Logs which channel failed and rethrows, so a partly sent message is reported to the
        // caller instead of being retried.
        LOGGER.error("Error sending message to channel " + sc);
        throw e;
      }
    }
  }
}
