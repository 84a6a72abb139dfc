/*
 * Runs once at process start: loads the native atlas_core library and records whether that worked,
 * then starts a Flutter engine on the default Dart entrypoint and stores it in the engine cache
 * under ENGINE_ID so an activity can reuse it. Failures in either step are logged, not thrown, so
 * startup goes on without them.
 */
package io.atlas.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import unnamed.AbiFormatter;
import unnamed.AtlasApplicationCompanion;

public final class AtlasApplication extends Application {
    public static final String ENGINE_ID = "atlas_engine";
    private static final String TAG = "AtlasApplication";

    /**
     * Set only by loadNativeLibraries during onCreate and read through the static getters;
     * nativeLibraryError stays null when loading succeeds.
     */
    private static boolean isNativeLibraryLoaded = false;
    private static String nativeLibraryError = null;
    public static final AtlasApplicationCompanion Companion = new AtlasApplicationCompanion();

    public static final String getNativeLibraryError() {
        return nativeLibraryError;
    }

    public static final boolean isNativeLibraryLoaded() {
        return isNativeLibraryLoaded;
    }

    private void loadNativeLibraries() {
        // Comma-separated list of the device ABIs, for diagnostics
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String abi : Build.SUPPORTED_ABIS) {
            // count is incremented before the test, so a separator goes before every ABI except
            // the first.
            if (++count > 1) {
                builder.append(", ");
            }
            AbiFormatter.formatAbi(builder, abi, null);
        }
        String abis = builder.toString();

        try {
            System.loadLibrary("atlas_core");
            isNativeLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLibraryError = e.getMessage();
            // The ABI list is built before the load attempt so it is at hand for this message.
            Log.e(TAG, "Failed to load native libraries. Device ABIs: " + abis, e);

            Log.e(TAG, "This app requires arm64-v8a architecture");
        }
    }

    private void preWarmFlutterEngine() {
        try {
            FlutterEngine flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
            );
            // The key has to match the one MainActivity looks up, or the activity falls back to a
            // new engine.
            FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine);
        } catch (Exception e) {
            Log.e(TAG, "Flutter 引擎预热失败: " + e.getMessage());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // 先加载原生库，再预热 Flutter 引擎
        loadNativeLibraries();

        preWarmFlutterEngine();
    }
}
