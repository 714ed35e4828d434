/*
 * Connects the activity's player screen to a Google Cast receiver. It sets up the route button,
 * listens for session and remote media events, and mirrors them onto the activity's buttons, seek
 * bar, notification and picture-in-picture actions. When a session starts or resumes,
 * onApplicationConnected takes the session's RemoteMediaClient, pauses the local player and the
 * SonosController for Utils.curUUID, and loads Utils.curWebMedia at the activity's position
 * through loadCastMedia; a failed or ended session goes through onApplicationDisconnected back to
 * local playback. onStatusUpdated drives the hand-off: on the first PLAYING after a load it pauses
 * the receiver, seeks the controller to the same position and lets the activity's runnables resume
 * both. lastCastPlayerState and lastCastIdleReason make each status transition act once, and
 * resumeCast and pauseCast register and unregister the listeners.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Cast.CustomMediaRouteDialogFactory;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.PlayerLayout;
import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

/**
 * One object serves as listener for three Cast interfaces. Session callbacks, remote media status
 * and cast state all arrive here and share the flags below.
 */
public class CastUtility implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    private final MainActivity activity;
    private CastSession mCastSession;
    private SessionManager mSessionManager;
    private CastContext mCastContext;
    private RemoteMediaClient remoteMediaClient;
    /**
     * These references are read once from the activity in the constructor. The activity must
     * already have assigned them, or this object keeps nulls for its whole life.
     */
    private final VideoPlayer player;
    private final PlayerLayout lPlayer;
    private final TextView tvPosition;
    private final ImageButton ibPlay;
    private final ImageButton ibResync;
    private final ImageButton ibBackward;
    private final ImageButton ibForward;
    private final ImageView ivCast;
    private final ImageView ivCastTV;
    private final ImageView ivAudio;
    private final SeekBar sbProgress;
    private final ProgressBar pbPlayer;
    /**
     * Set on connect when lPlayer is visible. The next PAUSED transition consumes it, resetting
     * the play icon and castReady once.
     */
    private boolean initRemoteConnected;
    /**
     * When true, the next handled PAUSED transition skips the paused-UI reset, so the buffering
     * spinner stays up. The first-PLAYING branch sets it for the pause this class issues itself,
     * and the PAUSED handling clears it.
     */
    private boolean ignoreStopAnimating;
    /**
     * False after each load. The first PLAYING sets it true and pauses the receiver for the sync.
     * A later BUFFERING while it is true clears it and restarts the sync through
     * playerUtility.play.
     */
    private boolean castReady;
    /**
     * Compared in onStatusUpdated so repeated status callbacks with the same state do nothing.
     * loadCastMedia resets it to UNKNOWN for the next item.
     */
    private int lastCastPlayerState;
    /**
     * Same role as lastCastPlayerState, but for the reason reported with an IDLE state. It is
     * reset to NONE on each load so a FINISHED or ERROR for the new item is handled again.
     */
    private int lastCastIdleReason;

    //region Cast
    public CastUtility(MainActivity activity) {
        this.activity = activity;
        player = this.activity.player;
        lPlayer = this.activity.lPlayer;
        tvPosition = this.activity.tvPosition;
        ibPlay = this.activity.ibPlay;
        ibResync = this.activity.ibResync;
        ibBackward = this.activity.ibBackward;
        ibForward = this.activity.ibForward;
        ivCast = this.activity.ivCast;
        ivCastTV = this.activity.ivCastTV;
        ivAudio = this.activity.ivAudio;
        sbProgress = this.activity.sbProgress;
        pbPlayer = this.activity.pbPlayer;

        // Any RuntimeException from Cast setup becomes a toast. mCastContext or mSessionManager
        // may then stay null, which the null checks in resumeCast, pauseCast, dispatchVolume and
        // destroyCast rely on.
        try {
            mCastContext = CastContext.getSharedInstance(this.activity);
            mSessionManager = mCastContext.getSessionManager();
            // Picks up a session that already exists when the activity is built. The client itself
            // is only taken in onApplicationConnected.
            mCastSession = mSessionManager.getCurrentCastSession();

            // Restricts the route picker to devices that can run the default media receiver
            // application. setCastButton builds the same selector for other buttons.
            MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder().
                    addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build();
            MediaRouteButton mediaRouteButton = activity.findViewById(R.id.cast_button);
            mediaRouteButton.setRouteSelector(mediaRouteSelector);
            mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());
            mediaRouteButton.setVisibility(View.VISIBLE);
            // Hands the button to the Cast framework so its icon follows the connection state.
            CastButtonFactory.setUpMediaRouteButton(this.activity, mediaRouteButton);

            // Same starting values that loadCastMedia restores before each new item.
            initRemoteConnected = false;
            ignoreStopAnimating = false;
            castReady = false;
            lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
            lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
        } catch (RuntimeException e) {
            this.activity.showToast("Cast: " + e.getLocalizedMessage());
        }
    }

    /**
     * Left empty; connection work runs once the session has started or resumed.
     */
    @Override
    public void onSessionStarting(CastSession session) {
    }

    /**
     * A device without video output gets a warning dialog, but the connection still proceeds
     * below. The dialog has only a close button and cannot be cancelled by tapping outside.
     */
    @Override
    public void onSessionStarted(@NonNull CastSession session, String s) {
        CastDevice castDevice = session.getCastDevice();
        if(castDevice != null) {
            if (!castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                // The gray level is 155 in dark mode and 100 otherwise, so the content text is
                // rgb(155,155,155) or rgb(100,100,100).
                int gray = Utils.darkMode ? 155 : 100;
                int themeColor = Color.rgb(gray, gray, gray);
                // The dialog is built on the UI thread because session callbacks are not assumed
                // to run there.
                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity).
                        titleColor(titleColor).backgroundColor(backColor).contentColor(themeColor).
                        title(R.string.app_name).content(R.string.sonoswebs_only_support_video_cast).
                        negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).
                        onNegative((dialog, which) -> dialog.dismiss()).negativeColorRes(R.color.red).
                        show());
            }
        }

        onApplicationConnected(session);
    }

    /**
     * A failed start is treated as a disconnect. onApplicationDisconnected does nothing visible
     * when no client was ever taken.
     */
    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {
    }

    /**
     * A resumed session goes through the same path as a new one. onApplicationConnected only sets
     * the playback mode if a client is already held.
     */
    @Override
    public void onSessionResumed(@NonNull CastSession session, boolean b) {
        onApplicationConnected(session);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    /**
     * Suspension keeps the client and all flags, so a later resume can continue.
     */
    @Override
    public void onSessionSuspended(CastSession castSession, int i) {
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
    }

    /**
     * Ending the session hands playback back to the local player.
     */
    @Override
    public void onSessionEnded(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    /**
     * These RemoteMediaClient.Listener callbacks are unused; all playback handling is in
     * onStatusUpdated.
     */
    @Override
    public void onAdBreakStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    /**
     * Called by the RemoteMediaClient this object is registered on. The listener is added only
     * when the client is non-null and removed before the field is cleared, so the client is set
     * here. Each case compares against lastCastPlayerState so a repeated status does not re-run
     * its UI and runnable changes.
     */
    @Override
    public void onStatusUpdated() {
        switch(remoteMediaClient.getPlayerState())
        {
            case MediaStatus.PLAYER_STATE_IDLE:
            {
                // On entering IDLE the periodic status check and cast position updates stop,
                // before the idle reason is looked at.
                if(lastCastPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();
                }

                // The idle reason is tracked separately, so the FINISHED or ERROR work runs once
                // even if IDLE is reported again.
                switch (remoteMediaClient.getIdleReason()) {
                    // Playback reached the end: the UI is reset to a stopped state and the play
                    // order decides what comes next.
                    case MediaStatus.IDLE_REASON_FINISHED: {
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_FINISHED;
                            activity.runOnUiThread(() -> {
                                sbProgress.setProgress(0);
                                activity.playerPosition = 0;
                                tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                                ibPlay.setImageResource(R.mipmap.play);
                                Utils.isPauseIcon = false;
                                ibResync.setEnabled(false);
                                ibResync.setAlpha(0.5f);
                                ibBackward.setVisibility(View.INVISIBLE);
                                ibForward.setVisibility(View.INVISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (activity.isSupportPIP) {
                                        activity.updatePictureInPictureActions(false, false);
                                    }
                                }
                            });

                            // The seek bar is greyed out while the next step is chosen. It is
                            // re-enabled below when playback stops rather than loading another
                            // item.
                            sbProgress.setEnabled(false);
                            sbProgress.setAlpha(0.5f);

                            // Example: with RepeatOne the current item is loaded again. In Related
                            // list mode, or when Utils.nextWebMedia is null, the player is paused
                            // and the seek bar re-enabled. Otherwise the next item is played.
                            if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                                activity.playerUtility.playMedia(Utils.curWebMedia);
                            } else if (Utils.curWebMedia != null) {
                                if (Utils.selListMode == Utils.ListMode.Related) {
                                    player.togglePlay(false);
                                    activity.runOnUiThread(() -> {
                                        sbProgress.setEnabled(true);
                                        sbProgress.setAlpha(1.0f);
                                    });
                                } else if (Utils.nextWebMedia != null) {
                                    activity.playerUtility.playMedia(Utils.nextWebMedia);
                                } else {
                                    player.togglePlay(false);
                                    activity.runOnUiThread(() -> {
                                        sbProgress.setEnabled(true);
                                        sbProgress.setAlpha(1.0f);
                                    });
                                }
                            }
                        }
                        break;
                    }
                    // NONE, CANCELED and INTERRUPTED are only recorded, so a later FINISHED or
                    // ERROR is still seen as a change.
                    case MediaStatus.IDLE_REASON_NONE: {
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_NONE)
                        {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                        }
                        break;
                    }
                    case MediaStatus.IDLE_REASON_CANCELED: {
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_CANCELED)
                        {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_CANCELED;
                        }
                        break;
                    }
                    // The receiver reported an error: the UI and all runnables are reset, the
                    // receiver and speaker are stopped and an error dialog is offered.
                    case MediaStatus.IDLE_REASON_ERROR: {
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_ERROR)
                        {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_ERROR;
                            activity.runOnUiThread(() -> {
                                sbProgress.setProgress(0);
                                activity.playerPosition = 0;
                                tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                                ibPlay.setImageResource(R.mipmap.play);
                                Utils.isPauseIcon = false;
                                ibBackward.setVisibility(View.INVISIBLE);
                                ibForward.setVisibility(View.INVISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (activity.isSupportPIP) {
                                        activity.updatePictureInPictureActions(false, false);
                                    }
                                }
                                activity.runnableUtility.removeCheckSonosStatus();
                                activity.runnableUtility.removeCatchSonosPlay();
                                activity.runnableUtility.removeSwitchStream();
                                activity.runnableUtility.removeUpdateFromCast();
                                ibResync.setEnabled(false);
                                ibResync.setAlpha(0.5f);
                            });

                            // stop the player
                            remoteMediaClient.stop();
                            // The SonosController call runs on its own thread rather than the
                            // status callback's thread. It is skipped when no speaker UUID is
                            // selected or no controller is registered for it.
                            new Thread() {
                                @Override
                                public void run() {
                                    if (Utils.curUUID != null) {
                                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                        if (controller != null) {
                                            controller.stop();
                                        }
                                    }
                                }
                            }.start();

                            // The flag is stored under key_review with Utils.appVer appended, so
                            // it is kept per app version.
                            Utils.reviewed = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            editor.apply();

                            // The dialog and config update only happen when there is a current
                            // item to report.
                            if (Utils.curWebMedia != null) {
                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int backColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int gray = Utils.darkMode ? 155 : 100;
                                int themeColor = Color.rgb(gray, gray, gray);
                                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity).
                                        titleColor(titleColor).backgroundColor(backColor).contentColor(themeColor).
                                        title(R.string.app_name).content(getString(R.string.sonoswebs_error_media) + " [Error Code 7]").
                                        positiveText(R.string.sonoswebs_send_us).
                                        negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).
                                        onPositive((dialog, which) -> {
                                            // The report text carries its own code and, when an
                                            // item is still current, the item's web URL.
                                            StringBuilder errorMessage = new StringBuilder(getString(R.string.sonoswebs_error_media) + " [Error Code 8]");
                                            if (Utils.curWebMedia != null) {
                                                errorMessage.append("\n\nURL: ");
                                                errorMessage.append(Utils.curWebMedia.webUrl);
                                            }
                                            activity.sendErrorToUs(errorMessage.toString());
                                            activity.helperUtility.stopPlayer();
                                            dialog.dismiss();
                                        }).
                                        onNegative((dialog, which) -> {
                                            activity.helperUtility.stopPlayer();
                                            dialog.dismiss();
                                        }).
                                        positiveColorRes(R.color.blue).negativeColorRes(R.color.red).
                                        show());

                                // Called right after the dialog is posted, not after the user
                                // answers it.
                                Program.updateConfig(activity);
                            }
                        }
                        break;
                    }
                    // See the NONE case above.
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        if (lastCastIdleReason != MediaStatus.IDLE_REASON_INTERRUPTED)
                        {
                            lastCastIdleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
                        }
                        break;
                    default: {
                        break;
                    }
                }
                break;
            }
            // The first PLAYING after each load pauses the receiver so the speaker can be synced.
            // Later PLAYING transitions show the playing UI.
            case MediaStatus.PLAYER_STATE_PLAYING: {
                if (!castReady) {
                    // first playback after loading: hold the cast paused while the sonos catches up
                    castReady = true;
                    // Set before pausing so the PAUSED status caused by this pause does not hide
                    // the spinner. lastCastPlayerState is not updated here, so the next PLAYING
                    // status takes the branch below.
                    ignoreStopAnimating = true;
                    remoteMediaClient.pause();
                    // display buffering circle bar
                    activity.runOnUiThread(() -> {
                        ibPlay.setVisibility(View.INVISIBLE);
                        activity.helperUtility.updatePlayerNotificationPlayPause(false);
                        pbPlayer.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(true, false);
                            }
                        }
                        activity.runnableUtility.removeCatchSonosPlay();
                        activity.runnableUtility.removeCheckSonosStatus();
                        activity.runnableUtility.removeSwitchStream();
                        activity.runnableUtility.removeUpdateFromCast();
                        // Duration comes from the receiver's stream. Position is converted from
                        // the seek bar's current value by getPositionValue.
                        activity.playerDuration = remoteMediaClient.getStreamDuration();
                        activity.playerPosition = activity.playerUtility.getPositionValue(sbProgress.getProgress());

                        // The speaker seek happens once per prepared audio. audioPrepared is
                        // cleared first, and nothing is seeked without a selected UUID.
                        if (activity.audioPrepared && Utils.curUUID != null) {
                            activity.audioPrepared = false;
                            // The catch-play runnable is posted before the seek thread starts, so
                            // it is pending while the seek runs.
                            activity.runnableUtility.postCatchSonosPlay();
                            new Thread() {
                                @Override
                                public void run() {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null) {
                                        // The position is formatted with the second argument true
                                        // for the speaker. A null result counts as failure and is
                                        // retried up to three more times, four attempts in all.
                                        String success = controller.seek(Utils.formatMilliseconds(activity.playerPosition, true));
                                        int count = 0;
                                        while (success == null && count < 3) {
                                            count++;
                                            success = controller.seek(Utils.formatMilliseconds(activity.playerPosition, true));
                                        }
                                        // After every attempt has failed, the review flag is
                                        // stored and an audio error dialog is shown. The dialog
                                        // appears only if the activity window has focus and an
                                        // item is current.
                                        if (success == null) {
                                            activity.runOnUiThread(() -> {
                                                Utils.reviewed = true;
                                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                                editor.apply();

                                                if (activity.hasWindowFocus()) {
                                                    if (Utils.curWebMedia != null) {
                                                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                                        int backColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                                        int gray = Utils.darkMode ? 155 : 100;
                                                        int themeColor = Color.rgb(gray, gray, gray);
                                                        new MaterialDialog.Builder(activity).
                                                                titleColor(titleColor).backgroundColor(backColor).contentColor(themeColor).
                                                                title(R.string.app_name).content(getString(R.string.sonoswebs_error_audio) + " [Error Code 5]").
                                                                positiveText(R.string.sonoswebs_send_us).
                                                                negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).
                                                                onPositive((dialog, which) -> {
                                                                    StringBuilder errorMessage = new StringBuilder(getString(R.string.sonoswebs_error_audio) + " [Error Code 6]");
                                                                    if (Utils.curWebMedia != null) {
                                                                        errorMessage.append("\n\nURL: ");
                                                                        errorMessage.append(Utils.curWebMedia.webUrl);
                                                                    }
                                                                    activity.sendErrorToUs(errorMessage.toString());
                                                                    activity.helperUtility.stopPlayer();
                                                                    dialog.dismiss();
                                                                }).
                                                                onNegative((dialog, which) -> {
                                                                    activity.helperUtility.stopPlayer();
                                                                    dialog.dismiss();
                                                                }).
                                                                positiveColorRes(R.color.blue).negativeColorRes(R.color.red).
                                                                show();

                                                        Program.updateConfig(activity);
                                                    }
                                                }

                                            });
                                        }
                                    }
                                }
                            }.start();
                        }
                    });
                } else if(lastCastPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();

                    // Lets the runnables move the seek bar with playback again.
                    activity.autoTimeSlider = true;

                    activity.runOnUiThread(() -> {
                        pbPlayer.setVisibility(View.GONE);
                        if (Utils.bShowAudio) {
                            ivAudio.setVisibility(View.VISIBLE);
                        } else {
                            ivAudio.setVisibility(View.GONE);
                        }
                        ibPlay.setImageResource(R.mipmap.pause);
                        Utils.isPauseIcon = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(false, true);
                            }
                        }
                        ibPlay.setVisibility(View.VISIBLE);
                        activity.helperUtility.updatePlayerNotificationPlayPause(true);
                        sbProgress.setEnabled(true);
                        sbProgress.setAlpha(1.0f);
                        ibResync.setEnabled(true);
                        ibResync.setAlpha(1.0f);

                        // Each runnable is removed before it is posted again so an earlier copy is
                        // not left pending.
                        activity.runnableUtility.removeUpdateFromCast();
                        activity.runnableUtility.postUpdateFromCast();

                        activity.runnableUtility.removeCheckSonosStatus();
                        activity.runnableUtility.postDelayedCheckSonosStatus();

                        // The fine-adjust buttons appear only with advanced sync enabled; other
                        // states hide them.
                        if (Utils.enabledAdvancedSync) {
                            ibBackward.setVisibility(View.VISIBLE);
                            ibForward.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            }
            // Covers both the self-issued pause during sync and a pause from elsewhere, told apart
            // by ignoreStopAnimating.
            case MediaStatus.PLAYER_STATE_PAUSED: {
                if(lastCastPlayerState != MediaStatus.PLAYER_STATE_PAUSED) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();

                    // The first pause after connecting with the player layout visible resets the
                    // play icon. It also clears castReady so the next PLAYING runs the sync branch
                    // again.
                    if (initRemoteConnected) {
                        initRemoteConnected = false;
                        castReady = false;
                        activity.runOnUiThread(() -> {
                            ibPlay.setImageResource(R.mipmap.play);
                            Utils.isPauseIcon = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (activity.isSupportPIP) {
                                    activity.updatePictureInPictureActions(false, false);
                                }
                            }
                        });
                    }

                    // A pause issued by this class keeps the spinner up while the speaker catches
                    // up. Any other pause shows the full paused UI.
                    if (ignoreStopAnimating) {
                        ignoreStopAnimating = false;
                    } else {
                        activity.runOnUiThread(() -> {
                            pbPlayer.setVisibility(View.GONE);
                            if (Utils.bShowAudio) {
                                ivAudio.setVisibility(View.VISIBLE);
                            } else {
                                ivAudio.setVisibility(View.GONE);
                            }
                            ibPlay.setImageResource(R.mipmap.play);
                            Utils.isPauseIcon = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (activity.isSupportPIP) {
                                    activity.updatePictureInPictureActions(false, false);
                                }
                            }
                            ibPlay.setVisibility(View.VISIBLE);
                            activity.helperUtility.updatePlayerNotificationPlayPause(true);
                            ibResync.setEnabled(false);
                            ibResync.setAlpha(0.5f);
                            ibBackward.setVisibility(View.INVISIBLE);
                            ibForward.setVisibility(View.INVISIBLE);
                        });
                    }
                }
                break;
            }
            // Buffering after the sync has completed means the two outputs may drift. Both are
            // paused, and playerUtility.play restarts them on a worker thread.
            case MediaStatus.PLAYER_STATE_BUFFERING: {
                if(lastCastPlayerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
                    activity.runnableUtility.removeUpdateFromCast();
                    if (castReady) {
                        // Without a controller for Utils.curUUID nothing is done, and castReady
                        // stays true.
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            castReady = false;
                            // Cleared so the PAUSED status from this pause shows the paused UI.
                            ignoreStopAnimating = false;
                            remoteMediaClient.pause();
                            new Thread(() -> {
                                controller.pause();
                                activity.playerUtility.play();
                            }).start();
                        }
                    }
                }
                break;
            }
            // An unknown state resets position, buttons and picture-in-picture actions to the
            // stopped look, like a finished item.
            case MediaStatus.PLAYER_STATE_UNKNOWN: {
                if(lastCastPlayerState != MediaStatus.PLAYER_STATE_UNKNOWN) {
                    lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    activity.runnableUtility.removeCheckSonosStatus();
                    activity.runnableUtility.removeUpdateFromCast();

                    activity.runOnUiThread(() -> {
                        sbProgress.setProgress(0);
                        activity.playerPosition = 0;
                        tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                        ibPlay.setImageResource(R.mipmap.play);
                        Utils.isPauseIcon = false;
                        ibResync.setEnabled(false);
                        ibResync.setAlpha(0.5f);
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (activity.isSupportPIP) {
                                activity.updatePictureInPictureActions(false, false);
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Each metadata update mutes the receiver's stream again, so the cast device shows the video
     * without playing its own sound.
     */
    @Override
    public void onMetadataUpdated() {
        remoteMediaClient.setStreamMute(true);
    }

    /**
     * Cast state changes are not used; session callbacks drive all connection handling.
     */
    @Override
    public void onCastStateChanged(int state) {
    }

    /**
     * Registers this object for cast state and CastSession events. It does nothing if Cast setup
     * failed in the constructor. Callers pair it with pauseCast.
     */
    public void resumeCast() {
        if(mCastContext != null) {
            mCastContext.addCastStateListener(this);
            mCastContext.getSessionManager().addSessionManagerListener(
                    this, CastSession.class);
        }
    }

    /**
     * Undoes resumeCast. Session events that arrive while unregistered are not seen, so no connect
     * or disconnect handling runs then.
     */
    public void pauseCast() {
        if(mCastContext != null) {
            mCastContext.removeCastStateListener(this);
            mCastContext.getSessionManager().removeSessionManagerListener(
                    this, CastSession.class);
        }
    }

    /**
     * Stops remote playback and ends the session with stopCasting set to true. It then drops the
     * client, session manager and session, so later play, pause and seek calls do nothing.
     */
    public void destroyCast() {
        if(this.remoteMediaClient != null)
        {
            this.remoteMediaClient.removeListener(this);
            this.remoteMediaClient.stop();
        }

        this.remoteMediaClient = null;
        if(this.mSessionManager != null)
        {
            this.mSessionManager.endCurrentSession(true);
        }

        this.mSessionManager = null;
        this.mCastSession = null;
        this.castReady = false;
    }

    /**
     * Returns true when the Cast context handled the key event. It returns false when Cast setup
     * failed, leaving the caller to handle the key.
     */
    public boolean dispatchVolume(KeyEvent event) {
        if(mCastContext != null) {
            return mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event);
        }

        return false;
    }

    /**
     * Does nothing until a session has supplied a client; the same holds for pause, stop, seek and
     * setPlaybackRate.
     */
    public void play() {
        if(this.remoteMediaClient != null)
        {
            this.remoteMediaClient.play();
        }
    }

    /**
     * Clears castReady so the next PLAYING runs the speaker sync again. The argument decides
     * whether the resulting PAUSED status skips the paused-UI reset.
     */
    public void pause(boolean ignoreStopAnimating) {
        this.castReady = false;
        this.ignoreStopAnimating = ignoreStopAnimating;
        if(this.remoteMediaClient != null)
        {
            this.remoteMediaClient.pause();
        }
    }

    public void stop() {
        if(this.remoteMediaClient != null) {
            this.remoteMediaClient.stop();
        }
    }

    /**
     * The value is a stream position in milliseconds. RESUME_STATE_PLAY makes the receiver play
     * after seeking even if it was paused.
     */
    void seek(long value) {
        if(this.remoteMediaClient != null) {
            MediaSeekOptions seekOptions = (new MediaSeekOptions.Builder()).setPosition(value).setResumeState(MediaSeekOptions.RESUME_STATE_PLAY).build();
            this.remoteMediaClient.seek(seekOptions);
        }
    }

    /**
     * Reports false while no client is held.
     */
    public boolean isPlaying() {
        boolean bRet = false;
        if(this.remoteMediaClient != null)
        {
            bRet = this.remoteMediaClient.isPlaying();
        }

        return bRet;
    }

    /**
     * Returns 0 while no client is held. Otherwise it returns the client's approximate position in
     * milliseconds.
     */
    long getPlayerPosition() {
        long position = 0;
        if(this.remoteMediaClient != null) {
            position = this.remoteMediaClient.getApproximateStreamPosition();
        }

        return position;
    }

    /**
     * Forwards the rate to the receiver, for example 1.0 for normal speed; without a client it is
     * ignored.
     */
    void setPlaybackRate(double value) {
        if(this.remoteMediaClient != null) {
            this.remoteMediaClient.setPlaybackRate(value);
        }
    }

    /**
     * Runs on the UI thread because onApplicationConnected calls it from a worker thread. Both the
     * media item and Utils.videoUrl must be set, or a toast is shown instead. curPosition is the
     * start position in milliseconds, passed through MediaLoadOptions.
     */
    void loadCastMedia(final WebMedia media, final long curPosition) {
        activity.runOnUiThread(() -> {
            if(media != null && Utils.videoUrl != null) {
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, media.title);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.description);
                movieMetadata.addImage(new WebImage(Uri.parse(media.thumbnail)));

                // The stream is described as buffered MP4 video whatever the source, with the
                // duration taken from the media item.
                MediaInfo mediaInfo = new MediaInfo.Builder(Utils.videoUrl)
                        .setContentType("video/mp4")
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(movieMetadata)
                        .setStreamDuration(media.duration)
                        .build();

                // The audio indicator is turned off for cast playback; the PLAYING and PAUSED
                // cases read this flag.
                Utils.bShowAudio = false;

                ivCastTV.setVisibility(View.VISIBLE);

                // Cast video
                if(this.remoteMediaClient != null) {
                    this.remoteMediaClient.load(mediaInfo, new MediaLoadOptions.Builder()
                            .setAutoplay(true).setPlayPosition(curPosition).build());
                    // Each new load restarts the sync cycle: the first PLAYING pauses for the
                    // speaker, and any state or idle reason counts as new.
                    this.castReady = false;
                    this.lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    this.lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                }
            } else
                activity.showToast(R.string.sonoswebs_no_media_cast);
        });
    }

    /**
     * Gives another route button the same selector and dialog factory as the one set up in the
     * constructor.
     */
    public void setCastButton(MediaRouteButton mediaRouteButton) {
        mediaRouteButton.setRouteSelector((new MediaRouteSelector.Builder()).addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build());
        mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());
        mediaRouteButton.setVisibility(View.VISIBLE);
        CastButtonFactory.setUpMediaRouteButton(activity, mediaRouteButton);
    }

    /**
     * Runs on the UI thread. It does the full switch only when no client is held yet, so a resume
     * after an earlier start only resets the playback mode.
     */
    private void onApplicationConnected(CastSession castSession) {
        activity.runOnUiThread(() -> {
            // set playback mode
            Utils.playbackMode = Utils.PlaybackMode.Cast;

            if (this.remoteMediaClient == null) {
                this.mCastSession = castSession;
                // The session may return no client. The listener is added only when one exists,
                // which keeps onStatusUpdated from running with a null client.
                this.remoteMediaClient = mCastSession.getRemoteMediaClient();
                if (this.remoteMediaClient != null)
                {
                    this.remoteMediaClient.addListener(this);
                }

                // stop the local player if has
                player.setVisibility(View.INVISIBLE);
                ivCast.setVisibility(View.VISIBLE);
                // Local playback is paused so only the cast device shows the video from here on.
                player.pause();
                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();
                ibPlay.setImageResource(R.mipmap.play);
                Utils.isPauseIcon = false;
                ibResync.setEnabled(false);
                ibResync.setAlpha(0.5f);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (activity.isSupportPIP) {
                        activity.updatePictureInPictureActions(false, false);
                    }
                }

                // pause the sonos if exists
                new Thread() {
                    @Override
                    public void run() {
                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                controller.pause();
                            }
                        }

                        // Read on the worker thread. The next PAUSED status consumes it to reset
                        // the play icon and castReady.
                        if (lPlayer.getVisibility() == View.VISIBLE) {
                            initRemoteConnected = true;
                        }

                        // Loads the current item at the local player's last position, so casting
                        // continues from that point.
                        if (Utils.curWebMedia != null) {
                            loadCastMedia(Utils.curWebMedia, activity.playerPosition);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on the UI thread and is safe to call repeatedly. Only the first call after a connection
     * finds a client to release and restores the local view.
     */
    private void onApplicationDisconnected() {
        activity.runOnUiThread(() -> {
            // set playback mode
            Utils.playbackMode = Utils.PlaybackMode.Local;

            if (remoteMediaClient != null) {
                remoteMediaClient.removeListener(this);
                // The listener is removed before stopping, so the status caused by the stop does
                // not reach onStatusUpdated.
                remoteMediaClient.stop();
                remoteMediaClient = null;
                mCastSession = null;

                ivCastTV.setVisibility(View.GONE);
                ivCast.setVisibility(View.GONE);

                player.setVisibility(View.VISIBLE);

                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();
                ibPlay.setImageResource(R.mipmap.play);
                Utils.isPauseIcon = false;
                ibResync.setEnabled(false);
                ibResync.setAlpha(0.5f);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (activity.isSupportPIP) {
                        activity.updatePictureInPictureActions(false, false);
                    }
                }

                // The speaker is paused on a worker thread as well, leaving local playback to be
                // restarted by the user.
                new Thread(() -> {
                    // pause the sonos if exists
                    if (Utils.curUUID != null) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.pause();
                        }
                    }
                }).start();
                // Cleared so a pending first-pause reset from the old session cannot affect the
                // next one.
                initRemoteConnected = false;
            }
        });
    }
    //endregion

    private String getString(int id) {
        // Resolves string resources through the activity for use inside the listener callbacks and
        // lambdas above.
        return activity.getString(id);
    }
}
