/*
 * Turns the main screen's detail RecyclerView into a draggable, paged list and loads playlist
 * media into Utils.detailList as the user nears its end. Paging goes through fetchPlaylistMedias,
 * which the scroll listener, loadAgain and the load-more footer all call. It reads
 * Utils.detailMediasLoadPoint: a positive value means more pages, -1 means none are left, and 0
 * shows the spinner. The volatile fetchingList flag stops a second fetch from starting while one
 * is running. The class also receives local notification broadcasts and maps them to playerUtility
 * calls, starts and stops the player service, and tears playback down in stopPlayer. For a shared
 * URL it extracts media on a worker thread, then shows a dialog or starts playback on the UI
 * thread.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.chaquo.python.PyObject;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Extractor.MediaExtractor;
import frontier.sonoswebs.Extractor.YouTubeExtractor;
import frontier.sonoswebs.ItemTouchHelper.DetailItemTouchHelperCallback;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonoswebs.Media.DetailAdapter;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.PlayerLayout;
import frontier.sonoswebs.Player.PlayerService;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.ProgressExtractor.StreamProcessExtractor;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this object as a local receiver, so the owner has to call
 * unregisterBroadcastReceiver when it is finished with it.
 */
public class HelperUtility extends BroadcastReceiver implements OnStartDragListener {
    private final MainActivity activity;
    private final ProgressBar pbDetail;
    private final RecyclerView rvDetail;
    private final PlayerLayout lPlayer;
    private final LinearLayoutManager itemListLayoutManager;
    private final DetailAdapter detailAdapter;
    /**
     * Set on the UI thread and cleared on the fetch thread; volatile makes the cleared value
     * visible to later UI-thread checks.
     */
    private volatile boolean fetchingList;
    /**
     * Latches after the "no more medias" toast so the toast shows once for an exhausted playlist;
     * a fetch that starts with a load point other than -1 resets it.
     */
    private volatile boolean fetchedAllListMedias;
    private final ItemTouchHelper itemTouchHelper;
    private final LoadMoreWrapper mWrapper;
    /**
     * Stays null until startPlayerService runs, so stopPlayerService does nothing before then.
     */
    private Intent playerServiceIntent = null;
    /**
     * Holds the first visible adapter position from the last scroll; -1 means nothing has been
     * recorded yet, which scrollDetailList checks. Being static, it survives a new instance.
     */
    private static int index = -1;
    private static int top = -1;

    public HelperUtility(MainActivity activity) {
        this.activity = activity;
        this.pbDetail = activity.pbDetail;
        this.rvDetail = activity.rvDetail;
        this.lPlayer = activity.lPlayer;
        this.itemListLayoutManager = new LinearLayoutManager(activity);
        this.detailAdapter = new DetailAdapter(activity);
        this.fetchingList = false;
        this.fetchedAllListMedias = false;

        rvDetail.setHasFixedSize(true);
        rvDetail.setLayoutManager(itemListLayoutManager);
        rvDetail.setAdapter(detailAdapter);
        // Removes any scroll listeners left on this RecyclerView before this instance adds its
        // own, so no older listener keeps firing.
        rvDetail.clearOnScrollListeners();
        // Turning off change animations means rows rebound by updateData are swapped in place
        // without a cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvDetail.getItemAnimator();
        if (itemAnimator != null)
            itemAnimator.setSupportsChangeAnimations(false);
        DetailItemTouchHelperCallback callback = new DetailItemTouchHelperCallback(detailAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvDetail);
        registerBroadcastReceiver();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard on any touch, and returns false so scrolling and item clicks
        // still get the event.
        rvDetail.setOnTouchListener((view, motionEvent) -> {
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        rvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                // The offset is measured from the top padding so scrollDetailList can pass it to
                // scrollToPositionWithOffset and restore the same visual spot; with no child view
                // it falls back to 0.
                top = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());

                if (dy > 0) {
                    // Check for scroll down
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();
                    // Example: with 20 items loaded and 6 visible starting at position 11, 6 + 11
                    // = 17 is at least 16 (20 × 0.8), so loading starts. This applies only in
                    // Playlist mode and only while scrolling down.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount * 0.8 && Utils.selListMode == Utils.ListMode.Playlist) {
                        if (Utils.detailMediasLoadPoint != -1) {
                            // Re-enables the load-more footer whenever more pages may exist, that
                            // is, whenever the load point is not -1.
                            activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                        }
                        if (!fetchingList) {
                            // Only a positive load point fetches from here; a load point of 0 is
                            // reached only through the footer listener.
                            if (Utils.detailMediasLoadPoint > 0) {
                                fetchPlaylistMedias();
                            } else if (Utils.detailMediasLoadPoint == -1 && !fetchedAllListMedias) {
                                fetchedAllListMedias = true;
                                activity.showToast(R.string.sonoswebs_no_more_medias);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change, including settling to idle, re-checks whether the
                // list has reached its bottom.
                loadAgain();
            }
        });

        // The wrapper starts disabled so the footer stays hidden until scrolling turns it on.
        mWrapper = LoadMoreWrapper.with(detailAdapter);
        mWrapper.setLoadMoreEnabled(false);
        mWrapper.setListener(enabled -> {
            // The callback gets the wrapper itself; it fetches only while load-more is on and the
            // list shows a playlist.
            if (enabled.getLoadMoreEnabled() && Utils.selListMode == Utils.ListMode.Playlist) {
                fetchPlaylistMedias();
            }
        })
                .into(rvDetail);
    }

    /**
     * Drag the list item begin.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drag the list item begin
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Handles player notification actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arrive under the NOTIFICATION_ACTION action. A missing extra returns early,
        // and an unmatched string falls through the switch with no effect.
        String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
        if (message == null) {
            return;
        }
        switch (message) {
            case "Next":
                // Item Next Pressed
                activity.playerUtility.playNext();
                break;
            // Play and Pause both go to toggle, so the player's current state decides what
            // happens.
            case "Play":
            case "Pause":
                // Play/Pause Pressed
                activity.playerUtility.toggle();
                break;
            case "Prev":
                // Item Prev Pressed
                activity.playerUtility.playPrev();
                break;
            case "Close":
                // Item Close Pressed
                activity.helperUtility.closePlayer();
                break;
        }
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, new IntentFilter("NOTIFICATION_ACTION"));
    }

    public void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    /**
     * These three setters each store a visibility flag in Utils, then re-post the notification
     * object already held in Utils.playerNotification; they do not build a new one.
     */
    public void updatePlayerNotificationPlayPause(boolean visible) {
        Utils.showNotificationPlayPause = visible;
        updatePlayerNotification();
    }

    public void updatePlayerNotificationPrev(boolean visible) {
        Utils.showNotificationPrev = visible;
        updatePlayerNotification();
    }

    public void updatePlayerNotificationNext(boolean visible) {
        Utils.showNotificationNext = visible;
        updatePlayerNotification();
    }

    /**
     * Calls the adapter directly on the caller's thread, unlike clearUpdateDetailList, so it
     * belongs on the UI thread.
     */
    public void updateDetailList() {
        detailAdapter.updateData();
    }

    public void clearUpdateDetailList() {
        activity.runOnUiThread(() -> {
            // Clearing the recycled view pool drops cached holders, so every row is inflated and
            // bound again instead of reusing an old view.
            rvDetail.getRecycledViewPool().clear();
            detailAdapter.updateData();
        });
    }

    /**
     * Covers the case the scroll listener can miss: the list sits at its bottom with content above
     * it. A list too short to scroll at all fails the second test and loads nothing from here.
     */
    public void loadAgain() {
        activity.runOnUiThread(() -> {
            // if the list is at the bottom but can scroll up
            if (!rvDetail.canScrollVertically(1) && rvDetail.canScrollVertically(-1)) {
                if (Utils.selListMode == Utils.ListMode.Playlist && !fetchingList) {
                    if (Utils.detailMediasLoadPoint > 0) {
                        fetchPlaylistMedias();
                    } else if (Utils.detailMediasLoadPoint == -1 && !fetchedAllListMedias) {
                        fetchedAllListMedias = true;
                        activity.showToast(R.string.sonoswebs_no_more_medias);
                    }
                }
            }
        });
    }

    public void scrollDetailList() {
        // Restores both the position and the pixel offset recorded by the scroll listener.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    void scrollDetailList(int position) {
        // Without an offset, LinearLayoutManager scrolls only as far as needed to bring the item
        // into view.
        itemListLayoutManager.scrollToPosition(position);
    }

    public void showDetailLoading(boolean enable) {
        activity.runOnUiThread(() -> {
            if (enable) {
                pbDetail.setVisibility(View.VISIBLE);
            } else {
                pbDetail.setVisibility(View.GONE);
            }
        });
    }

    public void startPlayerService() {
        playerServiceIntent = new Intent(activity, PlayerService.class);
        // On API 26 and later, a service started from here is expected to call startForeground
        // soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(playerServiceIntent);
        } else {
            activity.startService(playerServiceIntent);
        }
    }

    public void stopPlayerService() {
        // Stops only the service started through this instance's intent.
        if (activity != null && playerServiceIntent != null) {
            activity.stopService(playerServiceIntent);
        }
    }

    public void closePlayer() {
        activity.runOnUiThread(() -> {
            // In landscape, switches to user portrait first and dismisses the player 500 ms later
            // on the main looper, so the rotation starts before the view goes away.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                new Handler(Looper.getMainLooper()).postDelayed(lPlayer::dismissView, 500);
            } else {
                lPlayer.dismissView();
            }
        });
    }

    public void stopPlayer() {
        activity.runOnUiThread(() -> {
            // The four pending runnables are removed first so none of them resumes or polls
            // playback after the stop.
            activity.runnableUtility.removeCatchSonosPlay();
            activity.runnableUtility.removeCheckSonosStatus();
            activity.runnableUtility.removeSwitchStream();
            activity.runnableUtility.removeUpdateFromCast();

            activity.playerUtility.stop();
            if (activity.castUtility != null)
                activity.castUtility.stop();
            // The speaker controller stored under Utils.curUUID is stopped on a separate thread,
            // keeping that call off the UI thread. A null UUID or a missing controller is skipped.
            Thread thread = new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController sonos = Utils.allControllers.get(Utils.curUUID);
                    if (sonos != null)
                        sonos.stop();
                }
            });
            thread.start();

            // Resets the position to 0 and shows 0 in the text and seek bar. Resync and seeking
            // are disabled and dimmed to 0.5 alpha until playback starts again.
            activity.playerPosition = 0L;
            activity.tvPosition.setText(Utils.formatMilliseconds(activity.playerPosition, false));
            activity.sbProgress.setProgress(activity.playerUtility.getProgressValue(activity.playerPosition));
            activity.cpvDecode.setVisibility(View.INVISIBLE);
            activity.cpvDecode.setValue(0F);
            activity.pbPlayer.setVisibility(View.GONE);
            activity.ibResync.setEnabled(false);
            activity.ibResync.setAlpha(0.5f);
            activity.sbProgress.setEnabled(false);
            activity.sbProgress.setAlpha(0.5f);
            activity.ibPlay.setImageResource(R.mipmap.play);
            activity.ibBackward.setVisibility(View.INVISIBLE);
            activity.ibForward.setVisibility(View.INVISIBLE);
            // Picture-in-picture actions are refreshed only on API 26 and later, and only when the
            // activity reports support for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
                activity.updatePictureInPictureActions(false, false);
            }
            // Also cancels FFmpeg work, stops stream progress updates, and stops and removes every
            // Aria download task for this activity.
            Program.cancelFFmpeg(activity);
            StreamProcessExtractor.updatingProgress = false;
            Aria.download(activity).stopAllTask();
            Aria.download(activity).removeAllTask(true);
        });
    }

    public String getShortAddress(String address) {
        if (address.startsWith("https://www.")) {
            address = address.substring(12);
        } else if (address.startsWith("http://www.")) {
            address = address.substring(11);
        } else if (address.startsWith("https://")) {
            address = address.substring(8);
        } else if (address.startsWith("http://")) {
            address = address.substring(7);
        } else if (address.startsWith("www.")) {
            address = address.substring(4);
        }
        int pos = address.indexOf("/");
        if (pos > 0)
            address = address.substring(0, pos);
        return address;
    }

    public void startSharedWebMedia() {
        // The shared URL is taken once: the field is nulled before the thread starts, so a repeat
        // call does nothing until a new URL is stored.
        if (Utils.receivedMediaUrl == null)
            return;

        String mediaUrl = Utils.receivedMediaUrl;
        Utils.receivedMediaUrl = null;
        Thread thread = new Thread(() -> {
            String redirectUrl = MediaExtractor.parseWebUrl(mediaUrl);
            if (redirectUrl != null) {
                // The Python URL parser is set up lazily on first use; if it is still null after
                // setup, nothing happens.
                if (YouTubeExtractor.urlParser == null)
                    YouTubeExtractor.initLib(activity);
                if (YouTubeExtractor.urlParser != null) {
                    PyObject res = YouTubeExtractor.urlParser.call(redirectUrl);
                    try {
                        // The parser's result is read as JSON. A "parser-error" key or malformed
                        // JSON ends the attempt silently, and the media opens only if at least one
                        // of its three stream lists is non-empty.
                        JSONObject jsonObject = new JSONObject(res.toString());
                        if (!jsonObject.has("parser-error")) {
                            WebMedia webMedia = MediaExtractor.extractMedia(redirectUrl, jsonObject);
                            if (webMedia != null && (webMedia.webAVs.size() > 0 || webMedia.webVideos.size() > 0 || webMedia.webAudios.size() > 0)) {
                                openSharedWebMedia(webMedia);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        });
        thread.start();
    }

    private void openSharedWebMedia(WebMedia webMedia) {
        activity.runOnUiThread(() -> {
            int textColor;
            int backgroundColor;
            int contentColor;
            // Checks run in order: no controllers shows an info dialog; an activated service plays
            // at once; a known device id and both year-month values go through the trial check;
            // anything else shows the unlock dialog. Every dialog here sets autoDismiss and
            // cancelable to false, so only its buttons close it, and each button handler dismisses
            // it itself.
            if (Utils.allControllers.isEmpty()) {
                // No Sonos
                textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(activity)
                        .titleColor(textColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_no_sonos)
                        .negativeText(R.string.sonoswebs_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            } else if (Utils.activated) {
                // Service is activated
                Utils.selListMode = Utils.ListMode.Related;
                activity.playerUtility.playMedia(webMedia);
            } else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                // On first use, the current time becomes the trial start date. It is saved in the
                // database under WebsLimitDate, then curYearMonth, then uniDevId, and in shared
                // preferences under key_limit_date. Playback waits until OK is pressed.
                if (Utils.limitDate == null) {
                    // Activate free trial Dialog
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.getDefault());
                    Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                    String limitDateStr = sdf.format(Utils.limitDate);
                    FirebaseDatabase.getInstance().getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(limitDateStr);

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_limit_date), limitDateStr);
                    editor.apply();

                    textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(textColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonoswebs_free_trial)
                            .positiveText(R.string.sonoswebs_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                Utils.selListMode = Utils.ListMode.Related;
                                if (webMedia != null)
                                    activity.playerUtility.playMedia(webMedia);
                                dialog.dismiss();
                            })
                            .show();
                } else if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                    // Free trial over Dialog
                    FirebaseDatabase.getInstance().getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                    editor.apply();

                    textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(textColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonoswebs_free_trial_over)
                            .negativeText(R.string.sonoswebs_cancel)
                            .positiveText(R.string.sonoswebs_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .onPositive((dialog, which) -> {
                                activity.selectInfo();
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                } else {
                    // Free trial
                    Utils.selListMode = Utils.ListMode.Related;
                    if (webMedia != null)
                        activity.playerUtility.playMedia(webMedia);
                }
            } else {
                textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(activity)
                        .titleColor(textColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_unlock_service)
                        .negativeText(R.string.sonoswebs_cancel)
                        .positiveText(R.string.sonoswebs_OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            activity.selectInfo();
                            dialog.dismiss();
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });
    }

    private void fetchPlaylistMedias() {
        // The check and set at the start stop a second page request while one is running; every
        // exit path clears the flag again.
        if (fetchingList) return;
        fetchingList = true;
        if (Utils.detailMediasLoadPoint == -1) {
            if (!fetchedAllListMedias) {
                fetchedAllListMedias = true;
                activity.showToast(R.string.sonoswebs_no_more_medias);
            }
            fetchingList = false;
            return;
        } else
            fetchedAllListMedias = false;
        // The spinner shows only for the first page, at load point 0; later pages rely on the
        // footer.
        if (Utils.detailMediasLoadPoint == 0) showDetailLoading(true);
        Thread thread = new Thread(() -> {
            List<WebMedia> webMedias = Program.getPlaylistMedias(Utils.detailPlaylistName, Utils.detailMediasLoadPoint, true);
            // The load point is read again after the call. A null result or a load point now at -1
            // turns the footer off.
            if (webMedias == null || Utils.detailMediasLoadPoint == -1)
                activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
            if (webMedias != null && webMedias.size() > 0)
                addDetailList(webMedias);
            showDetailLoading(false);
            // The flag is cleared before loadAgain, so if the list still sits at its bottom the
            // next page can start right away.
            fetchingList = false;
            loadAgain();
        });
        thread.start();
    }

    private void addDetailList(List<WebMedia> webMedias) {
        // Items are appended on the UI thread, keeping Utils.detailList changes in step with the
        // adapter refresh that reads it.
        activity.runOnUiThread(() -> {
            if (webMedias != null) {
                Utils.detailList.addAll(webMedias);
                detailAdapter.updateData();
            }
        });
    }

    private void updatePlayerNotification() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-posting under the same id 225 replaces the notification already shown; if none has
        // been built yet, nothing is posted.
        if (notificationManager != null && Utils.playerNotification != null)
            notificationManager.notify(225, Utils.playerNotification);
    }
}
