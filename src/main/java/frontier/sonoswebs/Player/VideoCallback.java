package frontier.sonoswebs.Player;

/**
 * Listener for player state changes, registered through IUserMethods.setCallback; some events also
 * pass the player.
 */
public interface VideoCallback
{
    void onPrepared(VideoPlayer videoPlayer);
    void onBuffering(VideoPlayer videoPlayer);
    void onLoading(VideoPlayer videoPlayer, long duration);
    void onImmediatePlay(VideoPlayer videoPlayer);
    void onStarted();
    void onPaused();
    void onCompletion(VideoPlayer videoPlayer);
    void onError(String error);
    void onMediaFormatChange(boolean isVideo);
    void onVideoProgressUpdate(long progress);
    void onPlaybackReady();
}
