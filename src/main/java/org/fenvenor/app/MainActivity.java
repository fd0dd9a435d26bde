/*
 * Hosts the Flutter engine and wires two platform channels into it: an updates channel served by
 * an UpdateHandler, and a folder-export channel served by a DispatchHandler bound to this
 * activity. The export flow is split in two. The pendingResult and pendingPaths fields are
 * expected to be set before the folder picker returns with request code 9921. onActivityResult
 * then consumes them once and checks that the picked tree folder is writable. It copies each
 * existing file into that folder under a name not already taken, and answers the call with
 * "success", "failed" or "cancelled".
 */
package org.fenvenor.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.internal.play_billing.Helpers;

import holders.ObjectHolder;
import holders.ValueHolder;

import calls.CallResult;
import calls.DispatchHandler;

import channel.PlatformChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import documents.DocumentRef;

import embedding.FlutterHostActivity;
import embedding.FlutterHostFragment;

import text.Strings;

import updates.UpdateHandler;

import engine.Engine;
import engine.Messenger;

import util.Utils;

public final class MainActivity extends FlutterHostActivity {
    public static final int NONE = 0;
    public final String safChannelName = "org.fenvenor.app/saf";
    /**
     * The onActivityResult parameter of the same name hides this field, so the comparison there
     * must go through this.
     */
    public final int requestCode = 9921;
    /**
     * These two fields hold one outstanding export and are cleared as soon as a matching result
     * arrives, so each call is answered at most once.
     */
    public CallResult pendingResult;
    public List<String> pendingPaths;

    @Override
    public final void configureFlutterEngine(Engine flutterEngine) {
        Messenger binaryMessenger = flutterEngine.messengerOwner.messenger;
        FlutterHostFragment fragment = this.hostFragment;
        // With no fragment held directly, the fragment is looked up by its tag.
        if (fragment == null) {
            fragment = (FlutterHostFragment) fragmentManager().findFragment("flutter_fragment");
        }
        // Plugin registration is skipped only when a fragment exists and its delegate reports an
        // injected engine.
        if (fragment == null || !fragment.delegate.engineInjected) {
            Helpers.registerGeneratedPlugins(flutterEngine);
        }
        PlatformChannel updatesChannel = new PlatformChannel(binaryMessenger, "org.fenvenor.app/updates");
        // The busy flag and this single-thread executor are shared with the update handler, so
        // update work queued there runs one task at a time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AtomicBoolean busy = new AtomicBoolean(false);
        File updatesDir = new File(getCacheDir(), "updates");
        // The download target is update.apk inside the cache's updates directory, which is also
        // passed to the handler.
        updatesChannel.setHandler(new UpdateHandler(busy, new ValueHolder(), executor, new File(updatesDir, "update.apk"), this, updatesDir, new ObjectHolder()));
        new PlatformChannel(binaryMessenger, this.safChannelName).setHandler(new DispatchHandler(13, this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != this.requestCode) return;
        
        // Both fields are taken and nulled before any early return, so a later result with the
        // same code finds nothing pending.
        List<String> paths = pendingPaths;
        CallResult result = pendingResult;
        pendingPaths = null;
        pendingResult = null;
        
        // With no pending call there is no one to reply to, so the result is dropped.
        if (result == null) return;
        
        // A back-out, no picked URI, or nothing to copy all count as a cancel rather than a failure.
        if (resultCode != RESULT_OK || (intent != null ? intent.getData() : null) == null || paths == null || paths.isEmpty()) {
            result.reply("cancelled");
            return;
        }
        
        Uri uri = intent.getData();
        Uri folderUri = null;
        if (uri != null) {
            String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
            // A URI that is also a document URI targets that document; otherwise the tree's root
            // document is used.
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.isDocumentUri(this, uri) ? DocumentsContract.getDocumentId(uri) : treeDocumentId);
            // Without a write grant nothing is attempted.
            if (checkCallingOrSelfUriPermission(documentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                folderUri = documentUri;
            }
        }
        if (folderUri == null) {
            result.reply("failed");
            return;
        }

        // The folder's MIME type is read as a column value; a missing value leaves the string
        // empty and fails the writability check below.
        String mimeType = Utils.queryString(this, folderUri, "mime_type");
        // Read the document's capability flags
        long flags = 0;
        Cursor flagsCursor = null;
        try {
            flagsCursor = getContentResolver().query(folderUri, new String[]{"flags"}, null, null, null);
            // Flags stay 0 when the query throws, returns no row or holds null, and 0 passes none
            // of the flag tests.
            if (flagsCursor.moveToFirst() && !flagsCursor.isNull(0)) {
                flags = flagsCursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            Utils.closeQuietly(flagsCursor);
        }
        // The chosen folder must be writable
        if (!(!TextUtils.isEmpty(mimeType) && ((flags & Document.FLAG_SUPPORTS_DELETE) != 0 || Document.MIME_TYPE_DIR.equals(mimeType) && (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0 || !TextUtils.isEmpty(mimeType) && (flags & Document.FLAG_SUPPORTS_WRITE) != 0))) {
            result.reply("failed");
            return;
        }

        // Only sources that exist count toward totalCount, so missing paths are skipped without
        // affecting either counter.
        int successCount = 0;
        int totalCount = 0;
        for (String path : paths) {
            File source = new File(path);
            if (source.exists()) {
                totalCount++;
                String fileName = source.getName();
                String lowerCase = fileName.toLowerCase(Locale.ROOT);
                String mime = "application/octet-stream";
                // Names ending in .bin or .yk, and any extension not listed, are created as
                // application/octet-stream.
                if (!lowerCase.endsWith(".bin") && !lowerCase.endsWith(".yk")) {
                    if (lowerCase.endsWith(".pdf")) {
                        mime = "application/pdf";
                    } else if (lowerCase.endsWith(".txt")) {
                        mime = "text/plain";
                    } else if (lowerCase.endsWith(".json")) {
                        mime = "application/json";
                    } else if (lowerCase.endsWith(".zip")) {
                        mime = "application/zip";
                    } else if (lowerCase.endsWith(".png")) {
                        mime = "image/png";
                    } else if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) {
                        mime = "image/jpeg";
                    }
                }

                int dotIndex = Strings.lastDotIndex(fileName);
                // When the index is positive the name splits there, so report.pdf gives report and
                // .pdf if the index points at the dot. An index of 0 or less keeps the whole name
                // as the base with no extension.
                String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
                String fileExt = dotIndex > 0 ? fileName.substring(dotIndex) : "";
                String targetName = fileName;
                int counter = 1;
                // Find a name that is not yet taken in the target folder
                while (true) {
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getDocumentId(folderUri));
                    ArrayList<Uri> childUriList = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(childrenUri, new String[]{"document_id"}, null, null, null);
                        while (cursor.moveToNext()) {
                            childUriList.add(DocumentsContract.buildDocumentUriUsingTree(folderUri, cursor.getString(0)));
                        }
                    } catch (Exception e) {
                        Log.w("DocumentFile", "Failed query: " + e);
                    } finally {
                        Utils.closeQuietly(cursor);
                    }
                    Uri[] childUris = childUriList.toArray(new Uri[0]);
                    DocumentRef[] children = new DocumentRef[childUris.length];
                    for (int i = 0; i < childUris.length; i++) {
                        children[i] = new DocumentRef(this, childUris[i], 3, false);
                    }
                    DocumentRef existing = null;
                    for (DocumentRef child : children) {
                        // Each child's display name is queried one by one; the first exact,
                        // case-sensitive match means the name is taken.
                        String displayName = Utils.queryString(child.owner, child.uri, "_display_name");
                        if (targetName.equals(displayName)) {
                            existing = child;
                            break;
                        }
                    }

                    if (existing == null) {
                        break;
                    }
                    // Suffixes are always built from the original base, so names become report
                    // (1), report (2) and so on, never report (1) (2).
                    targetName = baseName + " (" + counter + ")" + fileExt;
                    counter++;
                }

                Uri createdUri = null;
                try {
                    // A failed create leaves createdUri null. The file has already been counted in
                    // totalCount, so the whole export is reported as failed.
                    createdUri = DocumentsContract.createDocument(getContentResolver(), folderUri, mime, targetName);
                } catch (Exception e) {
                }
                DocumentRef newFile = createdUri != null ? new DocumentRef(this, createdUri, 3, false) : null;
                if (newFile == null) continue;
                try {
                    OutputStream outputStream = getContentResolver().openOutputStream(newFile.uri);
                    if (outputStream != null) {
                        try {
                            FileInputStream fileInputStream = new FileInputStream(source);
                            // The nested handlers close the input stream and then the output
                            // stream when the copy throws, and rethrow so the outer catch logs it
                            // without counting a success.
                            try {
                                Utils.copy(fileInputStream, outputStream);
                            } catch (Throwable t) {
                                Helpers.closeFinally(fileInputStream, t);
                                throw t;
                            }
                            fileInputStream.close();
                        } catch (Throwable t) {
                            Helpers.closeFinally(outputStream, t);
                            throw t;
                        }
                        outputStream.close();
                    }
                    successCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Success needs at least one existing source and every one of them copied. If every path
        // is missing, the reply is "failed", not "cancelled".
        if (totalCount > 0 && successCount == totalCount) {
            result.reply("success");
        } else {
            result.reply("failed");
        }
    }
}
