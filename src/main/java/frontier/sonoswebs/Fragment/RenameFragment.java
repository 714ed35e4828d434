/*
 * Shows a dialog for renaming a saved playlist. The name given to newInstance fills the text
 * field. OK checks the edited text against that name, then renames the playlist in
 * Storage.playlists, saves, sends the new name to the target fragment and refreshes the adapter.
 * The original name survives recreation through the "Playlist_Name" key written in
 * onSaveInstanceState and read in onCreate, but the adapter does not, so a recreated dialog
 * renames without refreshing the list.
 */
package frontier.sonoswebs.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import frontier.sonoswebs.Playlist.PlaylistAdapter;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

public class RenameFragment extends BaseDialogFragment {

    /**
     * Set only by the private constructor, so it stays null when the system recreates the dialog;
     * every use checks for null.
     */
    private PlaylistAdapter playlistAdapter;
    private String playlistName;

    public static RenameFragment newInstance(PlaylistAdapter playlistAdapter, String playlistName) {
        return new RenameFragment(playlistAdapter, playlistName);
    }

    /**
     * Leaves both fields null; the null checks below cover that case. A dialog the system
     * recreates takes the name back from its saved state in onCreate.
     */
    public RenameFragment() {
        // Required empty public constructor
    }

    private RenameFragment(PlaylistAdapter playlistAdapter, String playlistName) {
        this.playlistAdapter = playlistAdapter;
        this.playlistName = playlistName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) playlistName = savedInstanceState.getString("Playlist_Name");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rename, container, false);

        TextView txProperty = view.findViewById(R.id.rename_title);
        txProperty.setTypeface(Utils.boldPanton);

        EditText etName = view.findViewById(R.id.rename_name);
        etName.setTypeface(Utils.regularPanton);
        if (playlistName != null) {
            etName.setText(playlistName);
        }

        Button bnOK = view.findViewById(R.id.rename_ok);
        bnOK.setTypeface(Utils.semiBoldPanton);

        Button bnCancel = view.findViewById(R.id.rename_cancel);
        bnCancel.setTypeface(Utils.semiBoldPanton);

        bnOK.setOnClickListener(v -> {
            String newName = etName.getText().toString();
            // The comparison ignores case, so a change of case only, such as "Rock" to "rock",
            // counts as no change and nothing is renamed.
            if (newName.equalsIgnoreCase(playlistName)) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_no_change));
            } else if (newName.equals("")) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_null_name));
            } else {
                // The rename happens in memory first so that savePlaylists writes the new name,
                // and the target hears of it only after the save.
                Storage.playlists.rename(playlistName, newName);
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_renamed));
                Storage.savePlaylists(activity, false);

                Intent intent = new Intent();
                intent.putExtra("Playlist_Name", newName);
                // The target fragment gets result code 52 with the new name under "Playlist_Name",
                // the same key this dialog saves its state under.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 52, intent);
                if (playlistAdapter != null) playlistAdapter.updateData();
            }
            // Reached on every OK path, including rejected names, so the keyboard is hidden and
            // the dialog closes even when nothing was renamed.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
        });

        bnCancel.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate, which reads this key back when the dialog is recreated.
        outState.putString("Playlist_Name", playlistName);
    }
}
