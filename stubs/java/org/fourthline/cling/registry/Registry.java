// Stand-in for Cling (org.fourthline.cling, not served by any registry): the known devices, keyed
// by UDN. Devices never expire (as with a max-age of 0). Listeners are called on the thread that
// adds the device (the control point's search thread), never on the UI thread.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;

public class Registry {

    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices(DeviceType deviceType) {
        List<Device> found = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.getType().implementsVersion(deviceType)) {
                found.add(device);
            }
        }
        return found;
    }

    /** Adds a device seen for the first time and tells the listeners; a known UDN is ignored. */
    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            if (devices.containsKey(device.getIdentity().getUdn())) {
                return;
            }
            devices.put(device.getIdentity().getUdn(), device);
        }
        // Each event reads the listener list afresh, so a listener removed by the first event
        // does not get the second.
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }
}
