// Stand-in for Cling (org.fourthline.cling, not served by any registry): the service configuration.
package org.fourthline.cling;

public interface UpnpServiceConfiguration {

    /** Overrides every remote device's max-age; null keeps the device's own, 0 means no expiry. */
    Integer getRemoteDeviceMaxAgeSeconds();
}
