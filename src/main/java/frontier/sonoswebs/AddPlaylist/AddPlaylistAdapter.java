/*
 * Lists every saved playlist name and lets the user add one WebMedia item to the chosen playlist.
 * Row count and row text come straight from Storage.playlists, which is read by position and by
 * name. A click looks up the list by the row's displayed name, appends the item unless it is
 * already there, writes the list back, saves, and shows a toast. Once a list is found, the dialog
 * tagged "Add_Playlist_Fragment" is dismissed half a second later, whether or not the item was
 * added.
 */
package frontier.sonoswebs.AddPlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;

import java.util.List;

public class AddPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final MainActivity activity;

    /**
     * Item to add; when it is null, every select click returns at once and the dialog stays open.
     */
    private final WebMedia webMedia;

    public AddPlaylistAdapter(MainActivity activity, WebMedia webMedia) {
        this.activity = activity;
        this.webMedia = webMedia;
    }

    @Override
    public int getItemCount() {
        return Storage.playlists.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_playlist_item, parent, false);
        return new AddPlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rvHolder, int position) {

        // Guards getKey against a position past the current size, such as when playlists shrank
        // after getItemCount ran; the row is then left unbound.
        if (Storage.playlists.size() <= position)
            return;

        String playlistName = Storage.playlists.getKey(position);

        AddPlaylistHolder holder = (AddPlaylistHolder) rvHolder;
        TextView tvTitle = holder.tvTitle;
        Button bnSelect = holder.bnSelect;

        tvTitle.setText(playlistName);
        bnSelect.setOnClickListener((v) -> {

            if (webMedia == null)
                return;

            // The name is read back from the title view when the click happens; a name with no
            // stored list ends the click without dismissing anything.
            List<WebMedia> mediaList = Storage.playlists.get(tvTitle.getText().toString());
            if (mediaList == null) {
                return;
            }

            // Runs on the button's view 500 ms later; the tagged fragment must be a DialogFragment
            // or the cast throws, and an IllegalStateException is only printed.
            v.postDelayed(() -> {
                try {
                    Fragment addPlaylist = activity.getSupportFragmentManager().findFragmentByTag("Add_Playlist_Fragment");
                    if (addPlaylist != null) {
                        ((DialogFragment)addPlaylist).dismissAllowingStateLoss();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }, 500);

            // Duplicates are found through WebMedia equality; a duplicate gets the already-existed
            // toast and nothing is saved.
            if (mediaList.contains(webMedia)) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_already_existed));
            } else {
                mediaList.add(webMedia);

                Storage.playlists.put(playlistName, mediaList);
                Storage.savePlaylists(activity, false);

                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_added));
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
