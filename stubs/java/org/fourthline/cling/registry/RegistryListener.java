// Stand-in for Cling (org.fourthline.cling, not served by any registry): registry events.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public interface RegistryListener {

    void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device);

    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void localDeviceAdded(Registry registry, LocalDevice device);
}
