/*
 * Keeps the handler and client it was built with, and stores the latest reply given to onResponse
 * over any earlier one.
 */
package milatro.connection;

import com.milatro.MilatroClient;

import message.ServerMessage;

/**
 * What client.getChatRequests is given: it receives the server's reply to the request.
 */
public class ChatRequestCallback {
    public final AuthResponseHandler handler;
    public final MilatroClient client;
    public ServerMessage reply;

    public ChatRequestCallback(AuthResponseHandler handler, MilatroClient client) {
        this.handler = handler;
        this.client = client;
    }

    public void onResponse(ServerMessage reply) {
        this.reply = reply;
    }
}
