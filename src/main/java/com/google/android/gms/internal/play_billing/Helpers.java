/*
 * Two standalone helpers: one closes a stream without hiding an earlier failure, the other finds
 * the generated plugin registrant by reflection and registers an engine with it.
 */
package com.google.android.gms.internal.play_billing;

import android.util.Log;

import engine.Engine;

import java.io.Closeable;
import java.io.IOException;

public final class Helpers {
    /**
     * Closes the stream. With a cause set, a failure to close is added to it as suppressed, so the
     * cause stays the one thrown; without one, the failure is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        // Catching Throwable means even an Error from close is attached to the cause rather than
        // thrown.
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }

    /**
     * Registers the app's generated plugins with the engine: Flutter's tool writes them into
     * plugins.GeneratedPluginRegistrant, found here by name as the tool's build leaves it.
     */
    public static void registerGeneratedPlugins(Engine engine) {
        // registerWith is static, so it is invoked with a null target. A missing class or method,
        // or an exception raised inside it, is only logged as a warning.
        try {
            Class.forName("plugins.GeneratedPluginRegistrant").getMethod("registerWith", Engine.class).invoke(null, engine);
        } catch (Exception e) {
            Log.w("GeneratedPluginsRegister", "Could not find or invoke the GeneratedPluginRegistrant", e);
        }
    }
}
