/*
 * Checks isEnvironmentCompromised on the security channel: Robolectric's default build answers
 * false, and after the build fingerprint is replaced with the one below, the same call answers
 * true.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SecurityPluginTest {

    @Test
    public void aPlainDeviceIsNotCompromisedAnEmulatorIs() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(false, dart.call("io.atlas.app/security", "isEnvironmentCompromised", null).value);

        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:user/release-keys");
        assertEquals(true, dart.call("io.atlas.app/security", "isEnvironmentCompromised", null).value);
    }
}
