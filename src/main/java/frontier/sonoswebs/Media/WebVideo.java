/*
 * Holds one video format of a media item, ordered like WebAV: height descending, filesize only
 * when both heights are null, present values before nulls.
 */
package frontier.sonoswebs.Media;

public class WebVideo implements Comparable<WebVideo>
{
    /**
     * Package-private, read directly by the WebAV constructor that takes a WebVideo.
     */
    String formatId;
    public Integer height;
    public String ext;
    public Long filesize;
    public String url;
    public String protocol;

    public WebVideo(String formatIdParam, Integer heightParam, String extParam, Long filesizeParam,
                    String urlParam, String protocolParam)
    {
        this.formatId = formatIdParam;
        this.height = heightParam;
        this.ext = extParam;
        this.filesize = filesizeParam;
        this.url = urlParam;
        this.protocol = protocolParam;
    }

    public WebVideo(WebVideo toCopy)
    {
        formatId = toCopy.formatId;
        height = toCopy.height;
        ext = toCopy.ext;
        filesize = toCopy.filesize;
        url = toCopy.url;
        protocol = toCopy.protocol;
    }

    @Override
    public int compareTo(WebVideo other)
    {
        // Two entries both with height 480 compare as equal even when their filesizes differ.
        if ((this.height != null) && (other.height != null)) return other.height.compareTo(this.height);

        if (this.height != null) return -1;
        if (other.height != null) return 1;

        if ((this.filesize != null) && (other.filesize != null)) return other.filesize.compareTo(this.filesize);

        if (this.filesize != null) return -1;
        if (other.filesize != null) return 1;

        return 0;
    }
}
