/*
 * A dialog fragment that offers four ways to send one WebMedia item to playback: play now, play
 * next, add to the end of the queue, or replace the queue. Each button edits the shared queue in
 * Utils.detailList and sets Utils.selListMode to Queue. It then either recomputes the neighbours
 * kept in Utils.preWebMedia and Utils.nextWebMedia, or asks the host activity to start playback.
 * The two handlers that start playback first stop the local or cast player and stop the current
 * Sonos controller on a background thread. Only after that do they return to the UI thread to
 * change the queue. Play Now also requires known Sonos speakers, plus either an activation flag or
 * a trial period whose start date is kept in Firebase and shared preferences.
 */
package frontier.sonoswebs.Fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.ShuffleArray;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class QueueFragment extends BaseDialogFragment
{
    /**
     * Builds the dialog around its item and the parent dialog. The parent may be null, and then
     * the info screen is opened through the activity directly.
     */
    public static QueueFragment newInstance(WebMedia media, BaseDialogFragment fragment)
    {
        return new QueueFragment(media, fragment);
    }

    /**
     * The parent dialog this one was opened from, or null. When it is set, the trial-over and
     * unlock dialogs raise Utils.toInfo and close it instead of calling activity.selectInfo.
     */
    private BaseDialogFragment fragment;

    /**
     * The item the buttons act on. Every handler checks it for null and then only dismisses, which
     * covers a dialog recreated through the no-argument constructor, where neither field is
     * restored.
     */
    private WebMedia media;

    /**
     * The fragment framework needs this constructor to recreate the dialog. It leaves media and
     * fragment null.
     */
    public QueueFragment()
    {

    }

    /**
     * Sets both fields directly rather than through arguments, so lint's ValidFragment check is
     * suppressed for it.
     */
    @SuppressLint("ValidFragment")
    private QueueFragment(WebMedia media, BaseDialogFragment fragment)
    {
        this.media = media;
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View sView = inflater.inflate(R.layout.fragment_queue, container, false);

        TextView tvTitle = sView.findViewById(R.id.playback_queue_title);

        Button btnPlayNow = sView.findViewById(R.id.play_now_title);
        Button btnPlayNext = sView.findViewById(R.id.play_next_title);
        Button btnAddEndQueue = sView.findViewById(R.id.add_end_queue_title);
        Button btnReplaceQueue = sView.findViewById(R.id.replace_queue_title);

        View vPlayNext = sView.findViewById(R.id.play_next_separator);
        View vAddEndQueue = sView.findViewById(R.id.add_end_queue_separator);
        View vReplaceQueue = sView.findViewById(R.id.replace_queue_separator);

        tvTitle.setTypeface(Utils.boldPanton);
        btnPlayNow.setTypeface(Utils.regularPanton);
        btnPlayNext.setTypeface(Utils.regularPanton);
        btnAddEndQueue.setTypeface(Utils.regularPanton);
        btnReplaceQueue.setTypeface(Utils.regularPanton);

        // Play Now is always shown. With the player open in queue mode all four actions appear,
        // with the player open in another list mode only Play Next is added, and with the player
        // closed Play Now stays alone.
        if (Utils.isOpenedPlayer && Utils.selListMode == Utils.ListMode.Queue)
        {
            btnPlayNext.setVisibility(View.VISIBLE);
            vPlayNext.setVisibility(View.VISIBLE);
            btnAddEndQueue.setVisibility(View.VISIBLE);
            vAddEndQueue.setVisibility(View.VISIBLE);
            btnReplaceQueue.setVisibility(View.VISIBLE);
            vReplaceQueue.setVisibility(View.VISIBLE);
        }
        else if (Utils.isOpenedPlayer)
        {
            btnPlayNext.setVisibility(View.VISIBLE);
            vPlayNext.setVisibility(View.VISIBLE);
            btnAddEndQueue.setVisibility(View.GONE);
            vAddEndQueue.setVisibility(View.GONE);
            btnReplaceQueue.setVisibility(View.GONE);
            vReplaceQueue.setVisibility(View.GONE);
        }
        else
        {
            btnPlayNext.setVisibility(View.GONE);
            vPlayNext.setVisibility(View.GONE);
            btnAddEndQueue.setVisibility(View.GONE);
            vAddEndQueue.setVisibility(View.GONE);
            btnReplaceQueue.setVisibility(View.GONE);
            vReplaceQueue.setVisibility(View.GONE);
        }

        btnPlayNow.setOnClickListener(v -> {

            // A null media skips everything and reaches only the dismiss at the end.
            if (media != null)
            {

                // Play Now on the item already playing from the queue only shows a toast. This
                // handler uses WebMedia.equals, while the other handlers compare mediaId.
                if (Utils.selListMode == Utils.ListMode.Queue && media.equals(Utils.curWebMedia))
                {
                    activity.showToast(R.string.sonoswebs_already_playing);
                    dismiss();
                    return;
                }

                // Local or cast playback is stopped on the UI thread. When the mode is not Local
                // and there is no cast utility, nothing is stopped here.
                if (Utils.playbackMode == Utils.PlaybackMode.Local)
                    activity.playerUtility.stop();
                else if (activity.castUtility != null)
                    activity.castUtility.stop();

                // The Sonos stop runs off the UI thread. All queue changes and dialogs after it
                // are posted back with runOnUiThread.
                new Thread(() ->
                {
                    if (Utils.curUUID != null)
                    {
                        // Looks up the controller for the current speaker UUID and skips a missing
                        // entry.
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);

                        if (controller != null)
                            controller.stop();
                    }

                    activity.runOnUiThread(() ->
                    {
                        // Branch order: with no Sonos controllers, an error dialog is shown and
                        // nothing plays. An activated app plays at once. With a device id and both
                        // year-month keys present, the trial rules apply. Otherwise the unlock
                        // dialog is shown.
                        if (Utils.allControllers.isEmpty())
                        {

                            // The colours follow Utils.darkMode. The same three values are rebuilt
                            // before each dialog below.
                            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

                            // autoDismiss(false) and cancelable(false) mean the dialog closes only
                            // through its button callback, which dismisses it itself.
                            new MaterialDialog.Builder(activity)
                                    .titleColor(titleColor)
                                    .backgroundColor(backgroundColor)
                                    .contentColor(contentColor)
                                    .title(R.string.app_name).content(R.string.sonoswebs_no_sonos).negativeText(R.string.sonoswebs_close)
                                    .autoDismiss(false).cancelable(false).onNegative((dialog, which) -> dialog.dismiss())
                                    .negativeColorRes(R.color.red).show();
                        }
                        else if (Utils.activated)
                        {
                            // In queue mode the item is moved or inserted at index 0 by
                            // addDetailVideo, which returns 0 here because no earlier index can be
                            // below 0. Outside queue mode the queue becomes just this item. Either
                            // way the item ends up first, with position 0.
                            if (Utils.selListMode == Utils.ListMode.Queue)
                                media.position = addDetailVideo(0, media);
                            else
                            {
                                media.position = 0;
                                // clearAddDetailVideo goes through runOnUiThread, and this code
                                // already runs on the UI thread, so Android executes it
                                // immediately and the queue is rebuilt before playMedia.
                                clearAddDetailVideo(media);
                                Utils.selListMode = Utils.ListMode.Queue;
                            }

                            activity.playerUtility.playMedia(media);
                        }
                        else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null)
                        {
                            // A null Utils.limitDate means the trial has not started. It starts
                            // now and is saved to Firebase and preferences, and the item plays
                            // only after the user confirms the trial dialog.
                            if (Utils.limitDate == null)
                            {
                                // The pattern uses a 12-hour clock with an AM/PM marker, a
                                // two-digit day and an unpadded month, and Locale.US fixes the
                                // digits and marker text. The reset value written further down has
                                // the same shape.
                                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);

                                // The start is also kept in memory, so later taps go straight to
                                // the day-count branch.
                                Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                                String calDate = dateFormat.format(Utils.limitDate);

                                // Stored under WebsLimitDate, then the current year-month key,
                                // then the device id, which gives one entry per device under each
                                // month key.
                                FirebaseDatabase.getInstance().getReference().child("WebsLimitDate")
                                        .child(Utils.curYearMonth).child(Utils.uniDevId).setValue(calDate);

                                // apply() writes the preferences asynchronously. Utils.limitDate
                                // in memory already holds the value.
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(activity.getString(R.string.key_limit_date), calDate);
                                editor.apply();

                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

                                new MaterialDialog.Builder(activity)
                                        .titleColor(titleColor)
                                        .backgroundColor(backgroundColor)
                                        .contentColor(contentColor)
                                        .title(R.string.app_name).content(R.string.sonoswebs_free_trial)
                                        .positiveText(R.string.sonoswebs_OK)
                                        .autoDismiss(false).cancelable(false).onPositive((dialog, which) ->
                                {
                                    // The same queue update as in the activated branch, run only
                                    // when OK is pressed.
                                    if (Utils.selListMode == Utils.ListMode.Queue)
                                        media.position = addDetailVideo(0, media);
                                    else
                                    {
                                        media.position = 0;
                                        clearAddDetailVideo(media);
                                        Utils.selListMode = Utils.ListMode.Queue;
                                    }

                                    activity.playerUtility.playMedia(media);
                                    dialog.dismiss();
                                }).positiveColorRes(R.color.blue).show();
                            }
                            else
                            {
                                // Whole days from the trial start to now, as counted by
                                // Utils.daysBetween in the default time zone.
                                long dayCount = Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate),
                                        Calendar.getInstance(TimeZone.getDefault()));

                                // Up to two days the item still plays, and more than two ends the
                                // trial. For example, a count of 2 plays and a count of 3 shows
                                // the trial-over dialog.
                                if (dayCount > 2)
                                {
                                    // Overwrites the stored start, remotely and locally, with a
                                    // fixed date string in the same pattern. Utils.limitDate in
                                    // memory is not changed here, so the next tap again counts
                                    // more than two days.
                                    FirebaseDatabase.getInstance().getReference().child("WebsLimitDate")
                                            .child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");

                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                                    editor.apply();

                                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

                                    new MaterialDialog.Builder(activity)
                                            .titleColor(titleColor)
                                            .backgroundColor(backgroundColor)
                                            .contentColor(contentColor)
                                            .title(R.string.app_name).content(R.string.sonoswebs_free_trial_over)
                                            .negativeText(R.string.sonoswebs_cancel).positiveText(R.string.sonoswebs_OK)
                                            .autoDismiss(false).cancelable(false).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) ->
                                    {
                                        // OK leads toward the info screen. With no parent dialog
                                        // it calls the activity directly. Otherwise it sets
                                        // Utils.toInfo and closes the parent with
                                        // dismissAllowingStateLoss, which does not throw after
                                        // state has been saved.
                                        if (fragment == null)
                                        {
                                            activity.selectInfo();
                                            dialog.dismiss();
                                        }
                                        else
                                        {
                                            Utils.toInfo = true;
                                            dialog.dismiss();
                                            fragment.dismissAllowingStateLoss();
                                        }
                                    }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                                }
                                else
                                {
                                    // Within the trial period the item plays, with the same queue
                                    // update as the activated branch.
                                    if (Utils.selListMode == Utils.ListMode.Queue)
                                        media.position = addDetailVideo(0, media);
                                    else
                                    {
                                        media.position = 0;
                                        clearAddDetailVideo(media);
                                        Utils.selListMode = Utils.ListMode.Queue;
                                    }

                                    activity.playerUtility.playMedia(media);
                                }
                            }
                        }
                        else
                        {
                            // With neither activation nor trial data, only the unlock dialog is
                            // shown. Its OK button follows the same two routes to the info screen.
                            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

                            new MaterialDialog.Builder(activity)
                                    .titleColor(titleColor)
                                    .backgroundColor(backgroundColor)
                                    .contentColor(contentColor)
                                    .title(R.string.app_name).content(R.string.sonoswebs_unlock_service)
                                    .negativeText(R.string.sonoswebs_cancel).positiveText(R.string.sonoswebs_OK)
                                    .autoDismiss(false).cancelable(false).onNegative((dialog, which) ->
                                    dialog.dismiss()).onPositive((dialog, which) ->
                            {
                                if (fragment == null)
                                {
                                    activity.selectInfo();
                                    dialog.dismiss();
                                }
                                else
                                {
                                    Utils.toInfo = true;
                                    dialog.dismiss();
                                    fragment.dismissAllowingStateLoss();
                                }
                            }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                        }
                    });
                }).start();
            }

            // Dismisses at once without waiting for the background thread. The posted work uses
            // the activity and the captured media, not this dialog's views.
            dismiss();
        });

        // Play Next puts the item directly after the current one and makes it the next item,
        // without stopping playback.
        btnPlayNext.setOnClickListener(v -> {

            // Needs both the item and a current item. Otherwise the handler only dismisses.
            if (media != null && Utils.curWebMedia != null)
            {
                // Compared by mediaId, so a different WebMedia object with the same id also counts
                // as already playing.
                if (media.mediaId.equals(Utils.curWebMedia.mediaId))
                {
                    activity.showToast(R.string.sonoswebs_already_playing);
                    dismiss();
                    return;
                }

                if (Utils.selListMode == Utils.ListMode.Queue)
                {
                    // This size only checks that the queue is non-empty. It is read again after
                    // the insert.
                    int total = Utils.detailList.size();
                    // Is -1 when the current item is not in the queue. Then nothing is inserted
                    // and no toast is shown.
                    int curPosition = Program.getIndexOfDetailList(Utils.curWebMedia);

                    Utils.curWebMedia.position = curPosition;

                    if (total > 0 && curPosition >= 0)
                    {
                        // Inserts at curPosition + 1 and returns the index actually used. Example:
                        // queue A B C D with C current at 2 and B added. B is removed from 1, the
                        // target drops to 2, the queue becomes A C B D, and the current item now
                        // sits at 1.
                        int position = addDetailVideo(curPosition + 1, media);
                        // An earlier copy of media removed from the queue moves the current item
                        // up by one: it now sits just before the inserted item.
                        curPosition = position - 1;
                        Utils.curWebMedia.position = curPosition;

                        // Under RepeatOne the play order is switched to KeepOrder before the
                        // switch below, so that branch handles it as KeepOrder.
                        if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne)
                            keepOrder();

                        // The size after insertion, which the wrap to the last item and the
                        // shuffle array need.
                        total = Utils.detailList.size();

                        switch (Utils.selPlayOrder)
                        {
                            case KeepOrder:
                            case RepeatAll:

                                // The current item sits at position - 1, so the previous one is at
                                // position - 2. For example, current at 3 gives inserted at 4 and
                                // previous at 2. When the current item is first, previous wraps to
                                // the last item in RepeatAll; KeepOrder does not wrap.
                                if (position > 1)
                                {
                                    Utils.preWebMedia = Utils.detailList.get(position - 2);
                                    Utils.preWebMedia.position = position - 2;
                                }
                                else if (Utils.selPlayOrder == Utils.PlayOrder.KeepOrder)
                                {
                                    Utils.preWebMedia = null;
                                }
                                else
                                {
                                    Utils.preWebMedia = Utils.detailList.get(total - 1);
                                    Utils.preWebMedia.position = total - 1;
                                }

                                break;

                            case Shuffle:
                                // update shuffle array
                                ShuffleArray.updateArray(total);

                                // getPrev returning -1 means no previous entry. The current index
                                // is used instead, so the previous item is the current one.
                                int prevPosition = ShuffleArray.getPrev(curPosition);

                                if (prevPosition == -1)
                                    prevPosition = curPosition;

                                Utils.preWebMedia = Utils.detailList.get(prevPosition);
                                Utils.preWebMedia.position = prevPosition;

                                break;
                        }

                        // For every play order the inserted item becomes next. Only the previous
                        // item depends on the order.
                        Utils.nextWebMedia = media;
                        Utils.nextWebMedia.position = position;

                        // The previous button follows whether a previous item exists. The next
                        // button is always shown here, because next was just set.
                        activity.showPreButton(Utils.preWebMedia != null);
                        activity.showNextButton(Utils.nextWebMedia != null);

                        activity.showToast(R.string.sonoswebs_added);
                    }
                }
                else
                {
                    // Outside queue mode a new two-item queue is built, with the current item at 0
                    // and the added item at 1.
                    Utils.curWebMedia.position = 0;

                    activity.clearAddDetailList(new ArrayList<>(Arrays.asList(Utils.curWebMedia, media)));

                    Utils.selListMode = Utils.ListMode.Queue;

                    if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne)
                        keepOrder();

                    // With only two items, the added one at index 1 is taken as both previous and
                    // next, and both buttons are shown.
                    Utils.preWebMedia = media;
                    Utils.preWebMedia.position = 1;
                    Utils.nextWebMedia = media;
                    Utils.nextWebMedia.position = 1;

                    activity.showPreButton(true);
                    activity.showNextButton(true);

                    activity.showToast(R.string.sonoswebs_added);
                }
            }

            dismiss();
        });

        // Add to End appends the item, first removing an entry equal to it, and then recomputes
        // both neighbours of the current item.
        btnAddEndQueue.setOnClickListener(v -> {

            if (media != null)
            {
                // Only in queue mode is the current item refused. Outside queue mode this check is
                // skipped, so the current item itself can be appended.
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.curWebMedia != null &&
                        media.mediaId.equals(Utils.curWebMedia.mediaId))
                {
                    activity.showToast(R.string.sonoswebs_already_playing);
                    dismiss();
                    return;
                }

                // Goes through runOnUiThread, and the click already runs on the UI thread, so it
                // executes at once and the size read below includes the new item.
                addDetailVideo(media);

                // Queue mode is set even when there is no current item. In that case the
                // neighbours keep their old values.
                Utils.selListMode = Utils.ListMode.Queue;

                int total = Utils.detailList.size();

                if (total > 0 && Utils.curWebMedia != null)
                {
                    int curPosition = Program.getIndexOfDetailList(Utils.curWebMedia);

                    Utils.curWebMedia.position = curPosition;

                    // KeepOrder and RepeatOne stop at the ends with null, while RepeatAll wraps
                    // around. Example: five items with the current item at 4 gives previous 3 and
                    // next 0 under RepeatAll, but next null under KeepOrder.
                    switch (Utils.selPlayOrder)
                    {
                        case KeepOrder:
                        case RepeatOne:

                            if (curPosition > 0)
                            {
                                Utils.preWebMedia = Utils.detailList.get(curPosition - 1);
                                Utils.preWebMedia.position = curPosition - 1;
                            }
                            else
                            {
                                Utils.preWebMedia = null;
                            }

                            if (curPosition < total - 1)
                            {
                                Utils.nextWebMedia = Utils.detailList.get(curPosition + 1);
                                Utils.nextWebMedia.position = curPosition + 1;
                            }
                            else
                            {
                                Utils.nextWebMedia = null;
                            }

                            break;

                        case RepeatAll:

                            if (curPosition > 0)
                            {
                                Utils.preWebMedia = Utils.detailList.get(curPosition - 1);
                                Utils.preWebMedia.position = curPosition - 1;
                            }
                            else
                            {
                                Utils.preWebMedia = Utils.detailList.get(total - 1);
                                Utils.preWebMedia.position = total - 1;
                            }

                            if (curPosition < total - 1)
                            {
                                Utils.nextWebMedia = Utils.detailList.get(curPosition + 1);
                                Utils.nextWebMedia.position = curPosition + 1;
                            }
                            else
                            {
                                Utils.nextWebMedia = Utils.detailList.get(0);
                                Utils.nextWebMedia.position = 0;
                            }

                            break;

                        case Shuffle:
                            // update shuffle array
                            ShuffleArray.updateArray(total);

                            // Either lookup returning -1 falls back to the current index, so that
                            // neighbour is the current item.
                            int prevPosition = ShuffleArray.getPrev(curPosition);
                            int nextPosition = ShuffleArray.getNext(curPosition);

                            if (prevPosition == -1)
                                prevPosition = curPosition;

                            if (nextPosition == -1)
                                nextPosition = curPosition;

                            Utils.preWebMedia = Utils.detailList.get(prevPosition);
                            Utils.preWebMedia.position = prevPosition;
                            Utils.nextWebMedia = Utils.detailList.get(nextPosition);
                            Utils.nextWebMedia.position = nextPosition;

                            break;
                    }

                    activity.showPreButton(Utils.preWebMedia != null);
                    activity.showNextButton(Utils.nextWebMedia != null);

                    activity.showToast(R.string.sonoswebs_added);
                }
            }

            dismiss();
        });

        // Replace Queue uses the same stop sequence as Play Now. It then makes this item the whole
        // queue and plays it, without the activation or trial checks.
        btnReplaceQueue.setOnClickListener(v -> {

            if (media != null)
            {
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.curWebMedia != null &&
                        media.mediaId.equals(Utils.curWebMedia.mediaId))
                {
                    activity.showToast(R.string.sonoswebs_already_playing);
                    dismiss();
                    return;
                }

                if (Utils.playbackMode == Utils.PlaybackMode.Local)
                    activity.playerUtility.stop();
                else if (activity.castUtility != null)
                    activity.castUtility.stop();

                new Thread(() ->
                {
                    if (Utils.curUUID != null)
                    {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);

                        if (controller != null)
                            controller.stop();
                    }

                    activity.runOnUiThread(() ->
                    {
                        // Position 0, because the item is alone in the queue.
                        media.position = 0;
                        clearAddDetailVideo(media);
                        Utils.selListMode = Utils.ListMode.Queue;

                        activity.playerUtility.playMedia(media);
                    });
                }).start();
            }

            dismiss();
        });

        return sView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // The swallowed IllegalStateException lets show() be called after the host saved its
        // state without throwing. The dialog is then simply not shown. addToBackStack lets Back
        // remove it, and show(ft, tag) records the entry so that dismiss() pops it too.
        try
        {
            FragmentTransaction ft = manager.beginTransaction();

            ft.addToBackStack(null);
            show(ft, tag);
        }
        catch (IllegalStateException ignored)
        {

        }
    }

    /**
     * Appends media, first removing the first entry equal to it by WebMedia.equals so it is not
     * listed twice, then has the helper refresh the list. The work goes through runOnUiThread: it
     * runs immediately on the UI thread, but from another thread it is only posted, and the list
     * is unchanged when this returns.
     */
    private void addDetailVideo(final WebMedia media)
    {
        activity.runOnUiThread(() ->
        {
            if (media != null)
            {
                // existing mediaId
                List<WebMedia> copyDetailWebMedia = new ArrayList<>(Utils.detailList);

                for (WebMedia webMedia : copyDetailWebMedia)
                {
                    if (media.equals(webMedia))
                    {
                        Utils.detailList.remove(webMedia);
                        break;
                    }
                }

                Utils.detailList.add(media);
                activity.helperUtility.clearUpdateDetailList();
            }
        });
    }

    /**
     * Moves or inserts media at position and returns the index where it ends up, working
     * synchronously on the calling thread. The first entry with the same mediaId is removed first.
     * If that entry sat before position, later entries shift left and the target drops by one. The
     * position must lie between 0 and the list size after the removal. A null media leaves the
     * list untouched and returns position unchanged.
     */
    private int addDetailVideo(int position, final WebMedia media)
    {
        if (media != null)
        {
            // Index of the removed duplicate, or -1 when there is none.
            int curPosition = -1;

            int i = -1;
            // existing mediaId

            for (WebMedia webMedia : new ArrayList<>(Utils.detailList))
            {
                ++i;
                if (media.mediaId.equals(webMedia.mediaId))
                {
                    curPosition = i;
                    Utils.detailList.remove(webMedia);
                    break;
                }
            }

            // Example: for A B C with C inserted at 1, C is removed from 2, which is not below 1,
            // so it goes in at 1 and gives A C B. Inserting A at 3 instead removes A from 0, the
            // target drops to 2, and the result is B C A.
            if (curPosition >= 0 && curPosition < position)
            {
                Utils.detailList.add(--position, media);
            }
            else
            {
                Utils.detailList.add(position, media);
            }

            activity.helperUtility.clearUpdateDetailList();
        }

        return position;
    }

    /**
     * Replaces the whole queue with media alone, with the same runOnUiThread timing as the
     * appending overload.
     */
    private void clearAddDetailVideo(final WebMedia media)
    {
        activity.runOnUiThread(() ->
        {
            if (media != null)
            {
                Utils.detailList.clear();
                Utils.detailList.add(media);
                activity.helperUtility.clearUpdateDetailList();
            }
        });
    }

    /**
     * Replaces the current play order, whatever it is, with KeepOrder and updates the order button
     * icon to match.
     */
    private void keepOrder()
    {
        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        activity.ibOrder.setImageResource(R.mipmap.keep_order);
    }
}
