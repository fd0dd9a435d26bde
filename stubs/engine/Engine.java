// Stand-in for Flutter's Android embedding (the Flutter engine); not Flutter's code.
package engine;

/**
 * Needs no Context, unlike Flutter's FlutterEngine.
 */
public class Engine {
    public final MessengerOwner messengerOwner = new MessengerOwner();

    public static final class MessengerOwner {
        public final Messenger messenger = new Messenger();
    }
}
