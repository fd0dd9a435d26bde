// Stand-in for Flutter's Android embedding (the activity that hosts the Flutter UI); not Flutter's code.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import engine.Engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterHostActivity extends Activity {
    public FlutterHostFragment hostFragment;
    public Engine engine;
    private final FragmentManager fragments = new FragmentManager();

    public static final class FragmentManager {
        private final Map<String, Object> byTag = new HashMap<>();

        public Object findFragment(String tag) {
            return byTag.get(tag);
        }
    }

    public FragmentManager fragmentManager() {
        return fragments;
    }

    /**
     * Empty here, whereas Flutter's activity registers the generated plugins by default.
     */
    public void configureFlutterEngine(Engine engine) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment = new FlutterHostFragment();
        fragments.byTag.put("flutter_fragment", hostFragment);
        engine = new Engine();
        configureFlutterEngine(engine);
    }
}
