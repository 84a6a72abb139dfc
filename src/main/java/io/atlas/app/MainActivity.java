/*
 * Hosts the Flutter UI, preferring the engine the application pre-started and falling back to a
 * fresh one. While configuring the engine it adds four plugins and a log_directory channel whose
 * one method, openLogDirectory, turns a filesystem path into an external-storage document id and
 * asks the system to show that folder. A path that cannot be mapped, or that no app can open,
 * answers false rather than an error.
 */
package io.atlas.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LogDirectoryHandler;
import unnamed.ParamChecks;
import unnamed.RegexMatch;
import unnamed.StringSearch;
import unnamed.StringUtils;

public final class MainActivity extends FlutterActivity {

    // Entry point used by the "atlas/log_directory" channel handler
    public static void handleLogDirectoryCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        onLogDirectoryCall(activity, call, result);
    }

    private static void onLogDirectoryCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        ParamChecks.checkParam(call, "call");
        ParamChecks.checkParam(result, "result");
        if (!ParamChecks.areEqual(call.method, "openLogDirectory")) {
            result.notImplemented();
            return;
        }
        String fullPath = call.argument("path");
        // A null or blank path answers false, not an error.
        if (fullPath != null && !StringUtils.isBlank(fullPath)) {
            result.success(activity.openLogDirectoryInDocumentsUi(fullPath));
        } else {
            result.success(false);
        }
    }

    private boolean openLogDirectoryInDocumentsUi(String fullPath) {
        // Strip trailing '/' characters
        int end = fullPath.length();
        // Removes every trailing slash, e.g. "/storage/emulated/0/logs//" becomes
        // "/storage/emulated/0/logs"; an all-slash path becomes empty and then fails to map.
        while (end > 0 && fullPath.charAt(end - 1) == '/') {
            end--;
        }
        String trimmedPath = fullPath.substring(0, end);
        String docId = storagePathToDocumentId(trimmedPath);
        if (docId == null) {
            Log.w("MainActivity", "Cannot map log path to document id: " + fullPath);
            return false;
        }
        try {
            Uri treeUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(treeUri, "vnd.android.document/directory");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Checking first lets the no-handler case be logged on its own; otherwise
            // startActivity would throw into the catch.
            boolean canResolve = intent.resolveActivity(getPackageManager()) != null;
            if (!canResolve) {
                Log.w("MainActivity", "No activity resolves for log folder URI");
                return false;
            }
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("MainActivity", "openLogDirectoryInDocumentsUi failed", e);
            return false;
        }
    }

    private String storagePathToDocumentId(String dirPath) {
        String path = StringSearch.replace(dirPath, "//", "/");
        // The user-0 prefix is tested before the general emulated prefix, so
        // "/storage/emulated/0/Download/logs" maps to "primary:Download/logs".
        if (StringSearch.startsWith(path, "/storage/emulated/0/", false)) {
            return "primary:" + StringUtils.substringAfter(path, "/storage/emulated/0/");
        }
        if (StringSearch.startsWith(path, "/storage/emulated/", false)) {
            // Other user ids: drop the user id segment
            String relative = StringUtils.substringAfter(path, "/storage/emulated/");
            int slash = relative.indexOf('/');
            // Needs a user id followed by a non-empty rest: "/storage/emulated/10/logs" gives
            // "primary:logs", while "/storage/emulated/10" gives null.
            if (slash >= 0 && slash < relative.length() - 1) {
                String volumeSpecific = relative.substring(slash + 1);
                return "primary:" + volumeSpecific;
            }
            return null;
        }
        // Any other volume maps to "volume:rest", e.g. "/storage/1234-ABCD/logs" becomes
        // "1234-ABCD:logs"; "/storage/x" with nothing after it does not match.
        Matcher matcher = Pattern.compile("^/storage/([^/]+)/(.+)$").matcher(path);
        RegexMatch match = matcher.find(0) ? new RegexMatch(matcher, path) : null;
        if (match == null) {
            return null;
        }
        return match.getGroupValues().get(1) + ":" + match.getGroupValues().get(2);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        ParamChecks.checkParam(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        PluginRegistry plugins = flutterEngine.getPlugins();
        plugins.add(new AtlasPlugin());
        plugins.add(new DeviceUtilsPlugin());
        plugins.add(new AppLauncherPlugin());
        plugins.add(new SecurityPlugin());
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(binaryMessenger, "atlas/log_directory").setMethodCallHandler(new LogDirectoryHandler(this));
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        ParamChecks.checkParam(context, "context");
        // Same literal as AtlasApplication.ENGINE_ID, so the two must change together.
        FlutterEngine cachedEngine = FlutterEngineCache.getInstance().get("atlas_engine");
        if (cachedEngine != null) {
            return cachedEngine;
        }
        Log.w("MainActivity", "预热引擎不可用，使用默认引擎");
        // Returning null makes FlutterActivity create its own engine.
        return null;
    }
}
