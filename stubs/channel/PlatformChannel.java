// Stand-in for Flutter's Android embedding (a method channel); not Flutter's code.
package channel;

import calls.CallHandler;

import engine.Messenger;

public class PlatformChannel {
    private final Messenger messenger;
    private final String name;

    public PlatformChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        // Stores the handler directly, with no codec, unlike Flutter's MethodChannel.
        messenger.setHandler(name, handler);
    }
}
