/*
 * Checks that isTV on atlas/device_utils follows the UiModeManager mode type: a default
 * Robolectric device answers false, and switching the shadow to television mode makes the same
 * call answer true without restarting anything.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsPluginTest {

    @Test
    public void isTvFollowsTheTelevisionUiMode() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(false, dart.call("atlas/device_utils", "isTV", null).value);

        shadowOf(dart.app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, dart.call("atlas/device_utils", "isTV", null).value);
    }
}
