/*
 * Sets up five rooms as two groups plus Attic alone as the current room, picks Den + Eave in
 * Attic's select dialog, and checks that only that group moves under Attic. The check covers each
 * room's coordinator and Utils.allGroups.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sonos.SonosStandIn;
import standin.sonos.SonosStandIn.Room;

/** The rooms dialog's select dialog: the current single room joins the one group chosen, not another one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class RoomsJoinGroupTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    @Test
    public void currentRoomJoinsTheChosenGroup() throws Exception {
        AppRun.speakers("Attic", "Bath", "Cellar", "Den", "Eave");
        List<Room> r = SonosStandIn.rooms();
        // A room whose coordinator is another room's uuid belongs to that room's group.
        r.get(2).coordinator = r.get(1).uuid; // Bath + Cellar
        r.get(4).coordinator = r.get(3).uuid; // Den + Eave
        // Set before openRooms so that the app starts with Attic as the current room.
        Utils.curUUID = r.get(0).uuid;         // Attic, as restored from the last run
        RoomsTest.openRooms();
        RoomsTest.click("Attic", R.id.group_button);
        AppRun.waitFor("select dialog", 5000, () -> Screen.fragmentView(RoomsTest.main, "Sonos_Select_Fragment") != null);
        Screen.pass(100);
        View select = Screen.fragmentView(RoomsTest.main, "Sonos_Select_Fragment");
        // The dialog lists each other group once by its joined name, not its members one by one.
        assertEquals(List.of("Select speakers to group with Attic", "Bath + Cellar", "Den + Eave", "Cancel", "Apply"), Screen.texts(select));
        // Index 1 among the item titles is Den + Eave; index 0 would be Bath + Cellar.
        Screen.all(select, R.id.sonos_select_item_title).get(1).performClick();
        Screen.pass(100);
        select.findViewById(R.id.select_apply).performClick();
        RoomsTest.done(() -> r.get(4).coordinator.equals(r.get(0).uuid));
        // Attic and Bath stay their own coordinators, Cellar stays with Bath, and Den and Eave now
        // point at Attic.
        assertEquals(List.of(r.get(0).uuid, r.get(1).uuid, r.get(1).uuid, r.get(0).uuid, r.get(0).uuid),
                List.of(r.get(0).coordinator, r.get(1).coordinator, r.get(2).coordinator, r.get(3).coordinator, r.get(4).coordinator));
        // Compared as a set, so the order of Attic's group members is not asserted; Bath's group
        // is compared as an ordered list.
        assertEquals(Set.of(r.get(0).uuid, r.get(3).uuid, r.get(4).uuid), new HashSet<>(Utils.allGroups.get(r.get(0).uuid)));
        assertEquals(List.of(r.get(1).uuid, r.get(2).uuid), Utils.allGroups.get(r.get(1).uuid));
    }
}
