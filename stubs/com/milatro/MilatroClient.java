package com.milatro;

import android.content.Context;

import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.RequestIdCounter;
import message.ServerMessage;
import milatro.connection.ChatRequestCallback;
import socket.KeepAliveThread;
import socket.SendQueue;
import socket.SocketConnection;

/**
 * Stand-in for the calling SDK's client, which no registry serves: the fields and members that
 * milatro.connection uses, under the SDK's names.
 */
public class MilatroClient {
    public MilatroConnectionListener a;
    public SocketConnection e;
    public SendQueue f_3;
    public KeepAliveThread g;
    /** Logged in. */
    public boolean h;
    /** Connected. */
    public volatile boolean i;
    /** Connected before: later logins are reconnections. */
    public boolean s;
    public Context j;
    /** The address that stored call stats are sent to. */
    public String k;
    /** The access token that the stats are sent with. */
    public String m;
    /** Runs the handlers of server replies, one at a time. */
    public final ExecutorService l = Executors.newSingleThreadExecutor();
    public String n;
    public int o;
    /** Reconnect counters. */
    public int q;
    public int r;
    /** Callbacks waiting for the reply to their request, by request id. */
    public final Map<Integer, ChatRequestCallback> requestCallbacks = new ConcurrentHashMap<>();

    public MilatroClient(Context context, SocketAddress server, MilatroConnectionListener listener) {
        j = context;
        a = listener;
        e = new SocketConnection(new SocketConnection.ReconnectState(), server.getIp(), server.getPort(),
                connection -> i = true, server.getSslAcceptedIP());
        f_3 = new SendQueue(e);
        g = new KeepAliveThread(e);
    }

    public void getChatRequests(ChatRequestCallback callback) {
        int id;
        synchronized (RequestIdCounter.lock) {
            id = ++RequestIdCounter.requestId;
        }
        requestCallbacks.put(id, callback);
        f_3.queue.add(new ServerMessage("get_chat_requests", Map.of("requestId", id)));
    }
}
