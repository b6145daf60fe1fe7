// Stand-in for the Flutter engine's platform view factory (the engine that hosts the Dart code is not here).
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    /**
     * Flutter's factory also takes an args codec in its constructor; this one has none and passes
     * args to create exactly as given.
     */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
