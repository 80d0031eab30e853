/*
 * Feeds AuthResponseHandler login replies for a MilatroClient and checks what follows. It looks at
 * the stored user, queued outgoing messages, listener calls, stats batches posted to a local HTTP
 * server, and a move to another server. The client and stats server come from Device's helpers in
 * client and are stopped in stopStatsServer. reply hands the handler one authen message and waits
 * on an empty task submitted to l before the checks run.
 */
package milatro.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;
import com.selnotec.bacsi24.patient.Device;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import core.LocalStorage;
import core.SocketConfig;
import message.ServerMessage;
import socket.SocketConnection;
import storage.UserStore;

@RunWith(RobolectricTestRunner.class)
public class AuthResponseHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Posted from the HTTP server's thread, hence the copy-on-write list.
     */
    private final List<String> statsBatches = new CopyOnWriteArrayList<>();
    private MilatroClient client;
    private HttpServer statsServer;

    @Before
    public void client() throws Exception {
        // Port 0, with the listener writing to heard; each test gets a fresh client.
        client = new MilatroClient(app, new SocketAddress("localhost", 0, "localhost"), Device.listener(heard));
        statsServer = Device.statsServer(statsBatches);
        client.k = Device.statsUrl(statsServer);
        client.m = "token";
    }

    @After
    public void stopStatsServer() {
        // Stops at once, without waiting for exchanges in progress.
        statsServer.stop(0);
    }

    private void reply(String json) throws Exception {
        // A null json gives a message with a null body, which errorCodesDisconnectAndReport uses.
        new AuthResponseHandler().onAuthResponse(client, new ServerMessage("authen", json == null ? null : new JSONObject(json)));
        client.l.submit(() -> { }).get();
    }

    private List<String> sent() {
        List<String> types = new ArrayList<>();
        // Message types in queue order, so tests can check the order in which things were sent.
        client.f_3.queue.forEach(message -> types.add(message.getType()));
        return types;
    }

    @Test
    public void successCompletesTheLogin() throws Exception {
        // Two messages held before login, which success must move to the queue in the same order.
        ServerMessage held1 = new ServerMessage("message", Map.of("n", 1));
        ServerMessage held2 = new ServerMessage("message", Map.of("n", 2));
        client.f_3.pendingQueue.add(held1);
        client.f_3.pendingQueue.add(held2);
        LocalStorage storage = LocalStorage.getInstance(app);
        // Seeded storage: a push token still marked new, a token waiting to be unregistered and
        // one stored stats entry for room1, each expected to be sent after login.
        storage.setValue("push_register_" + app.getPackageName(), "{\"token\":\"t1\",\"status\":\"new\"}");
        storage.setValue("push_unregister", "[{\"token\":\"t0\",\"user_id\":\"u0\",\"project_id\":2}]");
        storage.setValue("stats", "[{\"room1\":[{\"rtt\":5}]}]");

        // r 0 with a user, project, name and one ICE server is the success reply.
        reply("{\"r\":0,\"userId\":\"u1\",\"displayName\":\"Ann\",\"projectId\":3,\"connectionId\":9,"
                + "\"chatAgent\":true,\"ice_servers\":[{\"urls\":\"turn:a\",\"username\":\"n\",\"credential\":\"c\"}]}");

        assertTrue(client.h);
        assertEquals("u1", client.n);
        assertEquals(3, client.o);
        assertEquals("Ann", UserStore.getInstance(app).getUser("u1").getName());
        assertSame(held1, client.f_3.queue.poll());
        assertSame(held2, client.f_3.queue.poll());
        assertEquals(List.of("register_push_token", "unregister_push_token", "get_chat_requests"), sent());
        assertEquals(List.of("listener connected, reconnecting: false"), heard);
        assertTrue(client.g.running);
        assertEquals("turn:a", MilatroVideo.a.get(0).urls);
        assertEquals(List.of("room1 1"), statsBatches);

        heard.clear();
        // A second success on the same client reports a reconnect to the listener.
        reply("{\"r\":0,\"userId\":\"u1\",\"connectionId\":10}");
        assertEquals(List.of("listener connected, reconnecting: true"), heard);
    }

    @Test
    public void registeredTokenIsNotSentAgainAndEmptyNameKeepsStoredName() throws Exception {
        User stored = new User("u1");
        stored.setName("Ann");
        UserStore.getInstance(app).insertUser(stored);
        // A token already marked registered, and a reply whose displayName is empty.
        LocalStorage.getInstance(app).setValue("push_register_" + app.getPackageName(),
                "{\"token\":\"t1\",\"status\":\"registered\"}");

        reply("{\"r\":0,\"userId\":\"u1\",\"displayName\":\"\",\"connectionId\":9}");

        assertEquals("Ann", UserStore.getInstance(app).getUser("u1").getName());
        assertEquals(List.of(), sent());
    }

    @Test
    public void longStatsHistoryIsSentInBatches() throws Exception {
        JSONArray history = new JSONArray();
        // 130 entries in one room; the expected batches are 61, 60 and a last 9, which add up to
        // 130.
        for (int i = 0; i < 130; i++) {
            history.put(new JSONObject().put("i", i));
        }
        LocalStorage.getInstance(app).setValue("stats", new JSONArray().put(new JSONObject().put("r9", history)).toString());

        reply("{\"r\":0,\"userId\":\"u1\",\"connectionId\":9}");

        assertEquals(List.of("r9 61", "r9 60", "r9 9"), statsBatches);
    }

    @Test
    public void changeToServerConnectsToTheNewServer() throws Exception {
        SocketConnection old = client.e;
        // A loopback socket with backlog 1 plays the new server. accept blocks until the client
        // connects, so a client that never connects hangs the test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // r 15 names a wss URL on that port; only the TCP connection is checked, with no TLS
            // handshake.
            reply("{\"r\":15,\"change_to_server\":\"wss://localhost:" + server.getLocalPort() + "\"}");

            try (Socket accepted = server.accept()) {
                assertTrue(accepted.isConnected());
            }
            assertEquals(server.getLocalPort(), SocketConfig.socketAddress.getPort());
            // e must be a new object that keeps the old reconnectState and listener, and f_3 and g
            // must both hold it.
            assertNotSame(old, client.e);
            assertSame(old.reconnectState, client.e.reconnectState);
            assertSame(old.listener, client.e.listener);
            assertSame(client.e, client.f_3.socketConnection);
            assertSame(client.e, client.g.socketConnection);
        }
    }

    @Test
    public void errorCodesDisconnectAndReport() throws Exception {
        // r 6 must disable reconnecting, leave i false, and report the error before asking for a
        // new token.
        reply("{\"r\":6}");
        assertFalse(client.e.reconnectState.enabled);
        assertFalse(client.i);
        assertEquals(List.of("listener error 6 Access token is expired or invalid.", "listener asked for a new token"), heard);

        heard.clear();
        // A missing body counts as failure code -1 and leaves h false.
        reply(null);
        assertEquals(List.of("listener error -1 Authentication failed."), heard);
        assertFalse(client.h);
    }
}
