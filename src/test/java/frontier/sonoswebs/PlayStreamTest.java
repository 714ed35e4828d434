package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import frontier.sonoswebs.Activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** Stream choice: a page with no direct audio stream (webm) is downloaded and converted to mp3, which the room fetches from the app. */
@RunWith(RobolectricTestRunner.class)
public class PlayStreamTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
        PlayRun.stop();
    }

    @Test
    public void webmIsConvertedAndServedAsMp3() throws Exception {
        String base = PlayRun.pages();
        PlayRun.page("clip.html", "<video src=\"a.webm\"></video>", "a.webm", "-c:v", "libvpx", "-b:v", "100k", "-c:a", "libvorbis");
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        PlayRun.warmPlayerService();
        Utils.activated = true; // paid: set by the test only

        PlayRun.open(main, base + "clip.html").performClick();
        SonosStandIn.Room room = SonosStandIn.room("Kitchen");
        PlayRun.waitFor(main, "the room playing", 50000, () -> "PLAYING".equals(room.state) && room.fetch != null && room.fetch.result != null);

        SonosStandIn.Action set = SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).findFirst().get();
        String uri = set.args.get("CurrentURI");
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:" + Utils.Port + "/[^/]+\\.mp3"));
        assertTrue(set.args.get("CurrentURIMetaData").contains("<res protocolInfo=\"http-get:*:audio/mp3:*\">" + uri + "</res>"));
        // yt-dlp downloaded the page's webm, ffmpeg made the mp3, the app's server sent that file
        assertTrue(PlayRun.served.contains("GET /a.webm"));
        File mp3 = Utils.audioFile;
        assertTrue(mp3.getName().endsWith(".mp3") && mp3.length() > 10000);
        assertEquals(room.fetch.result, mp3.length(), room.fetch.bytes);
        assertEquals(uri, room.fetch.uri);
    }
}
