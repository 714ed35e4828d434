/*
 * Finds a speaker system on the current Wi-Fi network and hands off to MainActivity once one
 * answers. Discovery starts from onResume on the first connected Wi-Fi event and takes one of
 * three routes: probing IPs saved in preferences one at a time through checkGetGroup, binding
 * SonosUpnpService and waiting for the registry listener to report a ZonePlayer device, or probing
 * an address typed into the four IP fields. Every route ends in a SonosController group-topology
 * probe. On success the shared Utils state is filled and persisted: saved IPs and port, per-UUID
 * sound settings, the current UUID, active controllers and alarms. YouTubeExtractor is then
 * initialised if needed and MainActivity is started. CountDownTimers drive the circular progress
 * bar throughout, and a retry screen with manual IP entry appears when nothing answers.
 */
package frontier.sonoswebs.Activity;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import es.dmoral.toasty.Toasty;

import frontier.sonoswebs.Extractor.YouTubeExtractor;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Sonos.SonosUpnpService;
import frontier.sonoswebs.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Its state lives in fields touched from the UI thread, timer callbacks and worker threads.
 * foundSonos, countDownTimer and the Utils collections are shared between all of them.
 */
public class DiscoveryActivity extends Activity {
    private Button bnDiscover, bnCheckSonos, bnToSearch;
    private ImageView ivInfo;
    private TextView tvInfo, tvNote, tvDot1, tvDot2, tvDot3;
    private Button bnIPNote;

    private CircleProgressBar cpbProgress;

    /**
     * Created in onCreate and reused for every bind. stopDiscovery detaches it from the registry,
     * so no further devices are reported while a probe runs.
     */
    private DiscoveryRegistryListener registryListener = null;
    /**
     * Kept so onResume can dispose the previous subscription before making a new one, and
     * onDestroy can dispose the last one.
     */
    private Disposable networkConnectivitySubscription = null;

    /**
     * Cling UDA device type used twice: to pick devices the registry already holds when the
     * service connects, and as the header of the search that asks matching devices to answer.
     */
    private static final DeviceType SONOS_DEVICE_TYPE = new UDADeviceType("ZonePlayer");
    /**
     * Set in onServiceConnected and cleared only by onServiceDisconnected, so stopDiscovery checks
     * it before removing the listener.
     */
    private AndroidUpnpService upnpService = null;

    private EditText etIP1, etIP2, etIP3, etIP4;

    /**
     * The one progress timer in use. Each new timer is stored here after the old one is cancelled,
     * and every success path cancels it before leaving the activity.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Obtained in onResume on the first Wi-Fi connection. If it stays null, prepareDiscoverSonos
     * skips the SSID comparison and goes straight to discoverSonos.
     */
    private WifiManager wifiManager = null;

    /**
     * foundSonos is written by probe threads and read by timer callbacks to choose between the
     * looping spinner and the retry screen. runOnce lets the connectivity handler start discovery
     * only for the first connected Wi-Fi event of this activity instance.
     */
    private boolean foundSonos = false, runOnce = false;

    /**
     * Connects the bound service to discovery: each connection attaches the listener, replays
     * matching devices the registry already knows, and sends a fresh search.
     */
    private final ServiceConnection sonosServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder of SonosUpnpService is cast to Cling's AndroidUpnpService, which exposes
            // the registry and the control point used below.
            upnpService = (AndroidUpnpService) binder;

            //Refresh device list
            upnpService.getRegistry().addListener(registryListener);
            // Already-registered devices raise no new registry events, so they are handed to
            // deviceAdded directly. This runs on the main thread, like every ServiceConnection
            // callback.
            for (Device device : upnpService.getRegistry().getDevices(SONOS_DEVICE_TYPE))
                registryListener.deviceAdded(device);

            // Matching devices answer the search asynchronously, and their replies arrive through
            // the listener callbacks rather than through this call.
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(SONOS_DEVICE_TYPE));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService.
            upnpService = null;
        }
    };

    /**
     * Share of the 100-point progress bar given to each saved IP, computed in discoverSonos as 100
     * / savedIPs.size(). With 3 saved IPs it is 33.
     */
    private int rotationStep = 0;

    /**
     * True only while a bindService call has succeeded and has not yet been undone, so
     * stopDiscovery unbinds at most once per bind.
     */
    private boolean serviceBinded = false;

    /**
     * Devices whose probe failed. The registry replays them on every bind, so they are skipped.
     */
    private final Set<String> failedDevices = ConcurrentHashMap.newKeySet();

    /**
     * Sends every registry event to deviceAdded. That method claims the first acceptable device,
     * stops discovery and probes the device on a worker thread.
     */
    private class DiscoveryRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            // Reacting when discovery starts lets a device be claimed as soon as the registry
            // first reports it. The later add event for the same device is rejected, because
            // Utils.mainDevice is already set by then.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        private void deviceAdded(final Device<?, ?, ?> mainDevice) {
            // The identity string serves as the key in failedDevices and as the source of the host
            // and port parsed below. A device passes only if nothing is claimed yet, it has not
            // failed before, and its lower-cased display string contains the match text.
            String deviceAddress = mainDevice.getIdentity().toString();

            //If we found nothing yet and the display string contains sonos then we probably found a Sonos device
            if (Utils.mainDevice == null && !failedDevices.contains(deviceAddress) && mainDevice.getDisplayString().toLowerCase().contains("sonos")) {
                //Skip devices outside our subnet
                if (Utils.ipAddressPrefix != null && !deviceAddress.contains(Utils.ipAddressPrefix))
                    return;

                // Claiming the device here makes every later event and replay fail the check
                // above, until a failure path clears the claim.
                Utils.mainDevice = mainDevice;
            } else
                return;

            // Discovery stops before probing, so no more devices are reported while this one is
            // tested. Each failure path below rebinds with startDiscovery, and the registry replay
            // then offers the remaining devices.
            stopDiscovery();

            // Splitting on the descriptor marker gives exactly two parts only when the marker
            // occurs once and has text after it. Any other shape marks the device as failed and
            // restarts discovery.
            String[] parseTemp = deviceAddress.split("Descriptor: http://");
            if (parseTemp.length != 2) {
                failedDevices.add(deviceAddress);
                Utils.mainDevice = null;
                startDiscovery();
                return;
            }

            // Drops the final 27 characters of the text after the marker. What remains must split
            // on ':' into exactly two pieces, host and port. A bare host with no colon splits into
            // one piece and fails the same way as above.
            String ipPortString = parseTemp[1].substring(0, parseTemp[1].length() - 27);
            parseTemp = ipPortString.split(":");
            if (parseTemp.length != 2) {
                failedDevices.add(deviceAddress);
                Utils.mainDevice = null;
                startDiscovery();
                return;
            }

            final String ipAddress = parseTemp[0];
            // This port is saved later as Utils.savedPort, so saved-IP probes and manual entries
            // on later runs reuse it.
            final int port = Integer.parseInt(parseTemp[1]);

            // The probe does network I/O, so it runs on its own thread rather than the caller's
            // thread, which for replayed devices is the main thread.
            new Thread(() -> {
                SonosController controller = new SonosController(ipAddress, port);
                // A probe counts as a success only if getGroupTopology returns true and leaves at
                // least one entry in Utils.allControllers. checkGetGroup and discoverAgain use the
                // same test.
                if (controller.getGroupTopology() && !Utils.allControllers.isEmpty()) {
                    // Set before the UI hand-off. If the 5-second timer still fires, it then shows
                    // the discovered toast and loops the spinner instead of the retry screen.
                    foundSonos = true;

                    try {
                        Utils.savedIPs.clear();
                    } catch (java.lang.ArrayIndexOutOfBoundsException ignored) {
                    }

                    Utils.savedPort = port;

                    // Saved IPs are rebuilt from every controller the topology reported, not only
                    // the probed one, and duplicates are skipped. A later launch can then try any
                    // of them.
                    for (SonosController c : Utils.allControllers.values()) 
                        if (!Utils.savedIPs.contains(c.ip))
                            Utils.savedIPs.add(c.ip);

                    // Preferences are opened on first need, because Utils.sharedPref may not have
                    // been loaded by the time this thread runs.
                    if (Utils.sharedPref == null)
                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                    // Written as a HashSet copy of the list, so the list's order is not kept in
                    // preferences.
                    sharedPrefsEditor.putStringSet(getString(R.string.key_saved_ips), new HashSet<>(Utils.savedIPs));
                    sharedPrefsEditor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                    sharedPrefsEditor.apply();

                    // Loops over a copied list of entries. Each UUID first gets defaults (bass 0,
                    // treble 0, loudness on, volume 0, unmuted), so every map has a value even
                    // when its controller is null. Live values read from the controller then
                    // overwrite those defaults.
                    ArrayList<Entry<String, SonosController>> sessionList = new ArrayList<>(Utils.allControllers.entrySet());
                    for (Entry<String, SonosController> session : sessionList) {
                        String uuid = session.getKey();
                        if (uuid == null)
                            continue;

                        Utils.basses.put(uuid, 0);
                        Utils.trebles.put(uuid, 0);
                        Utils.loudnesses.put(uuid, true);
                        Utils.volumes.put(uuid, 0);
                        Utils.mutes.put(uuid, false);

                        if (session.getValue() != null) {
                            Utils.basses.put(uuid, session.getValue().getBass());
                            Utils.trebles.put(uuid, session.getValue().getTreble());
                            Utils.loudnesses.put(uuid, session.getValue().getLoudness());
                            Utils.volumes.put(uuid, session.getValue().getVolume());
                            Utils.mutes.put(uuid, session.getValue().getMute());
                        }
                    }

                    // If no UUID is chosen, or the chosen one is no longer a known controller, the
                    // first key of allGroups wins, else the first single. A choice that is still
                    // known but is not a single is moved to the key of the group that lists it.
                    // Example: curUUID B with allGroups {A: [A, B]} becomes A and is saved.
                    if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID)) {
                        Utils.curUUID = null;

                        if (!Utils.allGroups.isEmpty())
                            Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();
                        else if (!Utils.allSingles.isEmpty())
                            Utils.curUUID = Utils.allSingles.get(0);

                        // Saved only when a choice was possible. With no groups and no singles,
                        // curUUID stays null and nothing is written.
                        if (Utils.curUUID != null) {
                            sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                            sharedPrefsEditor.apply();
                        }
                    } else if (!Utils.allSingles.contains(Utils.curUUID))
                        for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                            if (entry.getKey().equals(Utils.curUUID))
                                break;
                            else if (entry.getValue().contains(Utils.curUUID)) {
                                Utils.curUUID = entry.getKey();

                                sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                                sharedPrefsEditor.apply();

                                break;
                            }

                    // Marks the chosen controller active and loads its alarms into Utils.onAlarms.
                    // When the choice is a group key, every other member listed under that key is
                    // marked active as well.
                    if (Utils.curUUID != null) {
                        SonosController controllerTemp = Utils.allControllers.get(Utils.curUUID);
                        if (controllerTemp != null) {
                            controllerTemp.active = true;

                            Utils.onAlarms = controllerTemp.listAlarms();
                        }

                        if (!Utils.allSingles.contains(Utils.curUUID))
                            for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                                if (entry.getKey().equals(Utils.curUUID)) {
                                    for (String uuid : entry.getValue())
                                        if (!uuid.equals(Utils.curUUID)) {
                                            controllerTemp = Utils.allControllers.get(uuid);
                                            if (controllerTemp != null)
                                                controllerTemp.active = true;
                                        }

                                    break;
                                }
                    }

                    // Back on the UI thread. If the extractor's parser and downloader both exist,
                    // MainActivity starts at once. Otherwise the spinner loops while
                    // YouTubeExtractor.initLib runs on a new thread, and MainActivity starts when
                    // it returns.
                    runOnUiThread(() -> {
                        if (YouTubeExtractor.urlParser != null && YouTubeExtractor.urlDownloader != null) {
                            // Cancelling stops the running progress timer, so it no longer updates
                            // the bar or reaches its onFinish.
                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                            // finish() removes this screen from the back stack, so going back from
                            // MainActivity does not return to discovery.
                            finish();
                        } else {
                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            // runNonStop stores a new one-second timer that restarts itself while
                            // foundSonos is true, which keeps the bar moving during initLib.
                            runNonStop();

                            new Thread(() -> {
                                YouTubeExtractor.initLib(DiscoveryActivity.this);

                                runOnUiThread(() -> {
                                    // Cancelled again here because runNonStop has stored a newer
                                    // timer since the first cancel.
                                    if (countDownTimer != null)
                                        countDownTimer.cancel();

                                    startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                                    finish();
                                });
                            }).start();
                        }
                    });
                } else {
                    // The probe failed, so the pick is cleared and deviceAdded accepts another
                    // candidate once the service is bound again.
                    failedDevices.add(deviceAddress);
                    Utils.mainDevice = null;

                    startDiscovery();
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts this activity on top of a task that already has other
        // activities, it closes itself. The user then returns to that task instead of restarting
        // discovery.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        // Full-screen decor and a black navigation bar are set before the layout is inflated.
        Window window = getWindow();

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        window.setNavigationBarColor(getResources().getColor(R.color.black));

        setContentView(R.layout.activity_discovery);

        tvInfo = findViewById(R.id.discovery_info);
        tvNote = findViewById(R.id.discovery_note);
        ivInfo = findViewById(R.id.discovery_offline);
        bnDiscover = findViewById(R.id.discovery_again);
        bnCheckSonos = findViewById(R.id.check_sonos);
        bnToSearch = findViewById(R.id.discovery_to_search);
        etIP1 = findViewById(R.id.discovery_ip1);
        etIP2 = findViewById(R.id.discovery_ip2);
        etIP3 = findViewById(R.id.discovery_ip3);
        etIP4 = findViewById(R.id.discovery_ip4);
        tvDot1 = findViewById(R.id.discovery_dot1);
        tvDot2 = findViewById(R.id.discovery_dot2);
        tvDot3 = findViewById(R.id.discovery_dot3);
        bnIPNote = findViewById(R.id.discovery_ip_note);
        cpbProgress = findViewById(R.id.discovery_progress);

        tvInfo.setTypeface(Utils.semiBoldPanton);
        tvNote.setTypeface(Utils.regularPanton);
        bnDiscover.setTypeface(Utils.semiBoldPanton);
        bnCheckSonos.setTypeface(Utils.lightPanton);
        bnToSearch.setTypeface(Utils.semiBoldPanton);
        etIP1.setTypeface(Utils.regularPanton);
        etIP2.setTypeface(Utils.regularPanton);
        etIP3.setTypeface(Utils.regularPanton);
        etIP4.setTypeface(Utils.regularPanton);
        tvDot1.setTypeface(Utils.semiBoldPanton);
        tvDot2.setTypeface(Utils.semiBoldPanton);
        tvDot3.setTypeface(Utils.semiBoldPanton);
        bnIPNote.setTypeface(Utils.lightPanton);

        // The bar stays hidden until discoverSonos shows it for one of the two routes.
        cpbProgress.setProgressFormatter(null);
        cpbProgress.setVisibility(GONE);

        // The listener must exist before any bind, because onServiceConnected registers it
        // straight away.
        registryListener = new DiscoveryRegistryListener();

        // A Utils.englishUI value at or below zero forces English; otherwise Utils.langCode picks
        // the language.
        if (Utils.englishUI <= 0)
            Program.setAppLanguage(getResources(), "en");
        else
            Program.setAppLanguage(getResources(), Utils.langCode);

        // Every IP field gets the same watcher. Empty text is ignored, and text outside 0-255 only
        // shows a toast; the text itself stays unchanged. For example typing 256 warns while 25
        // does not. discoverAgain repeats the range check before the value is used.
        etIP1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(""))
                    return;

                try {
                    // Text that parseInt rejects ends up in the catch below and gets the same
                    // warning as an out-of-range number.
                    int d = Integer.parseInt(s.toString());
                    if (d < 0 || d > 255)
                        showToast(R.string.sonoswebs_ip_not_0_255);
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    showToast(R.string.sonoswebs_ip_not_0_255);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same check as the first field, applied to the second part of the address.
        etIP2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(""))
                    return;

                try {
                    int d = Integer.parseInt(s.toString());
                    if (d < 0 || d > 255) {
                        showToast(R.string.sonoswebs_ip_not_0_255);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    showToast(R.string.sonoswebs_ip_not_0_255);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same check, applied to the third part.
        etIP3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(""))
                    return;

                try {
                    int d = Integer.parseInt(s.toString());
                    if (d < 0 || d > 255)
                        showToast(R.string.sonoswebs_ip_not_0_255);
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    showToast(R.string.sonoswebs_ip_not_0_255);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same check, applied to the fourth part.
        etIP4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(""))
                    return;

                try {
                    int d = Integer.parseInt(s.toString());
                    if (d < 0 || d > 255)
                        showToast(R.string.sonoswebs_ip_not_0_255);
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    showToast(R.string.sonoswebs_ip_not_0_255);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A shared plain-text item, such as a link sent from another app, is stored in
        // Utils.receivedMediaUrl. Other intents, and a send without text, leave it untouched.
        Intent currentIntent = getIntent();
        final String action = currentIntent.getAction();
        final String type = currentIntent.getType();
        final String sharedURL = currentIntent.getStringExtra(Intent.EXTRA_TEXT);

        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type) && sharedURL != null)
            Utils.receivedMediaUrl = sharedURL;
    }

    /**
     * Compares the connected SSID with the stored one before discovery. On a change it saves the
     * new SSID. If an older SSID was known, it also forgets the saved IPs and port, so
     * discoverSonos then finds an empty list and uses the UPnP search.
     */
    private void prepareDiscoverSonos() {
        if (wifiManager != null) {
            String wifiConnected = wifiManager.getConnectionInfo().getSSID();
            // On a first run with no stored SSID, the new one is only recorded, and any saved IPs
            // are kept.
            if (wifiConnected != null && !wifiConnected.equals(Utils.wifiSSID)) {
                if (Utils.sharedPref == null)
                    Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                sharedPrefsEditor.putString(getString(R.string.key_wifi_ssid), wifiConnected);

                if (Utils.wifiSSID != null) {
                    try {
                        Utils.savedIPs.clear();
                    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    sharedPrefsEditor.remove(getString(R.string.key_saved_ips));
                    sharedPrefsEditor.remove(getString(R.string.key_saved_port));
                }

                Utils.wifiSSID = wifiConnected;
                sharedPrefsEditor.apply();
            }
        }

        discoverSonos();
    }

    /**
     * Resubscribes on every resume. The old subscription is disposed first so the same events are
     * not handled twice.
     */
    protected void onResume() {
        super.onResume();

        safelyUnsubscribe(networkConnectivitySubscription);

        // Connectivity is watched on an IO thread and delivered on the main thread, so the handler
        // below can change views directly.
        networkConnectivitySubscription =
                ReactiveNetwork
                        .observeNetworkConnectivity(getApplicationContext())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(connectivity -> {
                            final NetworkInfo.State state = connectivity.state();
                            final int type = connectivity.type();

                            // Only a connected Wi-Fi network starts discovery, and runOnce allows
                            // that once per activity instance. Any other state shows the offline
                            // icon and message with every control hidden.
                            if (state == NetworkInfo.State.CONNECTED && type == ConnectivityManager.TYPE_WIFI) {
                                if (!runOnce) {
                                    runOnce = true;

                                    tvInfo.setText(R.string.sonoswebs_discovery_info_discovering);
                                    tvNote.setVisibility(INVISIBLE);
                                    ivInfo.setVisibility(INVISIBLE);
                                    bnDiscover.setVisibility(INVISIBLE);
                                    bnCheckSonos.setVisibility(INVISIBLE);
                                    bnToSearch.setVisibility(INVISIBLE);
                                    etIP1.setVisibility(INVISIBLE);
                                    etIP2.setVisibility(INVISIBLE);
                                    etIP3.setVisibility(INVISIBLE);
                                    etIP4.setVisibility(INVISIBLE);
                                    tvDot1.setVisibility(INVISIBLE);
                                    tvDot2.setVisibility(INVISIBLE);
                                    tvDot3.setVisibility(INVISIBLE);
                                    bnIPNote.setVisibility(INVISIBLE);

                                    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    if (wifiManager != null) {
                                        // The device IP and its prefix are computed only while
                                        // Utils.ip is null. The prefix is everything before the
                                        // last dot, so a.b.c.d gives a.b.c; deviceAdded then
                                        // requires that prefix in a device's identity.
                                        if (Utils.ip == null) {
                                            Utils.ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

                                            int lastIndexOfDot = Utils.ip.lastIndexOf('.');
                                            if (lastIndexOfDot > 0)
                                                Utils.ipAddressPrefix = Utils.ip.substring(0, lastIndexOfDot);
                                        }

                                        // From Android O on, prepareDiscoverSonos and its SSID
                                        // check run only when fine location permission is granted.
                                        // Without it, discovery starts directly, and the request
                                        // dialog is offered at most once, because the flag is
                                        // saved before the dialog is shown.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                                prepareDiscoverSonos();
                                            else {
                                                if (Utils.shownLocationRequest)
                                                    discoverSonos();
                                                else {
                                                    Utils.shownLocationRequest = true;

                                                    if (Utils.sharedPref == null)
                                                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                                                    SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                                                    sharedPrefsEditor.putBoolean(getString(R.string.key_shown_location_request), Utils.shownLocationRequest);
                                                    sharedPrefsEditor.apply();

                                                    // Dialog colours follow Utils.darkMode: white text
                                                    // on black with gray 155 content, or black text on
                                                    // white with gray 100 content.
                                                    final int colorText = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                                    final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                                    int colorTemp = Utils.darkMode ? 155 : 100;
                                                    final int colorContent = Color.rgb(colorTemp, colorTemp, colorTemp);

                                                    // The dialog cannot be cancelled and does not close
                                                    // itself, so each button dismisses it explicitly.
                                                    // Yes requests the permission with request code 25,
                                                    // handled in onRequestPermissionsResult; No starts
                                                    // discovery without the SSID check.
                                                    runOnUiThread(() -> new MaterialDialog.Builder(DiscoveryActivity.this)
                                                            .titleColor(colorText)
                                                            .backgroundColor(colorBackground)
                                                            .contentColor(colorContent)
                                                            .title(R.string.app_name)
                                                            .content(R.string.sonoswebs_grant_location_permission)
                                                            .autoDismiss(false)
                                                            .cancelable(false)
                                                            .positiveText(R.string.sonoswebs_Yes)
                                                            .onPositive((dialog, which) -> {
                                                                ActivityCompat.requestPermissions(DiscoveryActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 25);

                                                                dialog.dismiss();
                                                            })
                                                            .negativeText(R.string.sonoswebs_No)
                                                            .onNegative((dialog, which) -> {
                                                                discoverSonos();

                                                                dialog.dismiss();
                                                            })
                                                            .positiveColorRes(R.color.blue)
                                                            .negativeColorRes(R.color.red)
                                                            .show());
                                                }
                                            }
                                        } else
                                            prepareDiscoverSonos();
                                    } else
                                        discoverSonos();
                                }
                            } else {
                                tvInfo.setText(R.string.sonoswebs_discovery_info_no_wifi);
                                tvNote.setVisibility(INVISIBLE);
                                ivInfo.setVisibility(VISIBLE);
                                bnDiscover.setVisibility(INVISIBLE);
                                bnCheckSonos.setVisibility(INVISIBLE);
                                bnToSearch.setVisibility(INVISIBLE);
                                etIP1.setVisibility(INVISIBLE);
                                etIP2.setVisibility(INVISIBLE);
                                etIP3.setVisibility(INVISIBLE);
                                etIP4.setVisibility(INVISIBLE);
                                tvDot1.setVisibility(INVISIBLE);
                                tvDot2.setVisibility(INVISIBLE);
                                tvDot3.setVisibility(INVISIBLE);
                                bnIPNote.setVisibility(INVISIBLE);
                            }
                        });
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Unbinds and detaches the listener, then stops watching connectivity, before the base class
     * tears down the activity.
     */
    protected void onDestroy() {
        stopDiscovery();

        safelyUnsubscribe(networkConnectivitySubscription);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 25:
                // Either outcome continues discovery. A grant only adds the SSID check in
                // prepareDiscoverSonos. An interrupted request (empty arrays) counts as a denial.
                if (grantResults.length == 0)
                    discoverSonos();
                // The two arrays are parallel. Only the fine-location entry starts a discovery
                // route, so other permissions in the same result are ignored.
                for (int i = 0; i < permissions.length; i++) {
                    final String permission = permissions[i];
                    final int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                            prepareDiscoverSonos();
                        else
                            discoverSonos();
                    }
                }

                break;
        }
    }

    /**
     * Runs from the retry screen's button. If any of the four IP fields is empty it forgets the
     * saved IPs and searches again; otherwise it validates each part and probes the typed address
     * on a worker thread.
     */
    public void discoverAgain(View view) {
        tvInfo.setText(R.string.sonoswebs_discovery_info_discovering);
        ivInfo.setVisibility(INVISIBLE);
        bnDiscover.setVisibility(INVISIBLE);
        tvNote.setVisibility(INVISIBLE);
        bnToSearch.setVisibility(INVISIBLE);
        etIP1.setVisibility(INVISIBLE);
        etIP2.setVisibility(INVISIBLE);
        etIP3.setVisibility(INVISIBLE);
        etIP4.setVisibility(INVISIBLE);
        tvDot1.setVisibility(INVISIBLE);
        tvDot2.setVisibility(INVISIBLE);
        tvDot3.setVisibility(INVISIBLE);
        bnIPNote.setVisibility(INVISIBLE);
        bnCheckSonos.setVisibility(INVISIBLE);

        final String newIP1 = etIP1.getText().toString();
        final String newIP2 = etIP2.getText().toString();
        final String newIP3 = etIP3.getText().toString();
        final String newIP4 = etIP4.getText().toString();

        // An empty field means an automatic search. Clearing savedIPs makes discoverSonos take the
        // UPnP route instead of probing old addresses.
        if (newIP1.equals("") || newIP2.equals("") || newIP3.equals("") || newIP4.equals("")) {
            try {
                Utils.savedIPs.clear();
            } catch (java.lang.ArrayIndexOutOfBoundsException ignored) {
            }

            if (Utils.sharedPref == null)
                Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
            sharedPrefsEditor.remove(getString(R.string.key_saved_ips));
            sharedPrefsEditor.remove(getString(R.string.key_saved_port));
            sharedPrefsEditor.apply();

            discoverSonos();
        } else {
            // The parts are checked in order. The first one out of range shows a toast naming that
            // part and brings back the retry screen. Example: 10, 0, 300, 1 stops at the third
            // part and never probes.
            int newIP1Int = Utils.toInt(newIP1);
            if (newIP1Int < 0 || newIP1Int > 255) {
                showToast(R.string.sonoswebs_ip_1st_not_0_255);
                showDiscoverAgain();

                return;
            }

            int newIP2Int = Utils.toInt(newIP2);
            if (newIP2Int < 0 || newIP2Int > 255) {
                showToast(R.string.sonoswebs_ip_2nd_not_0_255);
                showDiscoverAgain();

                return;
            }

            int newIP3Int = Utils.toInt(newIP3);
            if (newIP3Int < 0 || newIP3Int > 255) {
                showToast(R.string.sonoswebs_ip_3rd_not_0_255);
                showDiscoverAgain();

                return;
            }

            int newIP4Int = Utils.toInt(newIP4);
            if (newIP4Int < 0 || newIP4Int > 255) {
                showToast(R.string.sonoswebs_ip_4th_not_0_255);
                showDiscoverAgain();

                return;
            }

            // Built from the raw field text, not the parsed numbers, so input such as 010 is sent
            // exactly as typed.
            final String ipAddress = String.format("%s.%s.%s.%s", newIP1, newIP2, newIP3, newIP4);

            new Thread(() -> {
                // The fields hold only the address, so the probe uses Utils.savedPort, the port
                // kept from the last successful discovery or load.
                SonosController controller = new SonosController(ipAddress, Utils.savedPort);
                if (controller.getGroupTopology() && !Utils.allControllers.isEmpty()) {
                    // Success follows the same steps as in deviceAdded, except that savedPort
                    // keeps its current value.
                    foundSonos = true;

                    try {
                        Utils.savedIPs.clear();
                    } catch (java.lang.ArrayIndexOutOfBoundsException ignored) {
                    }

                    for (SonosController c : Utils.allControllers.values()) 
                        if (!Utils.savedIPs.contains(c.ip))
                            Utils.savedIPs.add(c.ip);

                    if (Utils.sharedPref == null)
                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                    sharedPrefsEditor.putStringSet(getString(R.string.key_saved_ips), new HashSet<>(Utils.savedIPs));
                    sharedPrefsEditor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                    sharedPrefsEditor.apply();

                    ArrayList<Entry<String, SonosController>> sessionList = new ArrayList<>(Utils.allControllers.entrySet());
                    for (Entry<String, SonosController> session : sessionList) {
                        String uuid = session.getKey();
                        if (uuid == null)
                            continue;

                        Utils.basses.put(uuid, 0);
                        Utils.trebles.put(uuid, 0);
                        Utils.loudnesses.put(uuid, true);
                        Utils.volumes.put(uuid, 0);
                        Utils.mutes.put(uuid, false);

                        if (session.getValue() != null) {
                            Utils.basses.put(uuid, session.getValue().getBass());
                            Utils.trebles.put(uuid, session.getValue().getTreble());
                            Utils.loudnesses.put(uuid, session.getValue().getLoudness());
                            Utils.volumes.put(uuid, session.getValue().getVolume());
                            Utils.mutes.put(uuid, session.getValue().getMute());
                        }
                    }

                    if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID)) {
                        Utils.curUUID = null;

                        if (!Utils.allGroups.isEmpty())
                            Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();
                        else if (!Utils.allSingles.isEmpty())
                            Utils.curUUID = Utils.allSingles.get(0);

                        if (Utils.curUUID != null) {
                            sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                            sharedPrefsEditor.apply();
                        }
                    } else if (!Utils.allSingles.contains(Utils.curUUID))
                        for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                            if (entry.getKey().equals(Utils.curUUID))
                                break;
                            else if (entry.getValue().contains(Utils.curUUID)) {
                                Utils.curUUID = entry.getKey();

                                sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                                sharedPrefsEditor.apply();

                                break;
                            }

                    if (Utils.curUUID != null) {
                        SonosController controllerTemp = Utils.allControllers.get(Utils.curUUID);
                        if (controllerTemp != null) {
                            controllerTemp.active = true;

                            Utils.onAlarms = controllerTemp.listAlarms();
                        }

                        if (!Utils.allSingles.contains(Utils.curUUID))
                            for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                                if (entry.getKey().equals(Utils.curUUID)) {
                                    for (String uuid : entry.getValue())
                                        if (!uuid.equals(Utils.curUUID)) {
                                            controllerTemp = Utils.allControllers.get(uuid);

                                            if (controllerTemp != null)
                                                controllerTemp.active = true;
                                        }

                                    break;
                                }
                    }

                    runOnUiThread(() -> {
                        if (YouTubeExtractor.urlParser != null && YouTubeExtractor.urlDownloader != null) {
                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                            finish();
                        } else {
                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            runNonStop();

                            new Thread(() -> {
                                YouTubeExtractor.initLib(DiscoveryActivity.this);

                                runOnUiThread(() -> {
                                    if (countDownTimer != null)
                                        countDownTimer.cancel();

                                    startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                                    finish();
                                });
                            }).start();
                        }
                    });
                } else {
                    // Both the toast and the retry screen post themselves to the UI thread, so
                    // calling them from this worker thread works.
                    runOnUiThread(() -> showToast(R.string.sonoswebs_try_ip));
                    showDiscoverAgain();
                }
            }).start();
        }
    }

    /**
     * Launches the controller app, trying the first package name and then the second. A null
     * launch intent does nothing, and if neither package is installed a toast says so.
     */
    public void openSonos(View view) {
        if (Program.isAppInstalled(this, "com.sonos.acr2")) {
            Intent appIntent = getPackageManager().getLaunchIntentForPackage("com.sonos.acr2");
            if (appIntent != null)
                startActivity(appIntent);
        } else if (Program.isAppInstalled(this, "com.sonos.acr")) {
            Intent appIntent = getPackageManager().getLaunchIntentForPackage("com.sonos.acr");

            if (appIntent != null)
                startActivity(appIntent);
        } else
            showToast(R.string.sonoswebs_sonos_not_installed);
    }

    /**
     * Skips discovery and goes to MainActivity with the same extractor check as a successful
     * probe; no controller state is set up on this path.
     */
    public void toSearch(View view) {
        runOnUiThread(() -> {
            if (YouTubeExtractor.urlParser != null && YouTubeExtractor.urlDownloader != null) {
                if (countDownTimer != null)
                    countDownTimer.cancel();

                startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                finish();
            } else {
                if (countDownTimer != null)
                    countDownTimer.cancel();

                runNonStop();

                new Thread(() -> {
                    YouTubeExtractor.initLib(DiscoveryActivity.this);

                    runOnUiThread(() -> {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                        finish();
                    });
                }).start();
            }
        });
    }

    /**
     * Binding through the application context with BIND_AUTO_CREATE creates the service if needed.
     * The return value records whether the bind worked, and the search itself begins in
     * onServiceConnected.
     */
    private void startDiscovery() {
        serviceBinded = getApplicationContext().bindService(new Intent(this, SonosUpnpService.class), sonosServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before unbinding, so no event reaches deviceAdded afterwards.
     * unbindService throws IllegalArgumentException for a connection that is not registered, and
     * that case is ignored.
     */
    private void stopDiscovery() {
        if (upnpService != null)
            upnpService.getRegistry().removeListener(registryListener);

        if (serviceBinded) {
            serviceBinded = false;

            try {
                getApplicationContext().unbindService(sonosServiceConnection);
            } catch (java.lang.IllegalArgumentException ignore) {
            }
        }
    }

    /**
     * Chooses the route on the UI thread. With no saved IPs it binds the UPnP service and gives it
     * five seconds; otherwise it probes the saved IPs one at a time from index 0.
     */
    private void discoverSonos() {
        runOnUiThread(() -> {
            if (Utils.savedIPs.isEmpty()) {
                //If we have no IP address previously saved
                startDiscovery();

                //Get ready to show progress and tie to the discovering process
                if (countDownTimer != null)
                    countDownTimer.cancel();

                //Show the progress bar
                cpbProgress.setProgress(0);
                cpbProgress.setVisibility(VISIBLE);

                //We'll give the thing 5 seconds
                countDownTimer = new CountDownTimer(5000, 50) {
                    public void onTick(final long millisUntilFinished) {
                        // Progress rises from 0 to 100 over the five seconds. With 2500 ms left it
                        // is 100 - 2500*100/5000 = 50.
                        runOnUiThread(() -> cpbProgress.setProgress(100 - (int) millisUntilFinished * 100 / 5000));
                    }

                    public void onFinish() {
                        // A success path normally cancels this timer first. If the timer fires
                        // after a success anyway, the discovered toast and looping spinner show;
                        // otherwise discovery is stopped and the retry screen appears.
                        if (foundSonos) {
                            //If we found Sonos then tell the user
                            runOnUiThread(() -> showToast(R.string.sonoswebs_sonos_discovered));

                            runNonStop();
                        } else {
                            cpbProgress.setVisibility(INVISIBLE);
                            cpbProgress.setProgress(0);

                            stopDiscovery();

                            //else ask the user to discover again
                            showDiscoverAgain();
                        }
                    }
                }.start();
            } else {
                // The discover-again button appears after five seconds whatever the probes do, so
                // a manual retry is offered while the saved IPs are tried.
                new Handler(Looper.getMainLooper()).postDelayed(() -> bnDiscover.setVisibility(VISIBLE), 5000);

                //Get ready to show progress and tie to the discovering process
                if (countDownTimer != null)
                    countDownTimer.cancel();

                //Show the progress bar
                cpbProgress.setProgress(0);
                cpbProgress.setVisibility(VISIBLE);

                // savedIPs has at least one entry in this branch, so the size is never zero. Each
                // IP gets 100 / size points; with 3 IPs that is 33, and the first timer moves the
                // bar from 0 to 33.
                int total = 100 / Utils.savedIPs.size();
                rotationStep = total;

                countDownTimer = new CountDownTimer(1000, 10) {
                    public void onTick(final long millisUntilFinished) {
                        // With 500 ms left in the first step the bar shows 33 - 500*33/1000 = 33 -
                        // 16 = 17.
                        runOnUiThread(() -> cpbProgress.setProgress(total - ((int) millisUntilFinished * rotationStep / 1000)));
                    }

                    public void onFinish() {

                    }
                }.start();

                checkGetGroup(0);
            }
        });
    }

    /**
     * Does nothing for a null or already disposed subscription, so the fields can be passed before
     * they are ever set.
     */
    private void safelyUnsubscribe(Disposable subscription) {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    /**
     * Probes Utils.savedIPs at index on a new thread. A hit runs the same success steps as
     * deviceAdded. A miss moves to the next index through the UI thread. After the last miss, the
     * saved IPs and port are forgotten and discoverSonos falls back to the UPnP search.
     */
    private void checkGetGroup(final int index) {
        new Thread(() -> {
            String ipAddress = Utils.savedIPs.get(index);

            // Every saved IP is tried with the one stored port, since only a single port is kept.
            SonosController controller = new SonosController(ipAddress, Utils.savedPort);
            if (controller.getGroupTopology() && !Utils.allControllers.isEmpty()) {
                foundSonos = true;

                try {
                    // The list is rebuilt from the topology here, so the index walk ends and never
                    // reads the list again after a success.
                    Utils.savedIPs.clear();
                } catch (java.lang.ArrayIndexOutOfBoundsException ignored) {
                }

                for (SonosController c : Utils.allControllers.values())
                    if (!Utils.savedIPs.contains(c.ip))
                        Utils.savedIPs.add(c.ip);

                if (Utils.sharedPref == null)
                    Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                sharedPrefsEditor.putStringSet(getString(R.string.key_saved_ips), new HashSet<>(Utils.savedIPs));
                sharedPrefsEditor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                sharedPrefsEditor.apply();

                // Same per-UUID defaults and live overrides as in deviceAdded.
                ArrayList<Entry<String, SonosController>> sessionList = new ArrayList<>(Utils.allControllers.entrySet());
                for (Entry<String, SonosController> session : sessionList) {
                    String uuid = session.getKey();
                    if (uuid == null)
                        continue;

                    Utils.basses.put(uuid, 0);
                    Utils.trebles.put(uuid, 0);
                    Utils.loudnesses.put(uuid, true);
                    Utils.volumes.put(uuid, 0);
                    Utils.mutes.put(uuid, false);

                    if (session.getValue() != null) {
                        Utils.basses.put(uuid, session.getValue().getBass());
                        Utils.trebles.put(uuid, session.getValue().getTreble());
                        Utils.loudnesses.put(uuid, session.getValue().getLoudness());
                        Utils.volumes.put(uuid, session.getValue().getVolume());
                        Utils.mutes.put(uuid, session.getValue().getMute());
                    }
                }

                // Same current-UUID choice and group-member activation as in deviceAdded.
                if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID)) {
                    Utils.curUUID = null;

                    if (!Utils.allGroups.isEmpty())
                        Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();
                    else if (!Utils.allSingles.isEmpty())
                        Utils.curUUID = Utils.allSingles.get(0);

                    if (Utils.curUUID != null) {
                        sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                        sharedPrefsEditor.apply();
                    }
                } else if (!Utils.allSingles.contains(Utils.curUUID))
                    for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                        if (entry.getKey().equals(Utils.curUUID))
                            break;
                        else if (entry.getValue().contains(Utils.curUUID)) {
                            Utils.curUUID = entry.getKey();

                            sharedPrefsEditor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                            sharedPrefsEditor.apply();

                            break;
                        }

                if (Utils.curUUID != null) {
                    SonosController controllerTemp = Utils.allControllers.get(Utils.curUUID);
                    if (controllerTemp != null) {
                        controllerTemp.active = true;

                        Utils.onAlarms = controllerTemp.listAlarms();
                    }

                    if (!Utils.allSingles.contains(Utils.curUUID))
                        for (Entry<String, List<String>> entry : Utils.allGroups.entrySet())
                            if (entry.getKey().equals(Utils.curUUID)) {
                                for (String uuid : entry.getValue())
                                    if (!uuid.equals(Utils.curUUID)) {
                                        controllerTemp = Utils.allControllers.get(uuid);

                                        if (controllerTemp != null)
                                            controllerTemp.active = true;
                                    }

                                break;
                            }
                }

                runOnUiThread(() -> {
                    if (YouTubeExtractor.urlParser != null && YouTubeExtractor.urlDownloader != null) {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                        finish();
                    } else {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        runNonStop();

                        new Thread(() -> {
                            YouTubeExtractor.initLib(DiscoveryActivity.this);

                            runOnUiThread(() -> {
                                if (countDownTimer != null)
                                    countDownTimer.cancel();

                                startActivity(new Intent(DiscoveryActivity.this, MainActivity.class));
                                finish();
                            });
                        }).start();
                    }
                });
            } else {
                // The next probe is started from the UI thread, so its timer is created there;
                // each call then spawns its own worker thread.
                if (index + 1 < Utils.savedIPs.size()) {
                    runOnUiThread(() -> {
                        final int i = index + 1;
                        // Example with 3 saved IPs and rotationStep 33: a miss at index 0 gives i
                        // = 1 and total = 2 * 33 = 66, so the new timer fills the bar from 33 to
                        // 66 while index 1 is probed.
                        final int total = (i + 1) * rotationStep;

                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        countDownTimer = new CountDownTimer(1000, 10) {
                            public void onTick(final long millisUntilFinished) {
                                runOnUiThread(() -> cpbProgress.setProgress(total - ((int) millisUntilFinished * rotationStep / 1000)));
                            }

                            public void onFinish() {

                            }
                        }.start();

                        checkGetGroup(i);
                    });
                } else {
                    // Every saved IP failed, so the list is emptied in memory and in preferences.
                    // The discoverSonos call below then sees an empty list and binds the UPnP
                    // service instead of repeating the same addresses.
                    try {
                        Utils.savedIPs.clear();
                    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    if (Utils.sharedPref == null)
                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor sharedPrefsEditor = Utils.sharedPref.edit();
                    sharedPrefsEditor.remove(getString(R.string.key_saved_ips));
                    sharedPrefsEditor.remove(getString(R.string.key_saved_port));
                    sharedPrefsEditor.apply();

                    discoverSonos();
                }
            }
        }).start();
    }

    /**
     * Keeps the bar moving from 0 to 100 once a second for as long as foundSonos is true, by
     * starting a new one-second timer from onFinish. If foundSonos is false, it stops after one
     * pass.
     */
    private void runNonStop() {
        runOnUiThread(() -> countDownTimer = new CountDownTimer(1000, 10) {
            public void onTick(final long millisUntilFinished) {
                // With 250 ms left the bar shows 100 - 250*100/1000 = 75.
                runOnUiThread(() -> cpbProgress.setProgress(100 - (int) millisUntilFinished * 100 / 1000));
            }

            public void onFinish() {
                if (foundSonos)
                    runNonStop();
            }
        }.start());
    }

    /**
     * Switches to the retry screen from any thread. The no-device message and the manual-entry
     * note show, and the IP fields, dots and all four buttons become visible, while the offline
     * icon is hidden.
     */
    private void showDiscoverAgain() {
        runOnUiThread(() -> {
            tvInfo.setText(R.string.sonoswebs_discovery_info_no_sonos);
            tvNote.setText(R.string.sonoswebs_discovery_note_ip_enter);
            ivInfo.setVisibility(INVISIBLE);
            bnDiscover.setVisibility(VISIBLE);
            tvNote.setVisibility(VISIBLE);
            etIP1.setVisibility(VISIBLE);
            etIP2.setVisibility(VISIBLE);
            etIP3.setVisibility(VISIBLE);
            etIP4.setVisibility(VISIBLE);
            tvDot1.setVisibility(VISIBLE);
            tvDot2.setVisibility(VISIBLE);
            tvDot3.setVisibility(VISIBLE);
            bnIPNote.setVisibility(VISIBLE);
            bnCheckSonos.setVisibility(VISIBLE);
            bnToSearch.setVisibility(VISIBLE);
        });
    }

    //Show a toast
    private void showToast(final int textID) {
        // Posts to the UI thread, so worker threads and timer callbacks can call it directly; the
        // toast uses the red colour resource.
        runOnUiThread(() -> Toasty.custom(DiscoveryActivity.this, textID, null, R.color.red, 5, false, true).show());
    }
}
