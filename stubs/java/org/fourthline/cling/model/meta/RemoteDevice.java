// Stand-in for Cling (org.fourthline.cling, not served by any registry): a device found on the
// network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, Object> {

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        super(identity, type, manufacturer, modelName, modelNumber);
    }
}
