// Stand-in for the RTM SDK's client and its service: no registry serves that SDK, and its service
// can't be reached from here. One in-process service is shared by every client of the process,
// so two clients of one app id reach each other. Like the SDK, it does each call's work and
// calls back on its own thread, never the caller's. Status and error numbers are its own.
package io.agora.rtm;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtmClient {
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_CHANGE_REASON_LOGIN = 1;
    public static final int CONNECTION_CHANGE_REASON_LOGOUT = 2;
    public static final int PEER_ONLINE_STATE_ONLINE = 0;
    public static final int PEER_ONLINE_STATE_OFFLINE = 2;
    public static final int ERR_INVALID_ARGUMENT = 1;
    public static final int ERR_ALREADY_LOGGED_IN = 2;
    public static final int ERR_NOT_LOGGED_IN = 3;
    public static final int ERR_PEER_OFFLINE = 4;

    /** The service: the logged-in clients of each app id, by user id. */
    private static final Map<String, Map<String, RtmClient>> ONLINE = new HashMap<>();
    /** The service's one thread: every call's work and every callback and event runs on it. */
    private static final ExecutorService SDK_THREAD = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "rtm-sdk");
        thread.setDaemon(true);
        return thread;
    });

    private final String appId;
    private final RtmClientListener listener;
    private final Set<String> subscribed = new HashSet<>();
    private String userId;

    private RtmClient(String appId, RtmClientListener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    /**
     * The context is ignored here; only the app id and listener are kept.
     */
    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("empty app id");
        }
        return new RtmClient(appId, listener);
    }

    private Map<String, RtmClient> online() {
        return ONLINE.computeIfAbsent(appId, id -> new HashMap<>());
    }

    private boolean loggedIn(ResultCallback<?> callback) {
        if (userId == null) {
            callback.onFailure(new ErrorInfo(ERR_NOT_LOGGED_IN, "not logged in"));
        }
        return userId != null;
    }

    private void tellSubscribers(String peerId, int state) {
        for (RtmClient client : online().values()) {
            if (client.subscribed.contains(peerId)) {
                client.listener.onPeersOnlineStatusChanged(Collections.singletonMap(peerId, state));
            }
        }
    }

    /**
     * The token is ignored here; the real SDK checks it when the project has an app certificate
     * enabled, so a null token can fail there.
     */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            if (userId == null || userId.isEmpty()) {
                callback.onFailure(new ErrorInfo(ERR_INVALID_ARGUMENT, "empty user id"));
                return;
            }
            if (this.userId != null) {
                callback.onFailure(new ErrorInfo(ERR_ALREADY_LOGGED_IN, "already logged in"));
                return;
            }
            this.userId = userId;
            online().put(userId, this);
            callback.onSuccess(null);
            listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN);
            tellSubscribers(userId, PEER_ONLINE_STATE_ONLINE);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            if (!loggedIn(callback)) {
                return;
            }
            String oldUserId = userId;
            online().remove(oldUserId, this);
            userId = null;
            callback.onSuccess(null);
            listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT);
            tellSubscribers(oldUserId, PEER_ONLINE_STATE_OFFLINE);
        });
    }

    public void queryPeersOnlineStatus(Set<String> peerIds, ResultCallback<Map<String, Boolean>> callback) {
        SDK_THREAD.execute(() -> {
            if (!loggedIn(callback)) {
                return;
            }
            Map<String, Boolean> status = new HashMap<>();
            for (String peerId : peerIds) {
                status.put(peerId, online().containsKey(peerId));
            }
            callback.onSuccess(status);
        });
    }

    public void subscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            if (!loggedIn(callback)) {
                return;
            }
            subscribed.addAll(peerIds);
            callback.onSuccess(null);
            Map<String, Integer> status = new HashMap<>();
            for (String peerId : peerIds) {
                status.put(peerId, online().containsKey(peerId) ? PEER_ONLINE_STATE_ONLINE : PEER_ONLINE_STATE_OFFLINE);
            }
            listener.onPeersOnlineStatusChanged(status);
        });
    }

    /**
     * The option is ignored here and every subscribed id is returned; the SDK uses it to pick the
     * subscription type.
     */
    public void queryPeersBySubscriptionOption(int option, ResultCallback<Set<String>> callback) {
        SDK_THREAD.execute(() -> {
            if (loggedIn(callback)) {
                callback.onSuccess(new HashSet<>(subscribed));
            }
        });
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    /**
     * The options are ignored here; in the SDK they can turn on offline messaging for a peer who
     * is not logged in.
     */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                  ResultCallback<Void> callback) {
        SDK_THREAD.execute(() -> {
            if (!loggedIn(callback)) {
                return;
            }
            RtmClient peer = online().get(peerId);
            if (peer == null) {
                callback.onFailure(new ErrorInfo(ERR_PEER_OFFLINE, "peer " + peerId + " is offline"));
                return;
            }
            RtmMessage received = new RtmMessage();
            received.setText(message.getText());
            received.serverReceivedTs = System.currentTimeMillis();
            peer.listener.onMessageReceived(received, userId);
            callback.onSuccess(null);
        });
    }

    /** Ends the client: it leaves the service, and nothing reaches its listener any more. */
    public void release() {
        SDK_THREAD.execute(() -> {
            if (userId != null) {
                online().remove(userId, this);
                tellSubscribers(userId, PEER_ONLINE_STATE_OFFLINE);
                userId = null;
            }
        });
    }
}
