/*
 * Stand-in for the transfer engine that the library launches (the ascp, ascp_stream and scp paths
 * of Environment all point at the launcher stubs/transfer-engine, which runs this file). It is not
 * the real engine and carries no network protocol of its own: a remote location user@host:path
 * must name this machine, and the transfer is a local copy paced to the target rate. It reports
 * the transfer over the management port in the library's message format, answers CANCEL and RATE,
 * asks QUERY AUTHORIZATION before file transfers, and stands in for sign-in: a non-empty
 * SOLRAFEN_SCP_PASS or an existing -i key passes; with neither it asks QUERY PASSWORD.
 *
 * When SOLRAFEN_PEER_PORT_FILE names a port file that exists, it also reports the transfer to the
 * manager listening on that port as the receiving side, with the other direction and its own
 * UserStr. Streams (-x, -y, -z) are carried between the application's channel on the local port
 * and the remote port, with the "Cookie: <c>" line first.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs one session from the command line: parseArguments fills the option fields, then run opens
 * the local management connection, reports INIT, checks the host and sign-in, and hands over to
 * runTransfer for files or runStream for channels. A reader thread on the local connection feeds
 * the main flow through shared fields: CANCEL or a lost connection sets cancelled, which copy, the
 * stream wait loop and awaitReply poll. RATE rewrites rateKbps, which copy reads afresh for each
 * chunk, and query responses reach awaitReply through the replies queue. Reports for both sides go
 * through both or channelStats, which also send to the peer connection when openPeer found one.
 */
public class TransferEngine {

    static final String PEER_PORT_FILE_VARIABLE = "SOLRAFEN_PEER_PORT_FILE";

    /**
     * One management connection. Messages are a header line, "Prefix: value" lines and a blank
     * line; each carries this connection's UserStr and the session id.
     */
    class Mgmt {
        final Socket socket;
        final String userStr;

        Mgmt(int port, String userStr) throws IOException {
            this.socket = new Socket("127.0.0.1", port);
            this.userStr = userStr;
        }

        /** Fields come as prefix/value pairs; null or empty values are left out. */
        synchronized void send(String type, Object... fields) {
            StringBuilder sb = new StringBuilder(fasp1 ? "FASPMGR 1\n" : "FASPMGR 2\n");
            sb.append("Type: ").append(type).append('\n');
            sb.append("UserStr: ").append(userStr).append('\n');
            sb.append("SessionId: ").append(sessionId).append('\n');
            if (cookie != null && !cookie.isEmpty()) {
                sb.append("Cookie: ").append(cookie).append('\n');
            }
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (fields[i + 1] != null && !fields[i + 1].toString().isEmpty()) {
                    sb.append(fields[i]).append(": ").append(fields[i + 1]).append('\n');
                }
            }
            sb.append('\n');
            try {
                socket.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                System.err.println("Management connection lost: " + e);
            }
        }

        /** Reads the manager's messages: CANCEL, RATE and query responses. */
        void startReader() {
            Thread reader = new Thread(() -> {
                try {
                    InputStream in = socket.getInputStream();
                    Map<String, String> msg = new HashMap<String, String>();
                    String line;
                    while ((line = readLine(in)) != null) {
                        int colon = line.indexOf(':');
                        if (line.trim().isEmpty()) {
                            handle(msg);
                            msg = new HashMap<String, String>();
                        } else if (colon > 0) {
                            msg.put(line.substring(0, colon), line.substring(colon + 1).trim());
                        }
                    }
                } catch (IOException e) {
                    // treated as the end of the connection
                }
                cancelled = true;
            });
            reader.setDaemon(true);
            reader.start();
        }
    }

    final String sessionId = UUID.randomUUID().toString();
    final long startNanos = System.nanoTime();
    final String cookie = System.getenv("SOLRAFEN_SCP_COOKIE");
    final BlockingQueue<Map<String, String>> replies = new LinkedBlockingQueue<Map<String, String>>();
    final AtomicInteger channelsOpened = new AtomicInteger();
    final AtomicInteger channelsClosed = new AtomicInteger();

    int mgmtPort = -1;
    String userStr = "";
    String identity = null;
    boolean createPath = false;
    boolean fasp1 = false;
    int localPort = -1;
    int remotePort = -1;
    String streamRemote = null;
    boolean streamSends = true;
    final List<String> positional = new ArrayList<String>();

    volatile int rateKbps = 10000;
    volatile int minRateKbps = 0;
    volatile String adaptive = "Fixed";
    volatile boolean cancelled = false;

    Mgmt local;
    Mgmt peer;
    boolean peerTried = false;
    String direction;
    long totalBytes = 0;

    public static void main(String[] args) throws Exception {
        TransferEngine engine = new TransferEngine();
        engine.parseArguments(args);
        int exitCode = engine.run();
        System.exit(exitCode);
    }

    void parseArguments(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-f") || a.equals("-L") || a.equals("-R")) {
                i++;
            } else if (a.equals("-S")) {
                fasp1 = true;
                i++;
            } else if (a.equals("-i")) {
                identity = args[++i];
            } else if (a.equals("-x")) {
                localPort = Integer.parseInt(args[++i]);
            } else if (a.equals("-y")) {
                streamSends = localPort > 0;
                remotePort = Integer.parseInt(args[++i]);
            } else if (a.equals("-z")) {
                streamRemote = args[++i];
            } else if (a.startsWith("-M")) {
                mgmtPort = Integer.parseInt(a.substring(2));
            } else if (a.startsWith("-u")) {
                userStr = a.substring(2);
            } else if (a.startsWith("-l") && !a.endsWith("p")) {
                rateKbps = Integer.parseInt(a.substring(2));
            } else if (a.startsWith("-m") && !a.endsWith("p")) {
                minRateKbps = Integer.parseInt(a.substring(2));
            } else if (a.equals("-Q")) {
                adaptive = "Adaptive";
            } else if (a.equals("-QQ")) {
                adaptive = "Trickle";
            } else if (a.equals("-d")) {
                createPath = true;
            } else if (!a.startsWith("-")) {
                positional.add(a);
            }
        }
    }

    int run() throws Exception {
        local = new Mgmt(mgmtPort, userStr);
        local.startReader();
        boolean stream = remotePort > 0;
        String remote = stream ? streamRemote : remoteOf(positional);
        boolean upload = stream ? streamSends : isRemote(positional.get(positional.size() - 1));
        direction = upload ? "Send" : "Receive";
        String user = remote.substring(0, Math.max(0, remote.indexOf('@')));
        String host = hostOf(remote);
        local.send("INIT", init(direction, stream, user, host));
        if (!isThisMachine(host)) {
            return fail(12, "Error establishing SSH connection to " + host);
        }
        if (!signIn()) {
            return fail(cancelled ? 28 : 19, cancelled ? "Canceled by user" : "Authentication failure");
        }
        return stream ? runStream(user, host) : runTransfer(user, host);
    }

    Object[] init(String dir, boolean stream, String user, String host) {
        return new Object[] { "Operation", stream ? "Stream" : "Transfer", "Direction", dir, "Host", host,
                "User", user, "Rate", rateKbps, "MinRate", minRateKbps, "Adaptive", adaptive,
                "Source", stream ? null : String.join("\t", positional.subList(0, positional.size() - 1)),
                "Destination", stream ? null : positional.get(positional.size() - 1) };
    }

    boolean signIn() {
        String password = System.getenv("SOLRAFEN_SCP_PASS");
        if ((password != null && !password.isEmpty()) || (identity != null && new File(identity).isFile())) {
            return true;
        }
        local.send("QUERY", "Query", "PASSWORD");
        Map<String, String> reply = awaitReply();
        // Any non-empty password from the manager passes here and nothing checks it against an
        // account, unlike a real SSH sign-in, where a wrong password fails.
        return reply != null && reply.get("Password") != null && !reply.get("Password").isEmpty();
    }

    int runTransfer(String user, String host) throws Exception {
        local.send("QUERY", "Query", "AUTHORIZATION");
        Map<String, String> reply = awaitReply();
        if (reply == null) {
            return fail(28, "Canceled by user");
        }
        if (!"Allowed".equals(reply.get("QueryResponse"))) {
            return fail(34, "Authorization denied");
        }
        openPeer();
        if (peer != null) {
            peer.send("INIT", init(direction.equals("Send") ? "Receive" : "Send", false, user, host));
        }

        List<String> sources = positional.subList(0, positional.size() - 1);
        Path dest = Paths.get(pathOf(positional.get(positional.size() - 1)));
        boolean intoDir = Files.isDirectory(dest) || createPath || sources.size() > 1;
        if (intoDir) {
            Files.createDirectories(dest);
        }
        List<Path[]> copies = new ArrayList<Path[]>();
        List<String> missing = new ArrayList<String>();
        long preBytes = 0;
        for (String s : sources) {
            Path src = Paths.get(pathOf(s)).toAbsolutePath();
            if (!Files.exists(src)) {
                missing.add(pathOf(s));
                continue;
            }
            Path base = intoDir ? src.getParent() : src;
            try (Stream<Path> walk = Files.walk(src)) {
                for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    copies.add(new Path[] { f, dest.resolve(base.relativize(f).toString()) });
                    preBytes += Files.size(f);
                }
            }
        }
        both("SESSION", "PreTransferBytes", preBytes, "PreTransferFiles", copies.size(), "Rate", rateKbps,
                "MinRate", minRateKbps, "Adaptive", adaptive);
        int errorCode = 0;
        for (String m : missing) {
            errorCode = 4;
            both("FILEERROR", "File", m, "Code", 4, "Description", "No such file or directory");
        }
        for (Path[] c : copies) {
            try {
                if (!copy(c[0], c[1])) {
                    return fail(28, "Canceled by user");
                }
            } catch (IOException e) {
                errorCode = 36;
                both("FILEERROR", "File", c[1], "Code", 36, "Description", "Disk write failed: " + e.getMessage());
            }
        }
        if (errorCode != 0) {
            return fail(errorCode, errorCode == 4 ? "No such file or directory" : "Disk write failed");
        }
        both("DONE", totals());
        return 0;
    }

    /** Copies one file at the target rate, with STATS while it runs and STOP at its end. */
    boolean copy(Path src, Path target) throws IOException {
        long size = Files.size(src);
        long written = 0;
        both("STATS", fileStats(target, size, written));
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        long lastStats = System.nanoTime();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(src); OutputStream out = Files.newOutputStream(target)) {
            while (true) {
                if (cancelled) {
                    return false;
                }
                int rate = rateKbps;
                int chunk = rate > 0 ? (int) Math.max(1, Math.min(buffer.length, rate * 1000L / 8 / 10)) : buffer.length;
                int n = in.read(buffer, 0, chunk);
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
                totalBytes += n;
                if (rate > 0) {
                    sleepNanos(n * 8L * 1000000L / rate);
                }
                if (System.nanoTime() - lastStats >= 100000000L) {
                    both("STATS", fileStats(target, size, written));
                    lastStats = System.nanoTime();
                }
            }
        }
        both("STOP", fileStats(target, size, written));
        return true;
    }

    Object[] fileStats(Path file, long size, long written) {
        return new Object[] { "File", file, "Size", size, "Written", written, "StartByte", 0,
                "TransferBytes", totalBytes, "FileBytes", totalBytes, "Elapsedusec", elapsedUsec(), "Rate", rateKbps };
    }

    Object[] totals() {
        return new Object[] { "TransferBytes", totalBytes, "FileBytes", totalBytes, "Elapsedusec", elapsedUsec() };
    }

    int runStream(String user, String host) throws Exception {
        ServerSocket server = new ServerSocket();
        try {
            server.bind(new java.net.InetSocketAddress("127.0.0.1", localPort));
        } catch (IOException e) {
            return fail(31, "Failed to set up socket on port " + localPort);
        }
        local.send("SESSION", "LocalPort", localPort, "RemotePort", remotePort, "Rate", rateKbps,
                "MinRate", minRateKbps, "Adaptive", adaptive);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket app = server.accept();
                    channelsOpened.incrementAndGet();
                    new Thread(() -> carry(app, user, host)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        while (channelsOpened.get() == 0 || channelsClosed.get() < channelsOpened.get()) {
            if (cancelled) {
                return fail(28, "Canceled by user");
            }
            sleepNanos(50000000L);
        }
        both("DONE", "Elapsedusec", elapsedUsec());
        return 0;
    }

    /** Carries one channel: cookie first, then bytes both ways until a side closes. */
    void carry(Socket app, String user, String host) {
        try {
            String line = readLine(app.getInputStream());
            String channelCookie = line == null ? "" : line.replaceFirst("^Cookie: ", "");
            synchronized (this) {
                if (!peerTried) {
                    openPeer();
                    if (peer != null) {
                        peer.send("INIT", init(streamSends ? "Receive" : "Send", true, user, host));
                        peer.send("SESSION", "RemotePort", remotePort);
                    }
                }
            }
            Socket remote = connect(remotePort);
            if (remote == null) {
                System.exit(fail(14, "Error connecting to remote port " + remotePort));
            }
            remote.getOutputStream().write(("Cookie: " + channelCookie + "\n").getBytes(StandardCharsets.UTF_8));
            String channel = channelCookie + "@127.0.0.1#" + localPort + ",127.0.0.1#" + app.getPort()
                    + ",127.0.0.1#" + remote.getLocalPort() + ",127.0.0.1#" + remotePort;
            AtomicLong sent = new AtomicLong();
            AtomicLong received = new AtomicLong();
            Thread up = pump(app, remote, sent);
            Thread down = pump(remote, app, received);
            long reported = -1;
            while (up.isAlive() && down.isAlive()) {
                if (sent.get() + received.get() != reported) {
                    reported = sent.get() + received.get();
                    channelStats("STATS", channel, sent.get(), received.get());
                }
                up.join(200);
            }
            channelStats("STOP", channel, sent.get(), received.get());
        } catch (IOException | InterruptedException e) {
            System.err.println("Channel failed: " + e);
        }
        channelsClosed.incrementAndGet();
    }

    /** The receiving side sees the same channel with the counts mirrored. */
    void channelStats(String type, String channel, long sent, long received) {
        local.send(type, "Channel", channel, "ChannelSnd", sent, "ChannelRcv", received);
        if (peer != null) {
            peer.send(type, "Channel", channel, "ChannelSnd", received, "ChannelRcv", sent);
        }
    }

    Thread pump(Socket from, Socket to, AtomicLong counter) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[16 * 1024];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                    counter.addAndGet(n);
                }
                to.shutdownOutput();
            } catch (IOException e) {
                // a side closed
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    static Socket connect(int port) throws InterruptedException {
        for (int attempt = 0; attempt < 300; attempt++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return null;
    }

    /** Opens the receiving side's management connection when the port file names one. */
    void openPeer() {
        peerTried = true;
        String portFile = System.getenv(PEER_PORT_FILE_VARIABLE);
        if (portFile == null || !new File(portFile).isFile()) {
            return;
        }
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(Paths.get(portFile)), StandardCharsets.UTF_8).trim());
            peer = new Mgmt(port, "peer-" + sessionId);
        } catch (IOException | NumberFormatException e) {
            System.err.println("No receiving peer: " + e);
        }
    }

    void both(String type, Object... fields) {
        local.send(type, fields);
        if (peer != null) {
            peer.send(type, fields);
        }
    }

    int fail(int code, String description) {
        Object[] fields = totals();
        Object[] all = new Object[fields.length + 4];
        System.arraycopy(fields, 0, all, 0, fields.length);
        all[fields.length] = "Code";
        all[fields.length + 1] = code;
        all[fields.length + 2] = "Description";
        all[fields.length + 3] = description;
        both("ERROR", all);
        return 1;
    }

    void handle(Map<String, String> msg) {
        String type = msg.get("Type");
        if ("CANCEL".equals(type)) {
            cancelled = true;
        } else if ("RATE".equals(type)) {
            if (msg.containsKey("Rate")) {
                rateKbps = Integer.parseInt(msg.get("Rate"));
            }
            if (msg.containsKey("MinRate")) {
                minRateKbps = Integer.parseInt(msg.get("MinRate"));
            }
            if (msg.containsKey("Adaptive")) {
                adaptive = msg.get("Adaptive");
            }
            local.send("NOTIFICATION", "Rate", rateKbps, "MinRate", minRateKbps, "Adaptive", adaptive);
        } else if ("QUERYRSP".equals(type)) {
            replies.add(msg);
        }
    }

    /** Waits for the manager's next query response; null once the session is cancelled. */
    Map<String, String> awaitReply() {
        while (!cancelled) {
            try {
                Map<String, String> reply = replies.poll(100, TimeUnit.MILLISECONDS);
                if (reply != null) {
                    return reply;
                }
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    long elapsedUsec() {
        return (System.nanoTime() - startNanos) / 1000;
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    static boolean isRemote(String location) {
        return location.matches("[^/\\\\@]*@[^:/\\\\]+:.*");
    }

    static String remoteOf(List<String> locations) {
        for (String l : locations) {
            if (isRemote(l)) {
                return l;
            }
        }
        return "@localhost:";
    }

    static String hostOf(String remote) {
        String h = remote.substring(remote.indexOf('@') + 1);
        return h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
    }

    static String pathOf(String location) {
        return isRemote(location) ? location.substring(location.indexOf(':', location.indexOf('@')) + 1) : location;
    }

    static boolean isThisMachine(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    static void sleepNanos(long nanos) {
        try {
            TimeUnit.NANOSECONDS.sleep(nanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
