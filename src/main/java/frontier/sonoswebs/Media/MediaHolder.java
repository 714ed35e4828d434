/*
 * Caches the child views of one media row and applies the app's typefaces once, when the holder is
 * created, so binding code only sets text, images and visibility.
 */
package frontier.sonoswebs.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * Subclass of ItemHolder, the holder type the adapter is declared over, so adapters cast to it
 * when binding.
 */
public class MediaHolder extends ItemHolder {
    public final ImageView ivThumbnail;
    public final TextView tvTitle;
    public final TextView tvSourceUploader;
    public final TextView tvQuality;
    public final TextView tvDuration;
    public final TextView tvViewsTime;
    public final RelativeLayout rlSelect;
    public final ImageButton ibAddToList;
    public final ImageButton ibDelete;
    public final LinearLayout llVideo;
    public final ImageView ivMove;
    public final View vDivider;

    /**
     * Looks up each view by id in the inflated row. The fields are final and set only here, so the
     * layout must contain every id.
     */
    public MediaHolder(final @NonNull View itemView) {
        super(itemView);
        ivThumbnail = itemView.findViewById(R.id.media_item_thumbnail);
        tvTitle = itemView.findViewById(R.id.media_item_title);
        tvSourceUploader = itemView.findViewById(R.id.media_item_source_uploader);
        tvQuality = itemView.findViewById(R.id.media_item_quality);
        tvDuration = itemView.findViewById(R.id.media_item_duration);
        tvViewsTime = itemView.findViewById(R.id.media_item_views_time);
        rlSelect = itemView.findViewById(R.id.media_item_select);
        ibAddToList = itemView.findViewById(R.id.media_item_add_list);
        ibDelete = itemView.findViewById(R.id.media_item_delete);
        llVideo = itemView.findViewById(R.id.media_item_content);
        ivMove = itemView.findViewById(R.id.media_item_move);
        vDivider = itemView.findViewById(R.id.media_item_divider);

        // Typefaces are read from Utils at creation time; rows already created keep the face they
        // got.
        tvQuality.setTypeface(Utils.lightPanton);
        tvDuration.setTypeface(Utils.lightPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSourceUploader.setTypeface(Utils.regularPanton);
        tvViewsTime.setTypeface(Utils.lightPanton);
    }
}
