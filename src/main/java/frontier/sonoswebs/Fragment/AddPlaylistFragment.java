/*
 * Shows a dialog that lists playlists through AddPlaylistAdapter for one piece of web media. The
 * media is stored as a new WebMedia built from the caller's and written to the saved state as its
 * joined string. When the system recreates the dialog, the media is rebuilt from that string
 * before the adapter is made. show places the dialog on the back stack.
 */
package frontier.sonoswebs.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import frontier.sonoswebs.AddPlaylist.AddPlaylistAdapter;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

@SuppressWarnings("deprecation")
public class AddPlaylistFragment extends BaseDialogFragment {
    private WebMedia webMedia;
    private AddPlaylistAdapter addPlaylistAdapter = null;
    private LinearLayoutManager playlistListLayoutManager = null;

    /**
     * Used by the system to recreate the dialog; webMedia is null until onCreate reads it back
     * from the saved state.
     */
    public AddPlaylistFragment() {
    }

    public static AddPlaylistFragment newInstance(WebMedia webMedia) {
        return new AddPlaylistFragment(webMedia);
    }

    /**
     * Holds its own WebMedia built from the caller's, rather than the caller's object itself.
     */
    private AddPlaylistFragment(WebMedia webMedia) {
        this.webMedia = new WebMedia(webMedia);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates (empty constructor) takes the media back from its saved
        // state, in the fields a playlist keeps of it.
        if (savedInstanceState != null) webMedia = new WebMedia(savedInstanceState.getString("Web_Media").split("\u00AE", -1));

        playlistListLayoutManager = new LinearLayoutManager(getContext());
        // Built after the restore above, so a recreated dialog hands the adapter the restored
        // media instead of null.
        addPlaylistAdapter = new AddPlaylistAdapter(activity, webMedia);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_playlist, container, false);

        TextView addPlaylistTitle = view.findViewById(R.id.add_playlist_title);
        addPlaylistTitle.setTypeface(Utils.boldPanton);

        RecyclerView playlistList = view.findViewById(R.id.playlist_list);
        playlistList.setHasFixedSize(true);
        playlistList.setLayoutManager(playlistListLayoutManager);
        playlistList.setAdapter(addPlaylistAdapter);
        playlistList.clearOnScrollListeners();
        // Turning off change animations stops rows from cross-fading when the adapter reports an
        // item change.
        if (playlistList.getItemAnimator() != null)
            ((SimpleItemAnimator) playlistList.getItemAnimator()).setSupportsChangeAnimations(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the split on the same separator in onCreate, so the output of joined() and
        // the WebMedia array constructor must stay in step.
        outState.putString("Web_Media", webMedia.joined());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing after the host has saved its state throws IllegalStateException, in which
        // case the dialog is simply not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // show(ft, tag) records the back stack entry, so that dismissing pops it too.
            show(ft.addToBackStack(null), tag);
        } catch (IllegalStateException ignored) {
        }
    }
}
