/*
 * Shows a dialog that lists the speakers and groups a given speaker can join, then passes the
 * user's choice to SonosAdapter.joinGroup. onCreateView picks every group row, and every
 * single-speaker row other than the given speaker, from Utils.sonosIndices. It hands their
 * positions to a SonosSelectAdapter, whose selectedSonosList is read when Apply is pressed. The
 * title and speaker id survive recreation through the saved state, and show puts the dialog on the
 * back stack.
 */
package frontier.sonoswebs.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosAdapter;
import frontier.sonoswebs.Sonos.SonosIndex;
import frontier.sonoswebs.Sonos.SonosSelectAdapter;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.List;

public class SonosSelectFragment extends BaseDialogFragment {

    private String title;
    /**
     * The speaker that joins, left out of the list of choices and passed as the first argument to
     * joinGroup.
     */
    private String uuid;
    private SonosAdapter sonosAdapter;

    public static SonosSelectFragment newInstance(String title, String uuid, SonosAdapter sonosAdapter) {
        return new SonosSelectFragment(title, uuid, sonosAdapter);
    }

    public SonosSelectFragment() {
        // Required empty public constructor
    }

    private SonosSelectFragment(String title, String uuid, SonosAdapter sonosAdapter) {
        this.title = title;
        this.uuid = uuid;
        this.sonosAdapter = sonosAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates gets its title and speaker back from the saved state.
        // joinGroup needs only the activity, so a new adapter serves as well.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.uuid = savedInstanceState.getString("uuid");
        }
        if (this.sonosAdapter == null) this.sonosAdapter = new SonosAdapter(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sonos_select, container, false);

        TextView txProperty = view.findViewById(R.id.sonos_select_title);
        txProperty.setTypeface(Utils.boldPanton);
        txProperty.setText(this.title);

        // Holds positions in Utils.sonosIndices, not the rows themselves. With rows [Group,
        // Controller A single 0, Controller B single 1] and uuid A, the list is [0, 2].
        List<Integer> sonosList = new ArrayList<>();
        for (int i = 0; i < Utils.sonosIndices.size(); i++) {
            SonosIndex sonosIndex = Utils.sonosIndices.get(i);
            // Controller rows with a negative singleIndex are skipped, as is the row for this
            // dialog's own speaker.
            if (sonosIndex.sonosRow == SonosIndex.SonosRow.Group
                    || ((sonosIndex.sonosRow == SonosIndex.SonosRow.Controller) && (sonosIndex.singleIndex >= 0) && !sonosIndex.uuid.equals(this.uuid))) sonosList.add(i);
        }
        RecyclerView.LayoutManager sonosListLayoutManager = new LinearLayoutManager(getContext());
        // Selection state lives in this adapter; Apply reads its selectedSonosList.
        SonosSelectAdapter sonosSelectAdapter = new SonosSelectAdapter(activity, sonosList);

        RecyclerView sonosSelect = view.findViewById(R.id.sonos_select_list);
        sonosSelect.setHasFixedSize(true);
        sonosSelect.setLayoutManager(sonosListLayoutManager);
        sonosSelect.setAdapter(sonosSelectAdapter);
        sonosSelect.clearOnScrollListeners();
        SimpleItemAnimator animator = (SimpleItemAnimator)sonosSelect.getItemAnimator();
        if (animator != null) animator.setSupportsChangeAnimations(false);

        Button bnApply = view.findViewById(R.id.select_apply);
        bnApply.setTypeface(Utils.semiBoldPanton);

        Button bnCancel = view.findViewById(R.id.select_cancel);
        bnCancel.setTypeface(Utils.semiBoldPanton);

        bnApply.setOnClickListener(v -> {
            // Apply hands this speaker and the current selection to joinGroup, then closes the
            // dialog in either case.
            if (this.sonosAdapter != null) this.sonosAdapter.joinGroup(this.uuid, sonosSelectAdapter.selectedSonosList);
            dismiss();
        });

        bnCancel.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putString("title", this.title);
        outState.putString("uuid", this.uuid);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The back stack entry lets Back close the dialog, and show(ft, tag) records it so that
        // dismiss() pops it too. Showing after the state is saved throws an
        // IllegalStateException, which just leaves the dialog unshown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            show(ft.addToBackStack(null), tag);
        } catch (IllegalStateException ignored) {
        }
    }
}
