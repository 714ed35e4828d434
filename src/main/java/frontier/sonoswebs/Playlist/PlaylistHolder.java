/*
 * Holds the views of one playlist row, found once by id in the inflated playlist_item layout so
 * PlaylistAdapter can rebind them without repeated lookups. The title font is applied here once,
 * since binding never changes it.
 */
package frontier.sonoswebs.Playlist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class PlaylistHolder extends ItemHolder
{
  final TextView tvTitle;
  final ImageView ivThumbnail;
  final Button bnSelect;
  final ImageView ivMove;
  final ImageButton ibDelete;

  PlaylistHolder( View itemView )
  {
    super( itemView );
    tvTitle = itemView.findViewById( R.id.sonoswebs_playlist_item_title );
    ivThumbnail = itemView.findViewById( R.id.sonoswebs_playlist_item_thumbnail );
    bnSelect = itemView.findViewById( R.id.sonoswebs_playlist_item_select );
    ivMove = itemView.findViewById( R.id.sonoswebs_playlist_item_move );
    ibDelete = itemView.findViewById( R.id.sonoswebs_playlist_item_delete );

    tvTitle.setTypeface( Utils.regularPanton );
  }
}
