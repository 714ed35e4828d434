/*
 * Runs the app against three rooms and checks settings that reach the speakers. It covers Office's
 * equalizer and its reset, and a group change made only on the SonosStandIn room and picked up by
 * the 5 s topology check. It also covers rediscovery by a typed address (with the range check, and
 * with Discover tapped twice and then Close), and rediscovery of the whole system back through
 * DiscoveryActivity. The app's workers run on their own threads, so the test polls with
 * AppRun.waitFor. Before each counted step, it takes a mark in SonosStandIn.actions() so that only
 * the actions after it are read.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.sonos.SonosStandIn;
import standin.sonos.SonosStandIn.Room;

/** Equalizer, the 5 s topology check, rediscovery by address and of the whole system. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class RoomSetupTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /**
     * Waits until the app's workers (the 5 s topology check, a pause) have nothing more on the way
     * to the speakers, so the next action is the one the test causes; returns the action count.
     */
    static int quiet() throws InterruptedException {
        int n;
        do {
            n = SonosStandIn.actions().size();
            Thread.sleep(500);
        } while (n != SonosStandIn.actions().size());
        return n;
    }

    @Test
    public void equalizerTopologyCheckAndRediscovery() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom", "Office");
        Room kitchen = SonosStandIn.room("Kitchen"), office = SonosStandIn.room("Office");
        RoomsTest.openRooms();
        MainActivity main = RoomsTest.main;

        // Equalizer of the Office.
        RoomsTest.click("Office", R.id.equalizer_button);
        AppRun.waitFor("equalizer", 5000, () -> Screen.fragmentView(main, "Equalizer_Fragment") != null);
        View eq = Screen.fragmentView(main, "Equalizer_Fragment");
        ((SeekBar) eq.findViewById(R.id.equalizer_bass_bar)).setProgress(15);
        ((SeekBar) eq.findViewById(R.id.equalizer_treble_bar)).setProgress(5);
        ((Switch) eq.findViewById(R.id.equalizer_loudness)).setChecked(false);
        // The dialog shows each value once the speaker's answer is back, after the speaker took it.
        List<String> set = List.of("Office", "Bass", "5", "Treble", "-5", "Loudness", "Reset", "OK");
        // The wait needs both the speaker's fields and the dialog's texts, since the dialog shows
        // a value only after the speaker answers.
        AppRun.waitFor("equalizer values", 5000, () -> office.bass == 5 && office.treble == -5 && !office.loudness && set.equals(Screen.texts(eq)));
        eq.findViewById(R.id.equalizer_reset).performClick();
        List<String> reset = List.of("Office", "Bass", "0", "Treble", "0", "Loudness", "Reset", "OK");
        AppRun.waitFor("reset", 5000, () -> office.bass == 0 && office.treble == 0 && office.loudness && reset.equals(Screen.texts(eq)));
        eq.findViewById(R.id.equalizer_ok).performClick();

        // The topology changes behind the app's back: Office joins Kitchen. The 5 s check follows.
        office.coordinator = kitchen.uuid;
        Screen.pass(5000);
        AppRun.waitFor("topology check", 10000, () -> Utils.allGroups.containsKey(kitchen.uuid) && !Utils.sonosing);
        Screen.pass(100);
        assertEquals("Speaker groups changed", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.texts(RoomsTest.rooms()).contains("Kitchen + Office"));

        // Settings: rediscovery by address, first with an octet out of range.
        main.findViewById(R.id.discover_my_sonos_button).performClick();
        AppRun.waitFor("rediscovery dialog", 5000, () -> Screen.fragmentView(main, "Rediscover_Sonos_Fragment") != null);
        View re = Screen.fragmentView(main, "Rediscover_Sonos_Fragment");
        EditText ip4 = re.findViewById(R.id.rediscovery_ip4);
        // 300 is out of range, so a toast explains the limit and the field is emptied.
        ip4.setText("300");
        Screen.pass(100);
        assertEquals("Each number of the IP address must be 0 to 255", ShadowToast.getTextOfLatestToast());
        assertEquals("", ip4.getText().toString());
        ((EditText) re.findViewById(R.id.rediscovery_ip1)).setText("127");
        ((EditText) re.findViewById(R.id.rediscovery_ip2)).setText("0");
        ((EditText) re.findViewById(R.id.rediscovery_ip3)).setText("0");
        ip4.setText("4");
        // Clearing savedIPs first makes the size of 3 count only what this rediscovery saved.
        Utils.savedIPs.clear();
        int mark = quiet();
        re.findViewById(R.id.rediscovery_discover).performClick();
        AppRun.waitFor("rediscovered", 10000, () -> "Sonos system updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The first speaker action after the mark goes to Office.
        assertEquals("Office", SonosStandIn.actions().get(mark).room);
        assertEquals(3, Utils.savedIPs.size());

        // Again, with Discover tapped twice and Close tapped while it runs: one discovery, which
        // still completes.
        Screen.pass(100);
        main.findViewById(R.id.discover_my_sonos_button).performClick();
        AppRun.waitFor("rediscovery dialog", 5000, () -> Screen.fragmentView(main, "Rediscover_Sonos_Fragment") != null);
        View re2 = Screen.fragmentView(main, "Rediscover_Sonos_Fragment");
        ((EditText) re2.findViewById(R.id.rediscovery_ip1)).setText("127");
        ((EditText) re2.findViewById(R.id.rediscovery_ip2)).setText("0");
        ((EditText) re2.findViewById(R.id.rediscovery_ip3)).setText("0");
        ((EditText) re2.findViewById(R.id.rediscovery_ip4)).setText("4");
        Utils.savedIPs.clear();
        // Resetting the toasts keeps the earlier "Sonos system updated" toast from ending the wait
        // at once.
        ShadowToast.reset();
        int mark2 = quiet();
        re2.findViewById(R.id.rediscovery_discover).performClick();
        re2.findViewById(R.id.rediscovery_discover).performClick();
        re2.findViewById(R.id.rediscovery_close).performClick();
        AppRun.waitFor("rediscovered after close", 10000, () -> !Utils.sonosing && "Sonos system updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Waiting out late actions makes sure that a second GetZoneGroupState would be counted.
        quiet();
        assertEquals(1, RoomsTest.actionsSince(mark2, "GetZoneGroupState").size());
        assertEquals(3, Utils.savedIPs.size());

        // Settings: rediscover the whole system, back through DiscoveryActivity.
        main.findViewById(R.id.rediscover_sonos_system_button).performClick();
        Screen.pass(100);
        int before = SonosStandIn.actions().size();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the confirmation, the wait expects a Pause for Kitchen among the actions since the
        // mark taken just before.
        AppRun.waitFor("current room paused", 5000, () -> RoomsTest.actionsSince(before, "Pause").contains("Kitchen"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
        // The saved addresses are gone both in memory and from the preferences before
        // DiscoveryActivity starts.
        assertTrue(Utils.savedIPs.isEmpty() && !Utils.sharedPref.contains(main.getString(R.string.key_saved_ips)));
        mark = quiet();
        // DiscoveryActivity is built from the intent that MainActivity started, and AppRun.next
        // waits up to 30 s for it to move on to MainActivity; the first action after the mark is
        // the discovery's GetZoneGroupState.
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, next).setup().get();
        AppRun.next(discovery, MainActivity.class, 30000);
        assertEquals("GetZoneGroupState", SonosStandIn.actions().get(mark).action);
        assertEquals(3, Utils.savedIPs.size());
    }
}
