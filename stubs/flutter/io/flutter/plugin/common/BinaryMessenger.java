/* Stand-in of the Flutter embedding (the host that runs the Dart UI; not served by any registry here). No Dart runs. */
package io.flutter.plugin.common;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The link between Java and Dart. Java's channels set their handlers here by channel name; whoever
 * plays Dart dispatches calls to them and reads what Java sent to Dart.
 */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Queue<Map.Entry<String, MethodCall>> sentToDart = new ConcurrentLinkedQueue<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.add(new AbstractMap.SimpleImmutableEntry<>(channel, call));
    }

    /** Dart's call on a channel: it reaches the handler set for it, or is answered notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread; Flutter delivers Dart's calls on
            // the platform thread.
            handler.onMethodCall(call, result);
        }
    }

    /** The calls Java made to Dart, channel and call, oldest first; Dart takes them from here. */
    public Queue<Map.Entry<String, MethodCall>> sentToDart() {
        return sentToDart;
    }
}
