// Stand-in for the Flutter engine (not served by any registry here): how messages cross to the Dart side.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
