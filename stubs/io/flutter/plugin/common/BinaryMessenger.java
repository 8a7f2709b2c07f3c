// Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry): the native
// end of a channel. Here messages are passed as objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null, clears) the handler of one channel: a method call or stream handler. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a message from native code to the Dart side of the channel. */
    void send(String channel, Object message);
}
