package core;

import com.milatro.MilatroClient;

import java.util.Map;

import message.ServerMessage;

/**
 * Stand-in for the calling SDK's push token requests: each is put on the client's send queue.
 */
public class PushRegistrar {
    public static void registerPushToken(MilatroClient client, String token, String packageName, int requestId) {
        client.f_3.queue.add(new ServerMessage("register_push_token",
                Map.of("requestId", requestId, "token", token, "packageName", packageName)));
    }

    public static void unregisterPushToken(MilatroClient client, String token, String packageName, String userId,
                                           int projectId, int requestId) {
        client.f_3.queue.add(new ServerMessage("unregister_push_token", Map.of("requestId", requestId,
                "token", token, "packageName", packageName, "userId", userId, "projectId", projectId)));
    }
}
