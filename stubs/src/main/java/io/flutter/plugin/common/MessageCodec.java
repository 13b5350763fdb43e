// Stand-in for the Flutter embedding's MessageCodec (io.flutter.plugin.common): nothing is encoded here, since
// platform-view arguments are handed over as objects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
