package androidx.datastore.preferences.protobuf;

import android.database.Cursor;

public final class c_2 {
    public static void u(Cursor cursor) {
        cursor.close();
    }
}
