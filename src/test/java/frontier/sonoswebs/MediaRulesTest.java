/*
 * Checks the URL rules in Utils and what MediaExtractor.extractMedia keeps from JSON in the shape
 * yt-dlp answers with. The JSON is built by hand, so no network or yt-dlp run is involved. format
 * builds one format entry, and ids reduces a result list to its ids in order, so each assertion
 * checks both which formats are kept and their order. A null from extractMedia stands for media
 * that cannot be played.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import frontier.sonoswebs.Extractor.MediaExtractor;
import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Media.WebVideo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules browsing and detection rest on: addresses, site lists, and what MediaExtractor keeps of yt-dlp's answer. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    private static JSONObject format(String id, String ext, String protocol, Object... pairs) throws Exception {
        JSONObject format = new JSONObject().put("format_id", id).put("ext", ext).put("protocol", protocol)
                .put("url", "https://cdn.example/" + id + "." + ext);
        for (int i = 0; i < pairs.length; i += 2) format.put((String) pairs[i], pairs[i + 1]);
        return format;
    }

    /**
     * Keeps the list's order, so comparing with Arrays.asList also checks the sorting.
     */
    private static <T> List<String> ids(List<T> list, Function<T, String> id) {
        return list.stream().map(id).collect(Collectors.toList());
    }

    @Test
    public void addressesAndSiteLists() {
        // The scheme is matched regardless of case. A missing scheme, ftp, an empty host and null
        // are all refused.
        assertTrue(Utils.isValidURL("http://127.0.0.1:8000/page.html"));
        assertTrue(Utils.isValidURL("HTTPS://example.org/a?b=c"));
        assertFalse(Utils.isValidURL("example.com"));
        assertFalse(Utils.isValidURL("ftp://example.com/file"));
        assertFalse(Utils.isValidURL("http://"));
        assertFalse(Utils.isValidURL(null));

        // 1 = DRM, 2 = incompatible, on the host as the toolbar shows it (www. cut, port kept)
        assertEquals(1, Utils.existInUnsupportedURLs("netflix.com"));
        // Case, a leading subdomain such as m. and a port are ignored, yet notnetflix.com gives 0.
        // So the match is on the domain, not on a substring.
        assertEquals(1, Utils.existInUnsupportedURLs("m.Netflix.com:443"));
        assertEquals(2, Utils.existInUnsupportedURLs("us04web.zoom.us"));
        assertEquals(0, Utils.existInUnsupportedURLs("notnetflix.com"));
        assertEquals(0, Utils.existInUnsupportedURLs("127.0.0.1:8000"));
        assertEquals(0, Utils.existInUnsupportedURLs(null));

        // search and feed pages are never parsed for media
        assertTrue(Utils.existInBlacklistURLs("https://www.google.com/search?q=jazz"));
        // Blacklisting goes by host and path together. google.com/search inside another host's
        // path does not count, and a YouTube watch page is allowed.
        assertTrue(Utils.existInBlacklistURLs("https://m.youtube.com/results?search_query=x"));
        assertFalse(Utils.existInBlacklistURLs("https://example.org/google.com/search"));
        assertFalse(Utils.existInBlacklistURLs("https://www.youtube.com/watch?v=abc"));

        // site addresses reduced to the media page yt-dlp is given; null: nothing to parse
        assertEquals("https://www.youtube.com/watch?v=abc_12", MediaExtractor.parseWebUrl("https://m.youtube.com/watch?v=abc_12&t=30#x"));
        // Feed pages give null, so nothing is handed to yt-dlp.
        assertNull(MediaExtractor.parseWebUrl("https://www.youtube.com/feed/trending"));
        // Hosts without a special rule pass through unchanged.
        assertEquals("http://127.0.0.1:8000/v.html", MediaExtractor.parseWebUrl("http://127.0.0.1:8000/v.html"));
    }

    @Test
    public void formatFiltersAndStreamChoice() throws Exception {
        // Expected result: the AV list holds 480, hls-360 and 240, ordered by height descending.
        // 720v (acodec none) becomes the only video-only format. a128 and a64 are the audios, best
        // bitrate first. 1080, huge, abig and the entry without format_id are not kept.
        JSONArray formats = new JSONArray()
                .put(format("hls-360", "mp4", "m3u8_native", "vcodec", "avc1", "acodec", "mp4a", "height", 360))
                .put(format("480", "mp4", "https", "vcodec", "avc1", "acodec", "mp4a", "height", 480))
                .put(format("240", "mp4", "https", "vcodec", "avc1", "acodec", "mp4a", "height", 240))
                .put(format("1080", "mp4", "https", "vcodec", "avc1", "acodec", "mp4a", "height", 1080))
                .put(format("huge", "mp4", "https", "acodec", "mp4a", "height", 360, "filesize", 600L << 20))
                .put(format("720v", "mp4", "https", "vcodec", "avc1", "acodec", "none", "height", 720))
                .put(format("a64", "mp3", "https", "abr", 64))
                .put(format("a128", "m4a", "https", "vcodec", "none", "acodec", "mp4a", "abr", 128))
                .put(format("abig", "m4a", "https", "abr", 256, "filesize", 60L << 20))
                .put(new JSONObject().put("ext", "mp4").put("url", "https://cdn.example/noid.mp4"));
        // &amp; in the title is decoded, and view_count 1234 is shown as "1.2K". With no uploader,
        // the field is a single space. Of the thumbnails at heights 90, 360 and 720, the 360 one
        // is taken.
        JSONObject info = new JSONObject().put("id", "v1").put("title", "Tom &amp; Jerry").put("formats", formats)
                .put("duration", 95).put("extractor_key", "Generic").put("view_count", 1234)
                .put("thumbnails", new JSONArray().put(new JSONObject().put("url", "https://img.example/s.jpg").put("height", 90))
                        .put(new JSONObject().put("url", "https://img.example/l.jpg").put("height", 360))
                        .put(new JSONObject().put("url", "https://img.example/xl.jpg").put("height", 720)));
        WebMedia media = MediaExtractor.extractMedia("https://example.org/v1", info);

        // hls-360 is in the AV list but not among the stream URLs, which hold 240 then 480 and
        // then the audios.
        assertEquals(Arrays.asList("480", "hls-360", "240"), ids(media.webAVs, (WebAV f) -> f.formatId));
        assertEquals(Arrays.asList("720v"), ids(media.webVideos, (WebVideo f) -> new WebAV(f).formatId));
        assertEquals(Arrays.asList("a128", "a64"), ids(media.webAudios, (WebAudio f) -> f.formatId));
        assertEquals("hd", media.quality);
        // the streams the speaker tries: mp4/3gp AVs (no HLS) smallest first, then the audios best first
        assertEquals(Arrays.asList("https://cdn.example/240.mp4", "https://cdn.example/480.mp4",
                "https://cdn.example/a128.m4a", "https://cdn.example/a64.mp3"), media.audioStreamURLs);
        assertEquals("Tom & Jerry", media.title);
        assertEquals(95L, (long) media.duration);
        assertEquals("1.2K", media.views);
        assertEquals(" ", media.uploader);
        assertEquals("https://img.example/l.jpg", media.thumbnail);

        // only video-only formats: they become the AV list
        JSONObject videoOnly = new JSONObject().put("id", "v2").put("thumbnail", "https://img.example/v2.jpg").put("formats", new JSONArray()
                .put(format("v360", "mp4", "https", "vcodec", "avc1", "acodec", "none", "height", 360)));
        // With no format that has both audio and video, the video-only format fills the AV list,
        // and the video list is left empty.
        WebMedia video = MediaExtractor.extractMedia("https://example.org/v2", videoOnly);
        assertEquals(Arrays.asList("v360"), ids(video.webAVs, (WebAV f) -> f.formatId));
        assertTrue(video.webVideos.isEmpty());
        // With no title, the id is used as the title.
        assertEquals("v2", video.title);
        assertEquals("https://img.example/v2.jpg", video.thumbnail); // no thumbnails list: the thumbnail field

        // a single format without a formats list (as yt-dlp answers for a direct file)
        JSONObject single = format("0", "m4a", "http", "abr", 96).put("id", "song");
        // A format given at the top level, with no formats array, is still read as one audio.
        assertEquals(Arrays.asList("0"), ids(MediaExtractor.extractMedia("https://example.org/s.m4a", single).webAudios, (WebAudio f) -> f.formatId));

        // YouTube keeps only its known mp4 format ids, and its thumbnail is built from the id
        JSONObject youtube = new JSONObject().put("id", "abc").put("extractor_key", "Youtube").put("formats", new JSONArray()
                .put(format("18", "mp4", "https")).put(format("22", "mp4", "https")).put(format("137", "mp4", "https"))
                .put(format("136", "mp4", "https")).put(format("251", "webm", "https", "acodec", "opus")));
        // Of the YouTube ids, 22 and 18 are kept as AV (22 first) and 136 as video. 137 and the
        // webm 251 are not kept, and the thumbnail is built from the id abc.
        WebMedia yt = MediaExtractor.extractMedia("https://www.youtube.com/watch?v=abc", youtube);
        assertEquals(Arrays.asList("22", "18"), ids(yt.webAVs, (WebAV f) -> f.formatId));
        assertEquals(Arrays.asList("136"), ids(yt.webVideos, (WebVideo f) -> new WebAV(f).formatId));
        assertTrue(yt.webAudios.isEmpty());
        assertEquals("hd", yt.quality);
        assertEquals("https://i.ytimg.com/vi/abc/mqdefault.jpg", yt.thumbnail);

        // nothing to play: live, no id, or no format kept (the "Unsupported media" toast)
        assertNull(MediaExtractor.extractMedia("https://example.org/v1", new JSONObject(info.toString()).put("is_live", true)));
        assertNull(MediaExtractor.extractMedia("https://example.org/v1", new JSONObject(info.toString()).put("id", JSONObject.NULL)));
        // Neither the codec-less 1080 nor the unknown xyz format is kept, so v3 has nothing to
        // play.
        assertNull(MediaExtractor.extractMedia("https://example.org/v3", new JSONObject().put("id", "v3").put("formats",
                new JSONArray().put(format("1080", "mp4", "https", "height", 1080)).put(format("x", "xyz", "https", "vcodec", "none")))));
    }
}
