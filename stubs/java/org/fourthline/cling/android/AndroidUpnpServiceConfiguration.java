// Stand-in for Cling (org.fourthline.cling, not served by any registry): the Android configuration.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return null;
    }
}
