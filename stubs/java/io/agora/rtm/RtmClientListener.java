// Stand-in for the RTM SDK's client listener: no registry serves that SDK.
package io.agora.rtm;

import java.util.Map;

public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onPeersOnlineStatusChanged(Map<String, Integer> statusMap);

    void onTokenExpired();

    void onTokenPrivilegeWillExpire();
}
