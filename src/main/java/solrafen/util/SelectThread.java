/*
 * Runs one NIO selector loop on its own thread. startServer binds a non-blocking listening channel
 * and maps its key to a handler. The loop accepts connections and asks that handler, through
 * selectAccepted, for a read handler, then sends readable keys to selectRead. Two concurrent maps
 * hold the shared state, key to handler and port to listening key, and both are pruned of invalid
 * keys after each select. Once terminate is called, the loop exits and closes every mapped channel
 * and the selector.
 */
package solrafen.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages thread for handling network requests within the Solrafen java libraries.
 */
public class SelectThread extends Thread
{
    /**
     * Read at each startServer call, so changing it affects only servers started afterwards.
     */
    public static int ACCEPT_TIMOUT_MS = 5000;
    Selector selector = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectThread.class);
    /**
     * Holds both listening keys, whose handler gets selectAccepted, and accepted-connection keys,
     * whose handler gets selectRead. Both maps are concurrent, since callers start servers and
     * list or unregister channels while the select thread runs.
     */
    ConcurrentHashMap<SelectionKey, SelectHandler> keyToHandlerHash = new ConcurrentHashMap<SelectionKey, SelectHandler>();
    /**
     * Volatile, so the flag set by terminate on a caller's thread is seen by the loop.
     */
    volatile boolean terminate = false;
    /**
     * Maps the actual bound local port to its listening key, letting startServer return early for
     * a port already served.
     */
    ConcurrentHashMap<Integer, SelectionKey> portToKeyHash = new ConcurrentHashMap<Integer, SelectionKey>();

    public SelectThread() throws IOException
    {
        super("solrafen.util.SelectThread");

        selector = SelectorProvider.provider().openSelector();
    }

    /**
     * Closes both listening and accepted channels of the handler; closing cancels their keys, so
     * the loop prunes them on its next pass. A failed close is logged and the others still run.
     */
    public void closeChannels(SelectHandler selHandler)
    {
        for (SelectableChannel sChannel : getChannels(selHandler)) {
            try {
                sChannel.close();
            } catch (IOException ex) {
                LOGGER.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * find all the channels corresponding to a given select handler
     * @param selHandler the handler instance used to find the selection keys
     */
    public LinkedList<SelectableChannel> getChannels(SelectHandler selHandler)
    {
        LinkedList<SelectableChannel> channels = new LinkedList<>();
        
        for (SelectionKey key : keyToHandlerHash.keySet()) {
            // Compares handler identity, so one handler serving several channels gets all of them
            // back.
            if (selHandler == keyToHandlerHash.get(key)) {
                channels.add(key.channel());
            }
        }
        
        return channels;
    }

    /* This code handles the case when the server accept method is called.
     * A new socket is created to handle the client connection
     */
    private void opAccept(SelectionKey key)
    {
        ServerSocketChannel servChannel = (ServerSocketChannel) key.channel();
        SocketChannel sChannel = null;

        try {
            sChannel = servChannel.accept();
            sChannel.configureBlocking(false);
            // The listening key's handler decides whether the new connection is read by the loop;
            // if it returns null, the channel stays open but unregistered and is left to that
            // handler.
            SelectHandler selHandler = keyToHandlerHash.get(key).selectAccepted(sChannel);

            if (selHandler != null) {
                // Mapping the new key lets readable events on it reach the returned handler.
                SelectionKey sKey = sChannel.register(selector, SelectionKey.OP_READ);
                keyToHandlerHash.put(sKey, selHandler);
            }
        } catch (IOException ex) {
            LOGGER.error("Error accepting connection: " + ex.getLocalizedMessage(), ex);
            // Closes the accepted socket on failure so the connection doesn't stay open without a
            // key.
            try {
                if (sChannel != null)
                    sChannel.close();
            } catch (IOException cex) {
                LOGGER.warn(ex.getLocalizedMessage(), cex);
            }
        }
    }

    @Override
    public void run()
    {
        LOGGER.info("Starting select thread.");

        while (!terminate) {
            try {
                // The 100 ms timeout makes the loop re-check terminate even when no events arrive.
                selector.select(100);
            } catch (IOException ex) {
                LOGGER.warn(ex.getLocalizedMessage());
                continue;
            }

            Set<SelectionKey> selKeys = selector.selectedKeys();
            Iterator<SelectionKey> it = selKeys.iterator();

            while (it.hasNext()) {
                SelectionKey key = it.next();

                // Keys canceled by unregisterChannel or by a closed channel are skipped.
                if (!key.isValid()) {
                    LOGGER.debug("Selection key was canceled");
                    continue;
                } else if (key.isAcceptable()) {
                    opAccept(key);
                } else if (key.isReadable()) {
                    SocketChannel sChannel = (SocketChannel) key.channel();
                    SelectHandler selHandler = keyToHandlerHash.get(key);
                    selHandler.selectRead(sChannel);
                } else {
                    LOGGER.error("Unexpected selection key operation.");
                }

                // The selector adds to the selected-key set but never clears it, so without this
                // removal a key would be dispatched again on later passes.
                it.remove();
            }

            // Pruning invalid keys keeps getChannels and closeChannels from returning canceled
            // channels; ConcurrentHashMap iterators allow removal while other threads update the
            // map.
            Iterator<SelectionKey> sit = keyToHandlerHash.keySet().iterator();
            while (sit.hasNext()) {
                if (!sit.next().isValid())
                    sit.remove();
            }

            // Dropping a dead listening key frees its port number, so a later startServer on that
            // port opens a new socket.
            Iterator<Integer> pit = portToKeyHash.keySet().iterator();
            while (pit.hasNext()) {
                Integer port = pit.next();
                if (!portToKeyHash.get(port).isValid())
                    pit.remove();
            }
        }

        LOGGER.debug("Cleaning up select thread");

        try {
            for (SelectionKey key : keyToHandlerHash.keySet()) {
                key.channel().close();
            }

            selector.close();
        } catch (IOException ex) {
            LOGGER.warn(ex.getLocalizedMessage(), ex);
        }

    }

    public int startServer(int port, SelectHandler selHandler) throws IOException
    {
        // Ports passed as 0 or -1 never match here, since the map holds bound ports, so each such
        // request opens a new socket.
        if (portToKeyHash.get(port) != null) {
            LOGGER.info("Already listening on port " + port);
            return port;
        }

        LOGGER.info("Initializing server socket on port " + port);

        ServerSocketChannel servChannel = null;
        ServerSocket servSocket = null;

        try {
            servChannel = ServerSocketChannel.open();
            servChannel.configureBlocking(false);
            servSocket = servChannel.socket();

            // bind(null) lets the system choose a free port, as startServer(handler) does by
            // passing -1.
            if (port <= 0)
                servSocket.bind(null);
            else
                servSocket.bind(new InetSocketAddress(port));

            servSocket.setSoTimeout(ACCEPT_TIMOUT_MS);

            SelectionKey sKey = servChannel.register(selector, SelectionKey.OP_ACCEPT);
            keyToHandlerHash.put(sKey, selHandler);
            // Keyed by the real bound port, so a later startServer(thatPort) finds it.
            portToKeyHash.put(servSocket.getLocalPort(), sKey);

            LOGGER.info("Server socket initialized: " + servSocket.toString());

            return servSocket.getLocalPort();
        } catch (IOException ex) {
            LOGGER.error("Error starting server socket on port " + port + ": " + ex.getLocalizedMessage(), ex);
            try {
                // Closing the server socket also closes its channel; the channel is closed
                // directly only when the socket was never obtained. The original exception is then
                // rethrown.
                if (servSocket != null)
                    servSocket.close();
                else if (servChannel != null)
                    servChannel.close();
            } catch (IOException cex) {
                LOGGER.warn(ex.getLocalizedMessage(), ex);
            }
            throw ex;
        }
    }

    /**
     * Start a server on a system selected port.
     * @see #startServer(int, SelectHandler)
     * @param selHandler handler used to for the accepted server connection.
     * @return The port the server was started on.
     * @throws IOException
     */
    public int startServer(SelectHandler selHandler) throws IOException
    {
        return startServer(-1, selHandler);
    }

    public void terminate()
    {
        LOGGER.info("Stopping select thread");
        // Only sets the flag; the loop itself closes channels within about one select timeout, so
        // callers can join the thread to wait for cleanup.
        terminate = true;
    }

    /**
     * Cancels the channel's keys without closing it, so the caller still owns the channel; the map
     * entries go on the loop's next pass.
     */
    public void unregisterChannel(SelectableChannel sChannel)
    {
        for (SelectionKey key : keyToHandlerHash.keySet()) {
            if (sChannel == key.channel()) {
                key.cancel();
            }
        }
    }
}
