// Stand-in for the backend's pay service as the SDK's Flutter module reaches it (every pay_* method); an empty shell until the pay part is written.
package dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PayBackend {

    /** The program the pay calls came on: currentUser() and appId() are its session. */
    protected final MirotroSdkProgram program;

    PayBackend(MirotroSdkProgram program) {
        this.program = program;
    }

    void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
