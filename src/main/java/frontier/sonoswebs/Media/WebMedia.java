/*
 * Describes one web media item: text metadata, a playback position and lists of the formats and
 * audio URLs found for it. It can be built from full data, from just a URL with empty text fields,
 * as a copy, or from an eleven-entry string array. That array's order matches joined(), which
 * writes the same eleven fields as one string separated by ®. Equality goes only by a non-empty
 * mediaId.
 */
package frontier.sonoswebs.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WebMedia
{
    public String mediaId;
    public String webUrl;
    public String title;
    public Long duration;
    public String source;
    public String uploader;
    public String description;
    public String quality;
    public String views;
    public String time;
    public String thumbnail;
    /**
     * -1 until changed; PlaylistMediaAdapter.playAll sets it to 0 on the first item before
     * playing, and the copy constructor carries it over.
     */
    public Integer position = -1;

    /**
     * Each constructor that fills these lists sorts them with the element's compareTo, so index 0
     * holds the tallest video or highest-abr audio when any entry has that value.
     */
    public List<WebAV> webAVs;
    public List<WebVideo> webVideos;
    public List<WebAudio> webAudios;
    public List<String> audioStreamURLs;

    public WebMedia(String mediaId, String webUrl, String title, Long duration,
                    String source, String uploader, String description, String quality,
                    String views, String time, String thumbnail,
                    List<WebAV> webAVs, List<WebVideo> webVideos, List<WebAudio> webAudios,
                    List<String> audioStreamURLs)
    {
        this.mediaId = mediaId;
        this.webUrl = webUrl;
        this.title = title;
        this.duration = duration;
        this.source = source;
        this.uploader = uploader;
        this.description = description;
        this.quality = quality;
        this.views = views;
        this.time = time;
        this.thumbnail = thumbnail;

        // New lists are made so sorting never reorders the caller's lists; the entries themselves
        // are shared with the caller.
        this.webAVs = new ArrayList<>();
        this.webVideos = new ArrayList<>();
        this.webAudios = new ArrayList<>();

        this.webAVs.addAll(webAVs);
        this.webVideos.addAll(webVideos);
        this.webAudios.addAll(webAudios);

        Collections.sort(this.webAVs);
        Collections.sort(this.webVideos);
        Collections.sort(this.webAudios);

        this.audioStreamURLs = new ArrayList<>(audioStreamURLs);
    }

    public WebMedia(String webUrl)
    {
        this.webUrl = webUrl;
        // Only the URL and empty text fields are set; mediaId stays null, so equals returns false
        // for this item against any WebMedia.
        duration = 0L;
        title = "";
        source = "";
        uploader = "";
        description = "";

        webAVs = new ArrayList<>();
        webVideos = new ArrayList<>();
        webAudios = new ArrayList<>();
        audioStreamURLs = new ArrayList<>();
    }

    public WebMedia(WebMedia toCopy)
    {
        mediaId = toCopy.mediaId;
        webUrl = toCopy.webUrl;
        title = toCopy.title;
        duration = toCopy.duration;
        source = toCopy.source;
        uploader = toCopy.uploader;
        description = toCopy.description;
        quality = toCopy.quality;
        views = toCopy.views;
        time = toCopy.time;
        thumbnail = toCopy.thumbnail;
        this.position = toCopy.position;

        this.webAVs = new ArrayList<>();
        this.webVideos = new ArrayList<>();
        this.webAudios = new ArrayList<>();

        // Each format entry is copied through its own copy constructor, so the copy and the
        // original share no entry objects.
        for (WebAV item : toCopy.webAVs) this.webAVs.add(new WebAV(item));
        for (WebVideo item : toCopy.webVideos) this.webVideos.add(new WebVideo(item));
        for (WebAudio item : toCopy.webAudios) this.webAudios.add(new WebAudio(item));

        Collections.sort(this.webAVs);
        Collections.sort(this.webVideos);
        Collections.sort(this.webAudios);

        this.audioStreamURLs = new ArrayList<>(toCopy.audioStreamURLs);
    }

    /**
     * Expects at least eleven entries in the order joined() writes them; index 3 is the duration,
     * and text that is not a whole number gives 0.
     */
    public WebMedia(String[] webMediaStrings)
    {
        mediaId = webMediaStrings[0];
        webUrl = webMediaStrings[1];
        title = webMediaStrings[2];
        source = webMediaStrings[4];
        uploader = webMediaStrings[5];
        description = webMediaStrings[6];
        quality = webMediaStrings[7];
        views = webMediaStrings[8];
        time = webMediaStrings[9];
        thumbnail = webMediaStrings[10];
        try
        {
            duration = Long.parseLong(webMediaStrings[3]);
        } catch (NumberFormatException ex)
        {
            duration = 0L;
        }

        // Format and audio URL lists start empty, since joined() does not write them.
        webAVs = new ArrayList<>();
        webVideos = new ArrayList<>();
        webAudios = new ArrayList<>();

        audioStreamURLs = new ArrayList<>();
    }

    public String joined()
    {
        // Null fields come out as empty text, so mediaId "a", webUrl "u", title "t", duration 5
        // and the rest null give "a®u®t®5®®®®®®®".
        return StringUtils.joinWith("®", mediaId, webUrl, title, duration, source,
                uploader, description, quality, views, time, thumbnail);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two items are equal only when both mediaIds are non-null, non-empty and the same; other
        // fields are ignored, and a non-WebMedia argument gives false.
        if (obj instanceof WebMedia)
        {
            if ((this.mediaId == null) ||
                    (((WebMedia) obj).mediaId == null) ||
                    (this.mediaId.equals("")) ||
                    (((WebMedia) obj).mediaId.equals(""))) return false;
            return this.mediaId.equals(((WebMedia) obj).mediaId);
        }
        return false;
    }
}
