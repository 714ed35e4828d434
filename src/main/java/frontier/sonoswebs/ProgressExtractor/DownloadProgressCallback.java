/*
 * Receives a download percentage, such as 42.5, from StreamProcessExtractor.
 */
package frontier.sonoswebs.ProgressExtractor;

public interface DownloadProgressCallback
{
  void onDownloadProgressUpdate( final float progress );
}
