// Stand-in for Flutter's Android embedding (the fragment that shows the Flutter UI); not Flutter's code.
package embedding;

/**
 * Not an Android Fragment, unlike Flutter's FlutterFragment.
 */
public class FlutterHostFragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        /** True when the fragment was handed an engine that the app did not create. */
        public boolean engineInjected;
    }
}
