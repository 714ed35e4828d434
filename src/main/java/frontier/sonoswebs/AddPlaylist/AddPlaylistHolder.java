/*
 * Caches one playlist row's title and select button, found by id in the add_playlist_item layout,
 * and gives the title the Utils.regularPanton typeface.
 */
package frontier.sonoswebs.AddPlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class AddPlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final Button bnSelect;

    AddPlaylistHolder(View view) {
        super(view);

        tvTitle = view.findViewById(R.id.add_playlist_item_title);
        tvTitle.setTypeface(Utils.regularPanton);

        bnSelect = view.findViewById(R.id.add_playlist_item_select);
    }
}
