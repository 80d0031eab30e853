package socket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import message.ServerMessage;

/**
 * Stand-in for the calling SDK's send queue: messages held until login, and those to send on the
 * connection.
 */
public class SendQueue {
    public final BlockingQueue<ServerMessage> pendingQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<ServerMessage> queue = new LinkedBlockingQueue<>();
    public volatile SocketConnection socketConnection;

    public SendQueue(SocketConnection socketConnection) {
        this.socketConnection = socketConnection;
    }
}
