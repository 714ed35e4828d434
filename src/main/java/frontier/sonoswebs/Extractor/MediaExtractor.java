/*
 * Routes a page URL, and the JSON metadata read for it, to the extractor for its host and builds a
 * WebMedia. parseWebUrl normalises URLs by matching the host name. extractMedia rejects live or
 * ID-less responses, then fills three lists: from the host extractor, from the generic
 * extractStream when that yields nothing, or from extractSingleStream when the response has no
 * formats array but does have a format_id. It then sorts the lists, moves video-only streams into
 * the combined list when there are no combined ones, builds the playable URL list, and reads the
 * title, counts, dates and thumbnail. A JSONException or a decoding error makes it return null.
 */
package frontier.sonoswebs.Extractor;

import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Media.WebVideo;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class MediaExtractor {
    /**
     * The host is found by case-insensitive substring, tested in this order, so a URL that
     * contains several names goes to the first one listed. Unknown hosts are returned unchanged,
     * but a known host whose extractor does not match gives null.
     */
    public static String parseWebUrl(String url) {
        String check = url.toLowerCase();
        if (check.contains("youtube."))
            return YouTubeExtractor.parseWebUrl(url);
        if (check.contains("dailymotion."))
            return DailymotionExtractor.parseWebUrl(url);
        if (check.contains("vimeo."))
            return VimeoExtractor.parseWebUrl(url);
        if (check.contains("facebook."))
            return FacebookExtractor.parseWebUrl(url);
        return url;
    }

    public static WebMedia extractMedia(String url, JSONObject response) {
        try {
            // Live streams are rejected before anything else is read.
            if (response.has("is_live") && !response.isNull("is_live") && response.getBoolean("is_live"))
                return null;

            if (!response.has("id") || response.isNull("id"))
                return null;
            String id = response.getString("id");

            List<WebAV> avList = new ArrayList<>();
            List<WebVideo> videoList = new ArrayList<>();
            List<WebAudio> audioList = new ArrayList<>();
            // Stays "sd" when the response has neither formats nor format_id, but then the lists
            // are empty and null is returned anyway.
            String quality = "sd";

            if (response.has("formats") && !response.isNull("formats")) {
                // Dispatch tests the lower-cased page URL, not extractor_key, and uses the same
                // first-match order as parseWebUrl. Each UniversalExtractor call passes that
                // host's own list of format IDs.
                String check = url.toLowerCase();
                JSONArray formats = response.getJSONArray("formats");
                if (check.contains("youtube."))
                    quality = YouTubeExtractor.extractStream(formats, avList, videoList, audioList);
                else if (check.contains("dailymotion."))
                    quality = DailymotionExtractor.extractStream(formats, avList, videoList, audioList);
                else if (check.contains("vimeo."))
                    quality = VimeoExtractor.extractStream(formats, avList, videoList, audioList);
                else if (check.contains("facebook."))
                    quality = FacebookExtractor.extractStream(formats, avList, videoList, audioList);
                else if (check.contains("pornhub."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("720p", "480p", "240p"));
                else if (check.contains("xvideos."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("mp4-high", "mp4-low"));
                else if (check.contains("xhamster."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("mp4-720p", "mp4-480p", "mp4-240p", "mp4-144p"));
                else if (check.contains("xnxx."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("high", "low"));
                else if (check.contains("youporn."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("720p-1500k-1", "720p-1500k-0", "480p-750k-1", "480p-750k-0", "240p-240k-1", "240p-240k-0"));
                else if (check.contains("redtube."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("720", "480", "240"));
                else if (check.contains("youjizz."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("720p", "480p", "360p", "288p"));
                else if (check.contains("veoh."))
                    quality = UniversalExtractor.extractStream(formats, avList, videoList, audioList, Arrays.asList("HQ", "Regular"));

                // When the host extractor found nothing, or the host is unknown, the generic
                // classifier runs over the same array and its quality replaces the earlier one.
                if (avList.isEmpty() && videoList.isEmpty() && audioList.isEmpty())
                    quality = extractStream(formats, avList, videoList, audioList);

            } else if (response.has("format_id") && !response.isNull("format_id"))
                quality = extractSingleStream(response, avList, videoList, audioList);

            // No stream in any list means no WebMedia.
            if (avList.isEmpty() && videoList.isEmpty() && audioList.isEmpty())
                return null;

            // Each list is sorted by the natural ordering of its media class. This runs before the
            // promotion and URL steps below, which depend on the order.
            Collections.sort(avList);
            Collections.sort(videoList);
            Collections.sort(audioList);
            // When there are only video-only streams, each is copied into avList as a WebAV and
            // videoList is emptied, so callers find them in the combined list.
            if (!videoList.isEmpty() && avList.isEmpty()) {
                for (WebVideo video : videoList)
                    avList.add(new WebAV(video));
                videoList.clear();
            }

            // Audio URLs are appended in sorted order. Then each mp4 or 3gp combined URL is
            // inserted at index 0, so combined entries come first, in reverse of their sorted
            // order. For example, sorted AV [a, b] and audio [c] give [b, a, c]. Protocols
            // containing "m3u" are left out, and entries are added even when their url is null.
            List<String> urls = new ArrayList<>();
            for (WebAudio webAudio : audioList) {
                if (Arrays.asList("m4a", "mp3", "wav", "aac", "ogg", "opus").contains(webAudio.ext) && !webAudio.protocol.contains("m3u"))
                    urls.add(webAudio.url);
            }
            for (WebAV webAV : avList) {
                if (Arrays.asList("mp4", "3gp").contains(webAV.ext) && !webAV.protocol.contains("m3u"))
                    urls.add(0, webAV.url);
            }

            // The title falls back to the id, and XML entities in it are unescaped.
            String title = (!response.has("title") || response.isNull("title"))
                    ? id : StringEscapeUtils.unescapeXml(response.getString("title"));

            // A missing duration becomes 0. Missing text fields become a single space rather than
            // null, which is why the date and thumbnail checks below use trim().isEmpty().
            long duration = (!response.has("duration") || response.isNull("duration"))
                    ? 0 : response.getLong("duration");
            String extractorKey = (!response.has("extractor_key") || response.isNull("extractor_key"))
                    ? " " : response.getString("extractor_key");
            String uploader = (!response.has("uploader") || response.isNull("uploader"))
                    ? " " : response.getString("uploader");
            String description = (!response.has("description") || response.isNull("description"))
                    ? " " : response.getString("description");
            String viewCount = (!response.has("view_count") || response.isNull("view_count"))
                    ? " " : Utils.convertCount(response.getLong("view_count"));

            String uploadDate = (!response.has("upload_date") || response.isNull("upload_date"))
                    ? " " : Utils.convertTime(response.getString("upload_date"));
            // release_date is used only when upload_date was missing.
            if (uploadDate.trim().isEmpty() && response.has("release_date") && !response.isNull("release_date"))
                uploadDate = Utils.convertTime(response.getString("release_date"));

            String thumbnail = " ";
            // For the "youtube" extractor key the thumbnail is built from the id, and the
            // thumbnails array is not read.
            if ("youtube".equalsIgnoreCase(extractorKey))
                thumbnail = String.format("https://i.ytimg.com/vi/%s/mqdefault.jpg", id);
            else {
                if (response.has("thumbnails") && !response.isNull("thumbnails")) {
                    JSONArray array = response.getJSONArray("thumbnails");
                    // Each thumbnail url is taken in order and URL-decoded, and the loop stops at
                    // the first one at least 200 high. With heights 90, 180 and 360 it picks 360.
                    // With 90 and 180 the last one that has a url, 180, is kept.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object.has("url") && !object.isNull("url")) {
                            thumbnail = URLDecoder.decode(object.getString("url"), "UTF-8");
                            if (object.has("height") && !object.isNull("height") && object.getInt("height") >= 200)
                                break;
                        }
                    }
                }
                // The single thumbnail field is used only when the array gave nothing. For the
                // vimeo key it is then passed through Program.match with a pattern that captures
                // the value between "src0=" and "&src1=".
                if (thumbnail.trim().isEmpty() && response.has("thumbnail") && !response.isNull("thumbnail")) {
                    thumbnail = URLDecoder.decode(response.getString("thumbnail"), "UTF-8");
                    if ("vimeo".equalsIgnoreCase(extractorKey))
                        thumbnail = Program.match(".*src0=(.*)&src1=.*", thumbnail);
                }
            }

            return new WebMedia(id, url, title, duration, extractorKey, uploader, description, quality, viewCount, uploadDate, thumbnail, avList, videoList, audioList, urls);
        } catch (JSONException | UnsupportedEncodingException ignored) {}

        return null;
    }

    /**
     * Generic classifier with the same extension, codec, height and abr rules as the host
     * extractors, plus size caps. Video over 500 << 20 bytes and audio over 50 << 20 bytes are
     * skipped. Every audio format keeps its url, whatever its extension.
     */
    private static String extractStream(JSONArray formats, List<WebAV> avList, List<WebVideo> videoList, List<WebAudio> audioList) throws JSONException {
        String quality = "sd";
        for (int j = 0; j < formats.length(); j++) {
            JSONObject format = formats.getJSONObject(j);
            if (!format.has("format_id") || format.isNull("format_id"))
                continue;
            String protocol = (!format.has("protocol") || format.isNull("protocol"))
                    ? "" : format.getString("protocol").toLowerCase();
            String extension = (!format.has("ext") || format.isNull("ext"))
                    ? "" : format.getString("ext").toLowerCase();
            boolean isVideo = Utils.videoExtensions.contains(extension);
            boolean isAudio = !isVideo && Utils.audioExtensions.contains(extension);

            if (!isVideo)
                isVideo = (format.has("vcodec") && !format.isNull("vcodec") && !"none".equalsIgnoreCase(format.getString("vcodec")));
            if (!isVideo)
                isVideo = (format.has("height") && !format.isNull("height"));

            if (!isAudio)
                isAudio = (format.has("acodec") && !format.isNull("acodec") && !"none".equalsIgnoreCase(format.getString("acodec")));
            if (!isAudio)
                isAudio = (format.has("abr") && !format.isNull("abr"));

            if (isVideo) {
                Integer height = null;
                if (format.has("height") && !format.isNull("height")) {
                    height = format.getInt("height");
                    // Formats taller than 720 are dropped before the size check, and continue also
                    // skips their audio branch.
                    if (height > 720)
                        continue;
                    if (height == 720)
                        quality = "hd";
                }
                Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                        ? null : format.getLong("filesize");
                // 500 << 20 is 524,288,000 bytes (500 MiB). The int shift does not overflow, and
                // the result is widened for the Long comparison.
                if (filesize != null && filesize > 500 << 20)
                    continue;
                String formatID = format.getString("format_id");
                String url = (!format.has("url") || format.isNull("url"))
                        ? null : format.getString("url");

                // A format that has both audio and video goes to the combined list.
                if (isAudio)
                    avList.add(new WebAV(formatID, height, extension, filesize, url, protocol));
                else
                    videoList.add(new WebVideo(formatID, height, extension, filesize, url, protocol));
            }

            if (isAudio && !isVideo) {
                Integer bitrate = (!format.has("abr") || format.isNull("abr"))
                        ? null : format.getInt("abr");
                Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                        ? null : format.getLong("filesize");
                // 50 << 20 is 52,428,800 bytes (50 MiB). A larger audio-only format is skipped.
                if (filesize != null && filesize > 50 << 20)
                    continue;
                String formatID = format.getString("format_id");
                String url = (!format.has("url") || format.isNull("url"))
                        ? null : format.getString("url");
                audioList.add(new WebAudio(formatID, bitrate, extension, filesize, url, protocol));
            }
        }

        return quality;
    }

    /**
     * Applies the same classification and caps to a response that describes one stream. Rejections
     * return early without adding anything. A height over 720 returns "sd". An oversized file
     * returns the quality reached so far, so a 720-tall 600 MiB video returns "hd" with empty
     * lists, and extractMedia then returns null.
     */
    private static String extractSingleStream(JSONObject format, List<WebAV> avList, List<WebVideo> videoList, List<WebAudio> audioList) throws JSONException {
        String protocol = (!format.has("protocol") || format.isNull("protocol"))
                ? "" : format.getString("protocol").toLowerCase();
        String extension = (!format.has("ext") || format.isNull("ext"))
                ? "" : format.getString("ext").toLowerCase();
        boolean isVideo = Utils.videoExtensions.contains(extension);
        boolean isAudio = !isVideo && Utils.audioExtensions.contains(extension);
        String quality = "sd";

        if (!isVideo)
            isVideo = (format.has("vcodec") && !format.isNull("vcodec") && !"none".equalsIgnoreCase(format.getString("vcodec")));
        if (!isVideo)
            isVideo = (format.has("height") && !format.isNull("height"));

        if (!isAudio)
            isAudio = (format.has("acodec") && !format.isNull("acodec") && !"none".equalsIgnoreCase(format.getString("acodec")));
        if (!isAudio)
            isAudio = (format.has("abr") && !format.isNull("abr"));

        if (isVideo) {
            Integer height = null;
            if (format.has("height") && !format.isNull("height")) {
                height = format.getInt("height");
                if (height > 720)
                    return "sd";
                if (height == 720)
                    quality = "hd";
            }
            Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                    ? null : format.getLong("filesize");
            if (filesize != null && filesize > 500 << 20)
                return quality;

            String formatID = format.getString("format_id");
            String url = (!format.has("url") || format.isNull("url"))
                    ? null : format.getString("url");
            // Both flags set means a combined stream, so the audio-only branch below is skipped.
            if (isAudio)
                avList.add(new WebAV(formatID, height, extension, filesize, url, protocol));
            else
                videoList.add(new WebVideo(formatID, height, extension, filesize, url, protocol));
        }

        if (isAudio && !isVideo) {
            Integer bitrate = (!format.has("abr") || format.isNull("abr"))
                    ? null : format.getInt("abr");
            Long filesize = (!format.has("filesize") || format.isNull("filesize"))
                    ? null : format.getLong("filesize");
            // Returns before adding, so an oversized audio-only response leaves every list empty.
            if (filesize != null && filesize > 50 << 20)
                return quality;

            String formatID = format.getString("format_id");
            String url = (!format.has("url") || format.isNull("url"))
                    ? null : format.getString("url");
            audioList.add(new WebAudio(formatID, bitrate, extension, filesize, url, protocol));
        }

        return quality;
    }
}
