package socket;

import java.io.IOException;

/**
 * Stand-in for the calling SDK's keep-alive: once started it pings through its connection at a
 * fixed interval.
 */
public class KeepAliveThread extends Thread {
    private static final long INTERVAL_MILLIS = 30000;
    public volatile boolean running;
    public volatile SocketConnection socketConnection;

    public KeepAliveThread(SocketConnection socketConnection) {
        this.socketConnection = socketConnection;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
                SocketConnection connection = socketConnection;
                if (connection.isConnected()) {
                    connection.send("ping");
                }
            } catch (InterruptedException | IOException e) {
                running = false;
            }
        }
    }
}
