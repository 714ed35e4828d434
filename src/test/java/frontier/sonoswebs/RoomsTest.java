package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.SonosSelectFragment;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.sonos.SonosStandIn;
import standin.sonos.SonosStandIn.Room;

/** The rooms dialog against three stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class RoomsTest {
    static MainActivity main;

    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /** Starts the app on the stand-in's rooms and opens the rooms dialog from the browser's room button. */
    static void openRooms() throws Exception {
        AppRun.device(true);
        main = AppRun.startToMain().get();
        AppRun.waitFor("room button", 5000, () -> main.findViewById(R.id.sonos_group_button).isEnabled());
        main.findViewById(R.id.sonos_group_button).performClick();
        AppRun.waitFor("rooms dialog", 5000, () -> rooms() != null);
        Screen.pass(100);
    }

    static View rooms() {
        return Screen.fragmentView(main, "Sonos_Room_Fragment");
    }

    static void click(String room, int id) {
        Screen.inRow(rooms(), R.id.sonos_room_item, room, id).performClick();
    }

    /** Waits for the change to reach the speakers and the dialog; returns the dialog's texts. */
    static List<String> done(BooleanSupplier speakers) throws InterruptedException {
        // The worker replaces Utils.sonosIndices before the list hears of it: the main looper
        // stays still until the worker is done (a layout in between fails in RecyclerView).
        for (long end = System.currentTimeMillis() + 10000; Utils.sonosing || !speakers.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the speakers");
        Screen.pass(100);
        return Screen.texts(rooms());
    }

    static List<String> actionsSince(int from, String action) {
        List<SonosStandIn.Action> all = SonosStandIn.actions();
        return all.subList(from, all.size()).stream().filter(a -> a.action.equals(action)).map(a -> a.room).collect(Collectors.toList());
    }

    @Test
    public void roomsDialogMovesGroupsAndControlsTheSpeakers() throws Exception {
        AppRun.speakers("Kitchen", "Bedroom", "Office");
        Room kitchen = SonosStandIn.room("Kitchen"), bedroom = SonosStandIn.room("Bedroom"), office = SonosStandIn.room("Office");
        // Different volumes, so a volume sent to the wrong room shows.
        kitchen.volume = 10;
        bedroom.volume = 30;
        office.volume = 50;
        openRooms();
        assertEquals(List.of("Rooms", "Group all", "Rooms", "Kitchen", "Join", "Bedroom", "Join", "Office", "Join"), Screen.texts(rooms()));

        // Choose a room: what plays now moves there.
        Utils.curAudioHttpPath = "x-rincon-mp3radio://127.0.0.1/now-playing";
        Room previous = SonosStandIn.rooms().stream().filter(r -> r.uuid.equals(Utils.curUUID)).findFirst().get();
        assertTrue(previous != bedroom);
        Utils.allControllers.get(Utils.curUUID).play(Utils.curAudioHttpPath, "");
        assertEquals("PLAYING", previous.state);
        click("Bedroom", R.id.room_title);
        done(() -> bedroom.uri.equals(Utils.curAudioHttpPath));
        assertEquals(bedroom.uuid, Utils.curUUID);
        assertEquals("the room that played before is paused", "PAUSED_PLAYBACK", previous.state);
        assertEquals("Bedroom", ((Button) main.findViewById(R.id.sonos_group_button)).getText().toString());

        // Join Kitchen with the current room through the select dialog.
        click("Kitchen", R.id.group_button);
        AppRun.waitFor("select dialog", 5000, () -> Screen.fragmentView(main, "Sonos_Select_Fragment") != null);
        Screen.pass(100);
        // The system recreates the dialog: a new instance with the saved state still knows its room.
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("Sonos_Select_Fragment");
        Fragment.SavedState state = main.getSupportFragmentManager().saveFragmentInstanceState(first);
        ((SonosSelectFragment) first).dismiss();
        SonosSelectFragment again = new SonosSelectFragment();
        again.setInitialSavedState(state);
        again.show(main.getSupportFragmentManager(), "Sonos_Select_Fragment");
        Screen.pass(100);
        View select = Screen.fragmentView(main, "Sonos_Select_Fragment");
        assertEquals(List.of("Select speakers to group with Kitchen", "Bedroom", "Office", "Cancel", "Apply"), Screen.texts(select));
        Screen.all(select, R.id.sonos_select_item_title).get(0).performClick();
        Screen.pass(100);
        select.findViewById(R.id.select_apply).performClick();
        List<String> shown = done(() -> kitchen.coordinator.equals(bedroom.uuid));
        assertTrue(shown.toString(), shown.contains("Bedroom + Kitchen"));
        Screen.pass(500);
        assertEquals("the joined room takes the group's volume, no other room changes", List.of(30, 30, 50), List.of(kitchen.volume, bedroom.volume, office.volume));

        // Volume, mute and pause of one room.
        ((SeekBar) Screen.inRow(rooms(), R.id.sonos_room_item, "Office", R.id.volume_bar)).setProgress(40);
        click("Office", R.id.volume_button);
        done(() -> office.volume == 40 && office.mute);
        int mark = SonosStandIn.actions().size();
        click("Office", R.id.pause_button);
        done(() -> actionsSince(mark, "Pause").contains("Office"));

        // Kitchen leaves the group.
        click("Kitchen", R.id.group_button);
        shown = done(() -> kitchen.coordinator.equals(kitchen.uuid));
        assertTrue(shown.toString(), !shown.contains("Bedroom + Kitchen") && shown.contains("Kitchen"));

        // Group all, ungroup all, pause all.
        Button all = rooms().findViewById(R.id.sonos_room_group_all);
        all.performClick();
        done(() -> kitchen.coordinator.equals(bedroom.uuid) && office.coordinator.equals(bedroom.uuid));
        assertEquals("Ungroup all", all.getText().toString());
        all.performClick();
        done(() -> kitchen.coordinator.equals(kitchen.uuid) && office.coordinator.equals(office.uuid));
        assertEquals("Group all", all.getText().toString());
        int mark2 = SonosStandIn.actions().size();
        rooms().findViewById(R.id.sonos_room_pause_all_button).performClick();
        done(() -> actionsSince(mark2, "Pause").size() == 3);
        assertEquals("Playback paused", ShadowToast.getTextOfLatestToast());

        // The dialog's view is rebuilt while the dialog stays (detached and attached again).
        List<String> before = Screen.texts(rooms());
        Fragment roomsDialog = main.getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment");
        main.getSupportFragmentManager().beginTransaction().detach(roomsDialog).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(roomsDialog).commitNow();
        Screen.pass(100);
        assertEquals(before, Screen.texts(rooms()));
    }
}
