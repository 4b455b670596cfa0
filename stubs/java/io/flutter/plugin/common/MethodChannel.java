// Stand-in for Flutter's MethodChannel: no registry serves Flutter's engine. Calls travel through
// the in-process BinaryMessenger, to the handler set on the same name on either side.
package io.flutter.plugin.common;

public class MethodChannel {
    private static final Result IGNORED = new Result() {
        public void success(Object result) {}
        public void error(String errorCode, String errorMessage, Object errorDetails) {}
        public void notImplemented() {}
    };

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? IGNORED : callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
