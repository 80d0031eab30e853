package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

/**
 * Stand-in for the calling SDK's connection listener, which the app implements.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);
}
