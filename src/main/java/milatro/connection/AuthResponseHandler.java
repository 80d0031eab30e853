/*
 * Processes the server's reply to authentication, keyed by the integer "r" in the reply data. On
 * code 0 it does several things. It stores the user and project ids and any ICE servers, saves the
 * user locally and moves pending messages into the send queue. It then replays stored push-token
 * register and unregister requests, notifies the listener, starts keep-alive, fetches chat
 * requests for agents and uploads stored stats in chunks. On code 15 it builds a new socket
 * connection to the host and port given by the server and points the send queue and keep-alive at
 * it. Any other code tears the connection down and reports an error mapped from the code.
 */
package milatro.connection;

import android.content.Context;
import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.common.e_2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ice.IceServer;
import core.LocalStorage;
import core.PushRegistrar;
import core.RequestIdCounter;
import core.SocketConfig;
import storage.UserStore;
import socket.KeepAliveThread;
import socket.SendQueue;
import socket.SocketConnection;
import message.ServerMessage;

public class AuthResponseHandler extends BaseResponseHandler {

    @Override
    public void onAuthResponse(MilatroClient client, ServerMessage serverMessage) {
        // All work runs in a Runnable passed to client.l.execute, so this method returns before
        // the reply is handled. A JSONException anywhere stops the remaining steps and is only
        // printed.
        client.l.execute(new Runnable() {

            @Override
            public void run() {
                MilatroConnectionListener listener = client.a;
                try {

                    JSONObject dataJSON = serverMessage.data;
                    int code;
                    // With no data, code becomes -1. That falls into the error branch and is
                    // reported through the default case as "Authentication failed.".
                    if (dataJSON != null) {
                        code = dataJSON.getInt("r");
                    } else {
                        code = -1;
                    }

                    if (code == 0) {
                        // success
                        client.h = true;
                        String userId;
                        String displayName;
                        int projectId;
                        int connectionId;
                        boolean chatAgent;

                        // dataJSON is non-null in this branch, since code 0 can only come from it.
                        // userId and connectionId use getString and getInt, so a missing one
                        // throws and ends handling. displayName, projectId and chatAgent default
                        // to "", 0 and false.
                        userId = dataJSON != null ? dataJSON.getString("userId") : null;

                        displayName = dataJSON != null ? dataJSON.optString("displayName") : "";

                        projectId = dataJSON != null ? dataJSON.optInt("projectId", 0) : 0;

                        connectionId = dataJSON != null ? dataJSON.getInt("connectionId") : -1;

                        chatAgent = dataJSON != null && dataJSON.optBoolean("chatAgent");

                        JSONArray iceServers;
                        iceServers = dataJSON != null ? dataJSON.optJSONArray("ice_servers") : null;

                        // The ICE list is replaced only when "ice_servers" is present. Each entry
                        // needs urls, username and credential, or the whole handling stops.
                        // MilatroVideo.a is static, so the list is shared across the process.
                        if (iceServers != null) {
                            LinkedList<IceServer> iceServerList = new LinkedList<>();
                            for (int i = 0; i < iceServers.length(); i++) {
                                JSONObject iceServer = iceServers.getJSONObject(i);
                                iceServerList.add(new IceServer(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential")));
                            }

                            MilatroVideo.a = iceServerList;
                        }

                        client.n = userId;
                        client.o = projectId;

                        // A user is created when unknown and updated otherwise. An empty
                        // displayName never overwrites a stored name.
                        UserStore userStore = UserStore.getInstance(client.j);
                        User user = userStore.getUser(userId);
                        if (user == null) {
                            user = new User(userId);
                            if (!TextUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            userStore.insertUser(user);
                        } else {
                            if (!TextUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }

                            userStore.updateUser(user);
                        }

                        // Move pending messages to the send queue
                        SendQueue sendQueue = client.f_3;
                        // Drains pendingQueue into queue in order, checking isEmpty before each
                        // take. An interrupt is printed and the loop goes on.
                        if (sendQueue != null) {
                            while (!sendQueue.pendingQueue.isEmpty()) {
                                try {
                                    ServerMessage holder = sendQueue.pendingQueue.take();
                                    sendQueue.queue.put(holder);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Context context = client.j;
                        String packageName = context.getPackageName();

                        // Register push token
                        String registerTokenKey = "push_register_" + packageName;
                        String registerPushTokenJSON = LocalStorage.getInstance(context).getValue(registerTokenKey);
                        if (registerPushTokenJSON != null) {
                            try {
                                JSONObject registerPushToken = new JSONObject(registerPushTokenJSON);
                                String sta = registerPushToken.getString("status");
                                if (sta == null || !sta.equals("registered")) {
                                    String token = registerPushToken.getString("token");
                                    int id;
                                    // Pre-incrementing the shared counter under
                                    // RequestIdCounter.lock gives each request a distinct id, even
                                    // when other threads take ids at the same time.
                                    synchronized (RequestIdCounter.lock) {
                                        id = ++RequestIdCounter.requestId;
                                    }
                                    PushRegistrar.registerPushToken(client, token, packageName, id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Unregister push token
                        String unregisterTokenListJSON = LocalStorage.getInstance(context).getValue("push_unregister");
                        // "push_unregister" holds an array of objects with token, user_id and
                        // project_id. Each one gets its own request id. A malformed entry stops
                        // the loop, and later entries are not sent.
                        if (unregisterTokenListJSON != null) {
                            try {
                                JSONArray unregisterPushTokenList = new JSONArray(unregisterTokenListJSON);
                                for (int i = 0; i < unregisterPushTokenList.length(); i++) {
                                    JSONObject unregisterPushToken = unregisterPushTokenList.getJSONObject(i);
                                    String token = unregisterPushToken.getString("token");
                                    String uId = unregisterPushToken.getString("user_id");
                                    int pjId = unregisterPushToken.getInt("project_id");

                                    int id;
                                    synchronized (RequestIdCounter.lock) {
                                        id = ++RequestIdCounter.requestId;
                                    }
                                    PushRegistrar.unregisterPushToken(client, token, packageName, uId, pjId, id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // client.s marks that a first successful authentication has happened. The
                        // first time, the listener gets false and the keep-alive thread is started
                        // if not running. Later successes pass true and leave keep-alive alone.
                        if (!client.s) {
                            client.s = true;
                            if (listener != null) {
                                listener.onConnectionConnected(client, false);
                            }

                            KeepAliveThread keepAliveThread = client.g;
                            if (!keepAliveThread.running) {
                                keepAliveThread.start();
                            }

                            // Chat requests are fetched after every successful authentication when
                            // the server flags the user as a chat agent.
                            if (chatAgent) {
                                client.getChatRequests(new ChatRequestCallback(AuthResponseHandler.this,client));
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnectionConnected(client, true);
                            }

                            if (chatAgent) {
                                client.getChatRequests(new ChatRequestCallback(AuthResponseHandler.this,client));
                            }
                        }

                        // "stats" is an array of objects, each read by its first key as a room id
                        // mapping to a history array. Histories of up to 60 entries go to e_2.a in
                        // one call; longer ones are sent in chunks.
                        String statsMSG = LocalStorage.getInstance(context).getValue("stats");
                        if (statsMSG != null && statsMSG.length() > 0) {
                            JSONArray statsMSGJSONArray = new JSONArray(statsMSG);
                            if (statsMSGJSONArray.length() > 0) {
                                for (int m = 0; m < statsMSGJSONArray.length(); m++) {
                                    JSONObject roomData = statsMSGJSONArray.getJSONObject(m);
                                    String roomId = roomData.keys().next();
                                    JSONArray userStatsHistory = roomData.getJSONArray(roomId);
                                    if (userStatsHistory != null && userStatsHistory.length() > 0) {
                                        int length = userStatsHistory.length();
                                        if (length <= 60) {
                                            e_2.a(context, client.k, roomId, client.m, userStatsHistory);
                                        } else {
                                            JSONArray data = new JSONArray();
                                            for (int l = 0; l < userStatsHistory.length(); l++) {
                                                data.put(userStatsHistory.getJSONObject(l));
                                                // Because && binds tighter than ||, a chunk is
                                                // flushed at every nonzero multiple of 60 and at the
                                                // last index. For 150 entries this sends indexes
                                                // 0–60 (61 entries) at l=60, 61–120 (60) at l=120,
                                                // and 121–149 (29) at l=149.
                                                if (l > 0 && l % 60 == 0 || l == userStatsHistory.length() - 1) {
                                                    e_2.a(context, client.k, roomId, client.m, data);
                                                    data = new JSONArray();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (code == 15) {
                        // Server asked to switch to another server
                        // change_to_server must be a URI that names a host and a port.
                        // URI.getPort() gives -1 when no port is written.
                        String changeToServer = dataJSON != null ? dataJSON.getString("change_to_server") : null;

                        // change_to_server is required here; if it is missing, getString throws
                        // and ends handling. A malformed URI is printed and leaves the client
                        // unchanged.
                        try {
                            URI uri = new URI(changeToServer);
                            // The URI host is used as both the address and the SSL accepted IP.
                            // client.r and client.q are reset before the new connection is built.
                            SocketConfig.socketAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                            client.r = -1;
                            client.q = 0;
                            String ipv4 = "";
                            String ipv6 = "";
                            // Resolves every address of the host. When several of one family come
                            // back, the last IPv4 and the last IPv6 win. A lookup failure leaves
                            // both empty.
                            String domain = SocketConfig.socketAddress.getIp();
                            try {
                                InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                                if (inetAddresses != null) {
                                    for (InetAddress inetAdress : inetAddresses) {
                                        if (inetAdress != null) {
                                            if (inetAdress instanceof Inet4Address) {
                                                ipv4 = inetAdress.getHostAddress();
                                            } else if (inetAdress instanceof Inet6Address) {
                                                ipv6 = inetAdress.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            boolean hasIpv4 = false;
                            try {
                                for (Enumeration<NetworkInterface> en = NetworkInterface
                                        .getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                                    NetworkInterface netInterface = en.nextElement();
                                    for (Enumeration<InetAddress> enumIpAddr = netInterface
                                            .getInetAddresses(); enumIpAddr != null && enumIpAddr
                                            .hasMoreElements(); ) {
                                        InetAddress inetAddress = enumIpAddr
                                                .nextElement();
                                        String address = inetAddress.getHostAddress();
                                        if (address != null && !inetAddress.isLoopbackAddress() && address.length() < 17) {
                                            hasIpv4 = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (hasIpv4) {
                                if (ipv4.length() > 0) {
                                    ipv6 = ipv4;
                                } else {
                                    ipv6 = domain;
                                }

                            } else {
                                if (ipv6.length() > 0) {
                                    // Do noting
                                } else {
                                    ipv6 = domain;
                                }
                            }

                            // The new connection reuses the old one's reconnectState and listener.
                            // The port is -1 when the URI gives none.
                            SocketConnection mSocketConnection = new SocketConnection(client.e.reconnectState, ipv6, SocketConfig.socketAddress.getPort(), client.e.listener, SocketConfig.socketAddress.getSslAcceptedIP());
                            client.e = mSocketConnection;

                            // The send queue and keep-alive are switched to the new connection
                            // before it starts, so neither keeps writing to the old one.
                            SendQueue sendQueue = client.f_3;
                            if (sendQueue != null) {
                                sendQueue.socketConnection = mSocketConnection;
                            }

                            KeepAliveThread keepAliveThread = client.g;
                            if (keepAliveThread != null) {
                                keepAliveThread.socketConnection = mSocketConnection;
                            }

                            try {
                                // A failed start is only printed, and the new connection stays
                                // installed on the client.
                                mSocketConnection.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Reconnect is disabled before disconnecting. Both steps are skipped when
                        // there is no connection object.
                        if (client.e != null) {
                            if (client.e.reconnectState != null) {
                                client.e.reconnectState.enabled = false;
                            }

                            client.e.disconnect();
                        }

                        client.i = false;

                        if (listener != null) {
                            // Nothing is reported without a listener. Codes with no case, such as
                            // 9, 13 and -1, get the generic message. Code 6 also asks the listener
                            // for a new token after reporting the error.
                            switch (code) {
                                case 1:
                                    listener.onConnectionError(client, new MilatroError(code, "Access token is missing."));
                                    break;
                                case 2:
                                    listener.onConnectionError(client, new MilatroError(code, "Access token can not be decoded."));
                                    break;
                                case 3:
                                    listener.onConnectionError(client, new MilatroError(code, "Access token format is invalid."));
                                    break;
                                case 4:
                                    listener.onConnectionError(client, new MilatroError(code, "HS256 must be used to generate the access token."));
                                    break;
                                case 5:
                                    listener.onConnectionError(client, new MilatroError(code, "API key is not found."));
                                    break;
                                case 6:
                                    listener.onConnectionError(client, new MilatroError(code, "Access token is expired or invalid."));
                                    listener.onRequestNewToken(client);
                                    break;
                                case 7:
                                    listener.onConnectionError(client, new MilatroError(code, "Access token payload is incorrect."));
                                    break;
                                case 8:
                                    listener.onConnectionError(client, new MilatroError(code, "Project is not found."));
                                    break;
                                case 10:
                                    listener.onConnectionError(client, new MilatroError(code, "Invalid signature."));
                                    break;
                                case 11:
                                    listener.onConnectionError(client, new MilatroError(code, "Account expired."));
                                    break;
                                case 12:
                                    listener.onConnectionError(client, new MilatroError(code, "Account deactivated."));
                                    break;
                                default:
                                    listener.onConnectionError(client, new MilatroError(code, "Authentication failed."));
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
