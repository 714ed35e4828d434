/*
 * Drives five self-rescheduling timer loops that keep local or Cast video in step with a Sonos
 * speaker. The loops switch to a fallback video stream when buffering has not started, wait for
 * the speaker to report PLAYING before starting video, watch the speaker's status during playback,
 * mirror the Cast position into the progress UI, and poll the speaker group topology. Each loop
 * has its own Handler, a Runnable and a static volatile stopping flag: a post method clears the
 * flag and schedules the Runnable, and the matching remove method sets the flag and drops queued
 * callbacks. Speaker calls run on new threads, and UI changes are posted back through
 * runOnUiThread. Shared state lives mostly in Utils statics such as curUUID, allControllers,
 * videoUrl and playbackMode.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnableUtility {
    /**
     * Delays and poll intervals in milliseconds: the switch-stream and first status checks fire
     * once after 10 s, catch-play polls every 200 ms, status and topology polls every 5 s, and the
     * Cast position refresh runs every second.
     */
    private static final int SWITCH_STREAM_DELAY = 10 * 1000;
    private static final int CATCH_SONOS_PLAY_INTERVAL = 200;
    private static final int CHECK_SONOS_STATUS_DELAY = 10 * 1000;
    private static final int CHECK_SONOS_STATUS_INTERVAL = 5 * 1000;
    private static final int UPDATE_CAST_INTERVAL = 1000;
    private static final int CHECK_SONOS_INTERVAL = 5 * 1000;

    /**
     * The flags are static, so every instance shares them. Each Runnable checks its flag only on
     * entry, so a run that has already passed the check still finishes and may repost itself. The
     * next run then returns at once, which is what ends the chain.
     */
    private static volatile boolean stoppingSwitchStream = true;
    private static volatile boolean stoppingCatchSonosPlay = true;
    private static volatile boolean stoppingCheckSonosStatus = true;
    private static volatile boolean stoppingUpdateFromCast = true;
    private static volatile boolean stoppingCheckSonosTopology = true;
    /**
     * Set once the catch loop has started video for the current attempt, so later polls and
     * results from in-flight threads do nothing. postCatchSonosPlay resets it.
     */
    private static volatile boolean bCatchedSonosPlay = false;

    /**
     * nSonosStops counts consecutive STOPPED answers in the catch loop. It is static and is reset
     * to 0 by any other status or when the limit trips.
     */
    private static final int MAX_SONOS_STOPS = 10;
    private static int nSonosStops = 0;

    private final MainActivity activity;
    private final VideoPlayer player;
    private final Handler hSwitchStream;
    private final Handler hCatchSonosPlay;
    private final Handler hCheckSonosStatus;
    private final Handler hUpdateFromCast;
    private final Handler hCheckSonosTopology;

    /**
     * The no-argument Handler constructor binds each handler to the Looper of the calling thread,
     * so this must be built on a looper thread. activity.player is read once here, so it must
     * already be set and later replacements are not seen.
     */
    public RunnableUtility(MainActivity activity) {
        this.activity = activity;
        player = activity.player;
        hSwitchStream = new Handler();
        hCatchSonosPlay = new Handler();
        hCheckSonosStatus = new Handler();
        hUpdateFromCast = new Handler();
        hCheckSonosTopology = new Handler();
    }

    /**
     * One-shot check: after 10 s, the stream may be switched if the video still has not buffered.
     * Existing posts are not removed first.
     */
    void postDelayedSwitchStream() {
        stoppingSwitchStream = false;
        hSwitchStream.postDelayed(mSwitchStream, SWITCH_STREAM_DELAY);
    }

    private final Runnable mSwitchStream = new Runnable() {
        @Override
        public void run() {
            // Checked before hopping to the UI thread, so a stopped loop does no work at all.
            if (stoppingSwitchStream) {
                return;
            }
            activity.runOnUiThread(() -> {
                // The switch happens only if media is loaded, no buffering time has been recorded
                // (lastBufferTime is still 0) and a different fallback URL exists. Otherwise the
                // loop just ends.
                if (Utils.curWebMedia != null && activity.lastBufferTime == 0
                        && Utils.optionalVideoUrl != null && !Utils.optionalVideoUrl.equals(Utils.videoUrl)) {
                    // All loops are cancelled before the players are stopped, so no poll reacts to
                    // the stop that follows.
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    hSwitchStream.removeCallbacks(mSwitchStream);
                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);

                    activity.audioPrepared = false;
                    player.stop();
                    if (activity.castUtility != null) {
                        activity.castUtility.stop();
                    }

                    // Quality steps down one level per switch: High becomes Mid and Mid becomes
                    // Low. Low stays Low.
                    if (Utils.networkSpeed == Utils.NetworkSpeed.High) {
                        Utils.networkSpeed = Utils.NetworkSpeed.Mid;
                    } else if (Utils.networkSpeed == Utils.NetworkSpeed.Mid) {
                        Utils.networkSpeed = Utils.NetworkSpeed.Low;
                    }

                    // Speaker calls run on a new thread, and every UI effect of their result is
                    // posted back with runOnUiThread.
                    new Thread(() -> {
                        if (Utils.curUUID != null) {
                            SonosController sonos = Utils.allControllers.get(Utils.curUUID);
                            if (sonos != null) {
                                sonos.stop();
                                String res = sonos.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                int n = 0;
                                // One initial attempt plus up to 3 retries, each preceded by
                                // stop(). A null result after all 4 means the audio could not be
                                // set up.
                                while (res == null && n < 3) {
                                    n++;
                                    sonos.stop();
                                    res = sonos.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                }
                                // Every attempt returned null. The review flag is then stored
                                // under key_review with appVer appended, and a dialog that cannot
                                // be cancelled is shown. Both of its buttons stop the player
                                // before dismissing.
                                if (res == null) {
                                    activity.runOnUiThread(() -> {
                                        Utils.reviewed = true;
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                        editor.apply();
                                        int colorTitle = (Utils.darkMode ? Color.WHITE : Color.BLACK);
                                        int colorBack = (Utils.darkMode ? Color.BLACK : Color.WHITE);
                                        int tint = Utils.darkMode ? 155 : 100;
                                        int colorContent = Color.rgb(tint, tint, tint);
                                        new MaterialDialog.Builder(activity)
                                                .titleColor(colorTitle)
                                                .backgroundColor(colorBack)
                                                .contentColor(colorContent)
                                                .title(R.string.app_name)
                                                .content(activity.getString(R.string.sonoswebs_error_audio) + " [Error Code 1]")
                                                .positiveText(R.string.sonoswebs_send_us)
                                                .negativeText(R.string.sonoswebs_close)
                                                .autoDismiss(false)
                                                .cancelable(false)
                                                .onPositive((dialog, which) -> {
                                                    // The report starts with the same error text, tagged
                                                    // code 2, and appends the page URL only when media
                                                    // is still loaded.
                                                    final StringBuilder sb = new StringBuilder(activity.getString(R.string.sonoswebs_error_audio) + " [Error Code 2]");
                                                    if (Utils.curWebMedia != null) {
                                                        sb.append("\n\nURL: ");
                                                        sb.append(Utils.curWebMedia.webUrl);
                                                    }
                                                    activity.sendErrorToUs(sb.toString());
                                                    activity.helperUtility.stopPlayer();
                                                    dialog.dismiss();
                                                })
                                                .onNegative((dialog, which) -> {
                                                    activity.helperUtility.stopPlayer();
                                                    dialog.dismiss();
                                                })
                                                .positiveColorRes(R.color.blue)
                                                .negativeColorRes(R.color.red)
                                                .show();
                                    });
                                } else {
                                    activity.runOnUiThread(() -> {
                                        // Promoting the fallback URL makes optionalVideoUrl equal
                                        // videoUrl, so a later switch check fails its condition
                                        // and does not switch again.
                                        Utils.videoUrl = Utils.optionalVideoUrl;

                                        activity.audioPrepared = true;
                                        // In Local mode the new source goes to the local player
                                        // with true. In Cast mode it is set with false, and the
                                        // Cast media is reloaded from position 0.
                                        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                            if (Utils.videoUrl != null) {
                                                Uri videoUri = Uri.parse(Utils.videoUrl);
                                                if (videoUri != null) {
                                                    player.setSource(videoUri, true);
                                                }
                                            }
                                        } else if (activity.castUtility != null) {
                                            if (Utils.videoUrl != null) {
                                                Uri videoUri = Uri.parse(Utils.videoUrl);
                                                if (videoUri != null) {
                                                    player.setSource(videoUri, false);
                                                }
                                                activity.castUtility.loadCastMedia(Utils.curWebMedia, 0);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                } else {
                    // The condition failed, so the switch is dropped and nothing is rescheduled.
                    hSwitchStream.removeCallbacks(mSwitchStream);
                }
            });
        }
    };

    /**
     * Resets bCatchedSonosPlay and starts polling at once. The loop repolls every 200 ms until
     * video is started or the stop limit trips.
     */
    void postCatchSonosPlay() {
        stoppingCatchSonosPlay = false;
        bCatchedSonosPlay = false;
        hCatchSonosPlay.post(mCatchSonosPlay);
    }

    private final Runnable mCatchSonosPlay = new Runnable() {
        @Override
        public void run() {
            if (stoppingCatchSonosPlay) {
                return;
            }
            activity.runOnUiThread(() -> {
                // The speaker is queried only if video has not been started yet, a room is
                // selected, and the player for the current mode is idle. Otherwise the loop just
                // polls again.
                if (!bCatchedSonosPlay && Utils.curUUID != null
                        && ((Utils.playbackMode == Utils.PlaybackMode.Local
                            && !activity.playerUtility.isPlaying())
                        || (Utils.playbackMode == Utils.PlaybackMode.Cast
                            && activity.castUtility != null
                            && !activity.castUtility.isPlaying()))) {
                    new Thread(() -> {
                        SonosController sonos = Utils.allControllers.get(Utils.curUUID);
                        if (sonos != null) {
                            String status = sonos.getPlaybackStatus();
                            // Consecutive STOPPED answers are counted. On the 11th one in a row
                            // (count above 10), with media loaded, the loop stops itself and
                            // restarts the media. The return skips the repoll.
                            if (status.equals("STOPPED")) {
                                nSonosStops++;
                                if (nSonosStops > MAX_SONOS_STOPS && Utils.curWebMedia != null) {
                                    nSonosStops = 0;
                                    removeCatchSonosPlay();
                                    activity.playerUtility.startMedia(Utils.curWebMedia, true);
                                    return;
                                }
                            } else {
                                nSonosStops = 0;
                            }
                            // Back on the UI thread, both the caught flag and the player state are
                            // checked again, because they may have changed while the speaker call
                            // was in flight.
                            activity.runOnUiThread(() -> {
                                if (!bCatchedSonosPlay && status.equals("PLAYING")) {
                                    if (Utils.playbackMode == Utils.PlaybackMode.Local
                                            && !activity.playerUtility.isPlaying()) {
                                        // The flag is set before the removals, so any post already
                                        // queued or made by another thread does nothing. The
                                        // switch-stream fallback is also cancelled, because the
                                        // speaker is now playing.
                                        bCatchedSonosPlay = true;
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                        // The video starts videoDelay seconds after the speaker
                                        // plays. For example, videoDelay 0.5 gives 500 ms.
                                        new Handler().postDelayed(() -> player.start(false),
                                                (long) (Utils.videoDelay * 1000));
                                    } else if (Utils.playbackMode == Utils.PlaybackMode.Cast
                                            && activity.castUtility != null
                                            && !activity.castUtility.isPlaying()) {
                                        bCatchedSonosPlay = true;
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hSwitchStream.removeCallbacks(mSwitchStream);

                                        // The delay also adds how far the Cast position is ahead
                                        // of activity.playerPosition. For example, Cast at 30000
                                        // ms, playerPosition 29500 ms and videoDelay 1.5 give 500
                                        // + 1500 = 2000 ms. Handler treats a negative delay as
                                        // zero.
                                        long position = activity.castUtility.getPlayerPosition();
                                        new Handler().postDelayed(() -> activity.castUtility.play(),
                                                position - activity.playerPosition + (long) (Utils.videoDelay * 1000));
                                    } else {
                                        // The speaker is playing, but the player in the current
                                        // mode is already running or Cast is gone, so the loop
                                        // keeps polling without setting the flag.
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                    }
                                } else {
                                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                }
                            });
                        } else {
                            // No controller is known for curUUID. The repoll is posted from the
                            // worker thread, which Handler allows.
                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                            hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                        }
                    }).start();
                } else {
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                }
            });
        }
    };

    /**
     * First status check after 10 s. Each check reschedules the next one 5 s after it completes.
     */
    void postDelayedCheckSonosStatus() {
        stoppingCheckSonosStatus = false;
        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_DELAY);
    }

    private final Runnable mCheckSonosStatus = new Runnable() {
        @Override
        public void run() {
            if (stoppingCheckSonosStatus) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Any missing piece (no room, no controller, not playing, or outside the window)
                // only reschedules the check, so the loop keeps running while it is started.
                if (Utils.curUUID != null) {
                    SonosController sonos = Utils.allControllers.get(Utils.curUUID);
                    if (sonos != null) {
                        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                            // The speaker is queried only while the video plays and is more than
                            // 10 s from both ends. For example, with a duration of 180000 ms and
                            // position 175000 ms, only 5000 ms remain, so the check is skipped.
                            if (player.isPlaying() && activity.playerPosition > 10 * 1000
                                    && activity.playerDuration - activity.playerPosition > 10 * 1000) {
                                new Thread(() -> {
                                    String status = sonos.getPlaybackStatus();
                                    activity.runOnUiThread(() -> {
                                        if (player.isPlaying()) {
                                            // Statuses other than these three, including PLAYING,
                                            // change nothing. In every case the next check is
                                            // still scheduled afterward.
                                            switch (status) {
                                                case "BUFFERING":
                                                    // On BUFFERING, canReviewMax is raised to canReview
                                                    // + 22 when it is below 52. The local player is
                                                    // paused and playerUtility.play() is called to
                                                    // restart both sides together.
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = Utils.canReview + 22;
                                                    }
                                                    player.pause();
                                                    activity.playerUtility.play();
                                                    break;
                                                case "STOPPED":
                                                    // Sonos stopped before the end of the media: restart playback
                                                    if (activity.playerPosition < activity.playerDuration) {
                                                        if (Utils.canReviewMax < 52) {
                                                            Utils.canReviewMax = Utils.canReview + 22;
                                                        }
                                                        player.pause();
                                                        activity.playerUtility.play();
                                                    }
                                                    break;
                                                case "PAUSED":
                                                    // A pause made on the speaker is mirrored locally.
                                                    // The speaker pause is sent again on a background
                                                    // thread, and a dialog tells the user where the
                                                    // pause came from.
                                                    player.pause();
                                                    new Thread(() -> sonos.pause()).start();
                                                    int colorTitle = (Utils.darkMode ? Color.WHITE : Color.BLACK);
                                                    int colorBack = (Utils.darkMode ? Color.BLACK : Color.WHITE);
                                                    int tint = Utils.darkMode ? 155 : 100;
                                                    int colorContent = Color.rgb(tint, tint, tint);
                                                    new MaterialDialog.Builder(activity)
                                                            .titleColor(colorTitle)
                                                            .backgroundColor(colorBack)
                                                            .contentColor(colorContent)
                                                            .title(R.string.app_name)
                                                            .content(R.string.sonoswebs_paused_from_sonos)
                                                            .negativeText(R.string.sonoswebs_close)
                                                            .autoDismiss(false)
                                                            .cancelable(false)
                                                            .onNegative((dialog, which) -> dialog.dismiss())
                                                            .negativeColorRes(R.color.red)
                                                            .show();
                                                    break;
                                            }
                                        }
                                        // Rescheduling happens only after the speaker answer is
                                        // handled, so at most one status query is in flight. The 5
                                        // s interval counts from when the last one finished.
                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                    });
                                }).start();
                            } else {
                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                            }
                        } else {
                            if (activity.castUtility != null && activity.castUtility.isPlaying()
                                    && activity.playerPosition > 10 * 1000
                                    && activity.playerDuration - activity.playerPosition > 10 * 1000) {
                                new Thread(() -> {
                                    String status = sonos.getPlaybackStatus();
                                    activity.runOnUiThread(() -> {
                                        // Cast state is checked again on the UI thread, because it
                                        // may have changed during the speaker call.
                                        if (activity.castUtility.isPlaying()) {
                                            switch (status) {
                                                case "BUFFERING":
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = Utils.canReview + 22;
                                                    }
                                                    activity.playerUtility.pauseMedia(false, false);
                                                    // play() follows the speaker's pause, so the
                                                    // pause cannot land after the restart.
                                                    new Thread(() -> {
                                                        sonos.pause();
                                                        activity.playerUtility.play();
                                                    }).start();
                                                    break;
                                                case "STOPPED":
                                                    // Sonos stopped before the end of the media: restart playback
                                                    if (activity.playerPosition < activity.playerDuration) {
                                                        if (Utils.canReviewMax < 52) {
                                                            Utils.canReviewMax = Utils.canReview + 22;
                                                        }
                                                        activity.playerUtility.pauseMedia(false, false);
                                                        activity.playerUtility.play();
                                                    }
                                                    break;
                                                case "PAUSED":
                                                    // In Cast mode the same PAUSED handling applies, but
                                                    // the media is paused through
                                                    // playerUtility.pauseMedia instead of the local
                                                    // player.
                                                    activity.playerUtility.pauseMedia(false, false);
                                                    new Thread(() -> sonos.pause()).start();
                                                    int colorTitle = (Utils.darkMode ? Color.WHITE : Color.BLACK);
                                                    int colorBack = (Utils.darkMode ? Color.BLACK : Color.WHITE);
                                                    int tint = Utils.darkMode ? 155 : 100;
                                                    int colorContent = Color.rgb(tint, tint, tint);
                                                    new MaterialDialog.Builder(activity)
                                                            .titleColor(colorTitle)
                                                            .backgroundColor(colorBack)
                                                            .contentColor(colorContent)
                                                            .title(R.string.app_name)
                                                            .content(R.string.sonoswebs_paused_from_sonos)
                                                            .negativeText(R.string.sonoswebs_close)
                                                            .autoDismiss(false)
                                                            .cancelable(false)
                                                            .onNegative((dialog, which) -> dialog.dismiss())
                                                            .negativeColorRes(R.color.red)
                                                            .show();
                                                    break;
                                            }
                                        }
                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                    });
                                }).start();
                            } else {
                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                            }
                        }
                    } else {
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                    }
                } else {
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                }
            });
        }
    };

    /**
     * Starts a 1 s refresh of the position text and seek bar from the Cast session.
     */
    void postUpdateFromCast() {
        stoppingUpdateFromCast = false;
        hUpdateFromCast.post(mUpdateFromCast);
    }

    private final Runnable mUpdateFromCast = new Runnable() {
        @Override
        public void run() {
            if (stoppingUpdateFromCast) {
                return;
            }
            // With no Cast utility, nothing is reposted, so the refresh chain ends here until
            // postUpdateFromCast is called again. The repost below does not remove queued
            // callbacks first.
            if (activity.castUtility != null) {
                activity.runOnUiThread(() -> {
                    activity.playerPosition = activity.castUtility.getPlayerPosition();
                    activity.tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
                    activity.sbProgress.setProgress(activity.playerUtility.getProgressValue(activity.playerPosition));
                    hUpdateFromCast.postDelayed(mUpdateFromCast, UPDATE_CAST_INTERVAL);
                });
            }
        }
    };

    /**
     * First topology poll after 5 s. Later polls run every 5 s from the worker thread.
     */
    public void postDelayedCheckSonosTopology() {
        stoppingCheckSonosTopology = false;
        hCheckSonosTopology.postDelayed(mCheckSonosTopology, CHECK_SONOS_INTERVAL);
    }

    private final Runnable mCheckSonosTopology = new Runnable() {
        @Override
        public void run() {
            if (stoppingCheckSonosTopology) {
                return;
            }
            // The whole poll runs on a new thread, and every path ends by scheduling the next
            // poll.
            new Thread(() -> {
                // A poll is skipped while Utils.sonosing is set. This method sets it during its
                // own update, which also keeps a second poll from overlapping that update.
                if (!Utils.savedIPs.isEmpty() && !Utils.sonosing) {
                    String ip = Utils.savedIPs.get(0);
                    // A fresh controller for the first saved IP and port is created on every poll.
                    SonosController sonos = new SonosController(ip, Utils.savedPort);
                    List<Object> topology = sonos.checkGroupTopology();
                    // The result is used only if it has exactly three parts: the controllers keyed
                    // by UUID, the list of ungrouped UUIDs, and the groups keyed by UUID with
                    // member lists. Any other shape skips the update.
                    if (topology != null && topology.size() == 3) {
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<String, SonosController> controllers = (LinkedHashMap<String, SonosController>) topology.get(0);
                        // An empty controller map is treated as a failed read and is not applied.
                        // The poll is rescheduled here because the return skips the shared
                        // reschedule at the end.
                        if (controllers.isEmpty()) {
                            hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
                            hCheckSonosTopology.postDelayed(mCheckSonosTopology, CHECK_SONOS_INTERVAL);
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        List<String> allSingles = (ArrayList<String>) topology.get(1);
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<String, List<String>> allGroups = (LinkedHashMap<String, List<String>>) topology.get(2);
                        // Compare the new topology against the known one
                        boolean same = Utils.allSingles.size() == allSingles.size();
                        if (same) {
                            // The singles match only if the counts are equal and every new UUID is
                            // already known.
                            for (String entry : allSingles) {
                                if (!Utils.allSingles.contains(entry)) {
                                    same = false;
                                    break;
                                }
                            }
                        }
                        if (same) {
                            // Groups are compared by key and member count only. For example, a
                            // known group A:[A,B] and a new A:[A,C] count as unchanged, so no
                            // update follows.
                            for (String entry : allGroups.keySet()) {
                                if (!Utils.allGroups.containsKey(entry)) {
                                    same = false;
                                    break;
                                }
                                List<String> groupA = Utils.allGroups.get(entry);
                                List<String> groupB = allGroups.get(entry);
                                if (groupA != null && groupB != null && groupA.size() == groupB.size()) {
                                    continue;
                                }
                                same = false;
                                break;
                            }
                        }
                        // The update is applied only when something changed, no other update is
                        // running and a room is selected. Otherwise the new topology is discarded
                        // and compared again on the next poll.
                        if (!same && !Utils.sonosing && Utils.curUUID != null) {
                            // Cleared only at the end of the UI callback below, so polls skip
                            // until the UI has caught up.
                            Utils.sonosing = true;
                            SonosController cur = controllers.get(Utils.curUUID);
                            if (cur != null) {
                                cur.active = true;
                            }
                            // If the current UUID is a group key, all of its members are marked
                            // active. If it is in neither the singles nor the keys, the group
                            // whose member list contains it is searched for.
                            if (!allSingles.contains(Utils.curUUID)) {
                                List<String> groups = allGroups.get(Utils.curUUID);
                                if (groups == null) {
                                    // The current room joined another group: follow its coordinator
                                    for (Map.Entry<String, List<String>> entry : allGroups.entrySet()) {
                                        if (entry.getValue().contains(Utils.curUUID)) {
                                            // Media is paused on the UI thread. The current room
                                            // moves to that group's key and is persisted, so later
                                            // sessions use the new group.
                                            activity.runOnUiThread(() -> activity.playerUtility.pauseMedia(false, false));
                                            Utils.curUUID = entry.getKey();
                                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                            editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                                            editor.apply();
                                            cur = controllers.get(Utils.curUUID);
                                            if (cur != null) {
                                                cur.active = true;
                                            }
                                            // Every member of the joined group is marked active
                                            // and paused. These speaker calls run on this worker
                                            // thread.
                                            for (String name : entry.getValue()) {
                                                cur = controllers.get(name);
                                                if (cur != null) {
                                                    cur.active = true;
                                                    cur.pause();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    for (String name : groups) {
                                        cur = controllers.get(name);
                                        if (cur != null) {
                                            cur.active = true;
                                        }
                                    }
                                }
                            }
                            // The shared collections are replaced before the UI callback, so
                            // updateControllers and the room UI read the new topology.
                            Utils.allControllers = controllers;
                            Utils.allSingles = allSingles;
                            Utils.allGroups = allGroups;

                            activity.runOnUiThread(() -> {
                                Utils.updateControllers(activity);
                                activity.updateSonosRoomUI();
                                activity.updateGroupTitle();
                                activity.showToast(R.string.sonoswebs_group_change);
                                Utils.sonosing = false;
                            });
                        }
                    }
                }
                // The reschedule is posted from the worker thread. Removing first avoids two
                // pending polls.
                hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
                hCheckSonosTopology.postDelayed(mCheckSonosTopology, CHECK_SONOS_INTERVAL);
            }).start();
        }
    };

    /**
     * Sets the flag and then drops queued runs. Removing callbacks alone is not enough, because a
     * worker thread or UI callback that is still running can repost after the removal. The flag
     * makes that repost return on entry.
     */
    void removeSwitchStream() {
        stoppingSwitchStream = true;
        hSwitchStream.removeCallbacks(mSwitchStream);
    }

    /**
     * Also called from the catch loop's own worker thread when the STOPPED limit trips. Handler
     * callbacks can be removed from any thread.
     */
    void removeCatchSonosPlay() {
        stoppingCatchSonosPlay = true;
        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
    }

    /**
     * Ends the status loop. A speaker query still in flight will repost, but that run returns on
     * entry.
     */
    void removeCheckSonosStatus() {
        stoppingCheckSonosStatus = true;
        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
    }

    /**
     * Ends the Cast position refresh. A UI callback already queued through runOnUiThread may still
     * post one more run, which returns on entry.
     */
    void removeUpdateFromCast() {
        stoppingUpdateFromCast = true;
        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
    }

    /**
     * Ends topology polling. A poll already running on its worker thread may still apply a change
     * and repost, and the reposted run returns on entry.
     */
    public void removeCheckSonosTopology() {
        stoppingCheckSonosTopology = true;
        hCheckSonosTopology.removeCallbacks(mCheckSonosTopology);
    }
}
