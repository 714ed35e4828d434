// Stand-in for Cling (org.fourthline.cling, not served by any registry): a remote device's UDN and
// description address. toString reads
// "(RemoteDeviceIdentity) UDN: uuid:..., Descriptor: http://host:port/xml/device_description.xml".
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final URL descriptorURL;

    public RemoteDeviceIdentity(String udn, URL descriptorURL) {
        super(udn);
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    @Override
    public String toString() {
        return super.toString() + ", Descriptor: " + descriptorURL;
    }
}
