/*
 * Pairs a document's URI with the Context whose content resolver reaches it. Both fields are
 * public and final.
 */
package documents;

import android.content.Context;
import android.net.Uri;

/** A document of a storage provider, reached through its owner's content resolver. */
public final class DocumentRef {
    public final Context owner;
    public final Uri uri;

    public DocumentRef(Context owner, Uri uri, int kind, boolean isTree) {
        this.owner = owner;
        this.uri = uri;
    }
}
