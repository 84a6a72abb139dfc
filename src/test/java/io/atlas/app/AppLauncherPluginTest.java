/*
 * Drives the app-launcher channel through DartSide as Dart would and checks each answer against a
 * package manager that holds one installed launcher app. A missing packageName must fail with
 * INVALID_ARGUMENT and no value.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherPluginTest {
    private static final String CHANNEL = "io.atlas.app/app_launcher";

    @Test
    public void launchAppStartsAnInstalledApp() throws Exception {
        DartSide dart = new DartSide();
        // The only app the tests treat as present; com.example.absent is never installed, so it
        // covers the false answers.
        dart.installApp("com.example.browser", "Browser", 0, DartSide.launcherFilter());

        assertEquals(true, dart.call(CHANNEL, "launchApp", Map.of("packageName", "com.example.browser")).value);
        // The launch shows up as the next activity the application started, and its component must
        // belong to the requested package.
        assertEquals("com.example.browser", shadowOf(dart.app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(false, dart.call(CHANNEL, "launchApp", Map.of("packageName", "com.example.absent")).value);
    }

    @Test
    public void isAppInstalledTellsInstalledFromAbsent() throws Exception {
        DartSide dart = new DartSide();
        dart.installApp("com.example.browser", "Browser", 0, DartSide.launcherFilter());

        assertEquals(true, dart.call(CHANNEL, "isAppInstalled", Map.of("packageName", "com.example.browser")).value);
        assertEquals(false, dart.call(CHANNEL, "isAppInstalled", Map.of("packageName", "com.example.absent")).value);
    }

    @Test
    public void aMissingPackageNameIsAnInvalidArgument() throws Exception {
        DartSide dart = new DartSide();
        for (String method : new String[] {"launchApp", "isAppInstalled"}) {
            // Map.of() sends an arguments map with no packageName key, not null arguments.
            DartSide.Answer answer = dart.call(CHANNEL, method, Map.of());
            assertEquals("INVALID_ARGUMENT", answer.errorCode);
            // An error leaves value null because Answer sets it only in success.
            assertNull(answer.value);
        }
    }
}
