/*
 * Checks the rules the list tests depend on. throughStorage writes an object with Java
 * serialization and reads it back through Storage's private openListStream, reached by reflection,
 * so the check uses the stream the app reads stored lists with. OrderedHashMap must keep its key
 * order through put, swap, rename, remove and storage. The joined media format must survive
 * storage, with a bad duration read as 0. A URL value must be refused with InvalidClassException.
 * getPlaylistMedias must page by 50 and advance its load points.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.OrderedHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the list tests rest on: list order, the stored lists' format and whitelist, paging. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    /**
     * Writing with a plain ObjectOutputStream and reading with the app's stream means only what
     * openListStream accepts can come back.
     */
    private static Object throughStorage(Object stored) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stored);
        }
        Method open = Storage.class.getDeclaredMethod("openListStream", InputStream.class);
        open.setAccessible(true);
        // openListStream is static, hence the null receiver, and its result is used as an
        // ObjectInputStream.
        try (ObjectInputStream in = (ObjectInputStream) open.invoke(null, new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void orderSwapRenameSurviveStorage() throws Exception {
        OrderedHashMap<String, String> map = new OrderedHashMap<>();
        map.put("c", "3");
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "33");                 // an existing key keeps its place
        assertEquals(Arrays.asList("c", "a", "b"), map.list);
        // swap(0, 2) exchanges c and b by position and leaves a in the middle.
        map.swap(0, 2);
        assertEquals(Arrays.asList("b", "a", "c"), map.list);
        map.rename("a", "z");               // in place, with its value
        assertEquals(Arrays.asList("b", "z", "c"), map.list);
        assertEquals("1", map.get("z"));
        map.rename("z", "c");               // onto an existing name: that entry goes
        assertEquals(Arrays.asList("b", "c"), map.list);
        assertEquals("1", map.get("c"));
        map.remove("b");
        assertEquals(Arrays.asList("c"), map.list);

        // d goes to the end. The round trip keeps both the key order, c then d, and the values.
        map.put("d", "4");
        OrderedHashMap<String, String> back = (OrderedHashMap<String, String>) throughStorage(map);
        assertEquals(Arrays.asList("c", "d"), back.list);
        assertEquals("4", back.get("d"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mediasRoundTripAndOtherClassesAreRefused() throws Exception {
        // Eleven fields, the fourth being the duration: 61 for a, while b's "x" is not a number.
        WebMedia a = new WebMedia(new String[]{"id1", "http://h/1", "One", "61", "Src", "Up", "Desc", "hd", "7", "2024", "http://h/t.jpg"});
        WebMedia b = new WebMedia(new String[]{"id2", "http://h/2", "Two", "x", " ", " ", " ", "sd", " ", " ", " "});
        LinkedHashMap<String, String> file = new LinkedHashMap<>();
        file.put("P", Program.joinMedias(Arrays.asList(a, b)));
        // An empty playlist joins and splits back to an empty list, not to one blank media.
        file.put("Empty", Program.joinMedias(Arrays.asList()));
        LinkedHashMap<String, String> back = (LinkedHashMap<String, String>) throughStorage(file);
        // The LinkedHashMap's key order, P then Empty, survives storage.
        assertEquals(Arrays.asList("P", "Empty"), Arrays.asList(back.keySet().toArray()));
        List<WebMedia> medias = Program.splitMedias(back.get("P"));
        assertEquals(2, medias.size());
        // Comparing the joined strings checks every field of a at once.
        assertEquals(a.joined(), medias.get(0).joined());
        assertEquals(Long.valueOf(0), medias.get(1).duration); // a bad duration reads as 0
        assertTrue(Program.splitMedias(back.get("Empty")).isEmpty());

        OrderedHashMap<String, Object> bad = new OrderedHashMap<>();
        // java.net.URL is serializable but outside java.lang and java.util, so reading it must
        // throw InvalidClassException. The empty catch counts that as a pass.
        bad.put("x", new URL("http://h/"));
        try {
            throughStorage(bad);
            fail("a class outside java.lang/java.util was read");
        } catch (InvalidClassException expected) {
        }
    }

    @Test
    public void pagesOf50() {
        // 120 medias, M 1 to M 120, so the pages start at 0, 50 and 100.
        Storage.playlists.put("big", ListsRun.medias("M", 120));
        assertEquals("M 1", Program.getPlaylistMedias("big", 0, false).get(0).title);
        // After the first page, the load point is the start of the next one, 50.
        assertEquals(50, Utils.playlistMediasLoadPoint);
        List<WebMedia> second = Program.getPlaylistMedias("big", 50, false);
        assertEquals("M 51", second.get(0).title);
        assertEquals(50, second.size());
        // The third page has only 20 left (indexes 100 to 119), and the point becomes -1. Asking
        // with -1 then returns null.
        assertEquals(20, Program.getPlaylistMedias("big", 100, false).size());
        assertEquals(-1, Utils.playlistMediasLoadPoint);
        assertNull(Program.getPlaylistMedias("big", -1, false));
        // With true, the player's list advances detailMediasLoadPoint, from 50 to 100, and leaves
        // playlistMediasLoadPoint at -1.
        assertEquals(50, Program.getPlaylistMedias("big", 50, true).size()); // the player list's own point
        assertEquals(100, Utils.detailMediasLoadPoint);
        assertEquals(-1, Utils.playlistMediasLoadPoint);
    }
}
