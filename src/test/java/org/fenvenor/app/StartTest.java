/*
 * Checks what building MainActivity sets up: generated plugins registered once with its engine,
 * and both channels answering. It also checks that plugins are not registered a second time once
 * the engine is marked injected.
 */
package org.fenvenor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import engine.Engine;
import engine.Messenger;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugins.GeneratedPluginRegistrant;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsBothChannelsAndRegistersPluginsUnlessInjected() throws Exception {
        // registered is static, so it is cleared before counting.
        GeneratedPluginRegistrant.registered.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(activity.engine), GeneratedPluginRegistrant.registered);

        Messenger messenger = activity.engine.messengerOwner.messenger;
        for (String channel : new String[]{"org.fenvenor.app/saf", "org.fenvenor.app/updates"}) {
            Reply reply = new Reply();
            // An unknown method gets notImplemented on both channels.
            messenger.send(channel, "unknown", Map.of(), reply);
            assertEquals(Reply.NOT_IMPLEMENTED, reply.value);
        }
        // Even an empty path list opens the folder picker.
        messenger.send("org.fenvenor.app/saf", "saveFiles", Map.of("paths", List.of()), new Reply());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Reply install = new Reply();
        // Nothing was downloaded, so install must fail. await is needed because the answer comes
        // from the executor.
        messenger.send("org.fenvenor.app/updates", "install", Map.of(), install);
        assertEquals("failed", install.await());

        // With the engine marked injected, configuring another engine must not register plugins
        // again.
        activity.hostFragment.delegate.engineInjected = true;
        activity.configureFlutterEngine(new Engine());
        assertEquals(1, GeneratedPluginRegistrant.registered.size());
    }
}
