// Stand-in for the Flutter engine's platform view (the engine that hosts the Dart code is not here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
