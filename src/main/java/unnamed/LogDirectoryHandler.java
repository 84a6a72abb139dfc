/*
 * Adapts the channel's handler interface to MainActivity's static handleLogDirectoryCall, passing
 * along the activity given at construction with every call.
 */
package unnamed;

import io.atlas.app.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The method-call handler of the "atlas/log_directory" channel. */
public final class LogDirectoryHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;

    public LogDirectoryHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.handleLogDirectoryCall(activity, call, result);
    }
}
