/*
 * Stands in for both the Flutter UI and the Android system in the tests. The constructor wires the
 * VPN service's binder into Robolectric so that binding reaches a real AtlasVpnService instance,
 * then launches MainActivity and takes the binary messenger of the cached engine. call dispatches
 * a method call and keeps running runAndroid, which forwards started-service intents to the
 * service, answers any consent request with vpnConsentAnswer and idles the main looper, until the
 * Answer is filled or about five seconds pass. installApp and installDocumentsUi prepare the
 * package manager before calls that depend on installed apps.
 */
package io.atlas.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.atlas.app.device.DeviceStandIn;
import io.atlas.app.service.AtlasVpnService;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the Dart UI's part for the start and the tests, and Android's part for AtlasVpnService:
 * starts MainActivity on the device stand-in, dispatches calls to the cached engine and runs the
 * main looper until they are answered.
 */
public final class DartSide {
    /**
     * Robolectric's application for the current test; every shadow below is taken from it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceStandIn device = new DeviceStandIn(app);
    public final ActivityController<MainActivity> activity;
    public final BinaryMessenger messenger;
    /** The user's answer to the VPN consent activity; the consent intent it answered is kept. */
    public int vpnConsentAnswer = Activity.RESULT_OK;
    public Intent vpnConsentAsked;
    /**
     * Counts the binds and unbinds runAndroid has already accounted for, so each one removes
     * exactly one recorded start.
     */
    private int bindsSeen;
    /**
     * One service instance, created once per DartSide; every start intent and the binder go to it,
     * so its state carries across a start and a stop within a test.
     */
    private final ServiceController<AtlasVpnService> vpnService = Robolectric.buildService(AtlasVpnService.class).create();

    public DartSide() {
        Intent bind = new Intent(app, AtlasVpnService.class);
        // Keeps unbindService from calling onServiceDisconnected, which matches Android's
        // behaviour on a deliberate unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Every bind to this component gets the service's own binder, which is LocalBinder because
        // this intent lacks the VpnService action.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), vpnService.get().onBind(bind));
        // The activity is set up before the engine is looked up in the cache.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = FlutterEngineCache.getInstance().get(AtlasApplication.ENGINE_ID).getDartExecutor().getBinaryMessenger();
    }

    /** Dispatches the call as Dart would and waits for its answer, five seconds at most. */
    public Answer call(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer();
        messenger.dispatch(channel, new MethodCall(method, arguments), answer);
        // 500 rounds of about 10 ms make the five-second limit; an unanswered call returns with
        // answered false rather than failing.
        for (int i = 0; i < 500 && !answer.answered; i++) {
            runAndroid();
            // There is no sleep once the answer is in, so a quick answer returns at once.
            Thread.sleep(answer.answered ? 0 : 10);
        }
        // One more round after the answer runs anything the answer itself posted before the caller
        // inspects state.
        runAndroid();
        return answer;
    }

    /**
     * Started-service intents reach AtlasVpnService, the user answers the VPN consent activity,
     * and the main looper runs what is due.
     */
    private void runAndroid() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        // Robolectric records each bind as a start too, after the plugin's start; Android starts nothing for it.
        int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
        for (; bindsSeen < binds; bindsSeen++) {
            // Drops the last recorded start for each new bind or unbind; for example, one plugin
            // start plus one bind records two intents, and only the first is delivered.
            started.remove(started.size() - 1);
        }
        for (Intent intent : started) {
            // Delivers the intent to onStartCommand with flags 0 and start id 1.
            vpnService.withIntent(intent).startCommand(0, 1);
        }
        ShadowActivity.IntentForResult consent = shadowOf(activity.get()).peekNextStartedActivityForResult();
        // Only a request for result with code 1001 is treated as the consent activity; others are
        // left in place.
        if (consent != null && consent.requestCode == 1001) {
            shadowOf(activity.get()).getNextStartedActivityForResult();
            vpnConsentAsked = consent.intent;
            if (vpnConsentAnswer == Activity.RESULT_OK) {
                // Granting consent also makes later prepare calls report it as given.
                ShadowVpnService.setPrepareResult(null);
            }
            // Hands the answer to the activity's onActivityResult as if the user had responded.
            shadowOf(activity.get()).receiveResult(consent.intent, vpnConsentAnswer, null);
        }
        // Runs the main-thread work that is due, such as result callbacks and broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose one activity has the filter. */
    public void installApp(String packageName, String label, int flags, IntentFilter filter) {
        // The package gets one activity named packageName.Main, and its filter decides which
        // intent queries find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Installs a documents UI that opens directory documents. */
    public void installDocumentsUi() {
        IntentFilter documents = new IntentFilter(Intent.ACTION_VIEW);
        documents.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            documents.addDataType("vnd.android.document/directory");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        // Registered as a system app labelled Files whose filter matches ACTION_VIEW of directory
        // documents.
        installApp("com.android.documentsui", "Files", ApplicationInfo.FLAG_SYSTEM, documents);
    }

    public static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    public static final class Answer implements MethodChannel.Result {
        /**
         * Volatile because the answer may be set on a thread other than the one polling in call.
         */
        public volatile boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }
}
