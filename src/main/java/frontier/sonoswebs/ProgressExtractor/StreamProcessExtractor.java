/*
 * Reads a process output stream on its own thread and reports download percentages found in it to
 * a DownloadProgressCallback. The constructor starts the thread, so callers must not call start()
 * again, and updatingProgress must already be true or run returns at once. Only lines containing
 * "[download]" and "%" reach processOutputLine. The loop ends when updatingProgress is cleared or
 * an IOException is thrown.
 */
package frontier.sonoswebs.ProgressExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamProcessExtractor extends Thread
{
  public static volatile boolean updatingProgress;

  private final InputStream stream;
  private final DownloadProgressCallback callback;

  public StreamProcessExtractor( InputStream stream, DownloadProgressCallback callback )
  {
    super();

    this.stream = stream;
    this.callback = callback;
    this.start();
  }

  // Matches a non-zero percentage of at most 100, e.g. "42.5%"
  private final Pattern progressPattern = Pattern.compile( "\\b(?<!\\.)(?!0+(?:\\.0+)?%)(?:\\d|[1-9]\\d|100)(?:(?<!100)\\.\\d+)?%" );

  public void run()
  {
    String line;

    try
    {
      final BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );

      while ( updatingProgress )
      {
        line = reader.readLine();

        if ( line == null )
          continue;

        if ( !line.contains( "[download]" ) )
          continue;

        if ( !line.contains( "%" ) )
          continue;

        processOutputLine( line );
      }
    }
      catch ( IOException ignored ) {}
  }

  private void processOutputLine( final String line )
  {
    final Matcher m = progressPattern.matcher( line );

    if ( m.find() )
    {
      final String progress = m.group( 0 );

      if ( progress != null && progress.length() > 0 )
      {
        // The match keeps its trailing '%', which is cut off before parsing, e.g. "42.5%" gives
        // 42.5f.
        float progressFloat = Float.parseFloat( progress.substring( 0, progress.indexOf( "%" ) ) );
        callback.onDownloadProgressUpdate( progressFloat );
      }
    }
  }
}
