/*
 * Holds one format of a media item with its sort order, and can be copied from another WebAV or
 * taken over field by field from a WebVideo.
 */
package frontier.sonoswebs.Media;

public class WebAV implements Comparable<WebAV>
{
    public String formatId;
    public Integer height;
    public String ext;
    public Long filesize;
    public String url;
    public String protocol;

    public WebAV(String formatIdParam, Integer heightParam, String extParam, Long filesizeParam,
                 String urlParam, String protocolParam)
    {
        this.formatId = formatIdParam;
        this.height = heightParam;
        this.ext = extParam;
        this.filesize = filesizeParam;
        this.url = urlParam;
        this.protocol = protocolParam;
    }

    public WebAV(WebAV toCopy)
    {
        formatId = toCopy.formatId;
        height = toCopy.height;
        ext = toCopy.ext;
        filesize = toCopy.filesize;
        url = toCopy.url;
        protocol = toCopy.protocol;
    }

    public WebAV(WebVideo webVideo)
    {
        formatId = webVideo.formatId;
        height = webVideo.height;
        ext = webVideo.ext;
        filesize = webVideo.filesize;
        url = webVideo.url;
        protocol = webVideo.protocol;
    }

    /**
     * Orders by height descending, a present value always ahead of null: heights 720, null, 1080
     * sort as 1080, 720, null; filesize, also descending, decides only when both heights are null.
     */
    @Override
    public int compareTo(WebAV other)
    {
        if ((this.height != null) && (other.height != null)) return other.height.compareTo(this.height);

        if (this.height != null) return -1;
        if (other.height != null) return 1;

        if ((this.filesize != null) && (other.filesize != null)) return other.filesize.compareTo(this.filesize);

        if (this.filesize != null) return -1;
        if (other.filesize != null) return 1;

        return 0;
    }
}
