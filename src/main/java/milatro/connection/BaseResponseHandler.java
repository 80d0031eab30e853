/*
 * Declares one abstract callback that takes the client and the server's message, with no state or
 * default.
 */
package milatro.connection;

import com.milatro.MilatroClient;

import message.ServerMessage;

/**
 * The type of the handlers of the server's replies; AuthResponseHandler handles the login reply.
 */
public abstract class BaseResponseHandler {
    public abstract void onAuthResponse(MilatroClient client, ServerMessage serverMessage);
}
