/*
 * Drives the IM method channel through DartSide against the in-process RtmClient service, covering
 * login state, online queries, subscriptions, messages both ways and error replies. Every test
 * starts a fresh MainActivity and a new app id. A second logged-in user, made with
 * DartSide.otherUser, plays the peer.
 */
package com.jalvovik.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ImChannelTest {
    private static final String IM = "jalvovik/im_native";
    /**
     * Static so ids never repeat within a run: RtmClient keeps logged-in users in one process-wide
     * map per app id, so users from earlier tests stay out of a new app id.
     */
    private static int next;
    private DartSide dart;
    private String appId;

    @Before
    public void start() {
        dart = new DartSide();
        appId = "app" + next++;
    }

    private Object call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        return dart.call(IM, method, arguments);
    }

    private void loggedIn(String peerId) {
        // createRtmInstance answers with a map holding the app id, and a successful login answers
        // with the string "0".
        assertEquals(Collections.singletonMap("app_id", appId), call("createRtmInstance", "app_id", appId));
        assertEquals("0", call("login", "app_id", appId, "peer_id", peerId, "rtm_login_token", ""));
    }

    /** A second user of the same app id; what it receives goes into received. */
    private RtmClient otherUser(String userId, List<Object> received) {
        return DartSide.otherUser(appId, userId, (message, peerId) -> received.add(peerId + ": " + message.getText()));
    }

    @Test
    public void loginAndLogoutChangeTheConnectionState() throws Exception {
        loggedIn("alice");
        MethodCall event = dart.await("onConnectionStateChanged");
        assertEquals(appId, event.argument("app_id"));
        assertEquals(RtmClient.CONNECTION_STATE_CONNECTED, (int) event.argument("state"));
        assertEquals("0", call("logout", "app_id", appId));
        // A second logout fails with channel code 5 and a message made of
        // RtmClient.ERR_NOT_LOGGED_IN (3) and its description: "error 5 3 not logged in".
        assertEquals("error 5 " + RtmClient.ERR_NOT_LOGGED_IN + " not logged in", call("logout", "app_id", appId));
        // await gives the latest such event, here the disconnect after logout.
        assertEquals(RtmClient.CONNECTION_STATE_DISCONNECTED, (int) dart.await("onConnectionStateChanged").argument("state"));
    }

    @Test
    public void queriesWhoIsOnline() {
        loggedIn("alice");
        otherUser("bob", new ArrayList<>());
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("bob", true);
        expected.put("carol", false);
        // bob appears twice in the request but once in the answer, one entry per distinct id.
        assertEquals(expected, call("queryPeersOnlineStatus", "app_id", appId, "peer_ids", Arrays.asList("bob", "carol", "bob")));
    }

    @Test
    public void subscriptionsReportStatusChangesAndAreListed() throws Exception {
        loggedIn("alice");
        assertEquals("0", call("subscribePeersOnlineStatus", "app_id", appId, "peer_ids", Arrays.asList("bob")));
        // Subscribing reports bob's status at once, offline because he has not logged in yet.
        assertEquals(Collections.singletonMap("bob", RtmClient.PEER_ONLINE_STATE_OFFLINE),
                dart.await("onPeersOnlineStatusChanged").argument("onlineStatusMap"));
        otherUser("bob", new ArrayList<>());
        assertEquals(new HashSet<>(Arrays.asList("bob")), call("queryPeersBySubscriptionOption", "app_id", appId));
        // bob's login then tells subscribers he is online; await returns that later event.
        assertEquals(Collections.singletonMap("bob", RtmClient.PEER_ONLINE_STATE_ONLINE),
                dart.await("onPeersOnlineStatusChanged").argument("onlineStatusMap"));
    }

    @Test
    public void messagesGoOutAndComeIn() throws Exception {
        loggedIn("alice");
        List<Object> bobReceived = new ArrayList<>();
        RtmClient bob = otherUser("bob", bobReceived);
        assertEquals("0", call("sendMessage", "app_id", appId, "peer_id", "bob", "message_content", "hi bob"));
        // RtmClient delivers to bob before calling back success on the same thread, so his message
        // is there once "0" comes back.
        assertEquals(Arrays.asList("alice: hi bob"), bobReceived);

        RtmMessage message = bob.createMessage();
        message.setText("hi alice");
        bob.sendMessageToPeer("alice", message, new SendMessageOptions(), DartSide.MUST_SUCCEED);
        MethodCall event = dart.await("onMessageReceived");
        assertEquals(appId, event.argument("app_id"));
        assertEquals("bob", event.argument("peerId"));
        Map<String, Object> rtmMessage = event.argument("rtmMessage");
        assertEquals("hi alice", rtmMessage.get("text"));
        assertEquals(false, rtmMessage.get("isOfflineMessage"));
        // sendMessageToPeer stamps the receive time from the system clock.
        assertTrue((long) rtmMessage.get("serverReceivedTimeTs") > 0);
    }

    @Test
    public void badCommandsAnswerTheirCodes() {
        // The app id is checked before the client lookup: code 2 for a missing argument, code 3
        // for an app id with no client.
        assertEquals("error 2 miss app_id", call("login", "peer_id", "alice"));
        assertEquals("error 3 miss rtmClient", call("login", "app_id", appId, "peer_id", "alice"));
        call("createRtmInstance", "app_id", appId);
        assertEquals("error 2 miss peer_id", call("login", "app_id", appId));
        // With a client but no login, the query fails with channel code 6 and RtmClient's code 3.
        assertEquals("error 6 " + RtmClient.ERR_NOT_LOGGED_IN + " not logged in",
                call("queryPeersOnlineStatus", "app_id", appId, "peer_ids", Arrays.asList("bob")));
        assertEquals("0", call("login", "app_id", appId, "peer_id", "alice"));
        assertEquals("error 2 miss peer_ids", call("queryPeersOnlineStatus", "app_id", appId));
        // An empty list of peer ids is answered like a missing one.
        assertEquals("error 2 miss peer_ids", call("subscribePeersOnlineStatus", "app_id", appId, "peer_ids", Arrays.asList()));
        assertEquals("error 2 miss message_content", call("sendMessage", "app_id", appId, "peer_id", "bob"));
        // bob never logged in under this app id, so sending fails with channel code 9 and
        // RtmClient.ERR_PEER_OFFLINE, 4.
        assertEquals("error 9 " + RtmClient.ERR_PEER_OFFLINE + " peer bob is offline",
                call("sendMessage", "app_id", appId, "peer_id", "bob", "message_content", "hi"));
    }
}
