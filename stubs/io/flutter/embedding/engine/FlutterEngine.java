// Stand-in for the Flutter engine (it hosts the Dart code, which is not here): it gives the
// messenger and the platform views that the Android side registers, and nothing runs Dart.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    /**
     * The context is ignored in this stub, unlike Flutter, whose constructor loads and attaches
     * the native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public void destroy() {
        platformViewsController.onDetachedFromJNI();
    }
}
