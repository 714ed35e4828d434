/*
 * Plays one web media item on two outputs at once: a local VideoPlayer that shows the picture, and
 * a SonosController that receives audio as an HTTP path on Utils.ip and Utils.Port with DIDL-Lite
 * metadata. playMedia resets shared state and works out the previous and next items. extractVideo
 * resolves stream lists through the Python extractor. startMedia picks the URLs, downloads and
 * converts audio to mp3 with FFmpeg when needed, initializes the controller and hands the video
 * URI to the player. Player callbacks then start the player once enough is buffered and seek the
 * controller to the same position. Static Utils fields and MainActivity fields (playerPosition,
 * videoPrepared, audioPrepared, autoTimeSlider) carry the state that all of these steps share.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import com.chaquo.python.PyObject;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Extractor.MediaExtractor;
import frontier.sonoswebs.Extractor.YouTubeExtractor;
import frontier.sonoswebs.Fragment.PlaybackHistoryFragment;
import frontier.sonoswebs.Media.WebAV;
import frontier.sonoswebs.Media.WebAudio;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.PlayerLayout;
import frontier.sonoswebs.Model.ShuffleArray;
import frontier.sonoswebs.Player.VideoCallback;
import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.ProgressExtractor.DownloadProgressCallback;
import frontier.sonoswebs.ProgressExtractor.StreamProcessExtractor;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the player's VideoCallback, so the player's prepare, buffer, start, pause,
 * completion and error events arrive here. As a DownloadProgressCallback it also moves the
 * cpvDecode ring while audio is downloaded.
 */
public class PlayerUtility implements VideoCallback, DownloadProgressCallback {
    private final MainActivity activity;
    private final VideoPlayer player;
    private final PlayerLayout lPlayer;
    private final TextView tvTitle;
    private final TextView tvPosition;
    private final TextView tvDuration;
    private final ImageView ivHint;
    private final ImageView ivCastTV;
    private final ImageView ivBlackScreen;
    private final ImageView ivAudio;
    private final ImageButton ibOrder;
    private final ImageButton ibPlay;
    private final ImageButton ibBackward;
    private final ImageButton ibForward;
    private final ImageButton ibResync;
    private final ImageButton ibReplay;
    private final ImageButton ibFullscreen;
    private final ProgressBar pbPlayer;
    private final SeekBar sbProgress;
    private final CircleProgressView cpvDecode;
    private final RelativeLayout rlDetailWeb;
    /**
     * Buffer lead in milliseconds that onLoading waits for before starting the local player,
     * unless less than this much of the item remains.
     */
    private final static int BUFFER_EDGE = 10000;
    private final TelephonyManager telephonyManager;
    @SuppressWarnings("deprecation")
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Call coming in
                bRingedCalled = true;
                // Only a ringing call pauses playback, and only if the current mode is really
                // playing. bPausedCall records that this listener did the pausing.
                if (Utils.pauseWhenCall) {
                    activity.runOnUiThread(() -> {
                        if ((Utils.playbackMode == Utils.PlaybackMode.Local && player.isPlaying()) ||
                                (Utils.playbackMode == Utils.PlaybackMode.Cast && activity.castUtility != null && activity.castUtility.isPlaying())) {
                            bPausedCall = true;
                            pause();
                        }
                    });
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Call ends
                if (bRingedCalled) {
                    bRingedCalled = false;
                    // When the pause came from this listener, play() resumes from playerPosition.
                    // Otherwise, in Local mode with a speaker selected, the picture is realigned
                    // to the speaker's clock, because it may have drifted during the call.
                    if (Utils.pauseWhenCall && bPausedCall) {
                        activity.runOnUiThread(PlayerUtility.this::play);
                    } else if (Utils.playbackMode == Utils.PlaybackMode.Local && Utils.curUUID != null) {
                        // The controller is queried on a worker thread because its calls go over
                        // the network. Only a PLAYING status and a non-negative track time lead to
                        // a resync on the UI thread.
                        new Thread(() -> {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null && controller.getPlaybackStatus().equals("PLAYING")) {
                                long cur = controller.currentTrackTime();
                                activity.runOnUiThread(() -> {
                                    if (cur >= 0) {
                                        // The local player is paused and playerPosition is set to
                                        // the speaker's time before play(), because play() seeks
                                        // both outputs to playerPosition.
                                        PlayerUtility.this.player.pause();
                                        activity.playerPosition = cur;
                                        PlayerUtility.this.play();
                                    }
                                });
                            }
                        }).start();
                    }
                    // Cleared on every call end, so a later call that finds nothing playing cannot
                    // trigger a resume that was left over.
                    bPausedCall = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //specific state occurs when device is on call, dialing or in any other actively associated with a phone call
                bRingedCalled = true;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Extraction attempts for the current item, reset to 0 by playMedia. extractVideoAgain retries
     * only while this is below 2, and hard failures set it to 2 so that no retry follows.
     */
    private int extractTimes;
    /**
     * Set by RINGING or OFFHOOK and cleared at IDLE, so the end-of-call logic runs once per call.
     */
    private boolean bRingedCalled;
    /**
     * True only while a pause made by the call listener is waiting to be undone.
     */
    private boolean bPausedCall;

    /**
     * Caches the activity's views and player, and wires every playback button and the seek bar. It
     * must run after MainActivity has created these views, since each one is read once here.
     */
    public PlayerUtility(MainActivity activity) {
        this.activity = activity;
        player = activity.player;
        lPlayer = activity.lPlayer;
        tvTitle = activity.tvTitle;
        tvPosition = activity.tvPosition;
        tvDuration = activity.tvDuration;
        ivHint = activity.ivHint;
        ivCastTV = activity.ivCastTV;
        ivBlackScreen = activity.ivBlackScreen;
        ivAudio = activity.ivAudio;
        ibOrder = activity.ibOrder;
        ibPlay = activity.ibPlay;
        ibBackward = activity.ibBackward;
        ibForward = activity.ibForward;
        ibResync = activity.ibResync;
        ibReplay = activity.ibReplay;
        ibFullscreen = activity.ibFullscreen;
        pbPlayer = activity.pbPlayer;
        sbProgress = activity.sbProgress;
        cpvDecode = activity.cpvDecode;
        rlDetailWeb = activity.rlDetailWeb;
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        extractTimes = 0;
        bRingedCalled = false;
        bPausedCall = false;

        // From here on, all player events come back to this object's VideoCallback methods.
        player.setCallback(this);

        Config.disableRedirection();

        ibPlay.setOnClickListener(view -> toggle());

        activity.ibPrev.setOnClickListener(view -> playPrev());

        activity.ibNext.setOnClickListener(view -> playNext());

        // Holds the picture or cast playback at half speed for one second. Over that second the
        // output advances 500 ms instead of 1000 ms, so it lands about 500 ms later relative to
        // the speaker audio. The hint icon stays visible for the same second.
        ibBackward.setOnClickListener(view -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                activity.videoUtility.showController();
                ivHint.setImageResource(R.mipmap.delay_video);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(0.5F);

                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0F);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000L);
            } else if (activity.castUtility != null) {
                ivHint.setImageResource(R.mipmap.delay_video);
                ivHint.setVisibility(View.VISIBLE);
                activity.castUtility.setPlaybackRate(0.5);

                new Handler().postDelayed(() -> {
                    activity.castUtility.setPlaybackRate(1.0);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000L);
            }

        });

        // The mirror of the backward button: 1.5x for one second advances 1500 ms, which moves the
        // output about 500 ms ahead of the speaker audio.
        ibForward.setOnClickListener(view -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                activity.videoUtility.showController();
                ivHint.setImageResource(R.mipmap.delay_audio);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(1.5F);

                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0F);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000L);
            } else if (activity.castUtility != null) {
                ivHint.setImageResource(R.mipmap.delay_audio);
                ivHint.setVisibility(View.VISIBLE);
                activity.castUtility.setPlaybackRate(1.5);

                new Handler().postDelayed(() -> {
                    activity.castUtility.setPlaybackRate(1.0);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000L);
            }

        });

        ibResync.setOnClickListener(view -> resync());

        ibReplay.setOnClickListener(view -> replayMedia());

        // Progress runs from 0 to 1000 whatever the item length is. getProgressValue and
        // getPositionValue convert between these steps and milliseconds.
        sbProgress.setMax(1000);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging starts by turning off autoTimeSlider, so onVideoProgressUpdate stops
            // overwriting the thumb. Both outputs are then paused. The speaker is paused on a
            // worker thread to keep network calls off the UI thread.
            public void onStartTrackingTouch(SeekBar bar) {
                activity.autoTimeSlider = false;
                pauseMedia(false, true);
                new Thread(() -> {
                    if (Utils.curUUID != null) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.pause();
                        }
                    }
                }).start();
            }

            // Only user drags move playerPosition. Progress set from code is ignored here, so
            // playback updates do not feed back into the position.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    activity.playerPosition = getPositionValue(progress);
                    tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                    hideAfterTimeout();
                }
            }

            // On release, pending runnables are cancelled and the spinner is shown, then the new
            // position is applied. In Local mode, videoPrepared lets the next buffering callback
            // start the player, and audioPrepared lets onPlaybackReady seek the speaker to match.
            public void onStopTrackingTouch(SeekBar bar) {
                activity.runnableUtility.removeCatchSonosPlay();
                activity.runnableUtility.removeCheckSonosStatus();
                activity.runnableUtility.removeSwitchStream();
                activity.runnableUtility.removeUpdateFromCast();
                ibPlay.setVisibility(View.INVISIBLE);
                activity.helperUtility.updatePlayerNotificationPlayPause(false);
                pbPlayer.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                    activity.updatePictureInPictureActions(true, false);
                }
                // Zeroing lastBufferTime restarts whatever buffering timing MainActivity keeps for
                // the new position.
                activity.lastBufferTime = 0;
                activity.audioPrepared = true;
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    activity.videoPrepared = true;
                    player.seekTo(activity.playerPosition);
                    hideAfterTimeout();
                } else if (activity.castUtility != null) {
                    activity.castUtility.seek(activity.playerPosition);
                }
            }
        });
    }

    /**
     * Runs when a new source is ready. It zeroes the position, shows the real duration, locks the
     * seek bar at half alpha until onStarted, and turns on buffer reporting so that onLoading
     * decides when to start.
     */
    @Override
    public void onPrepared(VideoPlayer player) {
        activity.videoPrepared = true;
        // The local player stays muted. The item's audio was handed to the controller in
        // startMedia.
        player.mute();
        activity.playerPosition = 0L;
        tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
        sbProgress.setProgress(getProgressValue(activity.playerPosition));
        sbProgress.setEnabled(false);
        sbProgress.setAlpha(0.5F);
        activity.playerDuration = player.getDuration();
        tvDuration.setText(Utils.formatMilliseconds(activity.playerDuration, false));
        activity.lastBufferTime = 0;
        player.checkBufferStatus(true);
    }

    /**
     * Starts the player once the buffer is far enough ahead. Example: with a duration of 120000
     * and a position of 115000, 5000 ms remain, which is below BUFFER_EDGE, so the threshold is
     * 4000 and buffering must reach 119000. At a position of 30000 the threshold is 10000. With
     * 500 ms left the value is -500, which is clamped to 0.
     */
    @Override
    public void onLoading(VideoPlayer player, long bufferedPosition) {
        double threshold = activity.playerDuration - activity.playerPosition < BUFFER_EDGE ? activity.playerDuration - activity.playerPosition - 1000 : BUFFER_EDGE;
        if (threshold < 0) {
            threshold = 0;
        }

        // Clearing videoPrepared before start(true) makes the start happen once per prepare or
        // seek. Later onLoading or onImmediatePlay calls do nothing until play() or a seek sets
        // the flag again.
        if (activity.videoPrepared && bufferedPosition - activity.playerPosition >= threshold) {
            activity.videoPrepared = false;
            player.checkBufferStatus(false);
            player.start(true);
        }
    }

    /**
     * Starts at once, without waiting for the buffer threshold, under the same one-shot
     * videoPrepared guard as onLoading.
     */
    @Override
    public void onImmediatePlay(VideoPlayer player) {
        if (activity.videoPrepared) {
            activity.videoPrepared = false;
            player.checkBufferStatus(false);
            player.start(true);
        }
    }

    /**
     * Aligns the speaker with the player that has just begun. The position is read back from the
     * seek bar and the speaker seeks to it on a worker thread. A seek that fails after all
     * attempts ends in an error dialog offering to report or close.
     */
    @Override
    public void onPlaybackReady() {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeSwitchStream();
        // Rebuilding the position from the 0 to 1000 progress rounds it to a step. Example: with a
        // duration of 200000, progress 250 gives 50000, and each step spans 200 ms.
        activity.playerPosition = getPositionValue(sbProgress.getProgress());
        // audioPrepared is consumed here, so the speaker is seeked once for each play(), seek or
        // new source that set it.
        if (activity.audioPrepared && Utils.curUUID != null) {
            activity.audioPrepared = false;
            activity.runnableUtility.postCatchSonosPlay();
            new Thread(() -> {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    String res = controller.seek(Utils.formatMilliseconds(activity.playerPosition, true));
                    // One seek plus up to three retries, so four attempts in all. A null result is
                    // treated as failure.
                    int i = 0;
                    while (res == null && i < 3) {
                        res = controller.seek(Utils.formatMilliseconds(activity.playerPosition, true));
                        ++i;
                    }
                    if (res == null) {
                        activity.runOnUiThread(() -> {
                            // Marks the review state as done and persists it under the review key
                            // joined with Utils.appVer, so it is kept per app version.
                            Utils.reviewed = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            editor.apply();
                            // The dialog appears only while the activity has window focus and an
                            // item is loaded. It can be closed only by its buttons, and both of
                            // them stop the player.
                            if (activity.hasWindowFocus() && Utils.curWebMedia != null) {
                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                new MaterialDialog.Builder(activity).titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                        .title(R.string.app_name)
                                        .content(getString(R.string.sonoswebs_error_audio) + " [Error Code 9]")
                                        .positiveText(R.string.sonoswebs_send_us)
                                        .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).onPositive((dialog, which1) -> {
                                    StringBuilder errorMsg = new StringBuilder(getString(R.string.sonoswebs_error_audio) + " [Error Code 10]");
                                    if (Utils.curWebMedia != null) {
                                        errorMsg.append("\n\nURL: ").append(Utils.curWebMedia.webUrl);
                                    }
                                    activity.sendErrorToUs(errorMsg.toString());
                                    activity.helperUtility.stopPlayer();
                                    dialog.dismiss();
                                }).onNegative((dialog, which1) -> {
                                    activity.helperUtility.stopPlayer();
                                    dialog.dismiss();
                                }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                                Program.updateConfig(activity);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * The player has really begun. The spinner is swapped for the pause button, and the seek bar,
     * replay and resync buttons are unlocked. The audio-only cover shows when onMediaFormatChange
     * reported it, and the speaker status check is restarted.
     */
    @Override
    public void onStarted() {
        activity.runnableUtility.removeCheckSonosStatus();
        activity.autoTimeSlider = true;
        pbPlayer.setVisibility(View.GONE);
        if (Utils.bShowAudio) {
            ivBlackScreen.setVisibility(View.VISIBLE);
            ivAudio.setVisibility(View.VISIBLE);
        } else {
            ivBlackScreen.setVisibility(View.GONE);
            ivAudio.setVisibility(View.GONE);
        }
        ibPlay.setImageResource(R.mipmap.pause);
        Utils.isPauseIcon = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, true);
        }
        ibPlay.setVisibility(View.VISIBLE);
        activity.helperUtility.updatePlayerNotificationPlayPause(true);
        sbProgress.setEnabled(true);
        sbProgress.setAlpha(1);
        ibReplay.setEnabled(true);
        ibReplay.setAlpha(1);
        ibResync.setEnabled(true);
        ibResync.setAlpha(1);
        // The half-speed and 1.5x nudge buttons are offered only when advanced sync is turned on,
        // and only while playing. onPaused, onCompletion, onError and skipError hide them again.
        if (Utils.enabledAdvancedSync) {
            ibBackward.setVisibility(View.VISIBLE);
            ibForward.setVisibility(View.VISIBLE);
        }
        activity.runnableUtility.postDelayedCheckSonosStatus();
        player.updateVideoSize();
    }

    /**
     * Shows the play icon and locks resync while paused. The status check stays cancelled until
     * onStarted posts it again.
     */
    @Override
    public void onPaused() {
        activity.runnableUtility.removeCheckSonosStatus();
        ibPlay.setImageResource(R.mipmap.play);
        Utils.isPauseIcon = false;
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5F);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, false);
        }
    }

    /**
     * When the picture stalls to buffer, both outputs are stopped and play() restarts them
     * together from playerPosition. The speaker calls run on a worker thread.
     */
    @Override
    public void onBuffering(VideoPlayer player) {
        SonosController controller = Utils.allControllers.get(Utils.curUUID);
        if (controller != null) {
            player.pause();
            new Thread(() -> {
                controller.pause();
                PlayerUtility.this.play();
            }).start();
        }
    }

    /**
     * Resets the position and controls at the end of the item, then picks what plays next.
     * RepeatOne replays the current item. Otherwise the next item is played outside Related mode,
     * and it is null at the end of the list unless RepeatAll wrapped it.
     */
    @Override
    public void onCompletion(VideoPlayer player) {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();
        activity.playerPosition = 0L;
        tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
        sbProgress.setProgress(getProgressValue(activity.playerPosition));
        sbProgress.setEnabled(true);
        sbProgress.setAlpha(1.0F);
        ibPlay.setImageResource(R.mipmap.play);
        Utils.isPauseIcon = false;
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5F);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
            activity.updatePictureInPictureActions(false, false);
        }

        if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
            playMedia(Utils.curWebMedia);
        } else if (Utils.selListMode != Utils.ListMode.Related && Utils.nextWebMedia != null) {
            playMedia(Utils.nextWebMedia);
        }
    }

    /**
     * Stops the local player, cast and speaker, and clears both prepared flags so that no pending
     * buffer callback restarts anything. The speaker stop and skipError run off the UI thread.
     */
    @Override
    public void onError(String error) {
        activity.runnableUtility.removeCatchSonosPlay();
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();
        ibResync.setEnabled(false);
        ibResync.setAlpha(0.5F);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        activity.videoPrepared = false;
        activity.audioPrepared = false;
        player.stop();
        if (activity.castUtility != null) {
            activity.castUtility.stop();
        }
        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    controller.stop();
                }
            }
            if (Utils.curWebMedia != null) {
                skipError(error);
            }
        }).start();
    }

    /**
     * Follows the player's position only while autoTimeSlider is on, which is false during a drag
     * and true again after onStarted.
     */
    @Override
    public void onVideoProgressUpdate(long playerPosition) {
        if (activity.autoTimeSlider) {
            activity.playerPosition = playerPosition;
            tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
            sbProgress.setProgress(getProgressValue(activity.playerPosition));
        }
    }

    /**
     * Stores the flag that onStarted reads to decide whether to show the audio-only cover.
     */
    @Override
    public void onMediaFormatChange(boolean bShowAudio) {
        Utils.bShowAudio = bShowAudio;
    }

    /**
     * Arrives from the progress extractor's thread, so the cpvDecode update is posted to the UI
     * thread.
     */
    @Override
    public void onDownloadProgressUpdate(float progress) {
        activity.runOnUiThread(() -> cpvDecode.setValue(progress));
    }

    /**
     * Entry point for starting an item. On the UI thread it cancels any conversion, progress
     * tracking, downloads and runnables, clears every URL from the earlier item, and resets the
     * controls. It then sets up neighbours and thumbnails. Stopping the speaker and extracting
     * streams follow on a worker thread.
     */
    public void playMedia(final WebMedia media) {
        activity.runOnUiThread(() -> {
            // These are cancelled first so that a conversion or download still running for the
            // earlier item cannot write into the new item's state.
            Program.cancelFFmpeg(activity);
            StreamProcessExtractor.updatingProgress = false;
            Aria.download(activity).stopAllTask();
            Aria.download(activity).removeAllTask(true);
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            WebMedia curMedia;
            if (media != null) {
                // Utils.curWebMedia becomes a copy, not the caller's object. The extractor and
                // startMedia compare against it with equals to spot requests that have gone stale.
                curMedia = new WebMedia(media);
                Utils.curWebMedia = curMedia;
                Utils.preWebMedia = null;
            } else {
                skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 11]");
                curMedia = null;
            }

            Utils.nextWebMedia = null;
            Utils.videoUrl = null;
            Utils.optionalVideoUrl = null;
            Utils.audioUrl = null;
            Utils.audioFile = null;
            Utils.imageUrl = null;
            Utils.curAudioHttpPath = null;
            player.stop();
            if (activity.castUtility != null) {
                activity.castUtility.stop();
            }
            ivBlackScreen.setVisibility(View.VISIBLE);
            Utils.bShowAudio = false;
            ivAudio.setVisibility(View.GONE);
            cpvDecode.setVisibility(View.INVISIBLE);
            cpvDecode.setValue(0.0F);
            pbPlayer.setVisibility(View.VISIBLE);
            activity.playerPosition = 0L;
            tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
            sbProgress.setProgress(getProgressValue(activity.playerPosition));
            activity.showPreButton(false);
            activity.showNextButton(false);
            ibPlay.setVisibility(View.INVISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(false);
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }

            Utils.openedDescription = false;
            // In landscape the title shows over the video and the fullscreen button offers a way
            // back to normal size. In portrait the reverse is true.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tvTitle.setVisibility(View.VISIBLE);
                ibFullscreen.setImageResource(R.mipmap.normal_screen);
            } else {
                tvTitle.setVisibility(View.INVISIBLE);
                ibFullscreen.setImageResource(R.mipmap.fullscreen);
            }

            // The first item starts the player service and opens the player layout at full size.
            // Later items reuse the layout that is already open.
            if (lPlayer.getVisibility() != View.VISIBLE) {
                activity.helperUtility.startPlayerService();
                lPlayer.setVisibility(View.VISIBLE);
                Utils.isOpenedPlayer = true;
                lPlayer.goMax(false);
            }

            sbProgress.setEnabled(false);
            sbProgress.setAlpha(0.5F);
            ibReplay.setEnabled(false);
            ibReplay.setAlpha(0.5F);
            ibResync.setEnabled(false);
            ibResync.setAlpha(0.5F);
            if (curMedia != null) {
                tvDuration.setText(Utils.formatSeconds(curMedia.duration, false));
                tvTitle.setText(curMedia.title);
                if (Utils.selListMode == Utils.ListMode.Related) {
                    rlDetailWeb.setVisibility(View.VISIBLE);
                } else {
                    rlDetailWeb.setVisibility(View.GONE);
                }
                // Related mode only supports KeepOrder and RepeatOne, so RepeatAll or Shuffle is
                // switched to KeepOrder along with the order icon.
                if (Utils.selListMode == Utils.ListMode.Related && Utils.selPlayOrder != Utils.PlayOrder.KeepOrder && Utils.selPlayOrder != Utils.PlayOrder.RepeatOne) {
                    Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                    ibOrder.setImageResource(R.mipmap.keep_order);
                }
                // The list is scrolled to position + 1, an offset of one from the item's list
                // index.
                if (Utils.selListMode != Utils.ListMode.Related && curMedia.position >= 0) {
                    activity.helperUtility.scrollDetailList(curMedia.position + 1);
                }
                // A thumbnail of a single space is treated as missing and shows a transparent
                // image. The Glide IllegalArgumentException is ignored so that a failed load
                // leaves the old image in place.
                if (!" ".equalsIgnoreCase(curMedia.thumbnail) && !activity.isFinishing()) {
                    try {
                        Glide.with(activity).load(curMedia.thumbnail).into(ivCastTV);
                    } catch (IllegalArgumentException ignored) {
                        // Ignore
                    }
                } else {
                    ivCastTV.setImageResource(R.color.transparent);
                }

                // Works out the neighbours from the detail list and writes each neighbour's list
                // index into its position field, which later playMedia calls use to scroll. An
                // empty list leaves both neighbours null and the buttons hidden.
                if (Utils.selListMode != Utils.ListMode.Related) {
                    int size = Utils.detailList.size();
                    if (size > 0) {
                        int idx = Program.getIndexOfDetailList(curMedia);
                        switch (Utils.selPlayOrder) {
                            // Example: with a size of 5, index 0 has no previous item and index 4
                            // has no next item. RepeatOne uses the same neighbours, so the prev
                            // and next buttons still move through the list.
                            case KeepOrder:
                            case RepeatOne:
                                if (idx > 0) {
                                    Utils.preWebMedia = Utils.detailList.get(idx - 1);
                                    Utils.preWebMedia.position = idx - 1;
                                } else {
                                    Utils.preWebMedia = null;
                                }
                                if (idx < size - 1) {
                                    Utils.nextWebMedia = Utils.detailList.get(idx + 1);
                                    Utils.nextWebMedia.position = idx + 1;
                                } else {
                                    Utils.nextWebMedia = null;
                                }
                                break;
                            // Wraps around at both ends. Example: with a size of 5, the item
                            // before index 0 is index 4, and the item after index 4 is index 0.
                            case RepeatAll:
                                if (idx > 0) {
                                    Utils.preWebMedia = Utils.detailList.get(idx - 1);
                                    Utils.preWebMedia.position = idx - 1;
                                } else {
                                    Utils.preWebMedia = Utils.detailList.get(size - 1);
                                    Utils.preWebMedia.position = size - 1;
                                }
                                if (idx < size - 1) {
                                    Utils.nextWebMedia = Utils.detailList.get(idx + 1);
                                    Utils.nextWebMedia.position = idx + 1;
                                } else {
                                    Utils.nextWebMedia = Utils.detailList.get(0);
                                    Utils.nextWebMedia.position = 0;
                                }
                                break;
                            // ShuffleArray is rebuilt for the current size, and its previous and
                            // next are taken for idx. A -1 from either falls back to the current
                            // index, so that button replays the same item.
                            case Shuffle:
                                ShuffleArray.updateArray(size);
                                int preIdx = ShuffleArray.getPrev(idx);
                                int nextIdx = ShuffleArray.getNext(idx);
                                if (preIdx == -1) {
                                    preIdx = idx;
                                }
                                if (nextIdx == -1) {
                                    nextIdx = idx;
                                }
                                Utils.preWebMedia = Utils.detailList.get(preIdx);
                                Utils.preWebMedia.position = preIdx;
                                Utils.nextWebMedia = Utils.detailList.get(nextIdx);
                                Utils.nextWebMedia.position = nextIdx;
                                break;
                        }
                        activity.showPreButton(Utils.preWebMedia != null);
                        activity.showNextButton(Utils.nextWebMedia != null);
                    }
                    activity.helperUtility.updateDetailList();
                }
            } else {
                skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 12]");
            }

            WebMedia mediaToExtract = curMedia;
            // Network and extractor work runs here. In Related mode the list is cleared and
            // refilled from a web visit for the title before extraction starts. extractTimes is
            // reset, so each new item gets its full retry budget.
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                    }
                }
                if (mediaToExtract != null) {
                    if (Utils.selListMode == Utils.ListMode.Related) {
                        clearDetailList();
                        activity.webUtility.visitWeb(mediaToExtract.title);
                    }
                    extractTimes = 0;
                    extractVideo(mediaToExtract);
                }
            }).start();
        });
    }

    /**
     * Pauses whichever output the mode uses. The sonos flag is passed only to the cast pause, and
     * active also restarts the overlay's hide timer in Local mode.
     */
    public void pauseMedia(boolean sonos, boolean active) {
        activity.runOnUiThread(() -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                player.pause();
                if (active) {
                    hideAfterTimeout();
                }
            } else if (activity.castUtility != null) {
                activity.castUtility.pause(sonos);
            }
        });
    }

    /**
     * Resumes from playerPosition in either mode. It cancels pending runnables and shows the
     * spinner. It sets audioPrepared so that onPlaybackReady seeks the speaker, and in Local mode
     * sets videoPrepared so that the next buffering callback starts the player after the seek.
     */
    public void play() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            // The brief play hint is skipped when the player layout is at full scale.
            if (lPlayer.getCurScale() != PlayerLayout.FULL_SCALE) {
                ivHint.setImageResource(R.mipmap.play);
                ivHint.setVisibility(View.VISIBLE);
                (new Handler()).postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000L);
            }
            ibPlay.setVisibility(View.INVISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(false);
            pbPlayer.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }
            activity.audioPrepared = true;
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                activity.videoPrepared = true;
                player.seekTo(activity.playerPosition);
                hideAfterTimeout();
            } else if (activity.castUtility != null) {
                activity.castUtility.seek(activity.playerPosition);
            }
        });
    }

    /**
     * Pauses the speaker on a worker thread and the local or cast output through pauseMedia. The
     * play button shows again and a pause hint flashes for one second when the layout is not at
     * full scale.
     */
    public void pause() {
        activity.runOnUiThread(() -> {
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.pause();
                    }
                }
            }).start();
            ibPlay.setVisibility(View.VISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(true);
            if (lPlayer.getCurScale() != PlayerLayout.FULL_SCALE) {
                ivHint.setImageResource(R.mipmap.pause);
                ivHint.setVisibility(View.VISIBLE);
                (new Handler()).postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000L);
            }
            pauseMedia(false, true);
        });
    }

    /**
     * Chooses pause or play from the state the current mode reports. In cast mode a position of 0,
     * as left by onCompletion or skipError, restarts the item through playMedia, because a plain
     * seek would have no loaded media to act on.
     */
    public void toggle() {
        activity.runOnUiThread(() -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                if (player.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else if (activity.castUtility != null) {
                if (activity.castUtility.isPlaying()) {
                    pause();
                } else {
                    if (activity.playerPosition == 0) {
                        playMedia(Utils.curWebMedia);
                    } else {
                        play();
                    }
                }
            }
        });
    }

    /**
     * Moves to the neighbour that playMedia stored. When there is none, only the runnables are
     * cancelled and the overlay timer restarts.
     */
    public void playPrev() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            if (Utils.preWebMedia != null) {
                playMedia(Utils.preWebMedia);
            }
            hideAfterTimeout();
        });
    }

    /**
     * Same as playPrev, but using the stored next item.
     */
    public void playNext() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            if (Utils.nextWebMedia != null) {
                playMedia(Utils.nextWebMedia);
            }
            hideAfterTimeout();
        });
    }

    /**
     * Pauses both outputs and then calls play(), which seeks the player and the speaker to the
     * same playerPosition.
     */
    public void resync() {
        activity.runOnUiThread(() -> {
            pauseMedia(true, false);
            ivHint.setImageResource(R.mipmap.resync_video_audio);
            ivHint.setVisibility(View.VISIBLE);
            (new Handler()).postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000L);
            play();
        });
    }

    public void stop() {
        player.stop();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Converts milliseconds to a 0 to 1000 step. Example: 50000 of 200000 gives 250. A duration of
     * 0 returns 0 rather than dividing by zero.
     */
    int getProgressValue(long position) {
        return activity.playerDuration == 0L ? 0 : (int) (((double) position / activity.playerDuration) * 1000);
    }

    /**
     * Converts a step back to milliseconds. Example: 250 of 1000 with a duration of 200000 gives
     * 50000. It returns 0 while the duration is unknown.
     */
    int getPositionValue(int progress) {
        return activity.playerDuration == 0L ? 0 : (int) (((double) progress / 1000) * activity.playerDuration);
    }

    /**
     * From Android 12 (API S), listening for call state needs READ_PHONE_STATE, so without that
     * permission no listener is registered. Older versions register unconditionally.
     */
    public void startListenCall() {
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Unregisters with the same permission gate that startListenCall uses.
     */
    public void stopListenCall() {
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Resets the player controls after a failure, then decides between moving on and showing the
     * error.
     */
    public void skipError(String error) {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            ibResync.setEnabled(false);
            ibResync.setAlpha(0.5F);
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
            activity.playerPosition = 0L;
            tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
            sbProgress.setProgress(getProgressValue(activity.playerPosition));
            sbProgress.setEnabled(false);
            sbProgress.setAlpha(0.5F);
            ibPlay.setImageResource(R.mipmap.play);
            Utils.isPauseIcon = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(false, false);
            }

            // Outside RepeatOne and Related mode, a failure while the app is in the background
            // moves on to the next item, so unattended playback keeps going. In the foreground, or
            // when there is no next item, a dialog is shown. RepeatOne and Related always show the
            // dialog, since replaying would hit the same item again.
            if (Utils.selPlayOrder != Utils.PlayOrder.RepeatOne && Utils.selListMode != Utils.ListMode.Related) {
                if (Utils.curWebMedia != null) {
                    if (Utils.nextWebMedia != null && Utils.isBackground) {
                        playMedia(Utils.nextWebMedia);
                    } else {
                        handleMediaReadError(error);
                    }
                }
            } else {
                handleMediaReadError(error);
            }
        });
    }

    /**
     * Hands the current Utils.videoUrl to the player and an mp3 path to the speaker. It follows
     * the same initialize, fallback and history steps as the end of startMedia, always with an mp3
     * extension and the audio/mp3 type. A null item returns before anything changes.
     */
    public void startMp3(final WebMedia media) {
        if (media == null) {
            return;
        }
        final Uri uri = Uri.parse(Utils.videoUrl);
        if (uri != null) {
            String curMediaTitle = Utils.convertTitle(media.title);
            Utils.imageUrl = media.thumbnail;
            String DEFAULT_LOGO_URL = "https://static.example/logo.png";
            if (Utils.imageUrl == null || Utils.imageUrl.equals("")) {
                Utils.imageUrl = DEFAULT_LOGO_URL;
            }

            // The speaker is given paths on Utils.ip and Utils.Port named after mediaId. Example:
            // mediaId abc becomes /abc.mp3 for audio and /abc.jpeg for album art.
            Utils.curAudioHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + media.mediaId + ".mp3";
            Utils.curImageHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + media.mediaId + ".jpeg";
            // Holds HTML-escaped DIDL-Lite item metadata that carries the audio path, the
            // converted title and the album art path, and is passed with the path to initialize.
            Utils.curAudioMeta = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp3:*&quot;&gt;" + Utils.curAudioHttpPath + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;" + curMediaTitle + "&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + Utils.curImageHttpPath + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";

            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    controller.stop();
                    String res = null;
                    int retry;
                    // With neither a direct audio URL nor a converted file set, each entry of
                    // audioStreamURLs is tried as Utils.audioUrl. The path handed to the
                    // controller stays the same, and each candidate gets up to four initialize
                    // attempts.
                    if (Utils.audioUrl == null && Utils.audioFile == null) {
                        for (String s : media.audioStreamURLs) {
                            Utils.audioUrl = s;
                            res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                            retry = 0;
                            while (res == null && retry < 3) {
                                controller.stop();
                                res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                ++retry;
                            }
                            if (res != null) break;
                        }
                        // If no stream URL is accepted, startMedia runs in audioOnly mode, which
                        // downloads and converts the audio instead of streaming it.
                        if (res == null) {
                            startMedia(media, true);
                            return;
                        }
                    } else {
                        res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        retry = 0;
                        while (res == null && retry < 3) {
                            controller.stop();
                            res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                            ++retry;
                        }
                        if (res == null) {
                            extractVideoAgain(media, getString(R.string.sonoswebs_error_init) + " [Error Code 13]");
                            return;
                        }
                    }

                    // History is kept newest first without duplicates. When it holds 50 entries,
                    // the oldest is dropped before the insert, so it never grows past 50. It is
                    // saved only outside privacy mode, and the history fragment refreshes only if
                    // it is currently attached.
                    activity.runOnUiThread(() -> {
                        //Update playback history and its view
                        if (!Utils.privacyMode) {
                            Utils.playbackHistory.removeIf(curItem -> curItem.equals(media));
                            if (Utils.playbackHistory.size() >= 50) {
                                Utils.playbackHistory.remove(Utils.playbackHistory.size() - 1);
                            }
                            Utils.playbackHistory.add(0, media);
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(getString(R.string.key_playback_history), Program.joinMedias(Utils.playbackHistory));
                            editor.apply();
                            PlaybackHistoryFragment fragment = (PlaybackHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("Playback_History_Fragment");
                            if (fragment != null) {
                                fragment.update();
                            }
                        }

                        // Replacing curWebMedia with a copy of the extracted item keeps its stream
                        // lists on the shared current item, and later equals checks still match
                        // it.
                        Utils.curWebMedia = new WebMedia(media);
                        activity.audioPrepared = true;
                        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                            player.setSource(uri, true);
                        } else if (activity.castUtility != null) {
                            player.setSource(uri, false);
                            activity.castUtility.loadCastMedia(media, 0);
                        }
                        // A switch-stream runnable is scheduled only when a different second video
                        // URL exists.
                        if (Utils.optionalVideoUrl != null && !Utils.optionalVideoUrl.equals(Utils.videoUrl)) {
                            activity.runnableUtility.removeSwitchStream();
                            activity.runnableUtility.postDelayedSwitchStream();
                        }
                        if (Utils.activated && !Utils.reviewed) {
                            ++Utils.canReview;
                        }
                    });
                }
            }
        } else {
            skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 14]");
        }
    }

    /**
     * Resolves playable streams for an item and passes them to startMedia. Nothing happens unless
     * the item is still Utils.curWebMedia, which drops requests the user has already moved away
     * from.
     */
    private void extractVideo(final WebMedia media) {
        activity.runOnUiThread(() -> {
            pbPlayer.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }
        });
        if (media != null && media.equals(Utils.curWebMedia)) {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            // An item that already carries AV or audio streams skips the extractor.
            if (media.webAVs.size() > 0 || media.webAudios.size() > 0) {
                startMedia(media, false);
            } else {
                // The extractor library is loaded the first time it is needed. If it still cannot
                // be loaded, the else branch gives up without retrying.
                if (YouTubeExtractor.urlParser == null) {
                    YouTubeExtractor.initLib(activity);
                }
                if (YouTubeExtractor.urlParser != null) {
                    // The Python parser returns JSON text for the page URL. This call can take
                    // long, so the current item is checked again afterwards before its result is
                    // used.
                    PyObject urlData = YouTubeExtractor.urlParser.call(media.webUrl);
                    if (media.equals(Utils.curWebMedia)) {
                        try {
                            JSONObject jsonObject = new JSONObject(urlData.toString());
                            if (jsonObject.has("parser-error")) { // Something is wrong
                                // A parser-error result is final: extractTimes is set to 2 so that
                                // any later extractVideoAgain reports instead of retrying.
                                extractTimes = 2;
                                if (media.equals(Utils.curWebMedia)) {
                                    skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 15]");
                                }
                            } else {
                                WebMedia newWebMedia = MediaExtractor.extractMedia(media.webUrl, jsonObject);
                                if (newWebMedia != null && (newWebMedia.webAVs.size() > 0 || newWebMedia.webAudios.size() > 0)) {
                                    startMedia(newWebMedia, false);
                                } else {
                                    if (media.equals(Utils.curWebMedia)) {
                                        skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 16]");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Only malformed JSON is retried. With extractTimes starting at 0 this
                            // allows two more runs, three attempts in all.
                            extractVideoAgain(media, e.getLocalizedMessage());
                        }
                    }
                } else { // Something is wrong
                    extractTimes = 2;
                    if (media.equals(Utils.curWebMedia)) {
                        skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 17]");
                    }
                }
            }
        }
    }

    /**
     * Fills Utils.videoUrl and Utils.optionalVideoUrl from the stream lists. On a worker thread it
     * then settles the audio source, which is either streamed, a direct mp3 URL or a downloaded
     * and converted file. Last, it initializes the speaker and gives the player its source.
     * audioOnly forces the download path, even when stream URLs exist.
     */
    void startMedia(final WebMedia media, final boolean audioOnly) {
        Utils.videoUrl = null;
        Utils.optionalVideoUrl = null;
        Utils.audioUrl = null;
        Utils.audioFile = null;
        Utils.imageUrl = null;
        Utils.curAudioHttpPath = null;

        // Video-only streams come first, with a second video or the first AV as the alternative.
        // Without them the first AV is used with the second AV as the alternative, and failing
        // that the first audio with the second audio. Example: one video and two AVs give the
        // video plus AV 0.
        if (media.webVideos.size() > 0) {
            Utils.videoUrl = media.webVideos.get(0).url;
            if (media.webVideos.size() > 1) {
                Utils.optionalVideoUrl = media.webVideos.get(1).url;
            } else if (media.webAVs.size() > 0) {
                Utils.optionalVideoUrl = media.webAVs.get(0).url;
            }
        } else if (media.webAVs.size() > 0) {
            Utils.videoUrl = media.webAVs.get(0).url;
            if (media.webAVs.size() > 1) {
                Utils.optionalVideoUrl = media.webAVs.get(1).url;
            }
        } else if (media.webAudios.size() > 0) {
            Utils.videoUrl = media.webAudios.get(0).url;
            if (media.webAudios.size() > 1) {
                Utils.optionalVideoUrl = media.webAudios.get(1).url;
            }
        }

        if (Utils.videoUrl == null) {
            extractVideoAgain(media, getString(R.string.sonoswebs_error_init) + " [Error Code 18]");
        } else {
            new Thread(() -> {
                String extStr = ".mp4";
                String audioType;
                String url, formatId, protocol;
                // When audio may be streamed and stream URLs exist, no audio URL or file is set
                // here. The candidate loop below then tries each stream URL with an mp4 path and
                // the audio/mp4 type.
                if (!audioOnly && !media.audioStreamURLs.isEmpty()) {
                    audioType = "audio/mp4";
                } else {
                    url = null;
                    formatId = null;
                    protocol = "";
                    if (media.webAudios.size() > 0) {
                        WebAudio audio = media.webAudios.get(0);
                        url = audio.url;
                        formatId = audio.formatId;
                        protocol = audio.protocol;
                        if (!audio.ext.equals("")) {
                            extStr = "." + audio.ext;
                        }
                    } else if (media.webAVs.size() > 0) {
                        // Without a separate audio stream, the last AV entry supplies the audio.
                        WebAV av = media.webAVs.get(media.webAVs.size() - 1);
                        url = av.url;
                        formatId = av.formatId;
                        protocol = av.protocol;
                        if (!av.ext.equals("")) {
                            extStr = "." + av.ext;
                        }
                    }
                    if (url == null) {
                        skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 19]");
                        return;
                    }
                    // An mp3 that is not delivered over an m3u playlist is used directly under the
                    // audio/mpeg type. Every other source is downloaded and converted.
                    if (extStr.equalsIgnoreCase(".mp3") && !protocol.contains("m3u")) {
                        Utils.audioUrl = url;
                        audioType = "audio/mpeg";
                    } else {
                        String filesDir = this.activity.getFilesDir().toString();
                        File tmpDir = new File(filesDir + "/tmp");
                        if (tmpDir.exists()) {
                            Program.updateTmpDir(tmpDir);
                        } else {
                            tmpDir.mkdirs();
                        }
                        // The converted file is named mediaId.mp3 inside filesDir/tmp. If it
                        // already exists, the download and conversion are skipped and that file is
                        // reused.
                        Utils.audioFile = new File(tmpDir, media.mediaId + ".mp3");
                        if (!Utils.audioFile.exists()) {
                            // Extract audio
                            File audioFile2 = new File(tmpDir, media.mediaId + extStr);
                            if (YouTubeExtractor.urlDownloader == null) {
                                YouTubeExtractor.initLib(this.activity);
                            }
                            if (YouTubeExtractor.urlDownloader == null) {
                                skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 22]");
                                return;
                            }
                            // Reads this process's logcat at info level and feeds it to
                            // StreamProcessExtractor, with this object as the progress callback,
                            // while the download runs. The thread waits on the extractor, and an
                            // interruption destroys the logcat process.
                            new Thread(() -> {
                                Program.clearLog();
                                Process ps = null;
                                try {
                                    ps = Runtime.getRuntime().exec("logcat --pid=" + android.os.Process.myPid() + " *:I");
                                } catch (IOException ignored) {
                                    // Ignore
                                }
                                if (ps != null) {
                                    final InputStream inputStream = ps.getInputStream();
                                    final StreamProcessExtractor streamProcessExtractor = new StreamProcessExtractor(inputStream, this);
                                    try {
                                        streamProcessExtractor.join();
                                    } catch (final InterruptedException e) {
                                        ps.destroy();
                                    }
                                }
                            }).start();
                            final String ffmpegPath = Program.getFFmpegPath(this.activity);
                            this.activity.runOnUiThread(() -> {
                                PlayerUtility.this.pbPlayer.setVisibility(View.GONE);
                                PlayerUtility.this.cpvDecode.spin();
                                PlayerUtility.this.cpvDecode.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PlayerUtility.this.activity.isSupportPIP) {
                                    PlayerUtility.this.activity.updatePictureInPictureActions(true, false);
                                }
                            });
                            // updatingProgress stays true only for the download. playMedia also
                            // clears it when it cancels.
                            StreamProcessExtractor.updatingProgress = true;
                            PyObject result = YouTubeExtractor.urlDownloader.call(
                                    media.webUrl, formatId, audioFile2.getAbsolutePath(), ffmpegPath
                            );
                            // The download is blocking and may outlast the item. If the user has
                            // moved on, the result is dropped without touching any UI.
                            if (!media.equals(Utils.curWebMedia)) {
                                return;
                            }
                            StreamProcessExtractor.updatingProgress = false;
                            this.activity.runOnUiThread(() -> {
                                PlayerUtility.this.cpvDecode.setVisibility(View.INVISIBLE);
                                PlayerUtility.this.cpvDecode.setValue(0.0F);
                                PlayerUtility.this.pbPlayer.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PlayerUtility.this.activity.isSupportPIP) {
                                    PlayerUtility.this.activity.updatePictureInPictureActions(true, false);
                                }
                            });
                            // A result of 0 from the downloader means success. Anything else, or
                            // no result, counts as an audio error.
                            if (result == null || !"0".equals(result.toString())) {
                                skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 20]");
                                return;
                            }
                            // The download is re-encoded to mp3 at 96 kbit/s with -vn dropping
                            // video and -map a keeping only audio streams. bRunningFFmpeg marks
                            // the span while it runs, and the intermediate download is deleted
                            // afterwards whatever the outcome.
                            try {
                                //ffmpeg -i <input_file> -vn -f mp3 -b:a 96k -map a output.mp3
                                String[] ffmpegCommand = new String[]{
                                        "-i",
                                        audioFile2.getAbsolutePath(),
                                        "-vn",
                                        "-f",
                                        "mp3",
                                        "-b:a",
                                        "96k",
                                        "-map",
                                        "a",
                                        Utils.audioFile.getAbsolutePath()
                                };
                                Utils.bRunningFFmpeg = true;
                                int rc = FFmpeg.execute(ffmpegCommand);
                                Utils.bRunningFFmpeg = false;
                                audioFile2.delete();
                                if (rc != Config.RETURN_CODE_SUCCESS) {
                                    // 255 means the conversion was cancelled
                                    if (rc != Config.RETURN_CODE_CANCEL) {
                                        skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 21]");
                                    }
                                    return;
                                }
                            } catch (Exception ignored) {
                                // Ignore
                            }
                        }
                        // Both the cached and the freshly converted file are served as mp3, so the
                        // extension below becomes mp3 as well.
                        audioType = "audio/mp3";
                    }
                    extStr = ".mp3";
                }
                if (Utils.videoUrl != null) {
                    final Uri uri = Uri.parse(Utils.videoUrl);
                    if (uri != null) {
                        String curMediaTitle = Utils.convertTitle(media.title);
                        Utils.imageUrl = media.thumbnail;
                        String DEFAULT_LOGO_URL = "https://static.example/logo.png";
                        if (Utils.imageUrl == null || Utils.imageUrl.equals("")) {
                            Utils.imageUrl = DEFAULT_LOGO_URL;
                        }

                        // The extension follows the chosen audio, for example mp4 for streamed
                        // audio and mp3 for a direct or converted file, so the served path matches
                        // the type in the metadata.
                        Utils.curAudioHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + media.mediaId + extStr;
                        Utils.curImageHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + media.mediaId + ".jpeg";
                        Utils.curAudioMeta = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:" + audioType + ":*&quot;&gt;" + Utils.curAudioHttpPath + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;" + curMediaTitle + "&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + Utils.curImageHttpPath + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";

                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                controller.stop();
                                String res = null;
                                int retry;
                                if (Utils.audioUrl == null && Utils.audioFile == null) {
                                    for (String s : media.audioStreamURLs) {
                                        Utils.audioUrl = s;
                                        res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                        retry = 0;
                                        while (res == null && retry < 3) {
                                            controller.stop();
                                            res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                            ++retry;
                                        }
                                        if (res != null) break;
                                    }
                                    // If every stream URL is rejected, this method runs again with
                                    // audioOnly true, which takes the download and convert route.
                                    // In that run audioFile or audioUrl is set, so it cannot land
                                    // in this branch again.
                                    if (res == null) {
                                        startMedia(media, true);
                                        return;
                                    }
                                } else {
                                    res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                    retry = 0;
                                    while (res == null && retry < 3) {
                                        controller.stop();
                                        res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                        ++retry;
                                    }
                                    // With a fixed source, four failed initialize attempts send
                                    // the item back through extraction, within the extractTimes
                                    // budget.
                                    if (res == null) {
                                        extractVideoAgain(media, getString(R.string.sonoswebs_error_init) + " [Error Code 23]");
                                        return;
                                    }
                                }

                                // Runs the same history update and source hand-off as startMp3.
                                // Playback proper begins when the player calls onPrepared.
                                activity.runOnUiThread(() -> {
                                    //Update playback history and its view
                                    if (!Utils.privacyMode) {
                                        Utils.playbackHistory.removeIf(curItem -> curItem.equals(media));
                                        if (Utils.playbackHistory.size() >= 50) {
                                            Utils.playbackHistory.remove(Utils.playbackHistory.size() - 1);
                                        }
                                        Utils.playbackHistory.add(0, media);
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putString(getString(R.string.key_playback_history), Program.joinMedias(Utils.playbackHistory));
                                        editor.apply();
                                        PlaybackHistoryFragment fragment = (PlaybackHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("Playback_History_Fragment");
                                        if (fragment != null) {
                                            fragment.update();
                                        }
                                    }

                                    Utils.curWebMedia = new WebMedia(media);
                                    activity.audioPrepared = true;
                                    if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                        player.setSource(uri, true);
                                    } else if (activity.castUtility != null) {
                                        player.setSource(uri, false);
                                        activity.castUtility.loadCastMedia(media, 0);
                                    }
                                    if (Utils.optionalVideoUrl != null && !Utils.optionalVideoUrl.equals(Utils.videoUrl)) {
                                        activity.runnableUtility.removeSwitchStream();
                                        activity.runnableUtility.postDelayedSwitchStream();
                                    }
                                    if (Utils.activated && !Utils.reviewed) {
                                        ++Utils.canReview;
                                    }
                                });
                            }
                        }
                    } else {
                        skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 24]");
                    }
                }
            }).start();
        }
    }

    /**
     * Re-extracts on a worker thread while fewer than two retries have been used. After that, the
     * error is reported, but only if the item is still the current one.
     */
    private void extractVideoAgain(final WebMedia media, final String error) {
        activity.runOnUiThread(() -> {
            if (extractTimes < 2) {
                new Thread(() -> {
                    ++extractTimes;
                    extractVideo(media);
                }).start();
            } else if (media != null && media.equals(Utils.curWebMedia)) {
                skipError(error);
            }
        });
    }

    /**
     * Shows a blocking error dialog for a failure that cannot be skipped. A null error shows
     * nothing.
     */
    private void handleMediaReadError(String error) {
        activity.runOnUiThread(() -> {
            if (error != null) {
                String message = error;
                // Text that names Python files, contains dl or contains ERROR is replaced with a
                // generic source message, so raw extractor output is not shown.
                if (message.contains(".py") || message.contains("dl") || message.contains("ERROR")) {
                    message = "Source Error (e.g., Support Issue)";
                }

                if (Utils.canReviewMax < 52) {
                    Utils.canReviewMax = Utils.canReview + 22;
                }
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                String finalMessage = message;
                // The dialog cannot be cancelled or closed by touching outside it. Both buttons
                // stop the player, and the positive one also sends the message with the current
                // page URL.
                new MaterialDialog.Builder(activity).titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                        .title(R.string.app_name).content(message)
                        .positiveText(R.string.sonoswebs_send_us)
                        .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).onPositive((dialog, which1) -> {
                            StringBuilder errorMsg = new StringBuilder(finalMessage);
                            if (Utils.curWebMedia != null) {
                                errorMsg.append("\n\nURL: ").append(Utils.curWebMedia.webUrl);
                            }
                            activity.sendErrorToUs(errorMsg.toString());
                            activity.helperUtility.stopPlayer();
                            dialog.dismiss();
                        }).onNegative((dialog, which1) -> {
                            activity.helperUtility.stopPlayer();
                            dialog.dismiss();
                        }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                Program.updateConfig(activity);
            }
        });
    }

    /**
     * Restarts the current item from zero using the URLs and metadata it already has, without
     * extracting again. The controls are locked and both outputs are paused, then the speaker is
     * reinitialized on a worker thread.
     */
    private void replayMedia() {
        activity.runOnUiThread(() -> {
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();
            ibPlay.setVisibility(View.INVISIBLE);
            activity.helperUtility.updatePlayerNotificationPlayPause(false);
            pbPlayer.setVisibility(View.VISIBLE);
            ibResync.setEnabled(false);
            ibResync.setAlpha(0.5F);
            sbProgress.setEnabled(false);
            sbProgress.setAlpha(0.5F);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(true, false);
            }
            pauseMedia(true, false);
            activity.playerPosition = 0L;
            sbProgress.setProgress((int) activity.playerPosition);
            tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));

            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                        // Reuses curAudioHttpPath and curAudioMeta from the last startMedia or
                        // startMp3, with four attempts.
                        String res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        int retry = 0;
                        while (res == null && retry < 3) {
                            controller.stop();
                            res = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                            ++retry;
                        }
                        if (res == null) {
                            activity.runOnUiThread(() -> {
                                Utils.reviewed = true;
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                editor.apply();
                                if (Utils.curWebMedia != null) {
                                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                    new MaterialDialog.Builder(activity).titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                            .title(R.string.app_name)
                                            .content(getString(R.string.sonoswebs_error_init) + " [Error Code 25]")
                                            .positiveText(R.string.sonoswebs_send_us)
                                            .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false).onPositive((dialog, which1) -> {
                                        StringBuilder errorMsg = new StringBuilder(getString(R.string.sonoswebs_error_init) + " [Error Code 26]");
                                        if (Utils.curWebMedia != null) {
                                            errorMsg.append("\n\nURL: ").append(Utils.curWebMedia.webUrl);
                                        }
                                        activity.sendErrorToUs(errorMsg.toString());
                                        activity.helperUtility.stopPlayer();
                                        dialog.dismiss();
                                    }).onNegative((dialog, which1) -> {
                                        activity.helperUtility.stopPlayer();
                                        dialog.dismiss();
                                    }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                                    Program.updateConfig(activity);
                                }
                            });
                        } else {
                            // After the speaker accepts the audio, the player gets the same video
                            // URI again. In cast mode the current item is reloaded at 0, and the
                            // switch-stream runnable is scheduled again when an alternative URL
                            // exists.
                            activity.runOnUiThread(() -> {
                                activity.audioPrepared = true;
                                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                    if (Utils.videoUrl != null) {
                                        final Uri uri = Uri.parse(Utils.videoUrl);
                                        if (uri != null) {
                                            player.setSource(uri, true);
                                        } else {
                                            skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 27]");
                                        }
                                    }
                                } else if (activity.castUtility != null && Utils.videoUrl != null) {
                                    final Uri uri = Uri.parse(Utils.videoUrl);
                                    if (uri != null) {
                                        player.setSource(uri, false);
                                    } else {
                                        skipError(getString(R.string.sonoswebs_error_media) + " [Error Code 28]");
                                    }
                                    activity.castUtility.loadCastMedia(Utils.curWebMedia, 0);
                                }
                                if (Utils.optionalVideoUrl != null && !Utils.optionalVideoUrl.equals(Utils.videoUrl)) {
                                    activity.runnableUtility.removeSwitchStream();
                                    activity.runnableUtility.postDelayedSwitchStream();
                                }
                            });
                        }
                    }
                }
            }).start();
            hideAfterTimeout();
        });
    }

    /**
     * The list is cleared on the UI thread, and its view is then told to empty as well. An
     * ArrayIndexOutOfBoundsException from clear is ignored.
     */
    private void clearDetailList() {
        activity.runOnUiThread(() -> {
            try {
                Utils.detailList.clear();
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // Ignore
            }
            activity.helperUtility.clearUpdateDetailList();
        });
    }

    private String getString(int resId) {
        return this.activity.getString(resId);
    }

    /**
     * Restarts the video overlay's hide timer through videoUtility.
     */
    private void hideAfterTimeout() {
        activity.videoUtility.hideAfterTimeout();
    }
}
