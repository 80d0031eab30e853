package socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the calling SDK's socket connection: once started it connects a socket to
 * host:port and tells its listener; disconnect() closes it.
 */
public class SocketConnection extends Thread {
    public static class ReconnectState {
        public volatile boolean enabled = true;
    }

    public interface Listener {
        void onConnected(SocketConnection connection);
    }

    public final ReconnectState reconnectState;
    public final Listener listener;
    public final String host;
    public final int port;
    public final String sslAcceptedIP;
    private volatile Socket socket;

    public SocketConnection(ReconnectState reconnectState, String host, int port, Listener listener,
                            String sslAcceptedIP) {
        this.reconnectState = reconnectState;
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.sslAcceptedIP = sslAcceptedIP;
        setDaemon(true);
    }

    @Override
    public void run() {
        Socket connecting = new Socket();
        try {
            connecting.connect(new InetSocketAddress(host, port), 10000);
            socket = connecting;
            if (listener != null) {
                listener.onConnected(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && !current.isClosed();
    }

    public void send(String text) throws IOException {
        socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public void disconnect() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
