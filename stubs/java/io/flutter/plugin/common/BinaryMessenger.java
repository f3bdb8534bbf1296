// Stand-in for Flutter's BinaryMessenger: one side of an engine's channels; messages are MethodCalls.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a call to the other side's handler for the channel; the reply, if wanted, comes on the main looper. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets this side's handler for the channel (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
