// Stand-in for the UC game SDK's AliNotInitException: thrown when a call comes before a successful initSdk.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException(String message) {
        super(message);
    }
}
