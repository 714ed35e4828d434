/*
 * Shows the media of one named playlist in a RecyclerView and keeps the adapter's own list in step
 * with the stored copy in Storage.playlists. A caller fills the adapter with clear and addItemList
 * and then calls updateData. Each bind hands the row to MediaBuilder and then shows either the
 * delete and move controls or the select and add controls, going by the shared Utils.bInEdit flag.
 * Each delete or move edits the adapter list and the stored list at the same index and then saves
 * all playlists, so the two lists must hold the same media in the same order. playAll starts or
 * toggles playback of the first item after a chain of checks on state kept in Utils.
 */
package frontier.sonoswebs.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.PlaylistMediaFragment;
import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * onItemMove and onItemDismiss are the ItemTouchHelperAdapter callbacks; the rest are the usual
 * RecyclerView.Adapter methods plus public helpers for filling, redrawing and playing the list.
 */
public class PlaylistMediaAdapter extends RecyclerView.Adapter<ItemHolder>
        implements ItemTouchHelperAdapter
{
    private final MainActivity activity;
    private final MediaBuilder mediaBuilder;
    private final PlaylistMediaFragment fragment;
    /**
     * Rows in display order; index i here is taken to be index i of
     * Storage.playlists.get(playlistName), which is why every edit below touches both lists at the
     * same position.
     */
    private final List<WebMedia> mediaList;
    /**
     * Key into Storage.playlists; when it is null or not a key there, no delete or move changes
     * either list.
     */
    private final String playlistName;

    public PlaylistMediaAdapter(MainActivity activity, PlaylistMediaFragment fragment, String playlistName)
    {
        this.activity = activity;
        // One MediaBuilder per adapter, reused for every bind.
        mediaBuilder = new MediaBuilder(activity);
        mediaList = new ArrayList<>();
        this.playlistName = playlistName;
        this.fragment = fragment;
    }

    public void updateData()
    {
        // notifyDataSetChanged is posted to the UI thread, so updateData may be called from dialog
        // callbacks or any other thread; the redraw happens later, not before this returns.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    public void clear()
    {
        // Empties only the adapter list; the stored playlist stays as it is and nothing is redrawn
        // until updateData is called.
        try
        {
            this.mediaList.clear();
        } catch (ArrayIndexOutOfBoundsException ex)
        {
            ex.printStackTrace();
        }
    }

    public void addItemList(List<WebMedia> newList)
    {
        // A null list is ignored; items are appended after those already held, so a caller
        // replacing the contents must call clear first.
        if (newList != null)
        {
            this.mediaList.addAll(newList);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // All rows share one view type, so onCreateViewHolder never looks at viewType.
        return -1;
    }

    @Override
    public int getItemCount()
    {
        return mediaList.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_item, parent, false);

        // onBindViewHolder casts every holder back to MediaHolder, which works because this is the
        // one holder type created here.
        return new MediaHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position)
    {
        // Skips a bind for a position past the end, such as one requested after clear but before
        // the next updateData.
        if (position >= mediaList.size()) return;

        // MediaBuilder fills the row content in Playlist mode, given this adapter's list, playlist
        // name and fragment.
        mediaBuilder.buildMedia((MediaHolder) holder, mediaList.get(position),
                position, Utils.ListMode.Playlist, mediaList, playlistName, fragment);

        // Display data specific to this adapter
        RelativeLayout rlSelect = ((MediaHolder) holder).rlSelect;
        ImageButton ibDelete = ((MediaHolder) holder).ibDelete;
        ImageButton ibAddToList = ((MediaHolder) holder).ibAddToList;
        ImageView ivMove = ((MediaHolder) holder).ivMove;

        // Both branches set all four views, because a recycled holder would otherwise keep the
        // state of the mode it was last bound in; in edit mode row taps are off, the move handle
        // and delete button show and the add button hides.
        if (Utils.bInEdit)
        {
            rlSelect.setEnabled(false);
            ibAddToList.setVisibility(View.GONE);
            ivMove.setVisibility(View.VISIBLE);
            ibDelete.setVisibility(View.VISIBLE);
        } else
        {
            rlSelect.setEnabled(true);
            ibAddToList.setVisibility(View.VISIBLE);
            ivMove.setVisibility(View.GONE);
            ibDelete.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on each bind, so it always belongs to this holder.
        ibDelete.setOnClickListener(v ->
        {
            // The row's position at the tap: a move shifts rows without binding them again.
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the row is not currently placed in the adapter, for example just
            // after a full redraw, so the tap is dropped.
            if (pos == RecyclerView.NO_POSITION) return;
            // Dialog colours follow Utils.darkMode: white title on black in dark mode, black on
            // white otherwise, with grey content at 155 per channel in dark mode and 100 in light
            // mode.
            int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
            int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
            int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            // Delete the media from the playlist
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(mediaList.get(pos).title)
                    .content(activity.getString(R.string.sonoswebs_delete) + "?")
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonoswebs_OK)
                    .onPositive((dialogDel, which) ->
                    {
                        // With no stored playlist under this name, OK only closes the dialog and
                        // neither list changes.
                        if (playlistName != null && Storage.playlists.containsKey(playlistName))
                        {
                            // The adapter entry goes first; pos is the index read at the tap, so
                            // it matches the row the dialog title names.
                            mediaList.remove(pos);

                            List<WebMedia> playlist = Storage.playlists.get(playlistName);
                            if (playlist != null)
                            {
                                // Removes the entry at this position only; another copy of the
                                // same media stays, as it does in the adapter list.
                                playlist.remove(pos);
                                Storage.playlists.put(playlistName, playlist);
                                // All playlists are saved after the removal; updateData then
                                // redraws every row rather than animating a single removal.
                                Storage.savePlaylists(activity, false);
                                updateData();

                                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                            }
                        }
                        // autoDismiss(false) keeps the dialog open after a button press, so each
                        // handler must dismiss it itself.
                        dialogDel.dismiss();
                    })
                    .negativeText(R.string.sonoswebs_cancel)
                    .onNegative((dialogDel, which) -> dialogDel.dismiss())
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // Acts only when the two positions differ, both lie inside the adapter list and the
        // playlist is stored; with three rows, a move from 1 to 3 is ignored.
        if ((fromPosition != toPosition) &&
                (mediaList.size() > fromPosition) &&
                (mediaList.size() > toPosition) &&
                (playlistName != null) && Storage.playlists.containsKey(playlistName))
        {
            List<WebMedia> playlist = Storage.playlists.get(playlistName);
            if (playlist == null) return;
            // Both positions must also fit the stored list, so a stored list shorter than the
            // adapter list blocks the move instead of throwing.
            if ((playlist.size() > fromPosition) && (playlist.size() > toPosition))
            {
                // The same swap on both lists keeps their order equal; swap exchanges just two
                // entries, e.g. swap(0, 1) on [A, B, C] gives [B, A, C].
                Collections.swap(this.mediaList, fromPosition, toPosition);
                Collections.swap(playlist, fromPosition, toPosition);
                Storage.playlists.put(playlistName, playlist);
                Storage.savePlaylists(activity, false);

                // notifyItemMoved moves the row without binding it again, which is why the delete
                // listener reads the adapter position at tap time rather than the bound position.
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public void onItemDismiss(int position)
    {
        // When the position is outside the adapter list or the playlist is not stored, no dialog
        // appears and nothing is redrawn.
        if (mediaList.size() > position && playlistName != null && Storage.playlists.containsKey(playlistName))
        {
            List<WebMedia> playlist = Storage.playlists.get(playlistName);
            if (playlist == null) return;

            // Same colour scheme as the delete button's dialog.
            int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
            int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
            int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            // Delete the media from the playlist
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(mediaList.get(position).title)
                    .content(activity.getString(R.string.sonoswebs_delete) + "?")
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonoswebs_OK)
                    .onPositive((dialogDel, which) ->
                    {
                        // Removes at the position the dismiss reported, first from the adapter
                        // list and then from the stored list, before saving.
                        mediaList.remove(position);
                        playlist.remove(position);
                        Storage.playlists.put(playlistName, playlist);
                        Storage.savePlaylists(activity, false);
                        updateData();

                        activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_deleted));
                        dialogDel.dismiss();
                    })
                    .negativeText(R.string.sonoswebs_cancel)
                    .onNegative((dialogDel, which) ->
                    {
                        // Cancel leaves both lists unchanged but still calls updateData, so every
                        // row is bound again from the unchanged list.
                        updateData();
                        dialogDel.dismiss();
                    })
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        }
    }

    /**
     * Plays the playlist from its first item, or toggles playback when that item is already
     * current, once the checks below allow it; each blocking case shows a dialog instead.
     */
    public void playAll()
    {
        // An empty list only shows a toast; no Utils state changes.
        if (mediaList.isEmpty()) activity.showToast(R.string.sonoswebs_no_medias);
        else
        {
            WebMedia selMedia = mediaList.get(0);
            // tmpListMode keeps the mode from before this call; since selListMode is set to
            // Playlist next, the later test selListMode == tmpListMode holds only when the
            // previous mode was already Playlist.
            Utils.ListMode tmpListMode = Utils.selListMode;
            Utils.selListMode = Utils.ListMode.Playlist;
            // The detail list, load point and playlist name are replaced before any check, so they
            // change even when a dialog then stops playback.
            activity.clearAddDetailList(mediaList);
            Utils.detailMediasLoadPoint = Utils.playlistMediasLoadPoint;
            Utils.detailPlaylistName = playlistName;

            // With no controllers in Utils.allControllers a dialog with only Close appears and
            // nothing plays.
            if (Utils.allControllers.isEmpty())
            {
                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_no_sonos)
                        .negativeText(R.string.sonoswebs_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialogNot, which) -> dialogNot.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            } else if (Utils.activated)
            {
                // Toggles only when the previous mode was Playlist and the first item equals the
                // current media by non-empty mediaId; otherwise plays the first item from position
                // 0.
                if ((Utils.selListMode == tmpListMode) && selMedia.equals(Utils.curWebMedia))
                    activity.playerUtility.toggle();
                else
                {
                    // selMedia is the entry held in mediaList, so this position change is seen
                    // through the adapter list too.
                    selMedia.position = 0;
                    activity.playerUtility.playMedia(selMedia);
                }
            } else if (Utils.uniDevId == null
                    || Utils.curYearMonth == null
                    || Utils.preYearMonth == null)
            {
                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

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
                        .onNegative((dialogUnl, which) -> dialogUnl.dismiss())
                        .onPositive((dialogUnl, which) ->
                        {
                            Utils.toInfo = true;
                            dialogUnl.dismiss();
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            } else if (Utils.limitDate == null)
            {
                // Pattern: two-digit day, unpadded month, four-digit year, 12-hour clock and an
                // AM/PM marker, formatted in US form.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                TimeZone timezone = TimeZone.getDefault();
                Utils.limitDate = Calendar.getInstance(timezone).getTime();
                String dateStr = sdf.format(Utils.limitDate);
                // The same string goes to the Firebase Realtime Database under WebsLimitDate,
                // curYearMonth, uniDevId and to shared preferences under key_limit_date; the
                // previous branch ensures both path keys are non-null here.
                FirebaseDatabase.getInstance().getReference().child("WebsLimitDate")
                        .child(Utils.curYearMonth).child(Utils.uniDevId).setValue(dateStr);
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_limit_date), dateStr);
                editor.apply();

                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                // Only an OK button, so leaving this dialog always starts or toggles playback.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_free_trial)
                        .positiveText(R.string.sonoswebs_OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialogUnl, which) ->
                        {
                            if ((Utils.selListMode == tmpListMode) && selMedia.equals(Utils.curWebMedia))
                                activity.playerUtility.toggle();
                            else
                            {
                                selMedia.position = 0;
                                activity.playerUtility.playMedia(selMedia);
                            }

                            dialogUnl.dismiss();
                        })
                        .positiveColorRes(R.color.blue)
                        .show();
            } else if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2)
            {
                // The same fixed string is written to both Firebase and shared preferences,
                // replacing the recorded date in each.
                FirebaseDatabase.getInstance().getReference().child("WebsLimitDate")
                        .child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");

                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                editor.apply();

                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int contentColor = (Utils.darkMode) ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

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
                        .onNegative((dialogUnl, which) -> dialogUnl.dismiss())
                        .onPositive((dialogUnl, which) ->
                        {
                            // As in the earlier dialog, OK only sets Utils.toInfo; nothing plays.
                            Utils.toInfo = true;
                            dialogUnl.dismiss();
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            } else
            {
                // Same play-or-toggle rule as the activated branch.
                if ((Utils.selListMode == tmpListMode) && selMedia.equals(Utils.curWebMedia))
                    activity.playerUtility.toggle();
                else
                {
                    selMedia.position = 0;
                    activity.playerUtility.playMedia(selMedia);
                }
            }
        }
    }

}
