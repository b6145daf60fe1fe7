// Stand-in for the Flutter engine's platform view registry (the engine that hosts the Dart code is
// not here). The host side creates views by type as a Dart widget would.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In Flutter this is an interface with only registerViewFactory; this class also creates views
 * itself and keeps them until they are disposed.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final List<PlatformView> views = new ArrayList<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Host side: creates a view of the registered type, as a Dart platform view widget does. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for " + viewTypeId);
        }
        PlatformView view = factory.create(context, viewId, args);
        views.add(view);
        return view;
    }

    void disposeAll() {
        for (PlatformView view : views) {
            view.dispose();
        }
        views.clear();
    }
}
