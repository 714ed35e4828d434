/*
 * Drives the Settings tab against the "Kitchen" speaker that SonosStandIn serves. An UpdateAlarm
 * SOAP request first gives alarm 1 a program URI and metadata, and a media from the playback
 * history is then opened in the player, so the alarm and sleep-timer controls run while the player
 * is open. The alarm switch is clicked twice, and each time the alarm's Enabled field is polled;
 * the program fields must come back exactly as sent. The sleep timer is then driven by running the
 * fragment's private timer task through reflection instead of waiting real minutes: once to see
 * the volume lowered, then once more with the time left forced to one, to see a Stop sent.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.click;
import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.SettingsFragment;
import frontier.sonoswebs.Media.WebMedia;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** The Settings that act on the speakers: disable alarms, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSpeakersTest {
    /**
     * Runs after each test, so the next test's AppRun.speakers call starts with SonosStandIn
     * stopped.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /** Alarms and the sleep timer act on the speakers while a media is open in the player. */
    @Test
    public void alarmsOffAndSleepTimerLowersThenStops() throws Exception {
        AppRun.speakers("Kitchen");
        // The alarm plays a radio station, as set in the Sonos app: its URI and metadata hold
        // an ampersand and markup.
        String uri = "x-sonosapi-stream:s24896?sid=254&flags=8224&sn=0", meta = "<DIDL-Lite><item><dc:title>Rock &amp; Roll</dc:title></item></DIDL-Lite>";
        // The request goes straight to Kitchen's address and SonosStandIn.PORT, outside the app,
        // so the alarm already holds these values when the app starts.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + SonosStandIn.room("Kitchen").ip + ":" + SonosStandIn.PORT + "/AlarmClock/Control").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("SOAPACTION", "urn:schemas-upnp-org:service:AlarmClock:1#UpdateAlarm");
        try (OutputStream out = c.getOutputStream()) {
            // Both values are XML-escaped once, as a SOAP body needs. The later check compares the
            // stored fields with the raw strings, so any extra escaping or unescaping on the app's
            // round trip would fail it.
            out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:UpdateAlarm xmlns:u=\"urn:schemas-upnp-org:service:AlarmClock:1\"><ID>1</ID><ProgramURI>"
                    + StringEscapeUtils.escapeXml10(uri) + "</ProgramURI><ProgramMetaData>" + StringEscapeUtils.escapeXml10(meta) + "</ProgramMetaData></u:UpdateAlarm></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        Utils.activated = true;
        // This single history entry gives the history list exactly one row, at adapter position 0,
        // which is selected below.
        Utils.playbackHistory.add(new WebMedia("http://127.0.0.1:9/none.mp4"));
        TabsRun.tab(main, R.id.navigation_settings);
        View s = main.settingsFragment.getView();
        click(s, R.id.playback_history_container);
        RecyclerView history = main.findViewById(R.id.play_history_medias_list);
        // The list is measured and laid out by hand so its adapter binds rows; without this,
        // findViewHolderForAdapterPosition(0) has no holder to return.
        history.measure(0, 0);
        history.layout(0, 0, 1000, 2000);
        click(history.findViewHolderForAdapterPosition(0).itemView, R.id.media_item_select);
        AppRun.waitFor("player open", 5000, () -> Utils.isOpenedPlayer);

        click(s, R.id.disable_alarm);
        assertTrue(Utils.sharedPref.getBoolean("key_disable_alarm", false));
        // The change reaches the speaker asynchronously, so the field is polled for up to 5000 ms
        // instead of being read once.
        AppRun.waitFor("alarm off", 5000, () -> SonosStandIn.alarm().get("Enabled").equals("0"));
        assertEquals(List.of(uri, meta), List.of(SonosStandIn.alarm().get("ProgramURI"), SonosStandIn.alarm().get("ProgramMetaData")));
        click(s, R.id.disable_alarm);
        AppRun.waitFor("alarm on", 5000, () -> SonosStandIn.alarm().get("Enabled").equals("1"));

        // With volume decrease switched on, the first tick is expected to lower Kitchen's volume,
        // which is checked below.
        click(s, R.id.sleep_timer_decrease_volume);
        NumberPicker picker = s.findViewById(R.id.sleep_timer_time);
        // NumberPicker.setValue does not call the change listener, so onValueChange is called by
        // hand with old value 0 and new value 1, as a user's scroll would report it; the dialog
        // this raises is then confirmed.
        picker.setValue(1);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        idle();
        TabsRun.answer(DialogAction.POSITIVE);
        // the timer's minutes, ticked here instead of waited for
        SettingsFragment settings = main.settingsFragment;
        // Each tick reads the private ttUpdate TimerTask, runs it on the test thread and then
        // idles the main looper, so any UI work the task posted has run before the next check.
        Runnable tick = () -> {
            try {
                Field task = SettingsFragment.class.getDeclaredField("ttUpdate");
                task.setAccessible(true);
                ((TimerTask) task.get(settings)).run();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        };
        tick.run();
        AppRun.waitFor("volume lowered", 5000, () -> SonosStandIn.room("Kitchen").volume == 19);
        // Forcing sleepTime to 1 makes the next tick the last one, which stops the speaker. The
        // Stop count taken beforehand lets the wait tell a new Stop from earlier ones.
        Field left = SettingsFragment.class.getDeclaredField("sleepTime");
        left.setAccessible(true);
        left.setInt(settings, 1);
        long stops = SonosStandIn.actions().stream().filter(a -> a.action.equals("Stop")).count();
        tick.run();
        AppRun.waitFor("speaker stopped", 5000,
                () -> SonosStandIn.actions().stream().filter(a -> a.action.equals("Stop")).count() > stops);
        // Once the timer has run out, the picker is back at 0.
        assertEquals(0, picker.getValue());
    }
}
