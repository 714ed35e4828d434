/*
 * Wraps an ExoPlayer in a FrameLayout that draws video through a full-size TextureView and turns
 * player events into VideoCallback calls. A source set with setSource is prepared only once both a
 * URI and a Surface from the texture exist, and that can happen in either order. Readiness is
 * tracked by mIsStartPrepare and mIsPrepared and is decided in onPlayerStateChanged. Three Handler
 * loops on the constructing thread drive periodic work: progress reports, buffer reports and the
 * wait used by start(true). stop, release and a new source clear the shared state; release also
 * frees the player, after which most methods do nothing.
 */
package frontier.sonoswebs.Player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

/**
 * Acts as its own texture listener and player listener, so all surface and playback events arrive
 * here and update the same fields.
 */
public class VideoPlayer extends FrameLayout implements IUserMethods, TextureView.SurfaceTextureListener, Player.Listener, VideoRendererEventListener {

    /**
     * Delays in milliseconds between runs of the progress, buffer-check and catch-play loops.
     */
    private static final int UPDATE_PROCESS_INTERVAL = 100;
    private static final int CHECK_BUFFER_INTERVAL = 1000;
    private static final int CATCH_PLAY_INTERVAL = 100;

    /**
     * Each VideoPlayer builds its own player and releases it in release(). The static field holds
     * the player built last, for getPlayer(), until that player is released.
     */
    private static SimpleExoPlayer sPlayer;
    /**
     * Built in init and set to null only by release, so a null value means the view was released
     * or detached.
     */
    private SimpleExoPlayer mPlayer;

    /**
     * One set of flags per instance, so one instance's remove calls stop only its own loops. A
     * runnable that was already dequeued when its flag was set returns without re-posting.
     */
    private volatile boolean stoppingUpdateProgress = true;
    private volatile boolean stoppingCheckBuffer = true;
    private volatile boolean stoppingCatchPlay = true;

    /**
     * Picks the MediaSource factory in setSourceInternal. setSource always resets it to Regular,
     * so only switchMediaType selects the other types.
     */
    private enum MediaSourceType { Regular, DASH, HLS, SmoothStreaming };

    /**
     * Built with the no-argument Handler constructor, so they post to the looper of the thread
     * that built the view, usually the main thread.
     */
    private final Handler hUpdateProgress = new Handler();
    private final Handler hCheckBuffer = new Handler();
    private final Handler hCatchPlay = new Handler();
    private TextureView mTextureView;
    private PlayerView mPlayerView;
    /**
     * Holds a texture kept past onSurfaceTextureDestroyed so it can be given back to the
     * TextureView on the next onSurfaceTextureAvailable.
     */
    private SurfaceTexture mSurfaceTexture = null;
    private DataSource.Factory mMediaDataSourceFactory;
    private Surface mSurface;

    private Uri mSource;
    /**
     * True from prepareAsync until the first reported READY. While it is set, later prepareAsync
     * calls are ignored.
     */
    private boolean mIsStartPrepare = false;
    private boolean mIsPrepared;
    /**
     * With autoplay off, the first READY only sets this to true, so onPrepared comes on a later
     * READY that still has mIsStartPrepare set.
     */
    private boolean mAutoplay = false;
    /**
     * Set by a seek discontinuity and cleared on the next READY, which then counts as the seek
     * being processed.
     */
    private boolean mSeekPending;
    private boolean mSurfaceAvailable;
    private VideoCallback mCallback;

    private int mInitialTextureWidth;
    private int mInitialTextureHeight;

    /**
     * Video size from onVideoSizeChanged. It stays 0 until the first size arrives.
     */
    private int mPlayerWidth;
    private int mPlayerHeight;

    private MediaSourceType mMediaSourceType = MediaSourceType.Regular;


    public VideoPlayer(Context context) {
        super(context);
        init(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Returns the player built most recently by any instance, or null once that player has been
     * released.
     */
    public static SimpleExoPlayer getPlayer() {
        return sPlayer;
    }

    @Override
    public void setSource(Uri source, boolean autoplay) {
        // A non-null mSource means a source was already set. stop() clears it and mIsPrepared
        // before the new one is stored.
        boolean refresh = mSource != null;
        if (refresh) {
            stop();
        }
        mMediaDataSourceFactory = new DefaultHttpDataSource.Factory();
        mMediaSourceType = MediaSourceType.Regular;
        mSource = source;
        mAutoplay = autoplay;
        // A first source goes through prepare(), which waits for a Surface. A replacement is
        // loaded at once by sourceChanged, because the Surface is already attached.
        if (mPlayer != null) {
            if (refresh) {
                sourceChanged();
            } else {
                prepare();
            }
        }
    }

    @Override
    public void setCallback(VideoCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isPrepared() {
        return mPlayer != null && mIsPrepared;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    @Override
    public long getDuration() {
        // Returns -1 when released. Otherwise it returns whatever the player reports, which may be
        // its unknown-time value before the duration is known.
        return mPlayer == null ? - 1 : mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer == null ? - 1 : mPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer == null ? - 1 : mPlayer.getBufferedPosition();
    }

    @Override
    public void start(boolean catchPlay) {
        if (mPlayer == null) {
            return;
        }
        togglePlay(true);
        if (catchPlay) {
            postCatchPlay();
        } else {
            removeCheckBuffer();
            postUpdateProgress();
            if (mCallback != null) {
                mCallback.onStarted();
            }
        }
    }

    @Override
    public void seekTo(long millis) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.seekTo(millis);
    }

    @Override
    public void setSpeed(float speed) {
        if (mPlayer == null) {
            return;
        }
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        mPlayer.setPlaybackParameters(playbackParameters);
    }

    @Override
    public void mute() {
        // Muting has effect only after onPrepared. An earlier call is dropped and is not repeated
        // later.
        if (mPlayer != null && mIsPrepared) {
            mPlayer.setVolume(0f);
        }
    }

    @Override
    public void pause() {
        // Pausing when play is not requested does nothing, so onPaused is never sent twice. A
        // player still buffering with play requested is paused as well.
        if (mPlayer == null || ! mPlayer.getPlayWhenReady()) {
            return;
        }
        togglePlay(false);
        if (mCallback != null) {
            mCallback.onPaused();
        }
        removeCatchPlay();
        removeUpdateProgress();
    }

    @Override
    public void stop() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.stop();
        // Clearing mSource makes the next setSource take the first-source path through prepare().
        mSource = null;
        mIsStartPrepare = false;
        mIsPrepared = false;
        mPlayer.setPlayWhenReady(false);
        removeUpdateProgress();
        removeCheckBuffer();
        removeCatchPlay();
    }

    @Override
    public void release() {
        mIsPrepared = false;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            // The static reference is cleared only if it still points here, so releasing an older
            // instance leaves a newer one reachable.
            if (sPlayer == mPlayer) {
                sPlayer = null;
            }
            mPlayer = null;
        }
        // A texture kept from onSurfaceTextureDestroyed, and the Surface wrapping it, go too.
        if (mSurfaceTexture != null) {
            // mSurface wraps the kept texture, so both are released together.
            mSurface.release();
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            mSurfaceAvailable = false;
            mSurface = null;
        }
        removeUpdateProgress();
        removeCheckBuffer();
        removeCatchPlay();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A texture kept from an earlier destroy is put back into the view, and the existing
        // mSurface, which wraps it, is reused. The new texture passed in is not wrapped in that
        // case.
        if (mSurfaceTexture != null) {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        } else {
            mInitialTextureWidth = width;
            mInitialTextureHeight = height;
            mSurfaceAvailable = true;
            mSurface = new Surface(surfaceTexture);
        }
        // Once prepared, only the surface is reattached. Otherwise prepare() starts loading if a
        // source is already set.
        if (mIsPrepared && mPlayer != null) {
            mPlayer.setVideoSurface(mSurface);
        } else {
            prepare();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        adjustAspectRatio(width, height, mPlayerWidth, mPlayerHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            mSurfaceTexture = null;
            mSurfaceAvailable = false;
            mSurface = null;
        } else {
            mSurfaceTexture = surfaceTexture;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    @Override
    public void onSurfaceSizeChanged(int i, int i1) {}

    @Override
    public void onRenderedFirstFrame() {}

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onTracksChanged(Tracks tracks) {
        ImmutableList<Tracks.Group> groups = tracks.getGroups();
        if (!groups.isEmpty()) {
            boolean containsVideo = false;
            boolean containsAudio = false;
            Iterator<Tracks.Group> it = groups.iterator();
            while (it.hasNext()) {
                Tracks.Group group = it.next();
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    String mimeType = format.sampleMimeType;
                    if (mimeType == null) {
                        continue;
                    }
                    mimeType = mimeType. toLowerCase();
                    if (mimeType. startsWith("video")) {
                        containsVideo = true;
                    } else if (mimeType. startsWith("audio")) {
                        containsAudio = true;
                    }
                }
            }
            if (mCallback != null) {
                mCallback.onMediaFormatChange(! containsVideo && containsAudio);
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean b) {}

    @Override
    public void onPlayerError(PlaybackException e) {
        if (mCallback != null) mCallback.onError(e.getMessage());
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // ExoPlayer 2.19 has no onSeekProcessed: a seek is reported here at once, while the state
        // is still BUFFERING, so the seek counts as processed on the next READY.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) mSeekPending = true;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (! isPlaying()) {
            if (isLoading) {
                postCheckBuffer();
            } else {
                if (mCallback != null && mIsPrepared) {
                    mCallback.onImmediatePlay(this);
                }
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Handled before the preparation checks, so a seek finishing on the same READY that
        // completes preparation reports onImmediatePlay before onPrepared.
        if (mSeekPending && playbackState == Player.STATE_READY) {
            mSeekPending = false;
            onSeekProcessed();
        }
        // Trace with autoplay off: the first READY sets mAutoplay to true and returns. A later
        // READY, for example after a seek, then sets mIsPrepared and calls onPrepared. With
        // autoplay on, the first READY does this directly.
        if (mIsStartPrepare && playbackState == Player.STATE_READY) {
            if (mAutoplay) {
                mIsStartPrepare = false;
                mIsPrepared = true;
                if (mCallback != null) {
                    mCallback.onPrepared(this);
                }
            } else {
                mAutoplay = true;
            }
        } else if (playbackState == Player.STATE_ENDED) {
            removeUpdateProgress();
            if (mCallback != null) {
                mCallback.onCompletion(this);
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            // Reports buffering only mid-play on a prepared player, and not when playback is held
            // back for a suppression reason. Progress updates stop until the progress loop is
            // started again.
            if (mIsPrepared && mPlayer.getPlayWhenReady()) {
                if (mPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    removeUpdateProgress();
                    if (mCallback != null) {
                        mCallback.onBuffering(this);
                    }
                }
            }
        }
    }

    /**
     * Called from onPlayerStateChanged on the first READY after a seek. It sends nothing before
     * onPrepared.
     */
    public void onSeekProcessed() {
        if (mCallback != null && mIsPrepared) {
            mCallback.onImmediatePlay(this);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        mPlayerWidth = videoSize.width;
        mPlayerHeight = videoSize.height;
        adjustAspectRatio(getWidth(), getHeight(), mPlayerWidth, mPlayerHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Called only after inflation from layout XML. In the layout editor the screen-on flag is
        // not set.
        if (isInEditMode()) {
            return;
        }
        this.setKeepScreenOn(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases this view's player.
        this.release();
    }

    /**
     * Only requests play or pause. Callbacks and loops are handled by start and pause.
     */
    public void togglePlay(boolean play) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setPlayWhenReady(play);
    }

    /**
     * With enable true, a prepared player reports its buffered position once per call, and
     * mCheckBuffer calls this every second. With enable false, the loop stops.
     */
    public void checkBufferStatus(boolean enable) {
        if (enable) {
            if (mIsPrepared && mCallback != null) {
                long bufferedPosition = getBufferedPosition();
                mCallback.onLoading(this, bufferedPosition);
            }
        } else {
            removeCheckBuffer();
        }
    }

    public void updateVideoSize() {
        adjustAspectRatio(getWidth(), getHeight(), mPlayerWidth, mPlayerHeight);
    }

    public boolean isFill() {
        // Fill mode is read from the player's scaling mode, which fill() keeps matched to the
        // view's resize mode.
        return mPlayer != null && mPlayer.getVideoScalingMode() == C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    }

    public void fill(boolean enable) {
        if (mPlayer != null) {
            if (enable) {
                // The view's resize mode and the player's scaling mode are switched together, and
                // isFill reads the player's side. The shown frame follows through
                // adjustAspectRatio.
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } else {
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            updateVideoSize();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Lets vector drawables from resources be used by compat widgets across the app; the
        // setting is process-wide.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.setBackgroundColor(Color.BLACK);
        mMediaDataSourceFactory = new DefaultHttpDataSource.Factory();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // Extension renderers, when present, are used alongside the platform ones.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        mPlayer = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(new DefaultTrackSelector(context)).build();
        sPlayer = mPlayer;
        // The PlayerView is given the player and its resize mode, but it is never added to this
        // layout. Video is drawn by the TextureView added below.
        mPlayerView = new PlayerView(context, attrs);
        mPlayerView.setPlayer(mPlayer);
        mPlayer.addListener(this);
        mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        mPlayer.setShuffleModeEnabled(false);
        mPlayer.setWakeMode(C.WAKE_MODE_LOCAL);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        // Added full-size, so its first layout produces onSurfaceTextureAvailable, which drives
        // prepare().
        this.addView(mTextureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void sourceChanged() {
        setSourceInternal();
    }

    private void prepare() {
        // Runs only when a surface, a source and a player all exist and the player is not yet
        // prepared. Calling it in any order from setSource or from the texture callback loads the
        // source once.
        if (mSurfaceAvailable && mSource != null && mPlayer != null && ! mIsPrepared) {
            mPlayer.setVideoSurface(mSurface);
            setSourceInternal();
        }
    }

    private void setSourceInternal() {
        // setSource always builds a factory, so this covers only a cleared factory.
        if (mMediaDataSourceFactory == null) {
            mMediaDataSourceFactory = new DefaultHttpDataSource.Factory();
        }
        MediaSource mediaSource;
        switch (mMediaSourceType) {
            case DASH:
                mediaSource = new DashMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mSource));
                break;
            case HLS:
                mediaSource = new HlsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mSource));
                break;
            case SmoothStreaming:
                mediaSource = new SsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mSource));
                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mSource));
                break;
        }
        prepareAsync(mediaSource);
    }

    private void prepareAsync(MediaSource mediaSource) {
        // Blocks a second prepare while one is pending. stop and switchMediaType clear the flag so
        // a new source can load.
        if (mIsStartPrepare) {
            return;
        }
        mIsStartPrepare = true;
        if (mPlayer != null) {
            mPlayer.prepare(mediaSource);
        }
    }

    private void switchMediaType(MediaSourceType mediaSourceType) {
        // Resets the same state as stop() but keeps mSource, then rebuilds the source with the new
        // factory type.
        if (mPlayer == null) {
            return;
        }
        mMediaSourceType = mediaSourceType;
        mPlayer.stop();
        mIsStartPrepare = false;
        mIsPrepared = false;
        mPlayer.setPlayWhenReady(false);
        removeUpdateProgress();
        removeCheckBuffer();
        removeCatchPlay();
        setSourceInternal();
    }

    private void adjustAspectRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        // Ratio is height over width. For example, a 1920x1080 video in a 1080x1920 view gives
        // 0.5625. Since 1080*0.5625 = 607 < 1920, the output is 1080x607 with yOffset (1920-607)/2
        // = 656. In fill mode the other branch is taken, so the frame covers the view and its
        // overflow is cropped.
        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth;
        int newHeight;
        // Compares the height the video needs at full view width with the view height. Not in fill
        // mode, a taller view keeps the full width and letterboxes. In fill mode the result flips,
        // so the full height is kept and the width overflows.
        if (viewHeight > (int) (viewWidth * aspectRatio) != isFill()) {
            /* Limited by narrow width; restrict height. */
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            /* Limited by short height; restrict width. */
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        // Offsets center the scaled frame. They are negative in fill mode, where the frame is
        // larger than the view.
        int xOffset = (viewWidth - newWidth) / 2;
        int yOffset = (viewHeight - newHeight) / 2;
        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        // The scale is relative to the view size because the TextureView stretches video to its
        // full bounds before this transform.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xOffset, yOffset);
        mTextureView.setTransform(txform);
    }

    private void postUpdateProgress() {
        // The flag is cleared before posting so the first run is not dropped.
        stoppingUpdateProgress = false;
        if (hUpdateProgress != null) {
            hUpdateProgress.post(mUpdateProgress);
        }
    }

    private void postCheckBuffer() {
        stoppingCheckBuffer = false;
        if (hCheckBuffer != null) {
            hCheckBuffer.post(mCheckBuffer);
        }
    }

    private void postCatchPlay() {
        stoppingCatchPlay = false;
        if (hCatchPlay != null) {
            hCatchPlay.post(mCatchPlay);
        }
    }

    private void removeUpdateProgress() {
        // The flag is set as well as removing callbacks, so a run already taken off the queue
        // returns without posting again.
        stoppingUpdateProgress = true;
        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }
    }

    private void removeCheckBuffer() {
        stoppingCheckBuffer = true;
        if (hCheckBuffer != null) {
            hCheckBuffer.removeCallbacks(mCheckBuffer);
        }
    }

    private void removeCatchPlay() {
        stoppingCatchPlay = true;
        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }
    }

    private final Runnable mUpdateProgress = new Runnable() {
        // Reports the position only after onPrepared, but keeps rescheduling until
        // removeUpdateProgress.
        @Override
        public void run() {
            if (stoppingUpdateProgress) {
                return;
            }
            if (mIsPrepared && mCallback != null) {
                long now = getCurrentPosition();
                mCallback.onVideoProgressUpdate(now);
            }
            // Removing before postDelayed ensures only one copy is queued, even if
            // postUpdateProgress ran while a copy was pending.
            hUpdateProgress.removeCallbacks(mUpdateProgress);
            hUpdateProgress.postDelayed(this, UPDATE_PROCESS_INTERVAL);
        }
    };

    private final Runnable mCheckBuffer = new Runnable() {
        @Override
        public void run() {
            if (stoppingCheckBuffer) {
                return;
            }
            checkBufferStatus(true);
            hCheckBuffer.removeCallbacks(mCheckBuffer);
            hCheckBuffer.postDelayed(this, CHECK_BUFFER_INTERVAL);
        }
    };

    private final Runnable mCatchPlay = new Runnable() {
        // Polls every 100 ms until the player is prepared and actually playing. It then pauses,
        // sends onPlaybackReady and stops posting, so the loop ends on its own.
        @Override
        public void run() {
            if (stoppingCatchPlay) {
                return;
            }
            if (mIsPrepared && isPlaying()) {
                togglePlay(false);
                if (mCallback != null) {
                    mCallback.onPlaybackReady();
                }
            } else {
                hCatchPlay.removeCallbacks(mCatchPlay);
                hCatchPlay.postDelayed(this, CATCH_PLAY_INTERVAL);
            }
        }
    };
}
