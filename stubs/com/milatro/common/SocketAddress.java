package com.milatro.common;

/**
 * Stand-in for the calling SDK's server address: host, port, and the address whose certificate
 * is accepted.
 */
public class SocketAddress {
    private final String ip;
    private final int port;
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
