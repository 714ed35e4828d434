/*
 * Shows the discovered speakers with buttons to close, group or ungroup every speaker, and pause
 * all playback. The adapter is built once in onCreate and attached to a fresh list in each
 * onCreateView. Other code can call updateUI, showLoading and updateGroupTitle to refresh the
 * view, and the view changes they make are posted to the UI thread. groupAll and pauseAll run on
 * background threads over the shared Utils collections allGroups, allSingles, allControllers,
 * volumes and mutes, and Utils.sonosing keeps a second group request from starting while one runs.
 * The first view ever shown also opens a one-time notice, whose shown flag is saved in shared
 * preferences.
 */
package frontier.sonoswebs.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosAdapter;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SonosRoomFragment extends BaseDialogFragment {

    private SonosAdapter sonosAdapter = null;
    private LinearLayoutManager sonosListLayoutManager = null;
    private Button bnGroupAll = null;
    /**
     * Assigned in onCreateView, so showLoading and groupAll need the view to exist before they
     * touch it.
     */
    private ProgressBar loadingIndicator = null;

    public static SonosRoomFragment newInstance() {
        return new SonosRoomFragment();
    }

    public SonosRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so the same adapter and its data serve every rebuilt
        // view.
        sonosAdapter = new SonosAdapter(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sonos_room, container, false);

        ImageButton bnBack = view.findViewById(R.id.sonos_room_close_button);
        bnBack.setOnClickListener(v -> dismiss());

        TextView txProperty = view.findViewById(R.id.sonos_room_title);
        txProperty.setTypeface(Utils.boldPanton);

        this.bnGroupAll = view.findViewById(R.id.sonos_room_group_all);
        this.bnGroupAll.setTypeface(Utils.regularPanton);
        this.bnGroupAll.setOnClickListener(v -> groupAll());
        // Needs bnGroupAll assigned just above, because it posts a setText on that button.
        updateGroupTitle();

        ImageButton bnPauseAll = view.findViewById(R.id.sonos_room_pause_all_button);
        bnPauseAll.setOnClickListener(v -> pauseAll());

        // With one controller or none there is nothing to act on together: the group button leaves
        // the layout (GONE), while the pause button keeps its space (INVISIBLE).
        if (Utils.allControllers.size() <= 1) {
            this.bnGroupAll.setVisibility(View.GONE);
            bnPauseAll.setVisibility(View.INVISIBLE);
        } else {
            this.bnGroupAll.setVisibility(View.VISIBLE);
            bnPauseAll.setVisibility(View.VISIBLE);
        }

        RecyclerView sonosList = view.findViewById(R.id.sonos_room_list);
        sonosList.setHasFixedSize(true);
        // A layout manager serves one list only, so each rebuilt view gets its own.
        this.sonosListLayoutManager = new LinearLayoutManager(getContext());
        sonosList.setLayoutManager(this.sonosListLayoutManager);
        sonosList.setAdapter(sonosAdapter);
        SimpleItemAnimator animator = (SimpleItemAnimator)sonosList.getItemAnimator();
        // Turning off change animations makes an updated row redraw in place instead of
        // cross-fading.
        if (animator != null) animator.setSupportsChangeAnimations(false);

        this.loadingIndicator = view.findViewById(R.id.sonos_room_load);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag is set and saved with apply() before the notice opens, so the notice appears at
        // most once across launches.
        if (!Utils.shownMySonos) {
            Utils.shownMySonos = true;
            SharedPreferences.Editor prefsEditor = Utils.sharedPref.edit();
            prefsEditor.putBoolean(getString(R.string.key_shown_my_sonos), Utils.shownMySonos);
            prefsEditor.apply();

            final int titleC = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int backC = Utils.darkMode ? Color.BLACK : Color.WHITE;
            // Grey content text: 155 per channel against the black dark-mode background, 100
            // against white.
            int g = Utils.darkMode ? 155 : 100;
            final int contentC = Color.rgb(g, g, g);

            // With autoDismiss and cancelable both false, only the Close button closes the notice,
            // through onNegative.
            activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                    .titleColor(titleC)
                    .backgroundColor(backC)
                    .contentColor(contentC)
                    .title(R.string.app_name)
                    .content(R.string.sonoswebs_rediscovery)
                    .negativeText(R.string.sonoswebs_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .negativeColorRes(R.color.red)
                    .show());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void updateUI() {
        this.sonosAdapter.updateData();
    }

    public void showLoading(boolean show) {
        activity.runOnUiThread(() -> {
            if (show) loadingIndicator.setVisibility(View.VISIBLE);
            else loadingIndicator.setVisibility(View.GONE);
        });
    }

    /**
     * Uses the same test as groupAll: one group and no single speakers means everything is
     * grouped, so the button offers to ungroup. Three speakers in one group give "ungroup all";
     * two grouped plus one single give "group all".
     */
    public void updateGroupTitle() {
        if (Utils.allGroups.size() == 1 && Utils.allSingles.isEmpty()) {
            activity.runOnUiThread(() -> bnGroupAll.setText(R.string.sonoswebs_sonos_ungroup_all));
        } else {
            activity.runOnUiThread(() -> bnGroupAll.setText(R.string.sonoswebs_sonos_group_all));
        }
    }

    private void groupAll() {
        // Returns at once while a request runs; the flag is cleared only at the end of the
        // background thread, after checkSonosTopology(true).
        if (Utils.sonosing) return;
        Utils.sonosing = true;
        // Paired with checkSonosTopology(true) at the end of the thread, so the two calls bracket
        // every group change made here.
        activity.checkSonosTopology(false);
        activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));
        new Thread(() -> {

            // Ungroup case: the only group is split up member by member, and its coordinator is
            // never sent a remove call.
            if (Utils.allGroups.size() == 1 && Utils.allSingles.isEmpty()) {
                Map.Entry<String, List<String>> group = Utils.allGroups.entrySet().iterator().next();
                String coordinator = group.getKey();
                List<String> members = group.getValue();

                // Walks a copy because members itself is shrunk inside the loop.
                List<String> memberCopy = new ArrayList<>(members);
                for (String member:memberCopy) {
                    if (!member.equals(coordinator)) {
                        SonosController control = Utils.allControllers.get(member);
                        if (control != null) {
                            // A null reply from removeFromGroup leaves that speaker's bookkeeping
                            // untouched, so a failed speaker stays listed in the group.
                            if (control.removeFromGroup() != null) {
                                control.active = false;
                                if (!Utils.allSingles.contains(member)) Utils.allSingles.add(member);
                                if (!Utils.allGroups.isEmpty()) {
                                    members.remove(member);
                                    // Trace for group A:[A,B,C]: removing B leaves [A,C], which is
                                    // put back; removing C leaves [A], so A joins allSingles and
                                    // the group is dropped. The result is A, B and C all single.
                                    if (members.isEmpty()) {
                                        Utils.allGroups.remove(coordinator);
                                    } else if (members.size() == 1) {
                                        if (!Utils.allSingles.contains(members.get(0))) Utils.allSingles.add(members.get(0));
                                        Utils.allGroups.remove(coordinator);
                                    } else {
                                        Utils.allGroups.put(coordinator, members);
                                    }
                                }
                            }
                        }
                    }
                }
                // Once the collections are settled, the controllers, button text and list are
                // refreshed and the spinner is hidden.
                Utils.updateControllers(activity);
                updateGroupTitle();
                updateUI();
                activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));
            } else {
                // First ungroup all groups with more than 1 member
                String coordinator;
                List<String> members;
                SonosController control;
                // This loop removes entries only from each member list, never from the map, so it
                // can walk allGroups directly.
                for (Map.Entry<String, List<String>> group : Utils.allGroups.entrySet()) {
                    coordinator = group.getKey();
                    members = group.getValue();
                    List<String> memberCopy = new ArrayList<>(members);
                    for (String member : memberCopy) {
                        if (!member.equals(coordinator)) {
                            control = Utils.allControllers.get(member);
                            if (control != null) {
                                if (control.removeFromGroup() != null) {
                                    if (!Utils.allSingles.contains(member)) Utils.allSingles.add(member);
                                    members.remove(member);
                                    // Only speakers leaving the current coordinator's group are
                                    // marked inactive.
                                    if (coordinator.equals(Utils.curUUID)) control.active = false;
                                }
                            }
                        }
                    }

                }

                // Make sure all singles are included in the list
                for (Map.Entry<String, List<String>> group : new LinkedHashMap<>(Utils.allGroups).entrySet()) {
                    coordinator = group.getKey();
                    members = group.getValue();
                    // Removing here is allowed because the loop walks a copy of the map. Groups
                    // whose members all left are reduced to their coordinator here.
                    if (members.size() == 1) {
                        if (!Utils.allSingles.contains(coordinator)) Utils.allSingles.add(coordinator);
                        Utils.allGroups.remove(coordinator);
                    }
                }

                // Add all to the current coordinator
                if (Utils.curUUID != null) {
                    // Walks a copy because allSingles loses each speaker that joins. When curUUID
                    // is null, no speaker is joined.
                    List<String> singleCopy = new ArrayList<>(Utils.allSingles);
                    for (String uuid : singleCopy) {
                        if (!uuid.equals(Utils.curUUID)) {
                            control = Utils.allControllers.get(uuid);
                            if (control != null) {
                                if (control.addToGroup(Utils.curUUID) != null) {
                                    Utils.allSingles.remove(uuid);
                                    // The first join creates the group [cur, uuid] and takes cur
                                    // out of the singles; later joins append. With singles [A,B,C]
                                    // and cur B: A joining gives B:[B,A], then C joining gives
                                    // B:[B,A,C].
                                    if (!Utils.allGroups.containsKey(Utils.curUUID)) {
                                        Utils.allSingles.remove(Utils.curUUID);
                                        Utils.allGroups.put(Utils.curUUID, new ArrayList<>(Arrays.asList(Utils.curUUID, uuid)));
                                    } else {
                                        members = Utils.allGroups.get(Utils.curUUID);
                                        if (members != null && !members.contains(uuid)) {
                                            members.add(uuid);
                                        }
                                    }
                                    control.active = true;

                                    // Set the same volume and mute state as the current controller
                                    Integer volume = Utils.volumes.get(Utils.curUUID);
                                    if (volume != null) {
                                        control.setVolume(volume);
                                        Utils.volumes.put(uuid, volume);
                                    }
                                    Boolean muted = Utils.mutes.get(Utils.curUUID);
                                    if (muted != null) {
                                        control.setMute(muted);
                                        Utils.mutes.put(uuid, muted);
                                    }
                                }
                            }
                        }
                    }
                }
                Utils.updateControllers(activity);
                updateGroupTitle();
                updateUI();
                activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));
            }

            // The flag is cleared after the topology call, so a new request cannot start before
            // that call has run.
            activity.checkSonosTopology(true);
            Utils.sonosing = false;
        }).start();
    }

    private void pauseAll() {
        // Local playback is paused and the toast shown on the calling thread; the speaker calls
        // run in the background.
        activity.playerUtility.pauseMedia(false, false);
        activity.showToast(R.string.sonoswebs_playback_paused);
        new Thread(() -> {
            // The loops walk copies, so another thread changing these collections meanwhile does
            // not stop the remaining speakers from being paused.
            try {
                // Only group coordinators and single speakers get a pause call; group members that
                // are not coordinators get none.
                for (String s : new ArrayList<>(Utils.allGroups.keySet())) {
                    SonosController sonosController = Utils.allControllers.get(s);
                    if (sonosController != null) sonosController.pause();
                }
                for (String s : new ArrayList<>(Utils.allSingles)) {
                    SonosController sonosController = Utils.allControllers.get(s);
                    if (sonosController != null) sonosController.pause();
                }
            } catch (ConcurrentModificationException excp) {
                // ignore
            }
        }).start();
    }
}
