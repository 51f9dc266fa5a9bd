// Stand-in for the Flutter engine (not served by any registry here): a native view embedded by the Flutter UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
