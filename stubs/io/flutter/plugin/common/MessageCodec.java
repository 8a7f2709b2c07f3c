// Stand-in for the Flutter embedding's MessageCodec (not served by any registry); the stand-in
// passes objects as they are, so it encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
