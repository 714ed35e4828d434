/*
 * Backs the list of Sonos rooms and groups with rows built from Utils.sonosIndices, and turns taps
 * on those rows into volume, mute, pause, selection and grouping requests on SonosController
 * objects. Binding reads the shared maps in Utils (allControllers, volumes, mutes, allGroups,
 * allSingles). The click handlers make the device calls on worker threads and write each result
 * back into those same maps. Each topology change first sets the Utils.sonosing flag and calls
 * activity.checkSonosTopology(false); at the end it calls checkSonosTopology(true), asks the
 * activity to refresh and clears the flag, so only one grouping change runs at a time. Where this
 * code creates a group list, the coordinator's uuid comes first, and a group left with one member
 * is dissolved into allSingles.
 */
package frontier.sonoswebs.Sonos;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.EqualizerFragment;
import frontier.sonoswebs.Fragment.SonosRoomFragment;
import frontier.sonoswebs.Fragment.SonosSelectFragment;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SonosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Host activity, used for the fragment manager, UI-thread posting, string lookups, pausing
     * local media and the refresh callbacks after each change.
     */
    public MainActivity activity;
    // Volume requests go out one at a time, in the order the bars moved.
    private final ExecutorService volumeSender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public SonosAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared index list, so changes to Utils.sonosIndices reach the
        // list only after a notify such as updateData.
        return Utils.sonosIndices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions give -1, which onCreateViewHolder treats like any other unknown
        // type by building a room row.
        if(position < 0 || position >= Utils.sonosIndices.size()) return -1;

        // Single rows map to 1, Group rows to 2, and every other row kind, including Controller
        // rows, to 0. onCreateViewHolder uses the same numbers to choose a layout.
        switch(Utils.sonosIndices.get(position).sonosRow) {
            case Single:
                return 1;
            case Group:
                return 2;
            default:
                return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1 inflates the ungrouped layout, 2 the group layout, and anything else the room layout
        // with its volume, equalizer and pause controls.
        switch (viewType) {
            case 1:
                return new SonosUngroupedHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sonos_ungrouped_item, parent, false));
            case 2:
                return new SonosGroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sonos_group_item, parent, false));
            default:
                return new SonosRoomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sonos_room_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Positions outside the index list are ignored rather than read.
        if(position < 0 || position >= Utils.sonosIndices.size()) return;

        final SonosIndex sonosIndex = Utils.sonosIndices.get(position);

        // Only two pairings are bound: a room holder showing a Controller row and a group holder
        // showing a Group row. Any other holder and row pair, including a Single row in an
        // ungrouped holder, keeps whatever it showed after inflation.
        if (holder instanceof SonosRoomHolder && sonosIndex.sonosRow == SonosIndex.SonosRow.Controller) {
            final SonosRoomHolder roomHolder = (SonosRoomHolder) holder;
            RelativeLayout rlRoom = roomHolder.rlRoom;
            Button bnTitle = roomHolder.bnTitle;
            Button bnGroup = roomHolder.bnGroup;
            ImageButton ibVolume = roomHolder.ibVolume;
            SeekBar sbVolume = roomHolder.sbVolume;
            ImageButton ibEqualizer = roomHolder.ibEqualizer;
            ImageButton ibPauseRoom = roomHolder.ibPauseRoom;

            final String uuid = sonosIndex.uuid;

            // With no controller known for this uuid, the title, group button, pause button and
            // background are left as they were, but the listeners below are still attached.
            final SonosController sonosController = Utils.allControllers.get(uuid);
            if(sonosController != null) {
                bnTitle.setText(sonosController.name);

                // With one controller or none there is nothing to group with, so the button is
                // hidden.
                if(Utils.allControllers.size() <= 1) {
                    bnGroup.setVisibility(View.GONE);
                } else {
                    // A singleIndex of 0 or more marks a room outside any group, so the button
                    // offers Join; a negative value marks a group member, so it offers Leave.
                    // These two labels match the two paths in group().
                    if(sonosIndex.singleIndex >= 0)
                        bnGroup.setText(R.string.sonoswebs_group_join);
                    else
                        bnGroup.setText(R.string.sonoswebs_group_leave);
                    bnGroup.setVisibility(View.VISIBLE);
                }

                // The per-room pause button shows only for rooms outside a group; group rows carry
                // their own pause button.
                if(sonosIndex.singleIndex >= 0)
                    ibPauseRoom.setVisibility(View.VISIBLE);
                else
                    ibPauseRoom.setVisibility(View.GONE);

                // Rooms flagged active by selectGroup, selectRoom or joinGroup get the highlighted
                // drawable. Other rooms get a plain background that follows dark mode.
                if(sonosController.active)
                    rlRoom.setBackground(ContextCompat.getDrawable(activity, R.drawable.view_background));
                else if(Utils.darkMode)
                    rlRoom.setBackgroundColor(Color.BLACK);
                else
                    rlRoom.setBackgroundColor(Color.WHITE);
            }

            // position is captured at bind time; selectRoom reads Utils.sonosIndices at that
            // position when the title is tapped.
            bnTitle.setOnClickListener(v -> selectRoom(position));

            bnGroup.setOnClickListener(v -> group(position));

            ibPauseRoom.setOnClickListener(v -> pause(uuid));

            // A room with no stored volume is shown at 0 with the no-volume icon.
            Integer volume = Utils.volumes.get(uuid);
            if(volume == null) volume = 0;
            // A recycled row still holds its previous room's listener, which would send this
            // room's volume to that room.
            sbVolume.setOnSeekBarChangeListener(null);
            // Setting the progress while no listener is attached also keeps this programmatic
            // update from queueing a setVolume request, since onProgressChanged does not check
            // fromUser.
            sbVolume.setProgress(volume);

            // A room with no stored mute state is treated as not muted.
            Boolean isMute = Utils.mutes.get(uuid);
            if(isMute == null) isMute = false;
            // Icon ladder: mute wins; otherwise 0 gives the no-volume icon, 1 to 21 low, 22 to 51
            // medium, and 52 or more high. For example, a stored volume of 30 shows the medium
            // icon.
            if(isMute)
                ibVolume.setImageResource(R.mipmap.volume_mute_setting);
            else if(volume == 0)
                ibVolume.setImageResource(R.mipmap.volume_no_setting);
            else if(volume < 22)
                ibVolume.setImageResource(R.mipmap.volume_low_setting);
            else if(volume < 52)
                ibVolume.setImageResource(R.mipmap.volume_medium_setting);
            else
                ibVolume.setImageResource(R.mipmap.volume_high_setting);

            // Mute state is read at click time, not bind time, so each tap toggles from the latest
            // stored value. If there is no controller or no known mute state, the tap does
            // nothing.
            ibVolume.setOnClickListener(v -> {
                Boolean isMute1 = Utils.mutes.get(uuid);
                final SonosController controller = Utils.allControllers.get(uuid);
                if (controller == null || isMute1 == null) return;
                // The device call runs off the UI thread. Utils.mutes is flipped only when setMute
                // returns non-null, so a failed call leaves the stored state as it was.
                new Thread(() -> {
                    if(controller.setMute(!isMute1) != null)
                        Utils.mutes.put(uuid, !isMute1);
                }).start();

                // The icon changes at once, before the background call finishes, and is not
                // changed back if that call fails. Unmuting restores the volume icon from the
                // stored volume with the same thresholds; with no stored volume the icon stays as
                // it is.
                if(!isMute1)
                    ibVolume.setImageResource(R.mipmap.volume_mute_setting);
                else {
                    Integer volume1 = Utils.volumes.get(uuid);
                    if (volume1 != null) {
                        if (volume1 == 0)
                            ibVolume.setImageResource(R.mipmap.volume_no_setting);
                        else if (volume1 < 22)
                            ibVolume.setImageResource(R.mipmap.volume_low_setting);
                        else if (volume1 < 52)
                            ibVolume.setImageResource(R.mipmap.volume_medium_setting);
                        else
                            ibVolume.setImageResource(R.mipmap.volume_high_setting);
                    }
                }
            });

            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    // fromUser is not checked: every progress change queues a setVolume request,
                    // sent in order. The stored volume is updated only when that request returns
                    // non-null.
                    volumeSender.execute(() -> {
                        // The controller is looked up when the queued task runs, so a room dropped
                        // from allControllers in the meantime is skipped.
                        SonosController controller = Utils.allControllers.get(uuid);
                        if (controller == null) return;
                        if(controller.setVolume(progress) != null)
                            Utils.volumes.put(uuid, progress);
                    });

                    // The icon follows the bar position right away rather than the stored volume,
                    // and a muted room keeps the mute icon while the bar moves.
                    Boolean isMute = Utils.mutes.get(uuid);
                    if(isMute != null && isMute)
                        ibVolume.setImageResource(R.mipmap.volume_mute_setting);
                    else if (progress == 0)
                        ibVolume.setImageResource(R.mipmap.volume_no_setting);
                    else if(progress < 22)
                        ibVolume.setImageResource(R.mipmap.volume_low_setting);
                    else if(progress < 52)
                        ibVolume.setImageResource(R.mipmap.volume_medium_setting);
                    else
                        ibVolume.setImageResource(R.mipmap.volume_high_setting);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // The equalizer dialog is opened for this room's uuid through the activity's fragment
            // manager.
            ibEqualizer.setOnClickListener(v -> EqualizerFragment.newInstance(uuid).show(activity.getSupportFragmentManager(), "Equalizer_Fragment"));
        } else if(holder instanceof SonosGroupHolder && sonosIndex.sonosRow == SonosIndex.SonosRow.Group) {
            // Group rows take their title from the index entry instead of a controller, and all
            // three actions act on the group's uuid.
            final SonosGroupHolder groupHolder = (SonosGroupHolder) holder;
            Button bnTitle = groupHolder.bnTitle;
            Button bnUngroup = groupHolder.bnUngroup;
            ImageButton ibPauseGroup = groupHolder.ibPauseGroup;

            final String uuid = sonosIndex.uuid;
            bnTitle.setText(sonosIndex.name);

            // Tapping the group title makes this group the playback target.
            bnTitle.setOnClickListener(v -> selectGroup(uuid));

            // Ungroup splits the group into single rooms.
            bnUngroup.setOnClickListener(v -> ungroup(uuid));

            // Pausing a group row pauses through the uuid of the group's coordinator.
            ibPauseGroup.setOnClickListener(v -> pause(uuid));
        }
    }

    public void updateData() {
        // notifyDataSetChanged has to run on the UI thread; posting it here lets callers on worker
        // threads use this method.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Merges the room uuid and the rows at curIndices, which are positions in Utils.sonosIndices,
     * into one group. The coordinator is Utils.curUUID whenever the current room or group is among
     * them (isFrom). Otherwise it is the one selected group when exactly one group is chosen, and
     * uuid in every other case.
     */
    public void joinGroup(String uuid, List<Integer> curIndices) {
        // Returns before taking the busy flag when another change is running or no room is
        // current, since the worker compares many uuids with curUUID.
        if(Utils.sonosing || Utils.curUUID == null) return;
        Utils.sonosing = true;
        // This call is paired with checkSonosTopology(true) at the end of the worker thread.
        activity.checkSonosTopology(false);

        new Thread(() -> {
            // isFrom starts true when the starting room is itself the current one.
            boolean isFrom = uuid.equals(Utils.curUUID);
            List<String> groups = new ArrayList<>();
            // singles starts with the starting room, so that room is always a candidate
            // coordinator or member.
            List<String> singles = new ArrayList<>(Collections.singletonList(uuid));
            // Set when the current group is selected; cleared again when the current room is selected as a single
            String curGroupUUID = "";

            for (int index : curIndices) {
                // Positions past the end of the current index list are skipped instead of
                // throwing.
                if(index >= Utils.sonosIndices.size()) continue;
                SonosIndex sonosIndex = Utils.sonosIndices.get(index);
                // Group rows go into groups under their coordinator uuid and every other row goes
                // into singles. A match with the current uuid sets isFrom and records in
                // curGroupUUID whether the current target is a group.
                if(sonosIndex.sonosRow == SonosIndex.SonosRow.Group) {
                    groups.add(sonosIndex.uuid);
                    if(sonosIndex.uuid.equals(Utils.curUUID)) {
                        isFrom = true;
                        curGroupUUID = sonosIndex.uuid;
                    }
                } else {
                    singles.add(sonosIndex.uuid);
                    if(sonosIndex.uuid.equals(Utils.curUUID)) {
                        isFrom = true;
                        curGroupUUID = "";
                    }
                }
            }

            // With no group selected, at least one room besides the starting room is needed; with
            // only the starting room, nothing happens apart from the final refresh.
            if(groups.isEmpty()) {
                if(singles.size() > 1) {
                    showSonosRoomLoading(true);

                    // When the current room is involved, every other room joins it and is marked
                    // active so it shows as part of the current target.
                    if(isFrom) {
                        for (String single : singles) {
                            if(single.equals(Utils.curUUID)) continue;

                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            // A room whose addToGroup returns null is skipped entirely, so the
                            // maps record only members the device accepted.
                            if(controller.addToGroup(Utils.curUUID) == null) continue;
                            controller.active = true;

                            // The first successful join creates the list with the coordinator
                            // first and removes the coordinator from allSingles; later joins
                            // append. Example: with A current and B and C chosen, B gives A:[A,B]
                            // and C gives A:[A,B,C], and allSingles loses A, B and C.
                            List<String> group = Utils.allGroups.get(Utils.curUUID);
                            if(group != null) {
                                if(!group.contains(single))
                                    group.add(single);
                            } else {
                                Utils.allGroups.put(Utils.curUUID, new ArrayList<>(Arrays.asList(Utils.curUUID, single)));
                                Utils.allSingles.remove(Utils.curUUID);
                            }
                            Utils.allSingles.remove(single);

                            // New members take the coordinator's stored volume and mute, both on
                            // the device and in the maps, so their rows show the group's values.
                            Integer volume = Utils.volumes.get(Utils.curUUID);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(Utils.curUUID);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    } else {
                        for (String single : singles) {
                            // The starting room is the coordinator here and is skipped. No active
                            // flags are set because the current target is somewhere else.
                            if(single.equals(uuid)) continue;

                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            if(controller.addToGroup(uuid) == null) continue;

                            List<String> group = Utils.allGroups.get(uuid);
                            if(group != null) {
                                if(!group.contains(single))
                                    group.add(single);
                            } else {
                                Utils.allGroups.put(uuid, new ArrayList<>(Arrays.asList(uuid, single)));
                                Utils.allSingles.remove(uuid);
                            }
                            Utils.allSingles.remove(single);

                            Integer volume = Utils.volumes.get(uuid);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(uuid);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    }

                    showSonosRoomLoading(false);
                }
            } else if(groups.size() == 1) {
                showSonosRoomLoading(true);

                if(isFrom) {
                    // The current group itself was selected, so only the loose rooms join it.
                    // Members are appended to the stored list; when no list is stored, only the
                    // device and the volume and mute maps change.
                    if(Utils.curUUID.equals(groups.get(0))) {
                        for (String single : singles) {
                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            if(controller.addToGroup(Utils.curUUID) == null) continue;
                            controller.active = true;

                            List<String> group = Utils.allGroups.get(Utils.curUUID);
                            if(group != null)
                                group.add(single);
                            Utils.allSingles.remove(single);

                            Integer volume = Utils.volumes.get(Utils.curUUID);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(Utils.curUUID);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    } else {
                        // The chosen group is broken up. Its members are moved out before the
                        // current room collects the rooms.
                        String targetUUID = groups.get(0);
                        List<String> group = Utils.allGroups.get(targetUUID);
                        // Iterates over a copy because members are removed from group inside the
                        // loop; the coordinator stays in the list.
                        List<String> potentialGroup = new ArrayList<>(group);

                        for (String groupMember : potentialGroup) {
                            if (groupMember.equals(targetUUID)) continue;
                            SonosController controller = Utils.allControllers.get(groupMember);
                            if(controller == null) continue;
                            // Only members the device released move to allSingles and are added to
                            // singles, so they join the current room below.
                            if(controller.removeFromGroup() == null) continue;
                            if(!Utils.allSingles.contains(groupMember))
                                Utils.allSingles.add(groupMember);
                            group.remove(groupMember);
                            singles.add(groupMember);
                        }
                        // If every member left, the old coordinator becomes a single too and joins
                        // the current room with the others. If some members refused to leave, the
                        // smaller group remains.
                        if(group.size() == 1) {
                            if(!Utils.allSingles.contains(targetUUID))
                                Utils.allSingles.add(targetUUID);
                            Utils.allGroups.remove(targetUUID);
                            singles.add(targetUUID);
                        }

                        for (String single : singles) {
                            // curUUID is a single in this branch, so it is skipped here and
                            // becomes the coordinator on the first successful join.
                            if (single.equals(Utils.curUUID)) continue;

                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            if(controller.addToGroup(Utils.curUUID) == null) continue;
                            controller.active = true;

                            group = Utils.allGroups.get(Utils.curUUID);
                            if (group != null) {
                                if (!group.contains(single))
                                    group.add(single);
                            } else {
                                Utils.allGroups.put(Utils.curUUID, new ArrayList<>(Arrays.asList(Utils.curUUID, single)));
                                Utils.allSingles.remove(Utils.curUUID);
                            }
                            Utils.allSingles.remove(single);

                            Integer volume = Utils.volumes.get(Utils.curUUID);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(Utils.curUUID);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    }
                } else {
                    // Neither the current room nor the current group is involved, so the loose
                    // rooms join the selected group's coordinator without being marked active.
                    for (String single : singles) {
                        SonosController controller = Utils.allControllers.get(single);
                        if (controller == null) continue;
                        if(controller.addToGroup(groups.get(0)) == null) continue;

                        Utils.allSingles.remove(single);
                        List<String> group = Utils.allGroups.get(groups.get(0));
                        if(group != null && !group.contains(single))
                            group.add(single);

                        Integer volume = Utils.volumes.get(groups.get(0));
                        if (volume != null) {
                            controller.setVolume(volume);
                            Utils.volumes.put(single, volume);
                        }
                        Boolean isMute = Utils.mutes.get(groups.get(0));
                        if (isMute != null) {
                            controller.setMute(isMute);
                            Utils.mutes.put(single, isMute);
                        }
                    }
                }

                showSonosRoomLoading(false);
            } else {
                showSonosRoomLoading(true);

                if(isFrom) {
                    // The current target is a group; it keeps its members, and every other
                    // selected group is emptied into singles.
                    if(!curGroupUUID.equals("")) {
                        for (String groupUUID : groups) {
                            List<String> existingGroup = Utils.allGroups.get(groupUUID);
                            if(groupUUID.equals(Utils.curUUID) || existingGroup == null) continue;
                            for (String groupMember : new ArrayList<>(existingGroup)) {
                                if (groupMember.equals(groupUUID)) continue;
                                SonosController controller = Utils.allControllers.get(groupMember);
                                if(controller == null) continue;
                                if(controller.removeFromGroup() == null) continue;
                                if(!Utils.allSingles.contains(groupMember))
                                    Utils.allSingles.add(groupMember);
                                existingGroup.remove(groupMember);
                            }
                        }

                        // Runs after all removals, so a coordinator whose members all left is
                        // moved to allSingles and then picked up by the join loop.
                        for (String groupUUID : groups) {
                            List<String> existingGroup = Utils.allGroups.get(groupUUID);
                            if(groupUUID.equals(Utils.curUUID) || existingGroup == null) continue;
                            if(existingGroup.size() == 1) {
                                if(!Utils.allSingles.contains(groupUUID))
                                    Utils.allSingles.add(groupUUID);
                                Utils.allGroups.remove(groupUUID);
                            }
                        }

                        // Iterates over a copy because rooms that join are removed from allSingles
                        // inside the loop.
                        for (String single : new ArrayList<>(Utils.allSingles)) {
                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            if(controller.addToGroup(Utils.curUUID) == null) continue;
                            controller.active = true;

                            Utils.allSingles.remove(single);
                            List<String> group = Utils.allGroups.get(Utils.curUUID);
                            if(group != null && !group.contains(single))
                                group.add(single);

                            Integer volume = Utils.volumes.get(Utils.curUUID);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(Utils.curUUID);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    } else {
                        // The current room is a single, so every selected group is emptied and
                        // dissolved before the current room collects all singles.
                        for (String groupUUID : groups) {
                            List<String> existingGroup = Utils.allGroups.get(groupUUID);
                            if(existingGroup == null) continue;
                            for (String groupMember : new ArrayList<>(existingGroup)) {
                                if (groupMember.equals(groupUUID)) continue;
                                SonosController controller = Utils.allControllers.get(groupMember);
                                if(controller == null) continue;
                                if(controller.removeFromGroup() == null) continue;
                                if(!Utils.allSingles.contains(groupMember))
                                    Utils.allSingles.add(groupMember);
                                existingGroup.remove(groupMember);
                            }
                        }

                        for (String groupUUID : groups) {
                            List<String> existingGroup = Utils.allGroups.get(groupUUID);
                            if(existingGroup == null || existingGroup.size() != 1) continue;
                            if(!Utils.allSingles.contains(groupUUID))
                                Utils.allSingles.add(groupUUID);
                            Utils.allGroups.remove(groupUUID);
                        }

                        for (String single : new ArrayList<>(Utils.allSingles)) {
                            // The current room is skipped; it becomes the coordinator when the
                            // first room joins it and leaves allSingles at that point.
                            if (single.equals(Utils.curUUID)) continue;
                            SonosController controller = Utils.allControllers.get(single);
                            if (controller == null) continue;
                            if(controller.addToGroup(Utils.curUUID) == null) continue;
                            controller.active = true;

                            Utils.allSingles.remove(single);
                            List<String> group = Utils.allGroups.get(Utils.curUUID);
                            if(group != null) {
                                if(!group.contains(single))
                                    group.add(single);
                            } else {
                                Utils.allSingles.remove(Utils.curUUID);
                                Utils.allGroups.put(Utils.curUUID, new ArrayList<>(Arrays.asList(Utils.curUUID, single)));
                            }

                            Integer volume = Utils.volumes.get(Utils.curUUID);
                            if (volume != null) {
                                controller.setVolume(volume);
                                Utils.volumes.put(single, volume);
                            }
                            Boolean isMute = Utils.mutes.get(Utils.curUUID);
                            if (isMute != null) {
                                controller.setMute(isMute);
                                Utils.mutes.put(single, isMute);
                            }
                        }
                    }
                } else {
                    // The current target is not involved: the same breakup runs, and then all
                    // singles join the starting room uuid.
                    for (String groupUUID : groups) {
                        List<String> existingGroup = Utils.allGroups.get(groupUUID);
                        if(existingGroup == null) continue;
                        for (String groupMember : new ArrayList<>(existingGroup)) {
                            if (groupMember.equals(groupUUID)) continue;
                            SonosController controller = Utils.allControllers.get(groupMember);
                            if(controller == null) continue;
                            if(controller.removeFromGroup() == null) continue;
                            if(!Utils.allSingles.contains(groupMember))
                                Utils.allSingles.add(groupMember);
                            existingGroup.remove(groupMember);
                        }
                    }

                    for (String groupUUID : groups) {
                        List<String> existingGroup = Utils.allGroups.get(groupUUID);
                        if(existingGroup == null || existingGroup.size() != 1) continue;
                        if(!Utils.allSingles.contains(groupUUID))
                            Utils.allSingles.add(groupUUID);
                        Utils.allGroups.remove(groupUUID);
                    }

                    for (String single : new ArrayList<>(Utils.allSingles)) {
                        if (single.equals(uuid)) continue;
                        SonosController controller = Utils.allControllers.get(single);
                        if (controller == null) continue;
                        if(controller.addToGroup(uuid) == null) continue;

                        Utils.allSingles.remove(single);
                        List<String> group = Utils.allGroups.get(uuid);
                        if(group != null) {
                            if(!group.contains(single))
                                group.add(single);
                        } else {
                            Utils.allSingles.remove(uuid);
                            Utils.allGroups.put(uuid, new ArrayList<>(Arrays.asList(uuid, single)));
                        }

                        Integer volume = Utils.volumes.get(uuid);
                        if (volume != null) {
                            controller.setVolume(volume);
                            Utils.volumes.put(single, volume);
                        }
                        Boolean isMute = Utils.mutes.get(uuid);
                        if (isMute != null) {
                            controller.setMute(isMute);
                            Utils.mutes.put(single, isMute);
                        }
                    }
                }

                showSonosRoomLoading(false);
            }

            // The refresh and release run after every branch above, even when no device call
            // succeeded, so the busy flag is cleared whenever the thread completes.
            Utils.updateControllers(activity);
            activity.updateGroupTitle();
            activity.updateSonosRoomUI();
            activity.checkSonosTopology(true);
            Utils.sonosing = false;
        }).start();
    }

    /**
     * Makes the group led by uuid the playback target. Selecting the group that is already current
     * skips all device calls and only toggles the topology check and the busy flag.
     */
    private void selectGroup(String uuid) {
        if(Utils.sonosing) return;
        Utils.sonosing = true;
        activity.checkSonosTopology(false);

        new Thread(() -> {
            if(!uuid.equals(Utils.curUUID)) {
                // Local playback and the previous target's device are paused before the switch.
                activity.playerUtility.pauseMedia(false, false);

                SonosController sonosController = Utils.allControllers.get(Utils.curUUID);
                if(sonosController != null) sonosController.pause();

                // active is cleared on every controller and then set on each member of the new
                // group; the room rows use this flag for their highlighted background.
                for(SonosController controller : Utils.allControllers.values())
                    controller.active = false;
                Utils.curUUID = uuid;
                // The new target uuid is saved under key_cur_uuid with apply(), which writes in
                // the background.
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                editor.apply();

                List<String> curGroup = Utils.allGroups.get(uuid);
                if(curGroup != null) {
                    for (String single : curGroup) {
                        SonosController controller = Utils.allControllers.get(single);
                        if (controller != null) controller.active = true;
                    }
                }

                SonosController controller = Utils.allControllers.get(uuid);
                if(controller != null) {
                    // The coordinator is stopped and then initialized with the current audio path
                    // and metadata. A null from initialize counts as failure and is retried, each
                    // time after another stop, up to three more times, four attempts in all. A
                    // null after the last attempt is not reported.
                    controller.stop();

                    String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                    int count = 0;
                    while(result == null && count < 3) {
                        count++;
                        controller.stop();
                        result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                    }
                }

                activity.updateControllerButton();
                activity.updateSonosRoomUI();
            }

            activity.checkSonosTopology(true);
            Utils.sonosing = false;
        }).start();
    }

    /**
     * Breaks the group led by uuid into single rooms. showSonosRoomLoading(true) runs on the
     * calling thread before the worker starts.
     */
    private void ungroup(String uuid) {
        if(Utils.sonosing) return;
        Utils.sonosing = true;
        activity.checkSonosTopology(false);

        showSonosRoomLoading(true);

        new Thread(() -> {
            List<String> group = Utils.allGroups.get(uuid);
            if(group != null) {
                // Iterates over a copy since members are removed from group. Each released member
                // is marked inactive and moved to allSingles; members that refuse stay in the
                // list.
                for (String groupMember : new ArrayList<>(group)) {
                    if(uuid.equals(groupMember)) continue;

                    SonosController controller = Utils.allControllers.get(groupMember);
                    if(controller == null) continue;
                    if(controller.removeFromGroup() == null) continue;
                    controller.active = false;

                    if(!Utils.allSingles.contains(groupMember))
                        Utils.allSingles.add(groupMember);
                    group.remove(groupMember);
                }

                // The coordinator becomes a single, and the group entry goes away, only when all
                // members left; the coordinator's active flag is not changed.
                if(group.size() == 1) {
                    if(!Utils.allSingles.contains(uuid))
                        Utils.allSingles.add(uuid);
                    Utils.allGroups.remove(uuid);
                }

                Utils.updateControllers(activity);

                activity.updateSonosRoomUI();
            }
            // Loading is hidden and the flag cleared even when no group was stored for uuid.
            showSonosRoomLoading(false);

            activity.checkSonosTopology(true);
            Utils.sonosing = false;
        }).start();
    }

    /**
     * Makes one room the playback target and takes it out of its group first when needed. position
     * indexes Utils.sonosIndices at tap time, and the groupUUID and groupPosition on that entry
     * locate the room in Utils.allGroups.
     */
    private void selectRoom(final int position) {
        if(Utils.sonosing) return;
        Utils.sonosing = true;

        final SonosIndex sonosIndex = Utils.sonosIndices.get(position);

        final String uuid = sonosIndex.uuid;

        final SonosController controller = Utils.allControllers.get(uuid);
        // Without a controller the busy flag is released at once. checkSonosTopology(false) has
        // not been called yet, so no matching true call is needed.
        if(controller == null) {
            Utils.sonosing = false;
            return;
        }

        activity.checkSonosTopology(false);

        new Thread(() -> {
            if (Utils.allSingles.contains(uuid)) {
                // A single room that is already active is the current target, so tapping it again
                // does nothing.
                if(!controller.active) {
                    activity.playerUtility.pauseMedia(false, false);
                    SonosController previous = Utils.allControllers.get(Utils.curUUID);
                    if(previous != null) previous.pause();

                    for (SonosController controller1 : Utils.allControllers.values())
                        controller1.active = false;
                    controller.active = true;
                    Utils.curUUID = uuid;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                    editor.apply();

                    controller.stop();

                    String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                    int count = 0;
                    while(result == null && count < 3) {
                        count++;
                        controller.stop();
                        result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                    }

                    activity.updateControllerButton();
                    activity.updateSonosRoomUI();
                }
            } else {
                final String groupUUID = sonosIndex.groupUUID;
                final int groupPosition = sonosIndex.groupPosition;

                List<String> group = Utils.allGroups.get(groupUUID);
                if(group != null) {
                    activity.playerUtility.pauseMedia(false, false);

                    SonosController sonosController = Utils.allControllers.get(Utils.curUUID);
                    if(sonosController != null) sonosController.pause();

                    // groupPosition is an int, so this removes by index; the room is gone from the
                    // local list before any device call is made.
                    group.remove(groupPosition);
                    // The tapped room is the group's coordinator.
                    if(groupUUID.equals(uuid)) {
                        // No other members were listed, so the room becomes the current single
                        // without device calls and without re-initializing.
                        if(group.isEmpty()) {
                            for (SonosController controller1 : Utils.allControllers.values())
                                controller1.active = false;
                            controller.active = true;
                            Utils.curUUID = uuid;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                            editor.apply();

                            if(!Utils.allSingles.contains(uuid))
                                Utils.allSingles.add(uuid);
                            Utils.allGroups.remove(groupUUID);
                        } else {
                            // The room leads other rooms, so it first hands coordination to the
                            // first remaining member and re-keys the group entry under that
                            // member. Only then does it leave the group.
                            final String nextGroupUUID = group.get(0);
                            showSonosRoomLoading(true);

                            if(controller.changeGroupControllerTo(nextGroupUUID) != null) {
                                Utils.allGroups.put(nextGroupUUID, Utils.allGroups.get(uuid));
                                Utils.allGroups.remove(uuid);

                                if(controller.removeFromGroup() != null) {
                                    for (SonosController controller1 : Utils.allControllers.values())
                                        controller1.active = false;
                                    controller.active = true;
                                    Utils.curUUID = uuid;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                                    editor.apply();

                                    if(!Utils.allSingles.contains(uuid))
                                        Utils.allSingles.add(uuid);
                                    // Example: in group [A,B,C] led by A, tapping A leaves [B,C]
                                    // under B. With [A,B], only [B] remains, so B is dissolved
                                    // into allSingles.
                                    if(group.size() == 1) {
                                        if(!Utils.allSingles.contains(nextGroupUUID))
                                            Utils.allSingles.add(nextGroupUUID);
                                        Utils.allGroups.remove(nextGroupUUID);
                                    } else {
                                        Utils.allGroups.put(nextGroupUUID, group);
                                    }

                                    // Re-initializes with the same retry as selectGroup, once the
                                    // room has become a single.
                                    controller.stop();

                                    String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                    int count = 0;
                                    while (result == null && count < 3) {
                                        count++;
                                        controller.stop();
                                        result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                    }
                                }
                            }

                            showSonosRoomLoading(false);
                        }
                    } else {
                        // The tapped room is an ordinary member.
                        if(group.isEmpty()) {
                            for (SonosController controller1 : Utils.allControllers.values())
                                controller1.active = false;
                            controller.active = true;
                            Utils.curUUID = uuid;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                            editor.apply();

                            if(!Utils.allSingles.contains(uuid))
                                Utils.allSingles.add(uuid);
                            Utils.allGroups.remove(groupUUID);
                        } else {
                            showSonosRoomLoading(true);

                            // On success the room becomes current and single. The group keeps its
                            // coordinator unless only one member is left; in that case the
                            // remaining member moves to allSingles and the entry is removed.
                            if(controller.removeFromGroup() != null) {
                                for (SonosController controller1 : Utils.allControllers.values())
                                    controller1.active = false;
                                controller.active = true;
                                Utils.curUUID = uuid;
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                                editor.apply();

                                if(!Utils.allSingles.contains(uuid))
                                    Utils.allSingles.add(uuid);
                                if(group.size() == 1) {
                                    if(!Utils.allSingles.contains(group.get(0)))
                                        Utils.allSingles.add(group.get(0));
                                    Utils.allGroups.remove(groupUUID);
                                } else {
                                    Utils.allGroups.put(groupUUID, group);
                                }

                                controller.stop();

                                String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                int count = 0;
                                while (result == null && count < 3) {
                                    count++;
                                    controller.stop();
                                    result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                }
                            }

                            showSonosRoomLoading(false);
                        }
                    }

                    // Refreshes the controllers, group title and room list after any change to a
                    // stored group.
                    Utils.updateControllers(activity);
                    activity.updateGroupTitle();
                    activity.updateSonosRoomUI();
                }
            }

            activity.checkSonosTopology(true);
            Utils.sonosing = false;
        }).start();
    }

    /**
     * Handles the Join/Leave button. A single room opens the selection dialog with this adapter
     * passed in and does not take the busy flag. A grouped room leaves its group on a worker
     * thread.
     */
    private void group(final int position) {
        final SonosIndex sonosIndex = Utils.sonosIndices.get(position);

        final String uuid = sonosIndex.uuid;

        if(Utils.allSingles.contains(uuid)) {
            SonosSelectFragment.newInstance(String.format(activity.getString(R.string.sonoswebs_select_sonos), sonosIndex.name), uuid, this).show(activity.getSupportFragmentManager(), "Sonos_Select_Fragment");
        } else {
            if(Utils.sonosing) return;
            Utils.sonosing = true;
            activity.checkSonosTopology(false);

            new Thread(() -> {
                final String groupUUID = sonosIndex.groupUUID;
                final int groupPosition = sonosIndex.groupPosition;

                List<String> group = Utils.allGroups.get(groupUUID);
                if(group != null) {
                    // Removes by index, using the room's position in its group list, before any
                    // device call.
                    group.remove(groupPosition);
                    if(groupUUID.equals(uuid)) {
                        // A coordinator with no other members is simply moved to allSingles.
                        if(group.isEmpty()) {
                            if(!Utils.allSingles.contains(uuid))
                                Utils.allSingles.add(uuid);
                            Utils.allGroups.remove(groupUUID);
                        } else {
                            final String nextGroupUUID = group.get(0);
                            SonosController controller = Utils.allControllers.get(uuid);
                            if(controller != null) {
                                showSonosRoomLoading(true);

                                // A leaving coordinator that is part of the current target has
                                // local playback and its device paused before the handover.
                                if(controller.active) {
                                    activity.playerUtility.pauseMedia(false, false);

                                    controller.pause();
                                }
                                changeRemoveGroup(uuid, nextGroupUUID);

                                showSonosRoomLoading(false);
                            }
                        }
                    } else {
                        SonosController controller = Utils.allControllers.get(uuid);
                        showSonosRoomLoading(true);

                        // An ordinary member becomes inactive and single on success. The rest of
                        // the group is dropped when nothing is left, dissolved when one member is
                        // left, and stored back otherwise.
                        if(controller != null && controller.removeFromGroup() != null) {
                            if(!Utils.allSingles.contains(uuid))
                                Utils.allSingles.add(uuid);
                            if(group.isEmpty()) {
                                Utils.allGroups.remove(groupUUID);
                            } else if(group.size() == 1) {
                                if(!Utils.allSingles.contains(group.get(0)))
                                    Utils.allSingles.add(group.get(0));
                                Utils.allGroups.remove(groupUUID);
                            } else {
                                Utils.allGroups.put(groupUUID, group);
                            }
                            controller.active = false;
                        }

                        showSonosRoomLoading(false);
                    }

                    Utils.updateControllers(activity);
                    activity.updateGroupTitle();
                    activity.updateSonosRoomUI();
                }

                activity.checkSonosTopology(true);
                Utils.sonosing = false;
            }).start();
        }
    }

    /**
     * Hands the group led by uuid to nextGroupUUID and then takes uuid out; each step runs only
     * when the device call before it returned non-null. If uuid was active or current, the current
     * target moves to the new coordinator so that the target follows the group.
     */
    private void changeRemoveGroup(String uuid, String nextGroupUUID) {
        SonosController controller = Utils.allControllers.get(uuid);
        if (controller != null) {
            if(controller.changeGroupControllerTo(nextGroupUUID) != null) {
                if(controller.active || uuid.equals(Utils.curUUID)) {
                    Utils.curUUID = nextGroupUUID;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                    editor.apply();
                }
                // The member list is re-keyed under the new coordinator before removeFromGroup, so
                // the lookup below finds it.
                Utils.allGroups.put(nextGroupUUID, Utils.allGroups.get(uuid));
                Utils.allGroups.remove(uuid);

                if(controller.removeFromGroup() != null) {
                    controller.active = false;

                    if(!Utils.allSingles.contains(uuid))
                        Utils.allSingles.add(uuid);
                    List<String> nextGroup = Utils.allGroups.get(nextGroupUUID);
                    if(nextGroup != null) {
                        // uuid is removed by value in case it is still listed, and a group left
                        // with one member is dissolved into allSingles.
                        nextGroup.remove(uuid);
                        if(nextGroup.size() == 1) {
                            if(!Utils.allSingles.contains(nextGroupUUID))
                                Utils.allSingles.add(nextGroupUUID);
                            Utils.allGroups.remove(nextGroupUUID);
                        } else {
                            Utils.allGroups.put(nextGroupUUID, nextGroup);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses the room or group uuid on a worker thread, and also pauses local playback when that
     * controller is active. It takes no busy flag, so it can run during a topology change.
     */
    private void pause(String uuid) {
        new Thread(() -> {
            SonosController controller = Utils.allControllers.get(uuid);
            if(controller != null) {
                activity.showToast(R.string.sonoswebs_playback_paused);
                if(controller.active)
                    activity.playerUtility.pauseMedia(false, false);
                controller.pause();
            }
        }).start();
    }

    /**
     * Looks up the room fragment by tag on each call and does nothing when it is not found, so the
     * workers can call this whether or not the fragment is shown.
     */
    private void showSonosRoomLoading(boolean isLoading) {
        SonosRoomFragment fragment = (SonosRoomFragment)activity.getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment");
        if(fragment != null) fragment.showLoading(isLoading);
    }
}
