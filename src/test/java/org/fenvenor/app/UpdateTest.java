/*
 * Robolectric tests for the org.fenvenor.app/updates channel against a local HTTP server that
 * serves fixed bytes. The shadow package manager reports the installed app as version 1. It
 * describes the downloaded file with a version and signature each test chooses, so the package can
 * be made to pass or fail.
 */
package org.fenvenor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final byte[] apk = "update package".getBytes();
    /**
     * Starts at zero, so the server answers at once. A test swaps in a count of 1 to hold a
     * download mid-request.
     */
    private CountDownLatch served = new CountDownLatch(0);
    private HttpServer server;
    private MainActivity activity;
    private File kept;
    private String sha256;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which call reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            try {
                // The field is read on each request, so replacing served in a test takes effect.
                served.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The checksum a good download must match: lowercase hex of the served bytes.
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        kept = new File(activity.getCacheDir(), "updates/update.apk");
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.fenvenor.app");
        installed.setLongVersionCode(1);
        installed.signatures = new Signature[]{new Signature("0102")};
        reportArchive(2, "0102");
    }

    @After
    public void tearDown() {
        // Releases any request still held, so its handler thread isn't left waiting when the
        // server stops.
        served.countDown();
        server.stop(0);
    }

    /**
     * Sets what the package manager reports for the downloaded file's path: its version code and
     * signature.
     */
    private void reportArchive(long version, String signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "org.fenvenor.app";
        archive.setLongVersionCode(version);
        archive.signatures = new Signature[]{new Signature(signature)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(kept.getPath(), archive);
    }

    /**
     * install ignores these arguments. The reply is returned at once, so the caller awaits or
     * reads value itself.
     */
    private Reply call(String method, String checksum, long versionCode) {
        Reply reply = new Reply();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
        activity.engine.messengerOwner.messenger.send("org.fenvenor.app/updates", method, Map.of("url", url, "sha256", checksum, "versionCode", versionCode), reply);
        return reply;
    }

    @Test
    public void downloadsThenInstallsTheCheckedPackage() throws Exception {
        assertEquals("success", call("download", sha256, 2).await());
        assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
        // The dummy checksum and version are ignored; install checks the file against the values
        // stored by the download above.
        assertEquals("success", call("install", "", 0).await());
        PackageInstaller.SessionInfo session = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        // The installer reports back only through the receiver that commit hands it.
        shadowOf(activity.getPackageManager().getPackageInstaller()).setSessionSucceeds(session.getSessionId());
    }

    @Test
    public void badPackagesFailAndASecondCallMeanwhileIsBusy() throws Exception {
        // Each rejected download, whether for an upper-case checksum, a version equal to the
        // installed 1 or a different signature, answers failed and deletes the file.
        assertEquals("failed", call("download", sha256.toUpperCase(), 2).await());
        assertFalse(kept.exists());
        reportArchive(1, "0102");
        assertEquals("failed", call("download", sha256, 1).await());
        assertFalse(kept.exists());
        reportArchive(2, "0304");
        assertEquals("failed", call("download", sha256, 2).await());
        assertFalse(kept.exists());

        reportArchive(2, "0102");
        // Holds the next request so the download is still running when install arrives.
        served = new CountDownLatch(1);
        Reply held = call("download", sha256, 2);
        // The busy answer is given on the calling thread, so value is already set without
        // awaiting.
        assertEquals("busy", call("install", "", 0).value);
        served.countDown();
        assertEquals("success", held.await());
    }
}
