/*
 * Robolectric tests for saveFiles on the org.fenvenor.app/saf channel. A fake documents provider
 * under the authority "docs" serves one folder, backed by a temporary directory. Each test sends
 * the call, answers the folder picker with that folder's tree URI, then checks the reply and the
 * files left in the folder.
 */
package org.fenvenor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {
    /** Stands in for the device's storage provider: one folder, its documents named by their ids. */
    public static class Folder extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp points it at a fresh
         * folder before each test.
         */
        static File dir;
        /**
         * Records the MIME type requested for each created document, keyed by its display name.
         */
        static final Map<String, String> mimeTypes = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            String id = DocumentsContract.getDocumentId(uri);
            // A children query returns one row per file now in the folder, holding only the file
            // name.
            if (uri.getPath().endsWith("/children")) {
                for (String name : dir.list()) {
                    cursor.addRow(new Object[]{name});
                }
            } else {
                // The root reports create permission for a flags query and the directory MIME type
                // otherwise. Any other document gives its id as display name and null for other
                // columns.
                Object dirValue = columns[0].equals("flags") ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : DocumentsContract.Document.MIME_TYPE_DIR;
                cursor.addRow(new Object[]{id.equals("root") ? dirValue : columns[0].equals("_display_name") ? id : null});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Stores the requested MIME type under the name and returns a document URI whose id is
            // that name, so a later open reaches dir/name.
            String name = extras.getString("_display_name");
            mimeTypes.put(name, extras.getString("mime_type"));
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The document id is the file name, and a write mode such as "w" creates the file.
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        Folder.dir = temp.newFolder("picked");
        // "docs" is the authority of the tree URI that save hands back to the picker result.
        Robolectric.setupContentProvider(Folder.class, "docs");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends saveFiles, checks that a folder picker started with request code 9921, then feeds it
     * the given result code and the root tree URI. The reply is read without waiting, so the copy
     * must finish inside receiveResult.
     */
    private Object save(int resultCode, String... paths) {
        Reply reply = new Reply();
        activity.engine.messengerOwner.messenger.send("org.fenvenor.app/saf", "saveFiles", Map.of("paths", List.of(paths)), reply);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(9921, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "root")));
        return reply.value;
    }

    /**
     * Writes a source file outside the picked folder and returns its path.
     */
    private String file(String name, String text) throws IOException {
        File file = new File(temp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    private static String read(String name) throws IOException {
        return Files.readString(new File(Folder.dir, name).toPath());
    }

    /**
     * notes.txt already exists, so the new copy must land as "notes (1).txt" and the old file
     * keeps its text. The expected MIME types match the extensions.
     */
    @Test
    public void copiesEachFileUnderAFreeName() throws IOException {
        Files.writeString(new File(Folder.dir, "notes.txt").toPath(), "kept");
        assertEquals("success", save(Activity.RESULT_OK, file("notes.txt", "new notes"), file("scan.pdf", "pdf bytes")));
        assertEquals("kept", read("notes.txt"));
        assertEquals("new notes", read("notes (1).txt"));
        assertEquals("pdf bytes", read("scan.pdf"));
        assertEquals("text/plain", Folder.mimeTypes.get("notes (1).txt"));
        assertEquals("application/pdf", Folder.mimeTypes.get("scan.pdf"));
    }

    /**
     * A cancelled picker answers "cancelled" and a source path that doesn't exist answers
     * "failed". Neither may leave a document in the folder.
     */
    @Test
    public void backedOutPickerCancelsAndMissingFilesFail() throws IOException {
        assertEquals("cancelled", save(Activity.RESULT_CANCELED, file("a.bin", "a")));
        assertEquals("failed", save(Activity.RESULT_OK, new File(temp.getRoot(), "missing").getPath()));
        assertEquals(0, Folder.dir.list().length);
    }
}
