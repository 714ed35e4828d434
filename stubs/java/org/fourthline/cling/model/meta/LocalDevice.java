// Stand-in for Cling (org.fourthline.cling, not served by any registry): a device this process
// offers (none here, so localDeviceAdded never fires).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device<DeviceIdentity, LocalDevice, Object> {

    public LocalDevice(DeviceIdentity identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        super(identity, type, manufacturer, modelName, modelNumber);
    }
}
