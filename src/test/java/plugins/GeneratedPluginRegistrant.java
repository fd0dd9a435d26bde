/*
 * Collects each engine passed to registerWith in one static list, in call order, for tests to
 * inspect.
 */
package plugins;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;

/** What Flutter's tool generates for the app's plugins; here it records the engines it registers with. */
public final class GeneratedPluginRegistrant {
    /**
     * Nothing here clears it, so entries persist across tests, and registering an engine twice
     * adds it twice.
     */
    public static final List<Engine> registered = new ArrayList<>();

    public static void registerWith(Engine engine) {
        registered.add(engine);
    }
}
