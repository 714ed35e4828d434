/*
 * Turns a JSON array of stream descriptions into WebAV entries. It keeps only entries whose
 * format_id is both in the caller's formatIDs list and one of the ids the switch knows. Each kept
 * entry gets a height from its id, plus its lowercased protocol and extension and its file size
 * and URL where present, and is appended to ListAV. The returned label is "sd" unless some kept
 * entry maps to 720.
 */
package frontier.sonoswebs.Extractor;

import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebVideo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection, SameParameterValue")
class UniversalExtractor {
    /**
     * An id must pass formatIDs first and the switch second to be added: "mp4-low" in formatIDs
     * yields height 240, while "1080p" is dropped by the default branch even if listed.
     */
    static String extractStream(JSONArray formats, List<WebAV> ListAV, List<WebVideo> ListVideo, List<WebAudio> ListAudio,
                                List<String> formatIDs) throws JSONException {
        // Once a 720 entry sets "hd", nothing sets it back, so the result does not depend on where
        // that entry sits in the array.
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

            // Every branch that reaches the add assigns its own height, so this 360 is only a
            // starting value.
            int quality_number = 360;
            switch (formatId) {
                case "240p-240k-0":
                case "240p-240k-1":
                case "Regular":
                case "mp4-240p":
                case "240":
                case "low":
                case "240p":
                case "mp4-low":
                    quality_number = 240;
                    break;

                case "480p-750k-0":
                case "480p-750k-1":
                case "mp4-480p":
                case "480":
                case "480p":
                    quality_number = 480;
                    break;

                case "mp4-high":
                case "mp4-720p":
                case "720p-1500k-0":
                case "720p-1500k-1":
                case "720p":
                case "720":
                case "HQ":
                case "high":
                    quality = "hd";
                    quality_number = 720;
                    break;

                case "144p":
                    quality_number = 144;
                    break;

                case "288p":
                    quality_number = 288;
                    break;

                case "360p":
                    quality_number = 360;
                    break;

                default:
                    continue;  // Skip cases not listed
            }

            // Left null, like the URL below, when the key is absent or JSON null, so WebAV may
            // receive null for both.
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
