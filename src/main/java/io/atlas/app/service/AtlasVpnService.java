/*
 * Runs the device tunnel as a foreground service driven by start and stop intents. onStartCommand
 * hands ACTION_START to start, which shows the notification, builds an interface with one address
 * and a default IPv4 route, narrows it by the stored per-app config and establishes it; any
 * failure falls through to stop. stop, onRevoke and onDestroy all share the same teardown, which
 * closes the interface, clears the static isRunning flag and broadcasts the new state within the
 * app's own package. Binding returns either the system VpnService binder or the LocalBinder that
 * hands out this instance.
 */
package io.atlas.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;

/**
 * VPN 服务
 *
 * 由 AtlasPlugin 启动并绑定；按 per_app_proxy 配置建立 VPN 接口，状态变化时广播给插件
 */
public final class AtlasVpnService extends VpnService {
    private static final String ACTION_START = "io.atlas.app.action.START_VPN";
    private static final String ACTION_STOP = "io.atlas.app.action.STOP_VPN";
    private static final String ACTION_STATE_CHANGED = "io.atlas.app.VPN_STATE_CHANGED";
    private static final String TAG = "AtlasVpnService";
    private static final String NOTIFICATION_CHANNEL_ID = "atlas_vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile, so it can be read without holding the instance; only start sets it true
     * and only stop sets it false.
     */
    public static volatile boolean isRunning = false;

    private final IBinder binder = new LocalBinder();
    /**
     * Null whenever no tunnel is up; start sets it from establish, and stop closes and clears it.
     */
    private ParcelFileDescriptor vpnInterface;

    public final class LocalBinder extends Binder {
        public AtlasVpnService getService() {
            return AtlasVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app binds for LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            start();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed; a null intent would reach neither branch anyway.
        return START_NOT_STICKY;
    }

    private void start() {
        // The service enters the foreground before the interface setup, and every later exit goes
        // through stop, which removes this notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        try {
            Builder builder = new Builder()
                .setSession("Atlas")
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            applyPerAppProxyConfig(builder);
            // establish returns null when the app is not prepared for VPN use, which the null
            // check below handles the same way as a thrown exception.
            vpnInterface = builder.establish();
        } catch (Exception e) {
            Log.e(TAG, "建立 VPN 接口失败", e);
            vpnInterface = null;
        }
        // Both failure paths leave through stop, so listeners always receive a broadcast with
        // isRunning false instead of waiting.
        if (vpnInterface == null) {
            stop();
            return;
        }
        // The flag is set before broadcasting because broadcastState reads it.
        isRunning = true;
        broadcastState();
    }

    /** Applies what setPerAppProxyConfig stored: "whitelist" allows only the packages, any other mode keeps them out. */
    private void applyPerAppProxyConfig(Builder builder) throws JSONException {
        // With no stored config, the method returns and the tunnel covers every app.
        String configJson = getSharedPreferences("per_app_proxy", MODE_PRIVATE).getString("config", null);
        if (configJson == null) {
            return;
        }
        JSONObject config = new JSONObject(configJson);
        // A config whose enabled flag is false or missing also leaves every app in the tunnel.
        if (!config.optBoolean("enabled", false)) {
            return;
        }
        // Any mode other than exactly whitelist, including empty or missing, counts as a list of
        // apps to keep out.
        boolean whitelist = "whitelist".equals(config.optString("mode", ""));
        JSONArray packages = config.optJSONArray("packages");
        // A missing packages array runs zero iterations, so no per-app rule is added.
        for (int i = 0; packages != null && i < packages.length(); i++) {
            try {
                if (whitelist) {
                    // The catch below turns a name the system rejects, such as a package that is
                    // not installed, into one skipped entry rather than a failed start.
                    builder.addAllowedApplication(packages.getString(i));
                } else {
                    builder.addDisallowedApplication(packages.getString(i));
                }
            } catch (Exception e) {
                // 包名无效，跳过
                Log.w(TAG, "跳过应用: " + packages.optString(i), e);
            }
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Notification channels exist only from API 26; the channel is created on every start, and
        // creating it again with the same id does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
            .setContentTitle("Atlas VPN")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .build();
    }

    /**
     * A second call finds vpnInterface null and only repeats the flag, the foreground removal,
     * stopSelf and the broadcast.
     */
    public void stop() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.w(TAG, "关闭 VPN 接口失败", e);
            }
            // Cleared even when close fails, so a later start never sees the old descriptor.
            vpnInterface = null;
        }
        isRunning = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        broadcastState();
    }

    /**
     * Called when the VPN permission is taken away; the tunnel is torn down the same way as on an
     * explicit stop.
     */
    @Override
    public void onRevoke() {
        stop();
    }

    @Override
    public void onDestroy() {
        // After stop's own stopSelf this runs stop again; that pass finds no interface and
        // broadcasts false a second time.
        stop();
        super.onDestroy();
    }

    private void broadcastState() {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        // setPackage limits delivery to receivers in this app, such as VpnStateReceiver.
        intent.setPackage(getPackageName());
        intent.putExtra("isRunning", isRunning);
        sendBroadcast(intent);
    }
}
