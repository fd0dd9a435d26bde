// Stand-in for Flutter's Android embedding (the binary messenger between Dart and Android); not Flutter's code.
package engine;

import calls.CallHandler;
import calls.CallResult;

import java.util.HashMap;
import java.util.Map;

public class Messenger {
    final Map<String, CallHandler> handlers = new HashMap<>();

    public void setHandler(String channel, CallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The Dart side's way in: runs the handler set for the channel. */
    public void send(String channel, String method, Map<String, ?> arguments, CallResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            // Flutter sends an empty reply here instead, which Dart reads as not implemented.
            result.notImplemented();
        } else {
            handler.onCall(method, arguments, result);
        }
    }
}
