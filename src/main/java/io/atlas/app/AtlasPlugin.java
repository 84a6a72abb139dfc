/*
 * Bridges a Flutter method channel to native Android work: a proxy core driven through Core, a VPN
 * service that is started, bound and stopped, traffic counters, the list of launchable apps, and a
 * stored per-app proxy setting. onMethodCall maps each channel method name to a private helper,
 * and each helper answers the MethodChannel.Result it was given. Answers that come from Core
 * callbacks or a worker thread are posted through mainHandler onto the main looper. State shared
 * across calls includes the kernel flag, the bound service and its connection, a weak Activity
 * reference, and a pending permission result that links startVpn to onActivityResult.
 * onAttachedToEngine must run before any call because it sets context, and a VPN consent prompt
 * needs an Activity from onAttachedToActivity.
 */
package io.atlas.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.atlas.app.core.Core;
import io.atlas.app.service.AtlasVpnService;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import unnamed.VpnStateReceiver;

/**
 * Flutter 插件主类
 * 
 * 提供 Flutter 与原生 Android 代码之间的桥接，管理 VPN 和内核生命周期
 */
public final class AtlasPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * The Dart side must open a channel with this same name for its calls to reach this handler.
     */
    private static final String CHANNEL_NAME = "io.atlas.app/core";
    /**
     * Tags the VPN consent activity, so onActivityResult can tell its result apart from other
     * activity results.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 1001;
    
    /**
     * Created in onAttachedToEngine and stays null until then.
     */
    public MethodChannel channel;
    private Context context;
    /**
     * Set only when the whole startCore chain reaches its last callback, and cleared by stopCore;
     * isRunning reports this flag.
     */
    private boolean isKernelRunning = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; stopVpn calls stop on it
     * while it is set.
     */
    public AtlasVpnService vpnService;
    /**
     * Connection from the latest startVpnAfterPermission call; stopVpn unbinds it and then clears
     * it.
     */
    private ServiceConnection vpnConnection;
    /**
     * Held weakly, so the plugin does not keep a destroyed Activity alive; it is null between a
     * detach and the next attach.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The startVpn result that is waiting for the user's consent; at most one is held, and
     * onActivityResult answers it.
     */
    private MethodChannel.Result vpnPermissionResult;
    /**
     * Used to answer channel results from background threads, because Flutter expects replies on
     * the platform thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * VPN 状态广播接收器
     * 
     * 用于接收 VPN Service 的状态变化广播
     */
    private final VpnStateReceiver vpnStateReceiver = new VpnStateReceiver(this);
    
    /**
     * 标记广播接收器是否已注册
     * 
     * 用于避免注销未注册的接收器
     */
    private boolean isReceiverRegistered = false;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The application context is kept rather than an Activity, so the receiver and later
        // service calls do not depend on any Activity.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        this.context = binding.getApplicationContext();
        
        // 注册 VPN 状态广播接收器
        try {
            // Only broadcasts that carry this action reach vpnStateReceiver.
            IntentFilter filter = new IntentFilter("io.atlas.app.VPN_STATE_CHANGED");
            // On API 33 and later the overload with RECEIVER_NOT_EXPORTED is used, so broadcasts
            // from other apps are not delivered.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(vpnStateReceiver, filter);
            }
            // The flag is set only after a successful registration, so onDetachedFromEngine never
            // tries to unregister a receiver that failed to register.
            isReceiverRegistered = true;
        } catch (Exception e) {
            // A registration failure is only logged; the other channel methods still work, but
            // without state broadcasts.
            android.util.Log.e("AtlasPlugin", "注册 VPN 状态广播接收器失败: " + e.getMessage());
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Removing the handler stops further channel calls from reaching this instance.
        channel.setMethodCallHandler(null);
        
        // 注销 VPN 状态广播接收器
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(vpnStateReceiver);
                // The flag is cleared only when unregistering succeeded.
                isReceiverRegistered = false;
            } catch (Exception e) {
                android.util.Log.e("AtlasPlugin", "注销 VPN 状态广播接收器失败: " + e.getMessage());
            }
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // A fresh weak reference replaces the one cleared on detach.
        activityRef = new WeakReference<>(binding.getActivity());
        // This registration lets the VPN consent result come back to onActivityResult.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // With no Activity, a startVpn that needs consent answers false until an Activity is
        // attached again.
        activityRef = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activityRef = new WeakReference<>(binding.getActivity());
        // The listener is added again on the new binding after a configuration change.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activityRef = null;
    }

    /**
     * Activity 结果回调监听器
     * 
     * 处理 VPN 权限请求的结果，根据用户授权状态决定是否继续启动 VPN
     * 
     * @param requestCode 请求码，用于标识是哪个请求的结果
     * @param resultCode 结果码，表示用户操作的结果（成功/失败/取消）
     * @param data 返回的数据（此处未使用）
     * @return 如果处理了该结果返回 true，否则返回 false
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Returning false for other request codes leaves those results to other listeners.
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // 用户授权成功，继续启动 VPN 服务
                if (vpnPermissionResult != null) {
                    // Consent was granted, so the stored result is passed on and answered once the
                    // service binds; it is then cleared so a later result cannot answer it a
                    // second time.
                    startVpnAfterPermission(vpnPermissionResult);
                    vpnPermissionResult = null;
                }
            } else {
                // 用户拒绝授权，返回失败
                if (vpnPermissionResult != null) {
                    vpnPermissionResult.success(false);
                }
                // Cleared on refusal too, so the next startVpn starts with no pending result.
                vpnPermissionResult = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // A switch on a null String would throw NullPointerException, so a null method name is
        // answered as not implemented first.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "prepareVpn":
                prepareVpn(result);
                break;
            case "startVpn":
                try {
                    // The helpers catch their own exceptions; this outer catch covers anything
                    // that still escapes them.
                    startVpn(result);
                } catch (Exception e) {
                    result.error("VPN_START_FAILED", e.getMessage(), null);
                }
                break;
            case "startCore":
                try {
                    // argument returns null when the key is absent, and that case gets
                    // INVALID_ARGUMENT.
                    String configPath = call.argument("configPath");
                    if (configPath != null) {
                        startCore(configPath, result);
                    } else {
                        result.error("INVALID_ARGUMENT", "configPath is required", null);
                    }
                } catch (Exception e) {
                    result.error("START_FAILED", e.getMessage(), null);
                }
                break;
            case "stopVpn":
                try {
                    stopVpn(result);
                } catch (Exception e) {
                    result.error("VPN_STOP_FAILED", e.getMessage(), null);
                }
                break;
            case "stopCore":
                try {
                    stopCore(result);
                } catch (Exception e) {
                    result.error("STOP_FAILED", e.getMessage(), null);
                }
                break;
            case "isRunning":
                result.success(isRunning());
                break;
            case "getTraffic":
                try {
                    result.success(getTraffic());
                } catch (Exception e) {
                    // A failure still answers with both keys set to 0 instead of an error, so Dart
                    // always receives the same map shape.
                    result.success(MapsKt.mapOf(new Pair<>("upload", 0L), new Pair<>("download", 0L)));
                }
                break;
            case "invokeAction":
                try {
                    String action = call.argument("action");
                    String params = call.argument("params");
                    // A missing action or params becomes an empty string before it is placed into
                    // the request JSON.
                    if (action == null) action = "";
                    if (params == null) params = "";
                    invokeAction(action, params, result);
                } catch (Exception e) {
                    result.error("INVOKE_FAILED", e.getMessage(), null);
                }
                break;
            case "getInstalledApps":
                try {
                    // 在后台线程执行，避免阻塞 UI 线程
                    new Thread(() -> {
                        try {
                            List<Map<String, Object>> appList = getInstalledApps();
                            mainHandler.post(() -> result.success(appList));
                        } catch (Exception e) {
                            mainHandler.post(() -> result.error("GET_APPS_FAILED", e.getMessage(), null));
                        }
                    }).start();
                } catch (Exception e) {
                    // Reached only if creating or starting the thread fails.
                    result.error("GET_APPS_FAILED", e.getMessage(), null);
                }
                break;
            case "setPerAppProxyConfig":
                try {
                    Boolean enabled = call.argument("enabled");
                    String mode = call.argument("mode");
                    List<String> packages = call.argument("packages");
                    
                    // Missing arguments default to disabled, an empty mode and no packages, so a
                    // stored config always holds all three keys.
                    if (enabled == null) enabled = false;
                    if (mode == null) mode = "";
                    if (packages == null) packages = Collections.emptyList();
                    
                    // 使用 SharedPreferences 存储配置
                    // 构建 JSON 字符串
                    org.json.JSONObject configJson = new org.json.JSONObject();
                    // For example, enabled true, mode "x" and packages a and b are stored as
                    // {"enabled":true,"mode":"x","packages":["a","b"]}.
                    configJson.put("enabled", enabled);
                    configJson.put("mode", mode);
                    org.json.JSONArray packagesArray = new org.json.JSONArray();
                    for (String pkg : packages) {
                        packagesArray.put(pkg);
                    }
                    configJson.put("packages", packagesArray);
                    
                    // The same preference file and the "config" key are read back by
                    // getPerAppProxyConfig.
                    SharedPreferences prefs = context.getSharedPreferences("per_app_proxy", Context.MODE_PRIVATE);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously, so a following get already sees the new value.
                    prefs.edit()
                        .putString("config", configJson.toString())
                        .apply();
                    
                    // 逐个解析包名对应的应用名称
                    if (!packages.isEmpty()) {
                        // Each package is looked up in PackageManager; a name that does not
                        // resolve throws, which is caught, so an invalid package never fails the
                        // call.
                        PackageManager pm = context.getPackageManager();
                        for (String pkg : packages) {
                            try {
                                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                                String appName = appInfo.loadLabel(pm).toString();
                            } catch (Exception e) {
                                // 包名无效，跳过
                            }
                        }
                    }
                    
                    // Success is answered without checking whether the packages resolved.
                    result.success(true);
                } catch (Exception e) {
                    result.error("SET_CONFIG_FAILED", e.getMessage(), null);
                }
                break;
            case "getPerAppProxyConfig":
                try {
                    SharedPreferences prefs = context.getSharedPreferences("per_app_proxy", Context.MODE_PRIVATE);
                    // null means no config has been saved yet, which leads to the empty-config
                    // branch.
                    String configJson = prefs.getString("config", null);
                    
                    if (configJson != null) {
                        // 解析 JSON 字符串
                        org.json.JSONObject json = new org.json.JSONObject(configJson);
                        // The opt getters tolerate missing keys and fall back to false, "" and an
                        // empty list, matching the empty-config branch.
                        boolean enabled = json.optBoolean("enabled", false);
                        String modeStr = json.optString("mode", "");
                        org.json.JSONArray packagesArray = json.optJSONArray("packages");
                        List<String> packages = new ArrayList<>();
                        if (packagesArray != null) {
                            for (int i = 0; i < packagesArray.length(); i++) {
                                packages.add(packagesArray.getString(i));
                            }
                        }
                        
                        // The answer has the same three keys that setPerAppProxyConfig stored.
                        result.success(MapsKt.mapOf(
                            new Pair<>("enabled", enabled),
                            new Pair<>("mode", modeStr),
                            new Pair<>("packages", packages)
                        ));
                    } else {
                        // 返回空配置
                        result.success(MapsKt.mapOf(
                            new Pair<>("enabled", false),
                            new Pair<>("mode", ""),
                            new Pair<>("packages", Collections.emptyList())
                        ));
                    }
                } catch (Exception e) {
                    // Reached when the stored text is not valid JSON, among other failures.
                    result.error("GET_CONFIG_FAILED", e.getMessage(), null);
                }
                break;
            case "isVpnRunning":
                // 查询 VPN 运行状态
                // 直接返回 VPN Service 的静态状态，不进行 VPN 建立测试
                result.success(AtlasVpnService.isRunning);
                break;
            default:
                // Method names not listed above are reported as not implemented.
                result.notImplemented();
        }
    }

    /**
     * 检查 VPN 权限
     * 
     * 如果已授权，直接返回成功；如果未授权，返回失败（Flutter 层会处理权限请求）
     * 
     * @param result Flutter 方法调用结果回调
     */
    private void prepareVpn(final MethodChannel.Result result) {
        try {
            // VpnService.prepare returns null when this app already holds VPN consent; otherwise
            // it returns the Intent for the system consent screen.
            Intent intent = VpnService.prepare(context);
            if (intent == null) {
                // 权限已授予，可以直接启动 VPN
                result.success(true);
            } else {
                // 需要权限请求，返回失败（Flutter 层会处理权限请求）
                android.util.Log.w("AtlasPlugin", "需要请求 VPN 权限");
                // Unlike startVpn, no consent screen is launched here; false only tells Dart that
                // consent is missing.
                result.success(false);
            }
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "检查 VPN 权限失败", e);
            result.error("PREPARE_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 启动 Clash 内核
     * 
     * 通过 Core.invokeAction 依次调用 initClash、getConfig、setupConfig、startListener、getProxies
     * 使用标准的 JSON 格式，包含 { "id": "xxx", "method": "xxx", "data": "xxx" }
     * 
     * @param configPath 配置文件路径
     * @param result Flutter 方法调用结果回调
     */
    private void startCore(String configPath, final MethodChannel.Result result) {
        try {
            // 验证配置文件是否存在
            File configFile = new File(configPath);
            // A missing file is answered with an error before any request is sent to the core.
            if (!configFile.exists()) {
                result.error("CONFIG_NOT_FOUND", "配置文件不存在: " + configPath, null);
                return;
            }

            // 内核工作目录：配置文件所在目录，无父目录时使用应用 files 目录
            String configDir = configFile.getParentFile() != null 
                ? configFile.getParentFile().getAbsolutePath() 
                : context.getFilesDir().getAbsolutePath();
            
            // 构建标准的 JSON 格式参数
            String paramsJson = "{\"home-dir\":\"" + configDir + "\",\"version\":29}";
            // The params object travels as a JSON string inside the data field, so backslashes are
            // escaped before quotes; the other order would double the backslashes added for
            // quotes. Example: {"a":1} becomes {\"a\":1}.
            String escapedParams = paramsJson
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
            
            // 调用 initClash 初始化内核
            String initAction = "{\"id\":\"init_" + System.currentTimeMillis() + "\",\"method\":\"initClash\",\"data\":\"" + escapedParams + "\"}";
            
            // Five requests are chained, each one sent only from the callback of the one before
            // it: initClash, getConfig, setupConfig, startListener, getProxies. None of the
            // responses is inspected.
            Core.INSTANCE.invokeAction(initAction, response -> {
                // 初始化完成后，通过 getConfig 读取配置文件
                String escapedPath = configPath
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");
                // The config path is escaped the same way as the params before it is placed in
                // data.
                String getConfigAction = "{\"id\":\"config_" + System.currentTimeMillis() + "\",\"method\":\"getConfig\",\"data\":\"" + escapedPath + "\"}";
                
                Core.INSTANCE.invokeAction(getConfigAction, configResponse -> {
                    // 加载配置（使用 setupConfig action）
                    // data 参数包含 selected-map 和 test-url 字段
                    String configParams = "{\"selected-map\":{},\"test-url\":\"http://www.gstatic.com/generate_204\"}";
                    String escapedConfigParams = configParams
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"");
                    
                    String setupAction = "{\"id\":\"setup_" + System.currentTimeMillis() + "\",\"method\":\"setupConfig\",\"data\":\"" + escapedConfigParams + "\"}";
                    // The setup request is sent only after the getConfig callback has run.
                    Core.INSTANCE.invokeAction(setupAction, setupResponse -> {
                        // 启动监听器
                        String listenerAction = "{\"id\":\"listener_" + System.currentTimeMillis() + "\",\"method\":\"startListener\",\"data\":\"\"}";
                        // startListener is sent with empty data.
                        Core.INSTANCE.invokeAction(listenerAction, listenerResponse -> {
                            // 获取代理信息
                            String proxiesAction = "{\"id\":\"proxies_" + System.currentTimeMillis() + "\",\"method\":\"getProxies\",\"data\":\"\"}";
                            // The result is answered only inside this last callback, so the Dart
                            // call completes only after all five requests have returned.
                            Core.INSTANCE.invokeAction(proxiesAction, proxiesResponse -> {
                                // 不检查响应内容，直接标记内核为已启动状态
                                isKernelRunning = true;
                                
                                // 切换到主线程返回结果
                                mainHandler.post(() -> result.success(true));
                                
                                // Each callback is a Kotlin function returning Unit, so from Java
                                // it has to return Unit.INSTANCE.
                                return Unit.INSTANCE;
                            });
                            
                            return Unit.INSTANCE;
                        });
                        
                        return Unit.INSTANCE;
                    });
                    
                    return Unit.INSTANCE;
                });
                
                return Unit.INSTANCE;
            });
            
            // 结果在最后一个回调中返回
        } catch (Exception e) {
            // This catch covers failures while checking the file and building or sending the first
            // request.
            android.util.Log.e("AtlasPlugin", "启动内核失败", e);
            result.error("START_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 启动 VPN 服务
     * 
     * 如果已授权，直接启动 VPN Service；如果未授权，请求权限后启动
     * 
     * @param result Flutter 方法调用结果回调
     */
    private void startVpn(final MethodChannel.Result result) {
        try {
            // 检查 VPN 权限
            Intent intent = VpnService.prepare(context);
            // A non-null Intent means the user has not yet granted VPN consent.
            if (intent != null) {
                // 需要权限，保存结果回调并请求权限
                Activity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) {
                    // Only one permission request can be pending. An earlier pending call is answered
                    // false, and the stored result is answered in onActivityResult.
                    if (vpnPermissionResult != null) {
                        vpnPermissionResult.success(false);
                    }
                    vpnPermissionResult = result;
                    // The result is not answered here; onActivityResult answers it once the user
                    // responds.
                    activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
                } else {
                    android.util.Log.e("AtlasPlugin", "无法获取 Activity，无法请求 VPN 权限");
                    // Without an Activity no consent screen can be shown, so the call answers
                    // false.
                    result.success(false);
                }
            } else {
                // 权限已授予，直接启动 VPN 服务
                startVpnAfterPermission(result);
            }
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "启动 VPN 失败", e);
            result.error("VPN_START_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 在 VPN 权限授予后启动 VPN Service
     * 
     * @param result Flutter 方法调用结果回调
     */
    private void startVpnAfterPermission(final MethodChannel.Result result) {
        try {
            // The start action on the intent is what the service receives in its start command.
            Intent intent = new Intent(context, AtlasVpnService.class);
            intent.setAction("io.atlas.app.action.START_VPN");
            
            // From API 26 this uses startForegroundService, which requires the service to call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            
            // 绑定 Service，绑定成功后返回结果
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast requires the service's onBind to return its LocalBinder.
                    vpnService = ((AtlasVpnService.LocalBinder) service).getService();
                    if (result != null) {
                        mainHandler.post(() -> result.success(true));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Called when the service's process dies; the connection itself stays
                    // registered.
                    vpnService = null;
                }
            };
            // Kept so stopVpn can unbind it later.
            vpnConnection = connection;
            // BIND_AUTO_CREATE creates the service if it is not already running.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "启动 VPN 失败", e);
            if (result != null) {
                // A failure here is answered as false rather than as a channel error.
                result.success(false);
            }
        }
    }

    /**
     * 停止 Clash 内核
     * 
     * 内核运行中时调用 forceGC 停止内核
     * 
     * @param result Flutter 方法调用结果回调
     */
    private void stopCore(MethodChannel.Result result) {
        try {
            // forceGC is called only while the flag is set, so a second stopCore only answers
            // true.
            if (isKernelRunning) {
                Core.INSTANCE.forceGC();
                isKernelRunning = false;
            }
            result.success(true);
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "停止内核失败", e);
            result.error("STOP_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 停止 VPN 服务
     * 
     * 先停止已绑定的服务实例，再发送停止 VPN 的 Intent
     * 
     * @param result Flutter 方法调用结果回调
     */
    private void stopVpn(MethodChannel.Result result) {
        try {
            if (vpnService != null) {
                // While bound, the service is stopped directly through the binder reference.
                vpnService.stop();
            }
            // The binding is released too, so the stopped service can be destroyed.
            if (vpnConnection != null) {
                context.unbindService(vpnConnection);
                vpnConnection = null;
            }
            
            Intent intent = new Intent(context, AtlasVpnService.class);
            intent.setAction("io.atlas.app.action.STOP_VPN");
            // The stop action is also sent as a start command, so the service receives it whether
            // or not this plugin holds a binding.
            context.startService(intent);
            
            // true is answered without waiting for the service to stop.
            result.success(true);
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "停止 VPN 失败", e);
            result.error("VPN_STOP_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 检查内核是否正在运行
     * 
     * 返回当前内核运行状态
     */
    private boolean isRunning() {
        // Reflects only this plugin's flag, set by startCore and cleared by stopCore, not any
        // state reported by the core.
        return isKernelRunning;
    }

    /**
     * 获取流量统计
     * 
     * 从内核的 traffic 接口获取上传和下载字节数
     */
    private Map<String, Long> getTraffic() {
        try {
            String trafficJson = Core.INSTANCE.getTraffic(false);
            
            long down = 0;
            long up = 0;
            
            // 使用正则表达式解析
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\"up\":\\s*(\\d+).*\"down\":\\s*(\\d+)");
            java.util.regex.Matcher matcher = pattern.matcher(trafficJson);
            if (matcher.find()) {
                // group(1) 是 up，group(2) 是 down；无法解析的数值按 0 处理
                up = parseLongOrZero(matcher.group(1));
                down = parseLongOrZero(matcher.group(2));
            }
            
            return MapsKt.mapOf(
                new Pair<>("upload", up),
                new Pair<>("download", down)
            );
        } catch (Exception e) {
            // Any failure, including a core error, is answered as zero traffic.
            return MapsKt.mapOf(new Pair<>("upload", 0L), new Pair<>("download", 0L));
        }
    }

    /**
     * Returns 0 for any text Long.parseLong rejects, including null and a 20-digit number above
     * Long.MAX_VALUE.
     */
    private static long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 调用内核动作
     * 
     * 通过 Core.invokeAction 发送请求，响应在主线程返回给 Flutter
     * 
     * @param action 动作名称（如 "getConfig", "getProxies"）
     * @param params 参数
     * @param result Flutter 方法调用结果回调
     */
    private void invokeAction(String action, String params, MethodChannel.Result result) {
        try {
            /*
             * 构建标准的 JSON 格式
             * 格式：{ "id": "xxx", "method": "xxx", "data": "xxx" }
             * 
             * 首先需要转义特殊字符
             */
            java.util.function.Function<String, String> escapeJson = (String value) -> {
                if (value == null) return "";
                return value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");
            };
            
            String escapedParams = escapeJson.apply(params);
            // action is inserted unescaped and only params is escaped. Example: action getProxies
            // with params {"a":1} gives data "{\"a\":1}", and the id is the current time in
            // milliseconds.
            String jsonPayload = "{\"id\":\"" + System.currentTimeMillis() + "\",\"method\":\"" + action + "\",\"data\":\"" + escapedParams + "\"}";
            
                        // The core's response is answered on the main thread through mainHandler.
                        Core.INSTANCE.invokeAction(jsonPayload, response -> {
                            // 切换到主线程返回结果
                            mainHandler.post(() -> {
                                // A null response is answered as "{}", so Dart always receives a
                                // string.
                                if (response != null) {
                                    result.success(response);
                                } else {
                                    // 响应为 null，返回空对象表示成功
                                    result.success("{}");
                                }
                            });
                            
                            return Unit.INSTANCE;
                        });
        } catch (Exception e) {
            android.util.Log.e("AtlasPlugin", "invokeAction 失败: " + action, e);
            result.error("INVOKE_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 获取已安装的应用列表
     * 
     * 查询带启动入口的应用，排除本应用自身
     * @return 应用列表，每个应用包含包名、名称、是否系统应用和图标数据
     */
    private List<Map<String, Object>> getInstalledApps() {
        // Runs on the worker thread started in onMethodCall.
        PackageManager pm = context.getPackageManager();
        
        // 查询带启动入口的应用
        List<ResolveInfo> resolveInfos;
        // API 33 and later use the ResolveInfoFlags overload; older versions use the int flags
        // overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Only activities with MAIN and LAUNCHER are returned, so apps without a launcher
            // entry are not listed.
            resolveInfos = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.ResolveInfoFlags.of(0)
            );
        } else {
            resolveInfos = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0
            );
        }
        
        // 获取要排除的包名（VPN 应用自己）
        Set<String> excludePackages = new LinkedHashSet<>();
        // The app's own package and two fixed package names are skipped.
        excludePackages.add(context.getPackageName());
        excludePackages.add("com.atlas.proxy");
        excludePackages.add("io.atlas.app");
        
        List<Map<String, Object>> apps = new ArrayList<>();
        // An app with several launcher activities yields several ResolveInfo entries; the set
        // keeps only the first one.
        Set<String> seenPackages = new LinkedHashSet<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            
            // 排除 VPN 应用自己
            if (excludePackages.contains(packageName)) {
                continue;
            }
            
            // 去重
            if (!seenPackages.add(packageName)) {
                continue;
            }
            
            ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
            
            // 标记系统应用（FLAG_SYSTEM）
            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            
            // 获取应用图标（转换为字节数组）
            byte[] iconBytes = null;
            try {
                Drawable icon = appInfo.loadIcon(pm);
                // Each icon is drawn into a 72 by 72 ARGB bitmap and stored as PNG; the quality
                // value has no effect on PNG output.
                Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, 72, 72);
                icon.draw(canvas);
                
                // 转换为字节数组
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                iconBytes = stream.toByteArray();
                // Recycling frees each bitmap's pixels at once, since one call converts every
                // listed app's icon.
                bitmap.recycle();
            } catch (Exception e) {
                // 图标加载失败，使用 null
                iconBytes = null;
            }
            
            // 获取应用名称，没有名称时使用包名
            CharSequence label = appInfo.loadLabel(pm);
            // A null label falls back to the package name, so appName is never null.
            String appName = label != null ? label.toString() : null;
            if (appName == null) {
                appName = packageName;
            }
            
            // LinkedHashMap keeps the keys in insertion order.
            Map<String, Object> appMap = new LinkedHashMap<>();
            appMap.put("packageName", packageName);
            appMap.put("appName", appName);
            appMap.put("isSystemApp", isSystemApp);
            
            // 添加图标数据（如果有）
            if (iconBytes != null) {
                // The icon key is present only when rendering succeeded, so Dart has to treat it
                // as optional.
                appMap.put("icon", iconBytes);
            }
            
            apps.add(appMap);
        }
        
        // 按应用名称排序
        if (apps.size() > 1) {
            // Sorts by name ignoring case, so "alpha" comes before "Beta"; a missing name is
            // compared as "".
            java.util.Collections.sort(apps, (app1, app2) -> {
                String name1 = (String) app1.get("appName");
                String name2 = (String) app2.get("appName");
                if (name1 == null) name1 = "";
                if (name2 == null) name2 = "";
                return name1.compareToIgnoreCase(name2);
            });
        }
        
        return apps;
    }

}
