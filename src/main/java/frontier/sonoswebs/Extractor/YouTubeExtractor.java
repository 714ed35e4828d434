/*
 * Prepares the Python runtime that yt-dlp runs in, normalises YouTube watch links, and sorts a
 * JSON list of YouTube formats into combined and video-only streams. initLib starts Python once
 * and downloads the yt-dlp file into app storage when it is missing. It then adds that file to the
 * Python path and publishes parse_url and download from a module named urlparser as urlParser and
 * urlDownloader. Those fields stay null until initLib succeeds and are reset to null when the
 * lookup fails.
 */
package frontier.sonoswebs.Extractor;

import android.content.Context;

import com.chaquo.python.PyException;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebVideo;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection, SameParameterValue")
public class YouTubeExtractor {
    private static final String releasesUrl = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp";
    /**
     * Each id here needs a matching case in extractStream, because its default branch drops any id
     * the switch lacks.
     */
    private static final List<String> formatIDs = Arrays.asList(
            "136",      // MP4 (720p)
            "135",      // MP4 (480p)
            "134",      // MP4 (360p) (video)
            "133",      // MP4 (240p) (video)
            "160",      // MP4 (144p)
            "22",       // MP4 (720p)
            "18");      // MP4 (360p)

    public static PyObject urlParser;
    public static PyObject urlDownloader;
    /**
     * Set by loadLib before the download starts, so it can be non-null with no file behind it;
     * initLib therefore checks exists() before using it.
     */
    private static File ytLib;

    /**
     * Blocks on the network when the file has to be downloaded, and returns at once on a null
     * context.
     */
    public static void initLib(Context context) {
        if (context == null) return;

        if (!Python.isStarted()) Python.start(new AndroidPlatform(context));

        if (ytLib == null || !ytLib.exists()) loadLib(context);

        if (ytLib != null && ytLib.exists()) {
            Python py = Python.getInstance();
            PyObject sys = py.getModule("sys");
            PyObject appPath = sys.get("path");

            if (appPath != null) {
                // Puts the downloaded file on sys.path before the urlparser lookup, so imports
                // made by Python code can resolve against it.
                appPath.callAttr("append", ytLib.toString());

                try {
                    urlParser = py.getModule("urlparser").get("parse_url");
                    urlDownloader = py.getModule("urlparser").get("download");
                } catch (PyException e) {
                    urlParser = urlDownloader = null;
                }
            }
        }
    }

    /**
     * This check ignores case, but the pattern in parseWebUrl does not, so a URL containing
     * "/WATCH?V=" can pass here and still yield null.
     */
    private static boolean shouldExtract(String url) {
        String lowerUrl = url.toLowerCase();
        return lowerUrl.contains("/watch?v=") && !lowerUrl.contains("#searching");
    }

    /**
     * Parse YouTube URL
     *
     * @param videoUrl updated URL
     * @return (String) proper format URL
     */
    static String parseWebUrl(String videoUrl) {
        if (!shouldExtract(videoUrl)) return null;

        @SuppressWarnings("RegExpRedundantEscape")
        Pattern pattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*");
        Matcher matcher = pattern.matcher(videoUrl);
        if (matcher.find()) return "https://www.youtube.com/watch?v=" + matcher.group();

        return null;
    }

    @SuppressWarnings("unused")
    static String extractStream(JSONArray formats, List<WebAV> ListAV,
                                List<WebVideo> ListVideo, List<WebAudio> ListAudio)
            throws JSONException {
        String quality = "sd";
        for (int i = 0; i < formats.length(); i++) {
            JSONObject streamUrl = formats.getJSONObject(i);
            if (!streamUrl.has("format_id") || streamUrl.isNull("format_id")) continue;

            String formatId = streamUrl.getString("format_id");
            if (!formatIDs.contains(formatId)) continue;

            String protocol = "";
            if (streamUrl.has("protocol") && !streamUrl.isNull("protocol"))
                protocol = streamUrl.getString("protocol").toLowerCase();

            String extension = "";
            if (streamUrl.has("ext") && !streamUrl.isNull("ext"))
                extension = streamUrl.getString("ext").toLowerCase();

            // Formats start as audio-video at height 360; ids 18 and 134 keep that 360, and each
            // video-only case clears isAV.
            boolean isAV = true;
            int quality_number = 360;
            switch (formatId) {
                case "22":
                    quality = "hd";
                    quality_number = 720;
                    break;
                case "18":
                    break;

                // Video-only formats
                case "160":
                    isAV = false;
                    quality_number = 144;
                    break;

                case "133":
                    isAV = false;
                    quality_number = 240;
                    break;

                case "135":
                    isAV = false;
                    quality_number = 480;
                    break;

                case "136":
                    isAV = false;
                    quality = "hd";
                    quality_number = 720;
                    break;
                case "134":
                    isAV = false;
                    break;

                default:
                    continue;  // Skip cases not listed
            }

            Long size = null;
            if (streamUrl.has("filesize") && !streamUrl.isNull("filesize"))
                size = streamUrl.getLong("filesize");

            String url = null;
            if (streamUrl.has("url") && !streamUrl.isNull("url"))
                url = streamUrl.getString("url");

            // Example: formats with ids 18 and 136 put 18 at 360 into ListAV and 136 at 720 into
            // ListVideo, and the method returns "hd".
            if (isAV) ListAV.add(new WebAV(formatId, quality_number, extension, size, url, protocol));
            else
                ListVideo.add(new WebVideo(formatId, quality_number, extension, size, url, protocol));
        }

        return quality;
    }

    /**
     * Any failure, including a connect taking over 5 s or a read stalling over 10 s, is only
     * printed; initLib then uses the file only if it exists.
     */
    private static void loadLib(Context context) {
        if (context == null) return;

        try {
            URL url = new URL(releasesUrl);

            ytLib = new File(context.getFilesDir(), "yt-dlp");
            int connectTimeout = 5000;
            int readTimeout = 10000;

            FileUtils.copyURLToFile(url, ytLib, connectTimeout, readTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
