/*
 * Starts the app to its main activity with one speaker and waits for the start-up work to finish.
 * It then checks that no dialog came up, that latestVersion is still "0", that the notice is empty
 * and that the navigation bar is shown.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.view.View;

import frontier.sonoswebs.Activity.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** The config, notice and update check run at the start; offline nothing is shown. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @After
    public void tearDown() {
        // @After runs even when the test fails, so SonosStandIn is stopped after every test.
        SonosStandIn.stop();
    }

    @Test
    public void offlineStartShowsNoPrompt() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        // the start's thread reads the config, runs the store check, then opens shared media
        AppRun.waitFor("config read", 20000, () -> main.bookmarkOption == MainActivity.BookmarkOption.Open);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An idle pool alone would pass before the store check was even queued, so the wait also
        // asks for at least one completed task.
        AppRun.waitFor("store check done", 40000, () -> pool.getCompletedTaskCount() > 0 && pool.getActiveCount() == 0);
        idle();
        assertNull(TabsRun.dialog());
        assertEquals("0", Utils.latestVersion);
        assertEquals("", Utils.currentNotice);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation).getVisibility());
    }
}
