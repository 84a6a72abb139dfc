/*
 * Answers isEnvironmentCompromised with true when any of several checks hits: an attached or
 * awaited debugger, a debuggable build flag, emulator-like build properties or device nodes, or a
 * listener, loadable class or memory-map text. The checks run in that order on a new thread and
 * stop at the first hit, and the answer is posted back through a handler on the main looper.
 */
package io.atlas.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import unnamed.Closeables;
import unnamed.FileTextReader;
import unnamed.StringSearch;
import unnamed.StringUtils;

/**
 * Security Plugin
 *
 * 提供设备安全状态检测能力（模拟器/调试环境检测）
 *
 * MethodChannel: io.atlas.app/security
 *
 * Methods:
 * - isEnvironmentCompromised(): bool - 检测当前环境是否存在风险
 */
public final class SecurityPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Context context;
    /**
     * Bound to the main looper so results posted from the worker thread are delivered on the main
     * thread, where Flutter expects replies.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "io.atlas.app/security");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "isEnvironmentCompromised":
                // The local connect in hasFridaOrXposed is network I/O, which Android refuses on
                // the main thread, so the checks run on their own thread and answer on the main one.
                new Thread(() -> {
                    boolean compromised = isCompromised();
                    mainHandler.post(() -> result.success(compromised));
                }).start();
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private boolean isCompromised() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        } catch (Exception ignore) {}

        if (isEmulator()) return true;
        if (hasFridaOrXposed()) return true;

        return false;
    }

    private boolean isEmulator() {
        String fp = Build.FINGERPRINT;
        // Any single matching Build field returns true at once.
        if (StringSearch.startsWith(fp, "generic", false) || StringSearch.startsWith(fp, "unknown", false)) return true;

        String model = Build.MODEL;
        if (StringUtils.contains(model, "google_sdk") || StringUtils.contains(model, "Emulator") || StringUtils.contains(model, "Android SDK built for x86")) return true;

        String manufacturer = Build.MANUFACTURER;
        if (StringUtils.contains(manufacturer, "Genymotion")) return true;

        String brand = Build.BRAND;
        String device = Build.DEVICE;
        // Brand and device must both start with "generic"; either one alone does not count here.
        if (StringSearch.startsWith(brand, "generic", false) && StringSearch.startsWith(device, "generic", false)) return true;

        String product = Build.PRODUCT;
        if (StringUtils.contains(product, "sdk") || StringUtils.contains(product, "vbox86p") || StringUtils.contains(product, "emulator") || StringUtils.contains(product, "simulator")) return true;

        String hardware = Build.HARDWARE;
        if (StringUtils.contains(hardware, "goldfish") || StringUtils.contains(hardware, "ranchu")) return true;

        String board = Build.BOARD;
        if (StringUtils.contains(board, "unknown")) return true;

        String id = Build.ID;
        if (StringUtils.contains(id, "FRF91")) return true;

        String tags = Build.TAGS;
        if (StringUtils.contains(tags, "test-keys")) return true;

        // Checked only after no Build field matched.
        if (new File("/dev/qemu_pipe").exists() || new File("/dev/goldfish_pipe").exists()) return true;

        return false;
    }

    private boolean hasFridaOrXposed() {
        try {
            Socket socket = new Socket();
            try {
                // A connection accepted within 100 ms on loopback port 27042 counts as a hit;
                // refusal or timeout throws and moves on to the next check.
                socket.connect(new InetSocketAddress("127.0.0.1", 27042), 100);
            } catch (Throwable e) {
                // The socket is closed on both paths, and the failure is rethrown so the outer
                // catch ends this check.
                Closeables.closeFinally(socket, e);
                throw e;
            }
            Closeables.closeFinally(socket, null);
            return true;
        } catch (Exception ignore) {}

        try {
            // Only whether the class can be loaded matters.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException ignore) {}

        try {
            // Reads this process's own memory map text; if reading fails, this check counts as no
            // hit.
            String maps = FileTextReader.readText(new File("/proc/self/maps"));
            if (StringUtils.contains(maps, "frida") || StringUtils.contains(maps, "gadget")) return true;
        } catch (Exception ignore) {}

        return false;
    }
}
