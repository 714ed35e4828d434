/*
 * Test helpers that play the device's side of an app run under Robolectric. speakers sets the
 * search address, so it belongs before launch. device fakes the network state and wires the app's
 * two bound services, and launch or startToMain then drive DiscoveryActivity forward. waitFor is
 * the one polling loop: it idles the main looper between checks so posted work runs, and next uses
 * it to catch the activity the current one starts.
 */
package frontier.sonoswebs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.PlayerService;
import frontier.sonoswebs.Sonos.SonosUpnpService;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.sonos.SonosStandIn;

/** Does the device's part of a run: Wi-Fi, the app's own services, the speakers, the next activity. */
public final class AppRun {
    public static final int SSDP_PORT = 19000;

    private AppRun() {}

    /** Starts the speaker stand-in and points the app's SSDP search at it. */
    public static void speakers(String... rooms) throws Exception {
        SonosStandIn.start(SSDP_PORT, rooms);
        // Points at the loopback address, the same address device gives the Wi-Fi connection.
        System.setProperty("cling.ssdp.address", "127.0.0.1:" + SSDP_PORT);
    }

    /** Wi-Fi on with this machine's address, and the app's services bound when it asks. */
    public static void device(boolean wifi) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The wifi flag only picks the network type; the Wi-Fi info below is set either way.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wm).setConnectionInfo(wifiInfo);
        // Granted before launch, so the app finds the permission already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // SonosUpnpService gets the binder of a service that Robolectric builds; PlayerService is
        // bound with null.
        bindOnRequest(app, SonosUpnpService.class, Robolectric.setupService(SonosUpnpService.class).onBind(null));
        bindOnRequest(app, PlayerService.class, null);
    }

    private static void bindOnRequest(Application app, Class<?> service, android.os.IBinder binder) {
        // Registers what bindService hands back for an intent that names this service class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** The launcher start: DiscoveryActivity. */
    public static ActivityController<DiscoveryActivity> launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The class is set even on an intent the caller passes in, so every launch starts
        // DiscoveryActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), DiscoveryActivity.class);
        // setup takes the activity through create, start and resume before it returns.
        return Robolectric.buildActivity(DiscoveryActivity.class, intent).setup();
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // A condition that already holds returns at once, without idling.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets background threads make progress between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start its next one, and starts it. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type, long timeoutMs) {
        // A one-slot array, so the lambda can hand out the intent it captured.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), timeoutMs, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** From the launcher to MainActivity with the speakers found. */
    public static ActivityController<MainActivity> startToMain() {
        ActivityController<DiscoveryActivity> discovery = launch(null);
        // Discovery has 30 seconds to reach MainActivity.
        return next(discovery.get(), MainActivity.class, 30000);
    }
}
