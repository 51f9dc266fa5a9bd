// Stand-in for the Flutter engine (not served by any registry here): the Dart side, which keeps the calls sent to it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class DartExecutor implements BinaryMessenger {
    private final List<String> sentCalls = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        sentCalls.add(channel + ": " + method + "(" + arguments + ")");
    }

    /** The method calls sent so far, as "channel: method(arguments)". */
    public List<String> getSentCalls() {
        return sentCalls;
    }
}
