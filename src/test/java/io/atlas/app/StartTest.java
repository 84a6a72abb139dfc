/*
 * Runs under Robolectric: builds a DartSide, then checks that its app is an AtlasApplication whose
 * native library loaded with no recorded error, and that calls on five platform channels answer
 * with the expected values.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromTheManifestWithTheLibraryAndTheCachedEngine() throws Exception {
        DartSide dart = new DartSide();

        assertTrue(dart.app instanceof AtlasApplication);
        assertTrue(AtlasApplication.Companion.isNativeLibraryLoaded());
        assertNull(AtlasApplication.Companion.getNativeLibraryError());
        // MainActivity registered the five channels on the engine that AtlasApplication cached.
        assertEquals(false, dart.call("io.atlas.app/core", "isRunning", null).value);
        assertEquals(false, dart.call("atlas/device_utils", "isTV", null).value);
        // The app's own package name, so the lookup is expected to find it installed.
        assertEquals(true, dart.call("io.atlas.app/app_launcher", "isAppInstalled", Map.of("packageName", "io.atlas.app")).value);
        assertTrue(dart.call("io.atlas.app/security", "isEnvironmentCompromised", null).value instanceof Boolean);
        // An empty path is expected to be answered with false.
        assertEquals(false, dart.call("atlas/log_directory", "openLogDirectory", Map.of("path", "")).value);
    }
}
