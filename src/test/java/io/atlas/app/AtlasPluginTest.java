package io.atlas.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AtlasPluginTest {
    private static final String CHANNEL = "io.atlas.app/core";

    // The kernel

    @Test
    public void startCoreRunsTheKernelUntilStopCore() throws Exception {
        DartSide dart = new DartSide();
        // The path is relative, so it resolves against the working directory the tests run in.
        assertEquals(true, dart.call(CHANNEL, "startCore", Map.of("configPath", "examples/config.yaml")).value);
        assertEquals(true, dart.call(CHANNEL, "isRunning", null).value);

        assertEquals(true, dart.call(CHANNEL, "stopCore", null).value);
        assertEquals(false, dart.call(CHANNEL, "isRunning", null).value);
    }

    @Test
    public void startCoreNeedsAnExistingConfigPath() throws Exception {
        DartSide dart = new DartSide();
        // A nonexistent path and a missing configPath fail with different codes, and neither
        // leaves the kernel running.
        assertEquals("CONFIG_NOT_FOUND", dart.call(CHANNEL, "startCore", Map.of("configPath", "examples/absent.yaml")).errorCode);
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "startCore", Map.of()).errorCode);
        assertEquals(false, dart.call(CHANNEL, "isRunning", null).value);
    }

    @Test
    public void trafficGrowsWithTheKernelCalls() throws Exception {
        DartSide dart = new DartSide();
        // Counters are read before and after one kernel call, and that call must raise both of
        // them.
        Map<?, ?> before = (Map<?, ?>) dart.call(CHANNEL, "getTraffic", null).value;
        dart.call(CHANNEL, "invokeAction", Map.of("action", "getProxies", "params", ""));
        Map<?, ?> after = (Map<?, ?>) dart.call(CHANNEL, "getTraffic", null).value;

        // The comparison is strict, so unchanged counters fail the test.
        assertTrue((Long) after.get("upload") > (Long) before.get("upload"));
        assertTrue((Long) after.get("download") > (Long) before.get("download"));
    }

    @Test
    public void invokeActionCarriesQuotesAndBackslashesIntact() throws Exception {
        DartSide dart = new DartSide();
        // The Java literal is the JSON text {"path":"C:\\logs","say":"\"hi\""}, whose escaped
        // backslashes and quotes must survive the round trip unchanged.
        String params = "{\"path\":\"C:\\\\logs\",\"say\":\"\\\"hi\\\"\"}";
        // The answer is the kernel's response as a JSON string with method, code and data fields.
        JSONObject response = new JSONObject((String) dart.call(CHANNEL, "invokeAction", Map.of("action", "updateParams", "params", params)).value);

        assertEquals("updateParams", response.getString("method"));
        assertEquals(0, response.getInt("code"));
        // data must equal the params string exactly, so any added or lost escaping in either
        // direction fails here.
        assertEquals(params, response.getString("data"));
    }

    // The VPN

    @Test
    public void withConsentStartVpnRunsTheVpnUntilStopVpn() throws Exception {
        DartSide dart = new DartSide();
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent activity is needed.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, dart.call(CHANNEL, "prepareVpn", null).value);

        assertEquals(true, dart.call(CHANNEL, "startVpn", null).value);
        assertEquals(true, dart.call(CHANNEL, "isVpnRunning", null).value);
        // Exactly one state reached Dart after the start: true, relayed from AtlasVpnService's
        // broadcast as onVpnStateChanged.
        assertEquals(List.of(true), statesSentToDart(dart));

        assertEquals(true, dart.call(CHANNEL, "stopVpn", null).value);
        assertEquals(false, dart.call(CHANNEL, "isVpnRunning", null).value);
        // The check uses contains rather than an exact list because the stop path can send false
        // more than once.
        assertTrue(statesSentToDart(dart).contains(false));
        // stopVpn must also unbind, leaving no service connection recorded as bound.
        assertTrue(shadowOf(dart.app).getBoundServiceConnections().isEmpty());
        // One address and one route match what AtlasVpnService adds to its builder.
        assertTrue(dart.device.establishedVpn.addresses.size() == 1 && dart.device.establishedVpn.routes.size() == 1);
    }

    @Test
    public void aRefusedConsentAnswersFalse() throws Exception {
        DartSide dart = new DartSide();
        // Without setPrepareResult(null), prepare still asks for consent, so prepareVpn answers
        // false.
        assertEquals(false, dart.call(CHANNEL, "prepareVpn", null).value);
        // The next consent activity that DartSide sees will be answered as cancelled.
        dart.vpnConsentAnswer = Activity.RESULT_CANCELED;

        assertEquals(false, dart.call(CHANNEL, "startVpn", null).value);
        // startVpn did launch the consent activity, even though the user refused it.
        assertNotNull(dart.vpnConsentAsked);
        assertEquals(false, dart.call(CHANNEL, "isVpnRunning", null).value);
        assertNull(dart.device.establishedVpn);
    }

    @Test
    public void theStoredPerAppConfigDecidesWhichAppsUseTheVpn() throws Exception {
        DartSide dart = new DartSide();
        dart.installApp("com.example.browser", "Browser", 0, DartSide.launcherFilter());
        ShadowVpnService.setPrepareResult(null);

        // AtlasVpnService reads the stored config only when it starts, so the config must be set
        // before startVpn.
        dart.call(CHANNEL, "setPerAppProxyConfig", Map.of("enabled", true, "mode", "whitelist", "packages", List.of("com.example.browser")));
        dart.call(CHANNEL, "startVpn", null);
        assertEquals(List.of("com.example.browser"), dart.device.establishedVpn.allowedApplications);
        // The disallowed list stays null, so whitelist mode never adds exclusions.
        assertNull(dart.device.establishedVpn.disallowedApplications);
        // Stopping first makes the next startVpn establish a new interface that reads the new
        // config.
        dart.call(CHANNEL, "stopVpn", null);

        // Any mode other than whitelist keeps the listed apps out of the VPN.
        dart.call(CHANNEL, "setPerAppProxyConfig", Map.of("enabled", true, "mode", "blacklist", "packages", List.of("com.example.browser")));
        dart.call(CHANNEL, "startVpn", null);
        assertEquals(List.of("com.example.browser"), dart.device.establishedVpn.disallowedApplications);
        assertNull(dart.device.establishedVpn.allowedApplications);
        dart.call(CHANNEL, "stopVpn", null);
    }

    /**
     * Drains every message Java sent to Dart since the last drain, asserts that each is
     * onVpnStateChanged on the core channel, and returns their arguments in order.
     */
    private static List<Object> statesSentToDart(DartSide dart) {
        List<Object> states = new ArrayList<>();
        // poll removes what it returns, so a later call sees only newer messages.
        for (Map.Entry<String, MethodCall> sent; (sent = dart.messenger.sentToDart().poll()) != null; ) {
            assertEquals(CHANNEL + " onVpnStateChanged", sent.getKey() + " " + sent.getValue().method);
            states.add(sent.getValue().arguments);
        }
        return states;
    }

    // The apps

    @Test
    public void installedAppsAreTheOtherLauncherAppsSortedByName() throws Exception {
        DartSide dart = new DartSide();
        // A system app is still listed, and its flag must come back as isSystemApp true.
        dart.installApp("com.example.zeta", "Zeta", ApplicationInfo.FLAG_SYSTEM, DartSide.launcherFilter());
        dart.installApp("com.example.beta", "beta", 0, DartSide.launcherFilter());

        // Two entries: the app under test is not among them.
        List<?> apps = (List<?>) dart.call(CHANNEL, "getInstalledApps", null).value;
        assertEquals(2, apps.size());
        // The sort ignores case: beta comes before Zeta although 'Z' (90) sorts before 'b' (98) in
        // plain char order.
        Map<?, ?> beta = (Map<?, ?>) apps.get(0);
        Map<?, ?> zeta = (Map<?, ?>) apps.get(1);
        assertEquals(Arrays.asList("com.example.beta", "beta", false), Arrays.asList(beta.get("packageName"), beta.get("appName"), beta.get("isSystemApp")));
        assertEquals(Arrays.asList("com.example.zeta", "Zeta", true), Arrays.asList(zeta.get("packageName"), zeta.get("appName"), zeta.get("isSystemApp")));
        // These are the first four bytes of the PNG signature, so the icon must be PNG-encoded
        // image data.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf((byte[]) beta.get("icon"), 4));
    }

    @Test
    public void thePerAppConfigComesBackAsStored() throws Exception {
        DartSide dart = new DartSide();
        // With nothing stored, the config defaults to disabled, an empty mode and no packages.
        assertEquals(Map.of("enabled", false, "mode", "", "packages", List.of()), dart.call(CHANNEL, "getPerAppProxyConfig", null).value);

        Map<String, Object> config = Map.of("enabled", true, "mode", "whitelist", "packages", List.of("com.example.browser", "com.example.mail"));
        assertEquals(true, dart.call(CHANNEL, "setPerAppProxyConfig", config).value);
        // Map equality: the whole stored config, package order included, comes back as given.
        assertEquals(config, dart.call(CHANNEL, "getPerAppProxyConfig", null).value);
    }
}
