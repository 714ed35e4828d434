/*
 * Shows the stored playlists in a RecyclerView, taking row order from Storage.playlists by index
 * and row contents by playlist name. Each bound PlaylistHolder gets a drag handle wired to the
 * OnStartDragListener, a select button that opens PlaylistMediaFragment, and a delete button shown
 * only in edit mode. onItemMove and onItemDismiss are the ItemTouchHelperAdapter callbacks: a move
 * swaps two entries and saves at once, while a swipe asks for confirmation before removing
 * anything. Each confirmed removal saves the playlists, or clears their storage when none remain,
 * then refreshes through updateData.
 */
package frontier.sonoswebs.Playlist;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Fragment.PlaylistMediaFragment;
import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonoswebs.ItemTouchHelper.OnStartDragListener;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

public final class PlaylistAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter
{
  private final MainActivity activity;
  private final OnStartDragListener onStartDragListener;

  public PlaylistAdapter( final MainActivity activity, final OnStartDragListener onStartDragListener )
  {
    super();
    this.activity = activity;
    this.onStartDragListener = onStartDragListener;
  }

  /**
   * Posts the full refresh through runOnUiThread so it can be called from any thread; RecyclerView
   * data changes must be signalled on the UI thread.
   */
  public void updateData()
  {
    activity.runOnUiThread( this::notifyDataSetChanged );
  }

  @Override
  public int getItemCount()
  {
    return Storage.playlists.size();
  }

  @Override
  public ItemHolder onCreateViewHolder( final ViewGroup parent, int viewType )
  {
    return new PlaylistHolder( LayoutInflater.from( parent.getContext() ).inflate( R.layout.playlist_item, parent, false ) );
  }

  @Override
  public void onBindViewHolder( final ItemHolder holder, int position )
  {
    // A position past the end (e.g. position 3 with 3 playlists) or a null key leaves the row
    // unbound.
    if ( Storage.playlists.size() <= position )
      return;

    // The playlist name is both the displayed title and the key for thumbnails, contents and
    // deletion.
    final String key = Storage.playlists.getKey( position );

    if ( key == null )
      return;

    final TextView tvTitle = ( (PlaylistHolder)holder ).tvTitle;
    final ImageView ivThumbnail = ( (PlaylistHolder)holder ).ivThumbnail;

    tvTitle.setText( key );
    // Without a stored thumbnail the placeholder is set explicitly, so a recycled row does not
    // keep another playlist's image.
    if ( Storage.playlistThumbnails.containsKey( key ) )
      Glide.with( activity ).load( Storage.playlistThumbnails.get( key ) ).into( ivThumbnail );
    else
      ivThumbnail.setImageResource( R.mipmap.dummy_thumbnail_playlist );

    final Button bnSelect = ( (PlaylistHolder)holder ).bnSelect;

    final ImageView ivMove = ( (PlaylistHolder)holder ).ivMove;
    // Listeners are reassigned on every bind because holders are recycled and each lambda captures
    // this row's key and holder.
    ivMove.setOnTouchListener(
       ( View view, MotionEvent motionEvent ) -> {
         if ( MotionEventCompat.getActionMasked( motionEvent ) == MotionEvent.ACTION_DOWN )
           onStartDragListener.onStartDrag( holder );

         // Returning false leaves the touch unconsumed after the press has started the drag.
         return false;
       }
    );

    bnSelect.setOnClickListener(
      view -> {
        final java.util.List<WebMedia> selectedPlaylist = Storage.playlists.get( key );

        // Opening is skipped if the key no longer maps to a playlist.
        if ( selectedPlaylist == null )
          return;

        final PlaylistMediaFragment playlistMediaFragment = PlaylistMediaFragment.newInstance( key, this );

        activity.setFragment( playlistMediaFragment, "Playlist_Fragment" );
      }
    );

    final ImageButton ibDelete = ( (PlaylistHolder)holder ).ibDelete;

    // Both branches set all three views, so a recycled row always matches the current edit mode:
    // editing disables opening, shows the move icon and reveals delete.
    if ( Utils.bInEdit )
    {
      bnSelect.setEnabled( false );
      ivMove.setImageResource( R.mipmap.move );
      ibDelete.setVisibility( View.VISIBLE );
    }
    else
    {
      bnSelect.setEnabled( true );
      ivMove.setImageResource( R.mipmap.detail );
      ibDelete.setVisibility( View.GONE );
    }

    ibDelete.setOnClickListener(
      v -> {
        activity.bookmarkOption = MainActivity.BookmarkOption.None;

        // Deletion goes ahead only when Storage.checkDropboxSync returns true.
        if ( !Storage.checkDropboxSync( activity ) )
          return;

        // Dark mode gives a white title on black with grey 155 content; light mode gives black on
        // white with darker grey 100.
        final int textColor = ( Utils.darkMode ) ? Color.WHITE : Color.BLACK;
        final int backgroundColor = ( Utils.darkMode ) ? Color.BLACK : Color.WHITE;
        final int contentColor = ( Utils.darkMode ) ? Color.rgb( 155, 155, 155 ) : Color.rgb( 100, 100, 100 );

        // With autoDismiss(false) the buttons do not close the dialog, so each handler calls
        // dismiss itself; cancelable(false) forces a choice.
        new MaterialDialog.Builder( activity )
          .titleColor( textColor )
          .backgroundColor( backgroundColor )
          .contentColor( contentColor )
          .title( key )
          .content( activity.getString( R.string.sonoswebs_delete ) + "?" )
          .autoDismiss( false )
          .cancelable( false )
          .positiveText( R.string.sonoswebs_OK )
          .onPositive(
            ( dialog, which ) -> {
              Storage.playlists.remove( key );

              // Removing the last playlist clears its storage instead of saving an empty list.
              if ( Storage.playlists.isEmpty() )
                Storage.removePlaylists( activity );
              else
                Storage.savePlaylists( activity, false );

              updateData();
              activity.runOnUiThread(
                () -> activity.showToast( R.string.sonoswebs_deleted )
              );

              dialog.dismiss();
            }
          )
          .negativeText( R.string.sonoswebs_cancel )
          .onNegative(
            ( dialog, which ) -> dialog.dismiss()
          )
          .positiveColorRes( R.color.blue )
          .negativeColorRes( R.color.red )
          .show();
      }
    );
  }

  @Override
  public void onItemMove( int fromPosition, int toPosition )
  {
    if ( fromPosition == toPosition )
      return;

    // Both positions must be in range; each accepted move is persisted immediately, then the row
    // move is signalled.
    if ( ( fromPosition < Storage.playlists.size() ) && ( toPosition < Storage.playlists.size() ) )
    {
      Storage.playlists.swap( fromPosition, toPosition );
      Storage.savePlaylists( activity, false );
      notifyItemMoved( fromPosition, toPosition );
    }
  }

  @Override
  public void onItemDismiss( int position )
  {
    if ( Storage.playlists.size() <= position )
      return;

    final String key = Storage.playlists.getKey( position );

    if ( key == null )
      return;

    final int textColor = ( Utils.darkMode ) ? Color.WHITE : Color.BLACK;
    final int backgroundColor = ( Utils.darkMode ) ? Color.BLACK : Color.WHITE;
    final int contentColor = ( Utils.darkMode ) ? Color.rgb( 155, 155, 155 ) : Color.rgb( 100, 100, 100 );

    // The swipe has already taken the row off screen, but Storage changes only on confirmation;
    // the same dialog setup as the delete button is used.
    new MaterialDialog.Builder( activity )
      .titleColor( textColor )
      .backgroundColor( backgroundColor )
      .contentColor( contentColor )
      .title( key )
      .content( activity.getString( R.string.sonoswebs_delete ) + "?" )
      .autoDismiss( false )
      .cancelable( false )
      .positiveText( R.string.sonoswebs_OK )
      .onPositive(
        ( dialog, which ) -> {
          Storage.playlists.remove( key );

          if ( Storage.playlists.isEmpty() )
            Storage.removePlaylists( activity );
          else
            Storage.savePlaylists( activity, false );

          updateData();
          activity.runOnUiThread(
            () -> activity.showToast( R.string.sonoswebs_deleted )
          );

          dialog.dismiss();
        }
      )
      .negativeText( R.string.sonoswebs_cancel )
      .onNegative(
        ( dialog, which ) -> {
          // Redraw so the dismissed item comes back
          updateData();
          dialog.dismiss();
        }
      )
      .positiveColorRes( R.color.blue )
      .negativeColorRes( R.color.red )
      .show();
  }
}
