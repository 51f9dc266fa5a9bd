// Stand-in for the Flutter engine (not served by any registry here): carries channel messages to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String method, Object arguments);
}
