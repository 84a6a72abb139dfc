/*
 * Answers one Flutter channel call, isTV, by asking the system UI mode service whether the device
 * is in television mode. The handler and application context are set on attach, and any other
 * method name is answered with notImplemented.
 */
package io.atlas.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import unnamed.DeviceUtilsCompanion;

/**
 * DeviceUtils Plugin
 *
 * Provides device-specific utilities, especially for Android TV detection.
 *
 * MethodChannel: atlas/device_utils
 *
 * Methods:
 * - isTV(): bool - Whether the device is running Android TV / TV mode
 */
public final class DeviceUtilsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "atlas/device_utils";
    public static final DeviceUtilsCompanion Companion = new DeviceUtilsCompanion();

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "isTV":
                // The answer is computed and sent synchronously on the calling thread.
                result.success(isTelevision());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Checks whether the device is currently in television UI mode.
     */
    private boolean isTelevision() {
        Object systemService = context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing service or one of an unexpected type is treated as not a TV instead of failing
        // the call.
        UiModeManager uiModeManager = systemService instanceof UiModeManager ? (UiModeManager) systemService : null;
        // Only the exact television mode type counts; every other mode type gives false.
        boolean isTvMode = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        return isTvMode;
    }
}
