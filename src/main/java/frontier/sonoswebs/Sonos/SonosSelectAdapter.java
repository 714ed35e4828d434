/*
 * Lists Sonos entries as checkable rows and records which ones the user ticks. Each entry of
 * sonosSelectList is an index into Utils.sonosIndices; the row shows that entry's name, and a tap
 * toggles the index in selectedSonosList, which callers read afterwards. Every tap rebinds all
 * rows so the check marks match the list.
 */
package frontier.sonoswebs.Sonos;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.List;

public class SonosSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<Integer> sonosSelectList;
	private final MainActivity activity;
	public List<Integer> selectedSonosList = new ArrayList<>();

	public SonosSelectAdapter(MainActivity activity, List<Integer> sonosSelectList) {

		this.activity = activity;
		this.sonosSelectList = sonosSelectList;
	}

	@Override
	public int getItemViewType(int position) {

		// There is only one row layout, so every position reports type 0.
		return 0;
	}

	@Override
	public int getItemCount() {

		if (sonosSelectList == null) {
			return 0;
		}
		return sonosSelectList.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SonosSelectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sonos_select_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		// A position or index outside the lists leaves the row as it was bound before, rather than
		// throwing.
		if (sonosSelectList == null || position < 0 || position >= sonosSelectList.size()) {
			return;
		}

		CheckedTextView ctvTitle = ((SonosSelectHolder) holder).ctvTitle;
		final Integer index = sonosSelectList.get(position);

		if (index == null || index < 0 || index >= Utils.sonosIndices.size()) {
			return;
		}

		ctvTitle.setText(Utils.sonosIndices.get(index).name);
		ctvTitle.setChecked(selectedSonosList.contains(index));
		ctvTitle.setOnClickListener(view -> {

			if (selectedSonosList.contains(index)) {
				// index is an Integer, so remove(Object) drops that value, not the element at that
				// position: with [5, 2], tapping index 2 leaves [5].
				selectedSonosList.remove(index);
			} else {
				selectedSonosList.add(index);
			}

			activity.runOnUiThread(this::notifyDataSetChanged);
		});
	}
}
