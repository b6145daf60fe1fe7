// Stand-in for the Flutter engine's platform views controller (the engine that hosts the Dart code
// is not here).
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void onDetachedFromJNI() {
        registry.disposeAll();
    }
}
