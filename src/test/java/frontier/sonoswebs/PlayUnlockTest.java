package frontier.sonoswebs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** The play gate without a device id (no trial can be kept): the unlock dialog, then the Info tab. */
@RunWith(RobolectricTestRunner.class)
public class PlayUnlockTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void noDeviceIdAsksToUnlockAndOpensInfo() throws Exception {
        PlayGateTest.refusedToInfo(R.string.sonoswebs_unlock_service);
    }
}
