/*
 * Holds one audio format of a media item; compareTo sorts by abr descending, with present values
 * ahead of nulls, so Collections.sort puts the highest abr first.
 */
package frontier.sonoswebs.Media;

public class WebAudio implements Comparable<WebAudio>
{
    public String formatId;
    public Integer abr;
    public String ext;
    public Long filesize;
    public String url;
    public String protocol;

    public WebAudio(String formatIdParam, Integer abrParam, String extParam, Long filesizeParam,
                    String urlParam, String protocolParam)
    {
        this.formatId = formatIdParam;
        this.abr = abrParam;
        this.ext = extParam;
        this.filesize = filesizeParam;
        this.url = urlParam;
        this.protocol = protocolParam;
    }

    public WebAudio(WebAudio toCopy)
    {
        formatId = toCopy.formatId;
        abr = toCopy.abr;
        ext = toCopy.ext;
        filesize = toCopy.filesize;
        url = toCopy.url;
        protocol = toCopy.protocol;
    }

    @Override
    public int compareTo(WebAudio other)
    {
        // abr 128, null, 160 sorts as 160, 128, null; equal abr values return 0 without looking at
        // filesize, which decides only when both abr values are null.
        if ((this.abr != null) && (other.abr != null)) return other.abr.compareTo(this.abr);

        if (this.abr != null) return -1;
        if (other.abr != null) return 1;

        if ((this.filesize != null) && (other.filesize != null)) return other.filesize.compareTo(this.filesize);

        if (this.filesize != null) return -1;
        if (other.filesize != null) return 1;

        return 0;
    }
}
