/*
 * Drives DiscoveryActivity under Robolectric against SonosStandIn speakers. Each test sets the
 * rooms and the device's Wi-Fi through AppRun, launches, then advances time with Screen.pass and
 * AppRun.waitFor until the screen or SonosStandIn's recorded actions reach the state it checks.
 * Texts, toasts and the number of recorded actions are the evidence. tearDown stops SonosStandIn
 * after every test, so each test must set up its own rooms.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.sonos.SonosStandIn;

/** The start when the search finds nothing: manual address entry, open the Sonos app, browse without Sonos, no Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ManualIpTest {
    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so the rooms one test starts never outlive it.
        SonosStandIn.stop();
    }

    /**
     * Fills the four octet fields in order. octets needs at least four entries or this throws, and
     * any beyond the fourth are ignored.
     */
    private static void type(DiscoveryActivity d, String... octets) {
        int[] ids = {R.id.discovery_ip1, R.id.discovery_ip2, R.id.discovery_ip3, R.id.discovery_ip4};
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(ids[i])).setText(octets[i]);
    }

    @Test
    public void searchFindsNothingThenTypedAddressFindsTheSpeakers() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom");
        System.setProperty("cling.ssdp.address", "127.0.0.1:" + (AppRun.SSDP_PORT + 1)); // nobody answers there
        AppRun.device(true);
        DiscoveryActivity d = AppRun.launch(null).get();
        // Any text in discovery_info means the search has reported, whatever the result.
        AppRun.waitFor("search", 5000, () -> !((TextView) d.findViewById(R.id.discovery_info)).getText().toString().isEmpty());
        // A little longer than the 5 s search round, so the search has given up before the manual
        // entry is expected.
        Screen.pass(5100);
        AppRun.waitFor("manual entry", 5000, () -> d.findViewById(R.id.discovery_ip1).isShown());
        Screen.print("no speakers found", Screen.texts(d.getWindow().getDecorView()));
        assertEquals("No Sonos speakers found", ((TextView) d.findViewById(R.id.discovery_info)).getText().toString());
        assertTrue(d.findViewById(R.id.discovery_to_search).isShown() && d.findViewById(R.id.check_sonos).isShown());

        // No Sonos app is installed in the Robolectric environment, so this button can only answer
        // with a toast.
        d.findViewById(R.id.check_sonos).performClick();
        Screen.pass(100);
        assertEquals("The Sonos app is not installed", ShadowToast.getTextOfLatestToast());

        // 256 is refused while it is typed, before discovery_again is pressed.
        type(d, "127", "0", "0", "256");
        Screen.pass(100);
        assertEquals("Each number of the IP address must be 0 to 255", ShadowToast.getTextOfLatestToast());
        // Here the range error is found on pressing discovery_again, and the toast names which
        // octet (the 1st). The entry fields stay shown for another try.
        type(d, "300", "0", "0", "2");
        d.findViewById(R.id.discovery_again).performClick();
        Screen.pass(100);
        assertEquals("The 1st number of the IP address must be 0 to 255", ShadowToast.getTextOfLatestToast());
        assertTrue(d.findViewById(R.id.discovery_ip1).isShown());

        // A valid loopback address. The test expects MainActivity within 30 s, the first recorded
        // action sent to Bedroom, and both rooms in Utils.allControllers.
        type(d, "127", "0", "0", "3");
        d.findViewById(R.id.discovery_again).performClick();
        MainActivity main = AppRun.next(d, MainActivity.class, 30000).get();
        assertEquals("Bedroom", SonosStandIn.actions().get(0).room);
        assertEquals(2, Utils.allControllers.size());
        assertTrue(main.findViewById(R.id.navigation).isShown());
    }

    @Test
    public void aSpeakerWhoseProbeFailsIsNotProbedOverAndOver() throws Exception {
        // mainDevice is static, so it is cleared to start without a device left by another test.
        Utils.mainDevice = null;
        AppRun.speakers("Kitchen");
        SonosStandIn.room("Kitchen").coordinator = "RINCON_NONE"; // its topology then names no room
        AppRun.device(true);
        DiscoveryActivity d = AppRun.launch(null).get();
        AppRun.waitFor("probe", 5000, () -> !SonosStandIn.actions().isEmpty());
        Screen.pass(5100);
        AppRun.waitFor("manual entry", 5000, () -> d.findViewById(R.id.discovery_ip1).isShown());
        // Three seconds of real time, with the looper stepped 50 ms at a time, give the app room
        // to probe again. The count of exactly one shows it did not.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) Screen.pass(50);
        assertEquals(1, SonosStandIn.actions().stream().filter(a -> a.action.equals("GetZoneGroupState")).count());

        // browse without Sonos: MainActivity's own search finds it again, once a 5 s round
        d.toSearch(null);
        Intent next = null;
        // Polls for up to 30 s. getNextStartedActivity stays null until DiscoveryActivity starts
        // the next screen.
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Screen.pass(50))
            next = shadowOf(d).getNextStartedActivity();
        // Building MainActivity from that intent runs its own search.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        AppRun.waitFor("second probe", 5000, () -> SonosStandIn.actions().size() > 1);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) Screen.pass(50);
        // Two probes in all: one from DiscoveryActivity and one from MainActivity's search. The
        // extra 3 s add none.
        assertEquals(2, SonosStandIn.actions().stream().filter(a -> a.action.equals("GetZoneGroupState")).count());
    }

    @Test
    public void noWifiScreenAndBrowseWithoutSonos() throws Exception {
        // false: the device reports no Wi-Fi, so no search is made.
        AppRun.device(false);
        DiscoveryActivity d = AppRun.launch(null).get();
        AppRun.waitFor("no Wi-Fi", 5000, () -> d.findViewById(R.id.discovery_offline).isShown());
        Screen.print("no Wi-Fi", Screen.texts(d.getWindow().getDecorView()));
        assertEquals("No Wi-Fi connection", ((TextView) d.findViewById(R.id.discovery_info)).getText().toString());
        d.toSearch(null); // the layout's onClick; the button is offered on the no-speakers screen
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Screen.pass(50))
            next = shadowOf(d).getNextStartedActivity();
        // The screen started after browsing without Sonos is MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
