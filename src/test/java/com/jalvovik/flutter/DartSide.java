package com.jalvovik.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvovik.flutter.channel.IMCmdManager;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests and the example: calls the native channels and keeps the events. */
public class DartSide {
    private static final Object NO_REPLY = new Object();
    public final List<MethodCall> events = new ArrayList<>();
    private final BinaryMessenger messenger;

    /** Starts MainActivity and listens on both event channels of its engine. */
    public DartSide() {
        Robolectric.buildActivity(MainActivity.class).setup();
        messenger = IMCmdManager.getInstance().flutterEngine.getDartExecutor().getBinaryMessenger();
        for (String name : new String[] {"jalvovik/im_flutter", "jalvovik/oss_flutter"}) {
            new MethodChannel(messenger, name).setMethodCallHandler((call, result) -> events.add(call));
        }
    }

    /** Runs the main looper until the reply has come: the value, "error CODE MESSAGE", or "notImplemented". */
    public Object call(String channel, String method, Object arguments) {
        Object[] reply = {NO_REPLY};
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorMessage;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        idleUntil(() -> reply[0] != NO_REPLY, "no reply to " + method);
        return reply[0];
    }

    /** Runs the main looper until an event of that name has come, and gives the last such. */
    public MethodCall await(String method) {
        idleUntil(() -> events.stream().anyMatch(event -> event.method.equals(method)), "no " + method + " event");
        for (int j = events.size() - 1; ; j--) {
            if (events.get(j).method.equals(method)) {
                return events.get(j);
            }
        }
    }

    /** Runs the main looper until done holds, failing after about ten seconds. */
    private static void idleUntil(BooleanSupplier done, String failure) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            LockSupport.parkNanos(20_000_000);
        }
        throw new AssertionError(failure);
    }

    /** Fails the caller when the RTM service answers with a failure. */
    public static final ResultCallback<Void> MUST_SUCCEED = new ResultCallback<Void>() {
        public void onSuccess(Void result) {}

        public void onFailure(ErrorInfo errorInfo) {
            throw new AssertionError(errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription());
        }
    };

    /** Another user of the app, outside the channels, logged in; onMessage gets (message, sender). */
    public static RtmClient otherUser(String appId, String userId, BiConsumer<RtmMessage, String> onMessage) {
        RtmClient client = RtmClient.createInstance(RuntimeEnvironment.getApplication(), appId, new RtmClientListener() {
            public void onConnectionStateChanged(int state, int reason) {}

            public void onMessageReceived(RtmMessage message, String peerId) {
                onMessage.accept(message, peerId);
            }

            public void onPeersOnlineStatusChanged(Map<String, Integer> statusMap) {}

            public void onTokenExpired() {}

            public void onTokenPrivilegeWillExpire() {}
        });
        client.login(null, userId, MUST_SUCCEED);
        return client;
    }
}
