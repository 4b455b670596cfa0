// Stand-in for Flutter's method channel under the short names IMCmdManager calls: a thin adapter
// over plugin.MethodChannel, so both managers share one channel implementation.
package h1;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class k_2 {
    private final MethodChannel channel;

    public k_2(BinaryMessenger messenger, String name) {
        channel = new MethodChannel(messenger, name);
    }

    /** Sets the handler: setMethodCallHandler. */
    public void e(c_2 handler) {
        channel.setMethodCallHandler((call, result) -> handler.onMethodCall(new j_2(call), new d_2(result)));
    }

    /** invokeMethod. */
    public void c(String method, Object arguments) {
        channel.invokeMethod(method, arguments);
    }

    public interface c_2 {
        void onMethodCall(j_2 call, d_2 result);
    }

    /** The result: a = success, b = error, c = not implemented. */
    public static class d_2 {
        private final MethodChannel.Result result;

        d_2(MethodChannel.Result result) {
            this.result = result;
        }

        public void a(Object value) {
            result.success(value);
        }

        public void b(String errorCode, String errorMessage, Object errorDetails) {
            result.error(errorCode, errorMessage, errorDetails);
        }

        public void c() {
            result.notImplemented();
        }
    }
}
