// Stand-in for Cling (org.fourthline.cling, not served by any registry): a device's UDN.
package org.fourthline.cling.model.meta;

public class DeviceIdentity {

    private final String udn;

    /** udn as written in a description, e.g. "uuid:RINCON_...". */
    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    public String getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}
