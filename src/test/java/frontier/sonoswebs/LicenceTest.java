/*
 * Walks the licence's free trial through several launches. relaunch clears Utils.limitDate and
 * reruns the Application's onCreate, which restores the trial start from the preferences or,
 * without them, from the database entry. That entry is read here through database(), under a node
 * built from curYearMonth and the device id. play adds a media to the playback history and selects
 * it from Settings, so the licence gate decides each time. The first play offers the trial and
 * records its start in both places. Three days on, the unlock prompt replaces playback, and
 * neither a fresh date nor cleared preferences starts the trial again.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.click;
import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sonos.SonosStandIn;

/** The licence: unpaid, a 3-day trial from the first play, kept across launches, and its end. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The whole text of the trial-over dialog, compared exactly.
     */
    private static final String OVER = "Your free trial is over. Please unlock SonosWebs to keep playing.";

    /**
     * Runs after the test, pass or fail, so SonosStandIn is stopped.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /** A launch of the process: App.onCreate restores the settings and the trial's start. */
    private static void relaunch() {
        // Cleared first, so each check sees what onCreate restored, not a value left from before.
        Utils.limitDate = null;
        RuntimeEnvironment.getApplication().onCreate();
        idle();
    }

    private static SharedPreferences database() {
        // The preferences file that holds the database entries this test reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("database_stand_in", 0);
    }

    /** Plays the playback history's media from the Settings tab: the gate decides. */
    private static void play(MainActivity main, WebMedia media) {
        // contains uses WebMedia's equals, so repeated plays reuse one history entry.
        if (!Utils.playbackHistory.contains(media)) Utils.playbackHistory.add(media);
        View history = main.findViewById(R.id.play_history_medias_list);
        // Opens the history page only when its list is missing or not on screen.
        if (history == null || !history.isShown()) {
            click(main.settingsFragment.getView(), R.id.playback_history_container);
            history = main.findViewById(R.id.play_history_medias_list);
        }
        RecyclerView rows = (RecyclerView) history;
        // The adapter is told the list changed. The RecyclerView is then laid out by hand at
        // 1000x2000, so row 0 has a view to click.
        rows.getAdapter().notifyDataSetChanged();
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        click(rows.findViewHolderForAdapterPosition(0).itemView, R.id.media_item_select);
    }

    @Test
    public void trialStartsAtFirstPlayIsKeptAndEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes Utils.uniDevId and the database node predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev123");
        relaunch();
        assertEquals("dev123", Utils.uniDevId);
        // No trial exists before the first play.
        assertNull(Utils.limitDate);

        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        WebMedia media = new WebMedia("http://127.0.0.1:9/none.mp4");
        media.mediaId = "none";
        TabsRun.tab(main, R.id.navigation_settings);

        play(main, media);
        assertEquals(main.getString(R.string.sonoswebs_free_trial), TabsRun.dialogText());
        // Accepting the trial opens the player. The start is then stored under key_limit_date, and
        // the same text sits in the database node.
        TabsRun.answer(DialogAction.POSITIVE);
        AppRun.waitFor("player open", 5000, () -> Utils.isOpenedPlayer);
        String node = "WebsLimitDate/" + Utils.curYearMonth + "/dev123";
        String start = Utils.sharedPref.getString("key_limit_date", null);
        assertNotNull(start);
        assertEquals(start, database().getString(node, null));
        Date first = Utils.limitDate;

        // kept across a launch, from the preferences or, without them, from the database
        relaunch();
        // Compared to the second, since the stored text keeps no milliseconds.
        assertEquals(first.getTime() / 1000, Utils.limitDate.getTime() / 1000);
        // With the preference removed, the start must come from the database node.
        Utils.sharedPref.edit().remove("key_limit_date").apply();
        relaunch();
        assertEquals(first.getTime() / 1000, Utils.limitDate.getTime() / 1000);

        // three days on, the trial is over: the unlock prompt instead of playing
        String threeDaysAgo = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73)));
        // 73 hours is just past three days. The date is written in the app's stored format, with
        // Locale.US for the AM/PM marker.
        Utils.sharedPref.edit().putString("key_limit_date", threeDaysAgo).apply();
        relaunch();
        // The SetAVTransportURI count before the refused plays; at the end of the test it must be
        // unchanged.
        long plays = SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).count();
        play(main, media);
        assertEquals(OVER, TabsRun.dialogText());
        TabsRun.answer(DialogAction.NEGATIVE);

        // and it stays over: a fresh date in the preferences, or none, does not start it again
        Utils.sharedPref.edit().putString("key_limit_date",
                new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US).format(new Date())).apply();
        // A current date in the preferences does not restart the trial once it is over.
        relaunch();
        play(main, media);
        assertEquals(OVER, TabsRun.dialogText());
        TabsRun.answer(DialogAction.NEGATIVE);
        // With every preference gone, the trial still reads as over.
        Utils.sharedPref.edit().clear().apply();
        relaunch();
        play(main, media);
        assertEquals(OVER, TabsRun.dialogText());
        // The positive answer leaves the app locked. No play is sent, and the Info tab is shown.
        TabsRun.answer(DialogAction.POSITIVE);
        assertFalse(Utils.activated);
        assertEquals(plays, SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).count());
        assertTrue(main.infoFragment.getView().isShown());
    }
}
