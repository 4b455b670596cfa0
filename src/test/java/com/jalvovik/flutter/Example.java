/*
 * Walks the README scenario end to end under Robolectric, printing each channel reply and every
 * Dart-side event as it arrives. alice logs in over the IM channel and a second in-process client,
 * bob, answers her message. Then an OSS client uploads a file to a local StorageServer, and the
 * stored bytes are printed.
 */
package com.jalvovik.flutter;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ossservice.StorageServer;
import io.flutter.plugin.common.MethodCall;

/** The README's start: starts MainActivity and plays the Dart side, printing each reply and event. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final DartSide dart = new DartSide();
    /**
     * Index of the first event not yet printed, so printEvents shows each event once across calls.
     */
    private int printed;

    /**
     * Pairs up alternate arguments: map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private void call(String channel, String method, Map<String, Object> arguments) {
        System.out.println(channel + " " + method + " -> " + dart.call(channel, method, arguments));
        printEvents();
    }

    private void printEvents() {
        for (; printed < dart.events.size(); printed++) {
            MethodCall event = dart.events.get(printed);
            System.out.println("  event " + event.method + " " + event.arguments);
        }
    }

    @Test
    public void run() throws Exception {
        String im = "jalvovik/im_native";
        call(im, "createRtmInstance", map("app_id", "demo"));
        call(im, "login", map("app_id", "demo", "peer_id", "alice", "rtm_login_token", ""));
        call(im, "subscribePeersOnlineStatus", map("app_id", "demo", "peer_ids", Arrays.asList("bob")));
        // bob, another user of the same app, comes online and writes back to what he receives.
        RtmClient[] bob = new RtmClient[1];
        // An array holds bob so that the reply handler can reach the client created in this same
        // statement.
        bob[0] = DartSide.otherUser("demo", "bob", (message, peerId) -> {
            RtmMessage answer = bob[0].createMessage();
            answer.setText("got " + message.getText());
            bob[0].sendMessageToPeer(peerId, answer, new SendMessageOptions(), DartSide.MUST_SUCCEED);
        });
        // carol never logs in, so she is reported offline.
        call(im, "queryPeersOnlineStatus", map("app_id", "demo", "peer_ids", Arrays.asList("bob", "carol")));
        call(im, "queryPeersBySubscriptionOption", map("app_id", "demo"));
        call(im, "sendMessage", map("app_id", "demo", "peer_id", "bob", "message_content", "hello"));
        call(im, "logout", map("app_id", "demo"));

        File data = Files.createTempDirectory("oss").toFile();
        // The photos folder is the bucket named in uploadFile; the upload is read back from
        // photos/docs below.
        new File(data, "photos").mkdir();
        StorageServer server = new StorageServer(data);
        File file = new File(data, "hello.txt");
        Files.write(file.toPath(), "hello oss".getBytes());
        String oss = "jalvovik/oss_native";
        call(oss, "allocClient", map("clientId", "c1", "accessKeyId", "key", "secretKeyId", "secret",
                "securityToken", "token", "expiration", "2030-01-01T00:00:00Z", "endpoint", server.endpoint()));
        call(oss, "uploadFile", map("clientId", "c1", "listenId", "l1", "bucketName", "photos",
                "remotePath", "docs/hello.txt", "localFilePath", file.getPath()));
        // uploadFile replies before the upload ends, so the result is awaited as an event.
        dart.await("onUploadFileResult");
        printEvents();
        System.out.println("stored: " + new String(Files.readAllBytes(new File(data, "photos/docs/hello.txt").toPath())));
        call(oss, "deallocClient", map("clientId", "c1"));
        server.stop();
    }
}
