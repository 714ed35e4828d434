/*
 * Checks a first launch and a later launch against speakers served by SonosStandIn. The first test
 * starts from the launcher intent, waits for DiscoveryActivity to show search text and follows it
 * to MainActivity. It then prints the screens and checks the tabs, the current room, both rooms
 * found, the alarm list request, and the saved addresses and port. The second test writes the
 * settings an earlier run would leave, re-runs the application's onCreate to check they load, and
 * launches to see the saved address probed and the saved room replaced by its group's coordinator.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sonos.SonosStandIn;

/**
 * The launcher start. Run it to see the screens: mvn -B test -Dtest=StartTest
 * (prints "SCREEN ..." lines: DiscoveryActivity, then MainActivity's tabs and current room).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /**
     * Returns the bottom navigation titles in menu order.
     */
    static List<String> tabs(MainActivity main) {
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) tabs.add(menu.getItem(i).getTitle().toString());
        return tabs;
    }

    /**
     * The current room is the group button's label, which is empty until the app has chosen a
     * room.
     */
    static String room(MainActivity main) {
        return ((Button) main.findViewById(R.id.sonos_group_button)).getText().toString();
    }

    @Test
    public void findsSpeakersBySsdpAndOpensMain() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom");
        AppRun.device(true);
        DiscoveryActivity discovery = AppRun.launch(null).get();
        AppRun.waitFor("search", 5000, () -> !((TextView) discovery.findViewById(R.id.discovery_info)).getText().toString().isEmpty());
        Screen.print("DiscoveryActivity", Screen.texts(discovery.getWindow().getDecorView()));
        MainActivity main = AppRun.next(discovery, MainActivity.class, 30000).get();
        // Waits for both a label and the enabled state, so the prints and checks below see the
        // finished screen.
        AppRun.waitFor("current room", 5000, () -> !room(main).isEmpty() && main.findViewById(R.id.sonos_group_button).isEnabled());
        Screen.print("MainActivity tabs", tabs(main));
        Screen.print("MainActivity current room", List.of(room(main)));
        Screen.print("MainActivity rooms found", Utils.allControllers.values().stream().map(c -> c.name + " " + c.ip).collect(java.util.stream.Collectors.toList()));

        assertEquals(List.of("Info", "Browser", "Playlist", "Settings"), tabs(main));
        assertEquals("Kitchen", room(main));
        // Both speakers count here, not only the one chosen as the current room.
        assertEquals(2, Utils.allControllers.size());
        assertTrue(SonosStandIn.actions().stream().anyMatch(a -> a.action.equals("ListAlarms")));
        // The addresses of both rooms are saved as a set, together with the port, for the next
        // launch to probe.
        assertEquals(Set.of("127.0.0.2", "127.0.0.3"), Utils.sharedPref.getStringSet(main.getString(R.string.key_saved_ips), null));
        assertEquals(1400, Utils.sharedPref.getInt(main.getString(R.string.key_saved_port), 0));
        assertTrue(main.findViewById(R.id.navigation).isShown());
    }

    @Test
    public void nextLaunchRestoresSettingsAndProbesTheSavedSpeakers() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom", "Office");
        SonosStandIn.Room bedroom = SonosStandIn.room("Bedroom"), office = SonosStandIn.room("Office");
        office.coordinator = bedroom.uuid; // Bedroom + Office
        Application app = RuntimeEnvironment.getApplication();
        // What an earlier run left: the settings are read by App.onCreate on the next launch.
        Utils.sharedPref.edit().putStringSet(app.getString(R.string.key_saved_ips), Set.of("127.0.0.3"))
                .putInt(app.getString(R.string.key_saved_port), 1401).putString(app.getString(R.string.key_cur_uuid), office.uuid)
                .putString(app.getString(R.string.key_wifi_ssid), "\"home\"").commit();
        // The first onCreate loads the stored values into Utils. The port is then changed and
        // loaded again to show that savedPort follows the stored value rather than keeping its
        // first reading.
        app.onCreate();
        assertEquals(List.of("127.0.0.3"), Utils.savedIPs);
        assertEquals(1401, Utils.savedPort);
        assertEquals(office.uuid, Utils.curUUID);
        Utils.sharedPref.edit().putInt(app.getString(R.string.key_saved_port), 1400).commit();
        app.onCreate();
        assertEquals(1400, Utils.savedPort);

        AppRun.device(true);
        MainActivity main = AppRun.next(AppRun.launch(null).get(), MainActivity.class, 30000).get();
        // The saved address was probed (no search), and the saved room, a group member, gives way
        // to its group's coordinator.
        assertEquals("[Bedroom] GetZoneGroupState {}", SonosStandIn.actions().get(0).toString());
        // curUUID was saved as Office's uuid and now holds Bedroom's, because Office's coordinator
        // is Bedroom.
        assertEquals(bedroom.uuid, Utils.curUUID);
        AppRun.waitFor("current room", 5000, () -> !room(main).isEmpty());
        assertEquals("Bedroom + Office", room(main));
    }
}
