/*
 * Routes channel calls to the owner that kind selects. Only kind 13 with "saveFiles" does any
 * work: it parks the result and the requested paths on the MainActivity owner, then opens the
 * folder picker. Every other pairing answers notImplemented.
 */
package calls;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.fenvenor.app.MainActivity;

/**
 * The app's channel handler; the first argument picks what it serves. 13 is MainActivity's
 * saveFiles, answered in MainActivity.onActivityResult once the folder picker returns.
 */
public final class DispatchHandler implements CallHandler {
    private final int kind;
    private final Object owner;

    public DispatchHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCall(String method, Map<String, ?> arguments, CallResult result) {
        if (kind == 13 && "saveFiles".equals(method)) {
            MainActivity activity = (MainActivity) owner;
            // These are set before the picker starts, so they are already in place when its result
            // comes back.
            activity.pendingResult = result;
            activity.pendingPaths = (List<String>) arguments.get("paths");
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), activity.requestCode);
        } else {
            result.notImplemented();
        }
    }
}
