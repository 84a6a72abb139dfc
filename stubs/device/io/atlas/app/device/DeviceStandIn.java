/*
 * Stand-in of the device's VPN manager and package service, for Robolectric, where the device has
 * neither: establishVpn keeps the VpnConfig it is given and hands back one end of a pipe (the other closed);
 * getApplicationInfo is answered from Robolectric's package manager, null for an unknown package.
 */
package io.atlas.app.device;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class DeviceStandIn {
    /** The configuration of the last VPN established, or null. */
    public VpnConfig establishedVpn;

    public DeviceStandIn(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class,
            service(IVpnManager.class, "establishVpn", arguments -> {
                establishedVpn = (VpnConfig) arguments[0];
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                pipe[1].close();
                return pipe[0];
            }));
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
            service(IPackageManager.class, "getApplicationInfo", arguments -> {
                try {
                    // The flags and user arguments are ignored and the lookup always passes flags
                    // 0, where the real package service honours them.
                    return packageManager.getApplicationInfo((String) arguments[0], 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }));
    }

    private interface Answer {
        Object answer(Object[] arguments) throws Exception;
    }

    /** A service that answers the one method; any other answers its type's default. */
    private static <T> T service(Class<T> type, String answered, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            if (method.getName().equals(answered)) {
                return answer.answer(arguments);
            }
            // Every other method only returns zero, false or null, where the real VPN and package
            // services do their work.
            return defaultValue(method);
        }));
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
