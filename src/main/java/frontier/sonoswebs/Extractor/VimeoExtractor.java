/*
 * Rewrites Vimeo page and player links to a canonical vimeo.com address, and picks the progressive
 * HTTP streams out of a JSON format list. parseWebUrl accepts only URLs ending in a digit, then
 * takes the run of six to eleven id characters that follows any lowercase path segments.
 * extractStream keeps the four http-* ids, gives each its height and adds it to ListAV. It returns
 * "hd" when the 720p stream is among them and "sd" otherwise.
 */
package frontier.sonoswebs.Extractor;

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

@SuppressWarnings("SpellCheckingInspection, SameParameterValue")
class VimeoExtractor {
    /**
     * The filter in extractStream and its switch both depend on these ids; an id added here also
     * needs a switch case, or the default branch drops it.
     */
    private static final List<String> formatIDs = Arrays.asList(
            "http-720p",
            "http-540p",
            "http-360p",
            "http-240p");

    /**
     * A URL with anything non-numeric after the id, such as a trailing slash in ".../123456/",
     * fails here, so parseWebUrl returns null for it.
     */
    private static boolean shouldExtract(String url) {
        return url.matches("^.*\\d$");
    }

    /**
     * Parse Vimeo URL
     *
     * @param videoUrl updated URL
     * @return (String) proper format URL
     */
    static String parseWebUrl(String videoUrl) {
        if (!shouldExtract(videoUrl)) return null;
        Pattern pattern = Pattern.compile("(https?://)?(www\\.)?(player\\.)?vimeo\\.com/([a-z]*/)*([\u200C\u200B0-9]{6,"
                + "11})[?]?.*");

        Matcher matcher = pattern.matcher(videoUrl);

        if (matcher.find()) {
            if (matcher.groupCount() >= 5) {
                return "https://vimeo.com/" + matcher.group(5);
            }
        }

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

            int quality_number = 360;
            // An http-540p entry gets height 540 and leaves the label at "sd"; only http-720p
            // switches it to "hd", and nothing switches it back.
            switch (formatId) {
                case "http-720p":    // MP4 (720p)
                    quality = "hd";
                    quality_number = 720;
                    break;
                case "http-540p":
                    quality_number = 540;
                    break;
                case "http-360p":
                    quality_number = 360;
                    break;
                case "http-240p":
                    quality_number = 240;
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

            ListAV.add(new WebAV(formatId, quality_number, extension, size, url, protocol));
        }

        return quality;
    }
}
