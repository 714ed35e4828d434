/*
 * Binds a WebMedia to on-screen views and wires the taps that act on it. buildContent fills the
 * header for the media held in Utils.curWebMedia. buildMedia fills one list row for a given item
 * and installs its click and long-click handlers. Both read shared static state in Utils (current
 * media, list mode, dark mode, edit flags) and in Storage. A row tap runs a chain of checks before
 * handing the item to the activity's player utility: a known controller, then activation, then a
 * trial window stored in Firebase and shared preferences. One MainActivity supplies strings,
 * dialogs, the fragment manager and playback.
 */
package frontier.sonoswebs.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.AddPlaylistFragment;
import frontier.sonoswebs.Fragment.BaseDialogFragment;
import frontier.sonoswebs.Fragment.QueueFragment;
import frontier.sonoswebs.Fragment.CreateFragment;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no per-item state, so one instance can bind any number of holders.
 */
class MediaBuilder {
    /**
     * Source of strings, the fragment manager for dialogs, the Glide context and the player; set
     * once in the constructor.
     */
    private final @NonNull MainActivity activity;

    MediaBuilder(final @NonNull MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Fills the header for Utils.curWebMedia and sets its buttons from the current edit, dark-mode
     * and list-mode flags. Those flags are read once per call, so the method must run again after
     * any of them changes.
     */
    void buildContent(ContentHolder contentHolder) {
        // With no current media nothing is touched, so the holder keeps whatever it showed before.
        if (Utils.curWebMedia == null) return;
        contentHolder.tvContentTitle.setText(Utils.curWebMedia.title);

        // Throughout this class a single space marks an absent text field. Views and time are
        // joined with " · ". If views is absent and time is "2 days ago", the line reads just "2
        // days ago". If both are present, it is the formatted views text, then " · ", then the
        // time.
        String viewsTime = "";
        if(!" ".equalsIgnoreCase(Utils.curWebMedia.views))
            viewsTime = String.format(activity.getString(R.string.sonoswebs_watch_views), Utils.curWebMedia.views);
        if(!" ".equalsIgnoreCase(Utils.curWebMedia.time))
            if(viewsTime.equals("")) viewsTime = Utils.curWebMedia.time;
            else viewsTime += " · " + Utils.curWebMedia.time;
        // INVISIBLE keeps the line's space in the layout, unlike the GONE used for the description
        // below.
        if(viewsTime.equals(""))
            contentHolder.tvContentViewsTime.setVisibility(View.INVISIBLE);
        else {
            contentHolder.tvContentViewsTime.setText(viewsTime);
            contentHolder.tvContentViewsTime.setVisibility(View.VISIBLE);
        }

        // Same join rule for source and uploader: source alone, uploader alone, or "source ·
        // uploader".
        String sourceUploader = "";
        if(!" ".equalsIgnoreCase(Utils.curWebMedia.source))
            sourceUploader = Utils.curWebMedia.source;
        if(!" ".equalsIgnoreCase(Utils.curWebMedia.uploader))
            if(sourceUploader.equals("")) sourceUploader = Utils.curWebMedia.uploader;
            else sourceUploader += " · " + Utils.curWebMedia.uploader;
        if(sourceUploader.equals(""))
            contentHolder.tvSourceUploader.setVisibility(View.INVISIBLE);
        else {
            contentHolder.tvSourceUploader.setText(sourceUploader);
            contentHolder.tvSourceUploader.setVisibility(View.VISIBLE);
        }

        // With no description, the toggle button is hidden but keeps its space, while the text
        // collapses entirely.
        if(" ".equalsIgnoreCase(Utils.curWebMedia.description)) {
            contentHolder.ibDescription.setVisibility(View.INVISIBLE);
            contentHolder.tvContentDescription.setVisibility(View.GONE);
        }
        else {
            contentHolder.tvContentDescription.setText(Utils.curWebMedia.description);
            // Utils.openedDescription decides whether the text is expanded, so the state survives
            // rebinding. The close icon goes with visible text and the open icon with hidden text.
            if(Utils.openedDescription) {
                contentHolder.ibDescription.setImageResource(R.mipmap.close_description);
                contentHolder.tvContentDescription.setVisibility(View.VISIBLE);
            }
            else {
                contentHolder.ibDescription.setImageResource(R.mipmap.open_description);
                contentHolder.tvContentDescription.setVisibility(View.GONE);
            }
            contentHolder.ibDescription.setVisibility(View.VISIBLE);
        }

        // Clears any pending bookmark choice, then offers to add the current media to a playlist.
        // The listener reads Utils.curWebMedia when tapped, not when bound.
        contentHolder.ibAddToList.setOnClickListener(view -> {
            activity.bookmarkOption = MainActivity.BookmarkOption.None;
            // When Storage.checkDropboxSync returns false, the handler stops and no dialog opens.
            if(!Storage.checkDropboxSync(activity)) return;
            // With no playlists yet, the create dialog opens seeded with the media; otherwise the
            // picker of existing playlists opens.
            if(Storage.playlists.isEmpty()) {
                CreateFragment fragment = CreateFragment.newInstance(null, Utils.curWebMedia);
                fragment.show(activity.getSupportFragmentManager(), "Create_Fragment");
            }
            else {
                AddPlaylistFragment fragment = AddPlaylistFragment.newInstance(Utils.curWebMedia);
                fragment.show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
            }
        });

        // In detail edit mode the edit control shows the apply icon and label; otherwise it shows
        // edit-queue.
        if(Utils.bInEditDetail) {
            contentHolder.ivEdit.setImageResource(R.mipmap.apply_red);
            contentHolder.tvEdit.setText(R.string.sonoswebs_apply);
        }
        else {
            contentHolder.ivEdit.setImageResource(R.mipmap.edit_red);
            contentHolder.tvEdit.setText(R.string.sonoswebs_edit_queue);
        }
        // Light grey for the queue divider, switched to dark grey in dark mode.
        int color = Color.parseColor("#DEDEDE");
        if(Utils.darkMode) color = Color.parseColor("#343434");
        // The queue section and its divider appear only while the queue list is selected;
        // otherwise GONE removes them from the layout.
        if(Utils.selListMode == Utils.ListMode.Queue) {
            contentHolder.vQueue.setVisibility(View.VISIBLE);
            contentHolder.vQueueBottom.setBackgroundColor(color);
            contentHolder.vQueueBottom.setVisibility(View.VISIBLE);
        }
        else {
            contentHolder.vQueue.setVisibility(View.GONE);
            contentHolder.vQueueBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one list row for webMedia and installs its handlers. pos is stored on the media before
     * it plays. listMode, when non-null, becomes the selected list mode on tap. orgMedias and
     * orgListValue are used only when listMode is Playlist. fragment, when non-null, is dismissed
     * before moving to the info screen and is handed to the queue dialog.
     */
    void buildMedia(@NonNull MediaHolder holder, final @NonNull WebMedia webMedia, final int pos, Utils.ListMode listMode,
                    List<WebMedia> orgMedias, String orgListValue, BaseDialogFragment fragment) {
        holder.tvTitle.setText(webMedia.title);
        holder.tvTitle.setVisibility(View.VISIBLE);
        // Same " · " join as the header.
        String sourceUploader = "";
        if(!" ".equalsIgnoreCase(webMedia.source))
            sourceUploader = webMedia.source;
        if(!" ".equalsIgnoreCase(webMedia.uploader))
            if(sourceUploader.equals("")) sourceUploader = webMedia.uploader;
            else sourceUploader += " · " + webMedia.uploader;
        if(sourceUploader.equals(""))
            holder.tvSourceUploader.setVisibility(View.INVISIBLE);
        else {
            holder.tvSourceUploader.setText(sourceUploader);
            holder.tvSourceUploader.setVisibility(View.VISIBLE);
        }

        // The quality badge shows only for "hd" in any letter case; anything else, including null,
        // hides it.
        if("hd".equalsIgnoreCase(webMedia.quality)) {
            holder.tvQuality.setText(R.string.video_hd);
            holder.tvQuality.setVisibility(View.VISIBLE);
        }
        else holder.tvQuality.setVisibility(View.INVISIBLE);
        // A zero duration hides the badge; any other value is rendered by Utils.formatSeconds.
        if(webMedia.duration == 0L) holder.tvDuration.setVisibility(View.INVISIBLE);
        else {
            holder.tvDuration.setText(Utils.formatSeconds(webMedia.duration, false));
            holder.tvDuration.setVisibility(View.VISIBLE);
        }

        String viewsTime = "";
        if(!" ".equalsIgnoreCase(webMedia.views))
            viewsTime = String.format(activity.getString(R.string.sonoswebs_watch_views), webMedia.views);
        // Unlike the header, time is checked for null here, so a null time is left out of the
        // line.
        if(webMedia.time != null && !" ".equalsIgnoreCase(webMedia.time))
            if(viewsTime.equals("")) viewsTime = webMedia.time;
            else viewsTime += " · " + webMedia.time;
        if(viewsTime.equals(""))
            holder.tvViewsTime.setVisibility(View.INVISIBLE);
        else {
            holder.tvViewsTime.setText(viewsTime);
            holder.tvViewsTime.setVisibility(View.VISIBLE);
        }

        // Glide loads the thumbnail into the image view; an absent thumbnail shows the bundled
        // music image instead.
        if(!" ".equalsIgnoreCase(webMedia.thumbnail))
            Glide.with(activity).load(webMedia.thumbnail).into(holder.ivThumbnail);
        else holder.ivThumbnail.setImageResource(R.mipmap.music_thumbnail);

        // Same add-to-playlist flow as the header, but for this row's media, captured at bind
        // time.
        holder.ibAddToList.setOnClickListener(view -> {
            activity.bookmarkOption = MainActivity.BookmarkOption.None;
            if(!Storage.checkDropboxSync(activity)) return;
            if(Storage.playlists.isEmpty()) {
                CreateFragment dialogFragment = CreateFragment.newInstance(null, webMedia);
                dialogFragment.show(activity.getSupportFragmentManager(), "Create_Fragment");
            }
            else {
                AddPlaylistFragment dialogFragment = AddPlaylistFragment.newInstance(webMedia);
                dialogFragment.show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
            }
        });

        // A row tap may first switch the list context. It then plays, toggles, or shows a dialog
        // explaining why playback cannot start.
        holder.rlSelect.setOnClickListener(view -> {
            // Captured before listMode overwrites it, so the checks below compare against the list
            // selected before this tap. Tapping the playing item from a different list starts it
            // again instead of toggling.
            Utils.ListMode orgListMode = Utils.selListMode;
            if(listMode != null) {
                Utils.selListMode = listMode;
                // For a playlist row, the detail list is refilled from orgMedias, and the
                // playlist's load point and name are copied into the detail fields.
                if(listMode == Utils.ListMode.Playlist) {
                    activity.clearAddDetailList(orgMedias);
                    Utils.detailMediasLoadPoint = Utils.playlistMediasLoadPoint;
                    Utils.detailPlaylistName = orgListValue;
                }
            }

            // With no controllers known, only an informational dialog with a close button is
            // shown.
            if(Utils.allControllers.isEmpty()) {
                int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
                int contentColor = Utils.darkMode? Color.rgb(155, 155, 155): Color.rgb(100, 100, 100);
                int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
                // autoDismiss(false) means no button closes the dialog by itself, so every handler
                // calls dismiss. cancelable(false) blocks closing it by back press or an outside
                // touch.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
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
            }
            // Activated
            else if(Utils.activated) {
                // Same list and same media as the current one: toggle. Otherwise record the row
                // position on the media and play it.
                if(Utils.selListMode == orgListMode && webMedia.equals(Utils.curWebMedia))
                    activity.playerUtility.toggle();
                else {
                    webMedia.position = pos;
                    activity.playerUtility.playMedia(webMedia);
                }
            }
            else if(Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                // First use: start the free trial
                if(Utils.limitDate == null) {
                    // Reached only when the device id and both year-month values are set. A null
                    // limit date means no trial has begun, so the current time becomes its start.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    Utils.limitDate = calendar.getTime();
                    // Formatted in the US locale, so the stored text does not depend on the device
                    // language.
                    String curDate = simpleDateFormat.format(Utils.limitDate);
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // The start is written to Firebase under WebsLimitDate, the current year-month
                    // and the device id, and to shared preferences, so both copies hold the same
                    // text.
                    database.getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(curDate);
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_limit_date), curDate);
                    editor.apply();

                    int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
                    int contentColor = Utils.darkMode? Color.rgb(155, 155, 155): Color.rgb(100, 100, 100);
                    int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
                    // Playback waits until the user confirms the trial notice.
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonoswebs_free_trial)
                            .positiveText(R.string.sonoswebs_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                // Here the match is by mediaId, and a null current media leads to
                                // play rather than toggle.
                                if(Utils.selListMode == orgListMode && Utils.curWebMedia != null && webMedia.mediaId.equals(Utils.curWebMedia.mediaId))
                                    activity.playerUtility.toggle();
                                else {
                                    webMedia.position = pos;
                                    activity.playerUtility.playMedia(webMedia);
                                }
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .show();
                }
                else {
                    // Counts days from the trial start to now. More than 2 ends the trial: a start
                    // 3 days ago is over, while one 2 days ago still plays.
                    long duration = Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault()));
                    // Freetrial is over
                    if(duration > 2) {
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // Overwrites the stored start in both Firebase and preferences with a
                        // fixed past date string.
                        database.getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                        editor.apply();

                        int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
                        int contentColor = Utils.darkMode? Color.rgb(155, 155, 155): Color.rgb(100, 100, 100);
                        int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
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
                                    // Without a hosting fragment, the activity switches straight
                                    // to its info screen. With one, Utils.toInfo is set and the
                                    // fragment is dismissed allowing state loss, which avoids an
                                    // exception if its state was already saved.
                                    if(fragment == null) {
                                        activity.selectInfo();
                                        dialog.dismiss();
                                    }
                                    else {
                                        Utils.toInfo = true;
                                        dialog.dismiss();
                                        fragment.dismissAllowingStateLoss();
                                    }
                                })
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                    // Still in freetrial
                    else {
                        // Still within the trial: same toggle-or-play rule, matched by mediaId.
                        if(Utils.selListMode == orgListMode && Utils.curWebMedia != null && webMedia.mediaId.equals(Utils.curWebMedia.mediaId))
                            activity.playerUtility.toggle();
                        else {
                            webMedia.position = pos;
                            activity.playerUtility.playMedia(webMedia);
                        }
                    }
                }
            }
            else {
                // Missing device id or year-month data: playback is refused and the user is
                // offered unlocking, routed to the info screen the same way as an expired trial.
                int titleColor = Utils.darkMode? Color.WHITE: Color.BLACK;
                int contentColor = Utils.darkMode? Color.rgb(155, 155, 155): Color.rgb(100, 100, 100);
                int backgroundColor = Utils.darkMode? Color.BLACK: Color.WHITE;
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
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
                            if(fragment == null) {
                                activity.selectInfo();
                                dialog.dismiss();
                            }
                            else {
                                Utils.toInfo = true;
                                dialog.dismiss();
                                fragment.dismissAllowingStateLoss();
                            }
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        // A long press opens the queue options for this media, passing the hosting fragment along.
        // Returning true consumes the press, so the tap handler does not also run.
        holder.rlSelect.setOnLongClickListener(view -> {
            QueueFragment.newInstance(webMedia, fragment).show(activity.getSupportFragmentManager(), "Queue_Fragment");
            return true;
        });
    }
}
