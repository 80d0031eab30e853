package core;

import com.milatro.common.SocketAddress;

/**
 * Stand-in for the calling SDK's socket settings: the server that the client connects to.
 */
public class SocketConfig {
    public static SocketAddress socketAddress;
}
