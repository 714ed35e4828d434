/*
 * Runs the Cling UPnP service on Android with the stock Android configuration, changed only so
 * that the remote device maximum age is 0. SonosRegistryListener binds to it.
 */
package frontier.sonoswebs.Sonos;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class SonosUpnpService extends AndroidUpnpServiceImpl {

	@Override
	protected UpnpServiceConfiguration createConfiguration() {

		return new AndroidUpnpServiceConfiguration() {

			@Override
			public Integer getRemoteDeviceMaxAgeSeconds() {

				return 0;
			}
		};
	}
}
