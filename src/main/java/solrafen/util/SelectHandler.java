package solrafen.util;

import java.nio.channels.SocketChannel;

/**
 * 
 * @see #selectRead
 *
 */
public interface SelectHandler
{
    /**
     * Called when data is available to be read from the channel.
     * @param sChannel
     */
    public void selectRead(SocketChannel sChannel);

    /**
     * Once the remote connection has been accepted, this method is called.
     * @param channel
     * @return If null is returned, the accepted channel is not registered for reading, otherwise selectRead method will be called when data is available to be read.
     */
    public SelectHandler selectAccepted(SocketChannel channel);
}
