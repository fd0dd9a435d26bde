// Stand-in for Flutter's Android embedding (the handler of a channel's method calls); not Flutter's code.
package calls;

import java.util.Map;

public interface CallHandler {
    /**
     * Flutter's handler gets one MethodCall, whose arguments need not be a map.
     */
    void onCall(String method, Map<String, ?> arguments, CallResult result);
}
