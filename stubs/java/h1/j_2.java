// Stand-in for Flutter's MethodCall under the short names IMCmdManager calls: a thin adapter over
// plugin.MethodCall. Field a is the method, a(key) an argument.
package h1;

import io.flutter.plugin.common.MethodCall;

public class j_2 {
    public final String a;
    private final MethodCall call;

    j_2(MethodCall call) {
        this.call = call;
        this.a = call.method;
    }

    public <T> T a(String key) {
        return call.argument(key);
    }
}
