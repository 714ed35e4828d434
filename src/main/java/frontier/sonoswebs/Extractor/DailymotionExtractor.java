/*
 * Turns page URLs from this host into a canonical video URL and turns a JSON format list into
 * WebAV entries for a fixed whitelist of HTTP format IDs. parseWebUrl first checks the path with
 * shouldExtract, then pulls the ID out with a regex. extractStream walks the formats and maps each
 * whitelisted ID to a height. It resolves each format's url through parseUrl, which sends one
 * blocking HEAD request per format, so the stored URL is the redirect target cut off after ".mp4".
 */
package frontier.sonoswebs.Extractor;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebVideo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DailymotionExtractor {
    /**
     * Formats whose ID is not in this list are skipped before the switch, so any new ID must be
     * added both here and as a case in the switch.
     */
    private static final List<String> formatIDs = Arrays.asList(
            "http-720", "http-720-0", "http-720-1",
            "http-480", "http-480-0", "http-480-1",
            "http-380", "http-380-0", "http-380-1",
            "http-240", "http-240-0", "http-240-1",
            "http-144", "http-144-0", "http-144-1"
    );

    /**
     * Case-insensitive check: only URLs whose path contains /video/ or /hub/ reach the regex, and
     * the rest give null.
     */
    private static boolean shouldExtract(String url) {
        String check = url.toLowerCase();
        return check.contains("/video/") || check.contains("/hub/");
    }

    // Follows redirects with a HEAD request and trims the final URL after ".mp4"
    private static String parseUrl(String url) {
        // executeForOkHttpResponse runs the request synchronously, so this call blocks the calling
        // thread once for each matching format.
        ANResponse response = AndroidNetworking.head(url).setPriority(Priority.HIGH).build().executeForOkHttpResponse();
        if (response.isSuccess()) {
            // The response carries the last request after redirects were followed, so this is the
            // final URL rather than the one passed in.
            String responseUrl = response.getOkHttpResponse().request().url().toString();
            // For example ".../clip.mp4?auth=x" is split at the first ".mp4" and becomes
            // ".../clip.mp4". A failed request, or a final URL without ".mp4", gives null, and
            // that null is stored as the format's url.
            if (responseUrl.contains(".mp4"))
                return responseUrl.split("\\.mp4")[0] + ".mp4";
        }
        return null;
    }

    static String parseWebUrl(String url) {
        if (!shouldExtract(url))
            return null;

        // Group 2 is the ID, which runs up to the first _, #, & or ?. For example
        // ".../video/x7abc_title" gives "x7abc". The embed form and the hub form are both
        // rewritten to a plain /video/ URL.
        String patternString = "^.*(?:dailymotion.com)(?:/embed)?/(video|hub)/([^_#&?]*)[^#]*(?:#video=([^_&]+))?.*";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            // The pattern defines three groups, so after a match this check holds and group 2 is
            // read.
            if (matcher.groupCount() >= 2) {
                String id = matcher.group(2);
                return "https://www.dailymotion.com/video/" + id;
            }
        }

        return null;
    }

    static String extractStream(JSONArray formats, List<WebAV> avList, List<WebVideo> videoList, List<WebAudio> audioList) throws JSONException {
        // Starts at "sd" and becomes "hd" once any 720 variant is seen. Later, lower formats do
        // not lower it again.
        String quality = "sd";
        for (int j = 0; j < formats.length(); j++) {
            JSONObject format = formats.getJSONObject(j);
            if (!format.has("format_id") || format.isNull("format_id"))
                continue;
            String formatID = format.getString("format_id");
            if (!formatIDs.contains(formatID))
                continue;

            String protocol = (!format.has("protocol") || format.isNull("protocol"))
                    ? "" : format.getString("protocol").toLowerCase();
            String extension = (!format.has("ext") || format.isNull("ext"))
                    ? "" : format.getString("ext").toLowerCase();
            int resolution;

            // Each ID family, whether plain or with a -0 or -1 suffix, shares one height. Only the
            // 720 family changes quality.
            switch (formatID) {
                case "http-720":
                case "http-720-0":
                case "http-720-1":
                    quality = "hd";
                    resolution = 720;
                    break;
                case "http-480":
                case "http-480-0":
                case "http-480-1":
                    resolution = 480;
                    break;
                case "http-380":
                case "http-380-0":
                case "http-380-1":
                    resolution = 380;
                    break;
                case "http-240":
                case "http-240-0":
                case "http-240-1":
                    resolution = 240;
                    break;
                case "http-144":
                case "http-144-0":
                case "http-144-1":
                    resolution = 144;
                    break;
                default:
                    continue;
            }

            // filesize stays null when absent. The entry keeps the listed ID, ext and protocol,
            // but the url is the one resolved by the HEAD request.
            Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                    ? null : format.getLong("filesize");
            String url = (!format.has("url") || format.isNull("url"))
                    ? null : parseUrl(format.getString("url"));

            // Every accepted format is stored as a combined audio-video entry, whatever its
            // extension.
            avList.add(new WebAV(formatID, resolution, extension, filesize, url, protocol));
        }

        return quality;
    }
}
