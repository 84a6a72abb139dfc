/*
 * Holds the single JNI entry point to the kernel; INSTANCE is the only object because the
 * constructor is private, and every call goes straight into native code with no Java-side state.
 */
package io.atlas.app.core;

import java.util.function.Function;

import kotlin.Unit;

/** The JNI bridge to the proxy kernel in the native library atlas_core, which AtlasApplication loads. */
public final class Core {
    public static final Core INSTANCE = new Core();

    private Core() {
    }

    /** Sends a {"id","method","data"} request; the kernel answers through the callback. */
    public native void invokeAction(String action, Function<String, Unit> callback);

    public native void forceGC();

    /** The kernel's traffic as JSON with "up" and "down" byte counts. */
    public native String getTraffic(boolean onlyStatisticsProxy);
}
