/*
 * Finds one Sonos controller on the network over UPnP and uses it to load the speaker topology
 * into the shared state in Utils. Binding to SonosUpnpService registers this listener and starts a
 * search, and each device the registry reports goes through deviceAdded. deviceAdded takes the
 * first Sonos device not yet failed, unbinds, and on a worker thread reads the group topology,
 * saves the IPs and port, reads per-room sound settings and picks the current room or group. A
 * failed probe marks the device and binds again, and discoverSonos retries every five seconds
 * until Utils.mainDevice is set.
 */
package frontier.sonoswebs.Sonos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public class SonosRegistryListener extends DefaultRegistryListener {

	/**
	 * Search target and registry filter: only devices of the UPnP ZonePlayer type are looked up.
	 */
	private static final DeviceType SONOS_DEVICE_TYPE = new UDADeviceType("ZonePlayer");
	private final MainActivity activity;
	/**
	 * Records whether bindService accepted the bind, so stopDiscovery unbinds only a connection
	 * that was requested.
	 */
	private boolean sonosServiceBinded = false;
	/**
	 * Set while the service is connected; stopDiscovery uses it to detach this listener from the
	 * registry.
	 */
	private AndroidUpnpService upnpService = null;
	// Devices whose probe failed in this round. The registry replays them on every bind, so they
	// are skipped until the next round of discoverSonos.
	private final Set<String> failedDevices = ConcurrentHashMap.newKeySet();
	private final ServiceConnection sonosServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			upnpService.getRegistry().addListener(SonosRegistryListener.this);
			// The registry may already hold devices when the listener is added, so known
			// ZonePlayers are fed to deviceAdded directly; new ones arrive through the callbacks.
			for (Device dev : upnpService.getRegistry().getDevices(SONOS_DEVICE_TYPE)) {
				deviceAdded(dev);
			}
			// search for devices of the Sonos device type
			upnpService.getControlPoint().search(new UDADeviceTypeHeader(SONOS_DEVICE_TYPE));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};

	public SonosRegistryListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The three registry callbacks all lead to deviceAdded, whose checks turn away repeat reports
	 * of a device that is already probed, in progress or failed.
	 */
	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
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

	/**
	 * Each round clears the failed marks so every device may be probed again, then binds. After
	 * 5000 ms, if no main device was found, it unbinds and starts another round, so attempts
	 * repeat every five seconds until one succeeds.
	 */
	public void discoverSonos() {

		failedDevices.clear();
		startDiscovery();

		new Handler(Looper.getMainLooper()).postDelayed(() -> {

			if (Utils.mainDevice == null) {
				stopDiscovery();
				discoverSonos();
			}
		}, 5000);
	}

	private void startDiscovery() {

		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
		// attaches the listener and searches.
		sonosServiceBinded = activity.getApplicationContext().bindService(new Intent(activity, SonosUpnpService.class), sonosServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Detaches this listener first so no more devices arrive, then unbinds only if a bind is on
	 * record; with nothing bound it does nothing.
	 */
	public void stopDiscovery() {
		if (upnpService != null) {
			upnpService.getRegistry().removeListener(this);
		}
		if (sonosServiceBinded) {
			sonosServiceBinded = false;
			activity.getApplicationContext().unbindService(sonosServiceConnection);
		}
	}

	private synchronized void deviceAdded(final Device device) {

		// The identity string is the key in failedDevices and also carries the descriptor URL
		// parsed below.
		final String deviceIdentity = device.getIdentity().toString();

		// sonosing and mainDevice stop a second device from starting a parallel topology fetch;
		// the method is synchronized, so two devices reported at once cannot both pass.
		if (!Utils.sonosing && Utils.mainDevice == null && !failedDevices.contains(deviceIdentity) && device.getDisplayString().toLowerCase().contains("sonos")) {

			// if an IP address prefix is configured, ignore controllers outside it
			if (Utils.ipAddressPrefix != null && !deviceIdentity.contains(Utils.ipAddressPrefix)) {

				return;
			}

			// The probe is claimed before any work, and discovery is stopped so the registry sends
			// no more devices while this one is checked.
			Utils.sonosing = true;
			Utils.mainDevice = device;

			stopDiscovery();

			final String[] split1 = deviceIdentity.split("Descriptor: http://");
			if (split1.length == 2) {

				final String addressPort = split1[1].substring(0, split1[1].length() - 27);
				final String[] split2 = addressPort.split(":");
				if (split2.length == 2) {

					final String ip = split2[0];
					final int port = Integer.parseInt(split2[1]);

					// The topology fetch and the per-room reads talk to the speakers, so they run
					// off the main thread.
					new Thread(() -> {

						final SonosController mainController = new SonosController(ip, port);

						// A failed fetch or an empty controller map counts as a failed probe: the
						// device is marked, the shared flags are reset so another device may pass
						// the gate, and the service is bound again.
						if (!mainController.getGroupTopology() || Utils.allControllers.isEmpty()) {
							failedDevices.add(deviceIdentity);
							Utils.mainDevice = null;
							Utils.sonosing = false;
							startDiscovery();
							return;
						}

						try {

							Utils.savedIPs.clear();

						} catch (ArrayIndexOutOfBoundsException ignored) {

						}

						Utils.savedPort = port;

						// Saved IPs are rebuilt from the fresh topology, and the contains check
						// keeps one entry per address.
						for (SonosController controller : Utils.allControllers.values()) {

							if (!Utils.savedIPs.contains(controller.ip)) {
								Utils.savedIPs.add(controller.ip);
							}
						}

						SharedPreferences.Editor editor = Utils.sharedPref.edit();
						editor.putStringSet(activity.getString(R.string.key_saved_ips), new HashSet<>(Utils.savedIPs));
						editor.putInt(activity.getString(R.string.key_saved_port), Utils.savedPort);
						editor.apply();

						for (Map.Entry<String, SonosController> entry : new ArrayList<>(Utils.allControllers.entrySet())) {

							final String uuid = entry.getKey();

							if (uuid == null) {
								continue;
							}

							// Defaults are stored first, so every uuid has an entry even when its
							// controller is null: bass 0, treble 0, loudness on, volume 0,
							// unmuted.
							Utils.basses.put(uuid, 0);
							Utils.trebles.put(uuid, 0);
							Utils.loudnesses.put(uuid, true);
							Utils.volumes.put(uuid, 0);
							Utils.mutes.put(uuid, false);

							final SonosController controller = entry.getValue();

							if (controller != null) {

								Utils.basses.put(uuid, controller.getBass());
								Utils.trebles.put(uuid, controller.getTreble());
								Utils.loudnesses.put(uuid, controller.getLoudness());
								Utils.volumes.put(uuid, controller.getVolume());
								Utils.mutes.put(uuid, controller.getMute());
							}
						}

						// A saved uuid that is unknown is replaced by the first key of allGroups,
						// or else by the first single. A known uuid that is neither a single nor a
						// group key is moved to the group holding it: with groups {G: [G, R2]} and
						// curUUID R2, curUUID becomes G.
						if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID)) {

							Utils.curUUID = null;

							if (!Utils.allGroups.isEmpty()) {

								Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();

							} else if (!Utils.allSingles.isEmpty()) {

								Utils.curUUID = Utils.allSingles.get(0);
							}

							if (Utils.curUUID != null) {

								editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
								editor.apply();
							}

						} else if (!Utils.allSingles.contains(Utils.curUUID)) {

							for (Map.Entry<String, List<String>> item : Utils.allGroups.entrySet()) {

								if (item.getKey().equals(Utils.curUUID)) {
									break;
								}

								if (item.getValue().contains(Utils.curUUID)) {

									Utils.curUUID = item.getKey();
									editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
									editor.apply();
									break;
								}
							}
						}

						// The chosen controller is marked active and its alarms are loaded; for a
						// group, every other member is marked active as well.
						if (Utils.curUUID != null) {

							SonosController controller = Utils.allControllers.get(Utils.curUUID);
							if (controller != null) {
								controller.active = true;
								Utils.onAlarms = controller.listAlarms();
							}

							if (!Utils.allSingles.contains(Utils.curUUID)) {

								for (Map.Entry<String, List<String>> item : Utils.allGroups.entrySet()) {

									if (item.getKey().equals(Utils.curUUID)) {

										for (String singleUUID : item.getValue()) {

											if (!singleUUID.equals(Utils.curUUID)) {

												controller = Utils.allControllers.get(singleUUID);
												if (controller != null) {
													controller.active = true;
												}
											}
										}

										break;
									}
								}
							}
						}

						// Only the button update is posted to the UI thread; checkSonosTopology is
						// called from this worker thread.
						activity.runOnUiThread(activity::updateControllerButton);

						activity.checkSonosTopology(true);

						// Cleared only after all shared state is written; Utils.mainDevice stays
						// set, so deviceAdded keeps turning away further devices.
						Utils.sonosing = false;

					}).start();

				} else {
					failedDevices.add(deviceIdentity);
					Utils.mainDevice = null;
					Utils.sonosing = false;
					startDiscovery();
				}

			} else {
				// The same failure path as the port check, taken when the descriptor marker is
				// missing or appears more than once.
				failedDevices.add(deviceIdentity);
				Utils.mainDevice = null;
				Utils.sonosing = false;
				startDiscovery();
			}
		}
	}
}
