// Stand-in for the Flutter embedding's DartExecutor (not served by any registry). It plays the
// Dart side and no more: it holds the native handlers by channel name, lets a driver (the start
// command, a test) call a method with a Result or listen to an event channel with a sink, and
// keeps what native code sent back with invokeMethod. As in Flutter, all of it runs on the main
// looper.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new LinkedHashMap<>();
    private final Map<String, List<MethodCall>> received = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        received.computeIfAbsent(channel, name -> new ArrayList<>()).add((MethodCall) message);
    }

    /** The channels that have a handler now, in the order they were first set. */
    public Set<String> channels() {
        return handlers.keySet();
    }

    /** Calls a native method as Dart would; a channel without a method handler is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Starts listening to an event channel; false when it has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) return false;
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }

    /** Stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }

    /** The calls that native code made on the channel with invokeMethod, oldest first. */
    public List<MethodCall> received(String channel) {
        return received.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
