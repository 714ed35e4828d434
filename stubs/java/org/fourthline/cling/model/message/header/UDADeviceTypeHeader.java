// Stand-in for Cling (org.fourthline.cling, not served by any registry): the search target (ST)
// for one device type.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

public class UDADeviceTypeHeader {

    private final DeviceType value;

    public UDADeviceTypeHeader(DeviceType value) {
        this.value = value;
    }

    public String getString() {
        return value.toString();
    }
}
