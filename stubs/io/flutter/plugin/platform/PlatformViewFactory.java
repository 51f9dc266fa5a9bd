// Stand-in for the Flutter engine (not served by any registry here): makes a platform view for the Flutter UI.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    /** Called when the Dart side creates a view of this factory's type; args are its creation parameters. */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
