/*
 * Listener through which a VideoPlayer reports its lifecycle: preparation, buffering and loading
 * progress, start, pause, completion, errors, switches between audio-only and video, and playback
 * progress.
 */
package frontier.sonoswebs.Player;

public interface VideoCallback
{
    void onPrepared(VideoPlayer videoPlayer);
    void onBuffering(VideoPlayer videoPlayer);
    void onLoading(VideoPlayer videoPlayer, long bufferedPosition);
    void onImmediatePlay(VideoPlayer videoPlayer);
    void onStarted();
    void onPaused();
    void onCompletion(VideoPlayer videoPlayer);
    void onError(String error);
    void onMediaFormatChange(boolean audioOnly);
    void onVideoProgressUpdate(long progress);
    void onPlaybackReady();
}
