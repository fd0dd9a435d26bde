package androidx.datastore.preferences.protobuf;

import android.database.Cursor;

public final class Cursors {
    public static void close(Cursor cursor) {
        cursor.close();
    }
}
