// Stand-in for the Flutter engine's binary messenger: no registry serves Flutter's engine. It
// carries method calls between the platform side and the Dart side inside this process. Like the
// engine, it takes calls and replies on the main thread only, and throws on any other thread.
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Hands the call to the handler set on the channel; with none, the answer is not implemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result) {
        onMainThread();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, new MethodChannel.Result() {
                public void success(Object value) {
                    onMainThread();
                    result.success(value);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    onMainThread();
                    result.error(errorCode, errorMessage, errorDetails);
                }

                public void notImplemented() {
                    onMainThread();
                    result.notImplemented();
                }
            });
        }
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("channel used on thread " + Thread.currentThread().getName() + ", not the main thread");
        }
    }
}
