/*
 * Exposes two calls on a Flutter method channel that start another installed app or report whether
 * one is installed, both keyed by a package name sent from Dart. The handler is registered on
 * attach together with the application context, and onMethodCall checks the argument before
 * calling one of two private helpers, whose boolean goes back to Dart as the success value.
 */
package io.atlas.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * App Launcher Plugin
 *
 * 提供启动外部应用的能力
 *
 * MethodChannel: io.atlas.app/app_launcher
 *
 * Methods:
 * - launchApp(packageName: String): bool - 启动应用，返回是否成功
 * - isAppInstalled(packageName: String): bool - 检查应用是否已安装
 */
public final class AppLauncherPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "io.atlas.app/app_launcher");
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
            case "launchApp":
                String packageName = call.argument("packageName");
                // A missing argument is reported as an INVALID_ARGUMENT error rather than false,
                // so Dart can tell bad input from an absent app.
                if (packageName == null) {
                    result.error("INVALID_ARGUMENT", "packageName is required", null);
                    return;
                }
                result.success(launchApp(packageName));
                break;

            case "isAppInstalled":
                String packageName2 = call.argument("packageName");
                if (packageName2 == null) {
                    result.error("INVALID_ARGUMENT", "packageName is required", null);
                    return;
                }
                result.success(isAppInstalled(packageName2));
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns false both when the package has no launch intent and when starting it throws; only a
     * completed startActivity yields true.
     */
    private boolean launchApp(String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // The application context is not an Activity, so an activity started from it needs
                // a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // Flags of 0 ask for no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
