// Stand-in for the UC game SDK's SDKEventReceiver: the game subclasses it and marks its handlers with @Subscribe(event = N).
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
