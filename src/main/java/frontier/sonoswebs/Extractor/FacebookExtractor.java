/*
 * Rewrites video page URLs from this host into a watch URL keyed by the numeric video ID, and
 * sorts a JSON format list into combined, video-only and audio-only lists. Each format is
 * classified first by its extension, then by its codec fields and by height or abr. A format
 * judged both video and audio goes to avList, video alone to videoList, and audio alone to
 * audioList. The returned quality becomes "hd" once a kept format is exactly 720 tall.
 */
package frontier.sonoswebs.Extractor;

import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebVideo;
import frontier.sonoswebs.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookExtractor {
    static String parseWebUrl(String url) {
        String patternString = "^(?:(?:https?:)?//)?(?:www\\.)?facebook\\.com/[a-zA-Z0-9.]+/videos/(?:[a-z0-9.]+/)?([0-9]+)/?(?:\\?.*)?$";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            if (matcher.groupCount() >= 1) {
                String id = matcher.group(1);
                return "https://www.facebook.com/watch/?v=" + id;
            }
        }

        return null;
    }

    static String extractStream(JSONArray formats, List<WebAV> avList, List<WebVideo> videoList, List<WebAudio> audioList) throws JSONException {
        String quality = "sd";
        for (int j = 0; j < formats.length(); j++) {
            JSONObject format = formats.getJSONObject(j);
            if (!format.has("format_id") || format.isNull("format_id"))
                continue;

            String protocol = (!format.has("protocol") || format.isNull("protocol"))
                    ? "" : format.getString("protocol").toLowerCase();
            String extension = (!format.has("ext") || format.isNull("ext"))
                    ? "" : format.getString("ext").toLowerCase();
            // The extension decides first. An audio extension only counts when it is not also a
            // video extension.
            boolean isVideo = Utils.videoExtensions.contains(extension);
            boolean isAudio = !isVideo && Utils.audioExtensions.contains(extension);

            // Fallbacks: a vcodec other than "none", or any height, marks the format as video. An
            // acodec other than "none", or any abr, marks it as audio, so a format can end up as
            // both.
            if (!isVideo)
                isVideo = (format.has("vcodec") && !format.isNull("vcodec") && !"none".equalsIgnoreCase(format.getString("vcodec")));
            if (!isVideo)
                isVideo = (format.has("height") && !format.isNull("height"));

            if (!isAudio)
                isAudio = (format.has("acodec") && !format.isNull("acodec") && !"none".equalsIgnoreCase(format.getString("acodec")));
            if (!isAudio)
                isAudio = (format.has("abr") && !format.isNull("abr"));

            if (isVideo) {
                // height stays null when the format was judged video only by its extension or
                // vcodec.
                Integer height = null;
                if (format.has("height") && !format.isNull("height")) {
                    height = format.getInt("height");
                    // continue also skips the audio branch below, so a format taller than 720 is
                    // dropped entirely.
                    if (height > 720)
                        continue;
                    if (height == 720)
                        quality = "hd";
                }

                Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                        ? null : format.getLong("filesize");
                String url = (!format.has("url") || format.isNull("url"))
                        ? null : format.getString("url");
                String formatID = format.getString("format_id");
                // A format with both audio and video goes to the combined list and never reaches
                // the audio-only branch.
                if (isAudio)
                    avList.add(new WebAV(formatID, height, extension, filesize, url, protocol));
                else
                    videoList.add(new WebVideo(formatID, height, extension, filesize, url, protocol));
            }

            // Only formats that are audio and not video end up here.
            if (isAudio && !isVideo) {
                Integer bitrate = (!format.has("abr") || format.isNull("abr"))
                        ? null : format.getInt("abr");
                Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                        ? null : format.getLong("filesize");
                // Only m4a audio keeps its URL. Other audio formats are still listed, with a null
                // url.
                String url = ("m4a".equalsIgnoreCase(extension) && format.has("url") && !format.isNull("url"))
                        ? format.getString("url") : null;
                String formatID = format.getString("format_id");
                audioList.add(new WebAudio(formatID, bitrate, extension, filesize, url, protocol));
            }
        }

        return quality;
    }
}
