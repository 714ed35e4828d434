package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import frontier.sonoswebs.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    @Test
    public void findsSpeakersBySsdpAndOpensMain() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        assertEquals(2, Utils.allControllers.size());
        assertTrue(SonosStandIn.actions().stream().anyMatch(a -> a.action.equals("GetZoneGroupState")));
        assertTrue(Utils.savedIPs.contains("127.0.0.2"));
        assertTrue(main.findViewById(R.id.navigation).isShown());
    }
}
