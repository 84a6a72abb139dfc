/*
 * Receives AtlasVpnService's state broadcasts and relays each state to Dart through the plugin's
 * channel.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.atlas.app.AtlasPlugin;

/** Hands AtlasVpnService's state broadcasts to Dart as onVpnStateChanged on the core channel. */
public final class VpnStateReceiver extends BroadcastReceiver {
    private final AtlasPlugin plugin;

    public VpnStateReceiver(AtlasPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean running = intent.getBooleanExtra("isRunning", false);
        if (!running) {
            // On a stop, the plugin's service reference is dropped so the ended service is not
            // used again.
            plugin.vpnService = null;
        }
        // Posted to mainHandler because Flutter channel calls must run on the platform's main
        // thread.
        plugin.mainHandler.post(() -> plugin.channel.invokeMethod("onVpnStateChanged", running));
    }
}
