/*
 * Runs the updates channel's download and install calls on an executor and posts success, failed
 * or busy to the UI thread. A shared flag lets only one call run at a time, and a caller that
 * finds it taken hears busy at once. Download writes the package to apk, checks it with the
 * caller's checksum and version code, then stores both values. Install takes no arguments: it
 * checks the same file against the stored values, then streams it into a PackageInstaller session.
 */
package updates;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.security.CryptoHelper;

import calls.CallHandler;
import calls.CallResult;

import holders.ObjectHolder;
import holders.ValueHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fenvenor.app.MainActivity;

import util.Utils;

/**
 * Serves the updates channel: download fetches and checks the package, install checks it again
 * and hands it to the system installer. One of them runs at a time, on the executor.
 */
public final class UpdateHandler implements CallHandler {
    /**
     * The flag is taken only by compareAndSet in onCall, and the worker clears it in finally.
     */
    private final AtomicBoolean busy;
    private final ValueHolder checkedVersion;
    private final ExecutorService executor;
    private final File apk;
    private final MainActivity activity;
    private final File dir;
    private final ObjectHolder checkedChecksum;

    public UpdateHandler(AtomicBoolean busy, ValueHolder checkedVersion, ExecutorService executor, File apk, MainActivity activity, File dir, ObjectHolder checkedChecksum) {
        this.busy = busy;
        this.checkedVersion = checkedVersion;
        this.executor = executor;
        this.apk = apk;
        this.activity = activity;
        this.dir = dir;
        this.checkedChecksum = checkedChecksum;
    }

    @Override
    public void onCall(String method, Map<String, ?> arguments, CallResult result) {
        // Unknown methods are turned away before the flag is touched, so they never see busy.
        boolean download = "download".equals(method);
        if (!download && !"install".equals(method)) {
            result.notImplemented();
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            result.reply("busy");
            return;
        }
        executor.execute(() -> {
            String reply = "failed";
            try {
                if (download) {
                    // The arguments are read inside the try, so a missing or mistyped one ends as
                    // a failed reply rather than an exception on the executor.
                    download((String) arguments.get("url"), (String) arguments.get("sha256"), ((Number) arguments.get("versionCode")).longValue());
                } else {
                    install();
                }
                reply = "success";
            } catch (Exception e) {
                // A failed download deletes the file, so install can't pick up a partial or
                // rejected package.
                if (download) {
                    apk.delete();
                }
            } finally {
                // The flag is cleared before the reply is posted, so a caller reacting to success
                // can start the next call.
                busy.set(false);
            }
            String answer = reply;
            activity.runOnUiThread(() -> result.reply(answer));
        });
    }

    private void download(String url, String sha256, long versionCode) throws Exception {
        dir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            Utils.copy(in, out);
        } finally {
            connection.disconnect();
        }
        // The check runs on the finished file. The holders are written only after it passes, so
        // install checks against values that a download accepted.
        CryptoHelper.verifyApkSignature(apk, activity, sha256, versionCode);
        checkedChecksum.value = sha256;
        checkedVersion.value = versionCode;
    }

    private void install() throws Exception {
        // The file is checked again with the stored values, so a file changed since the download
        // fails here.
        CryptoHelper.verifyApkSignature(apk, activity, (String) checkedChecksum.value, checkedVersion.value);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                Utils.copy(in, out);
            }
            Intent status = new Intent(activity, MainActivity.class);
            // commit hands the installer an IntentSender that opens MainActivity, using the
            // session id as the request code.
            session.commit(PendingIntent.getActivity(activity, sessionId, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }
}
