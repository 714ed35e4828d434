/*
 * Package-private contract for a media player: playback control, seeking, speed, loading a source
 * with optional autoplay, state and position queries, muting, release and registering a
 * VideoCallback.
 */
package frontier.sonoswebs.Player;

import android.net.Uri;

interface IUserMethods
{
    void setCallback( VideoCallback videoCallback);
    void setSpeed(float speed);
    void pause();
    void stop();
    void start(boolean catchPlay);
    void seekTo(long ms);
    void setSource(Uri dataSource, boolean autoPlay);
    boolean isPlaying();
    boolean isPrepared();
    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();
    void mute();
    void release();
}
