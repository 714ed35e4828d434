/*
 * Holds the views of the header row at the top of the detail list. The constructor finds each view
 * once in the inflated content_item layout and gives the text views their typefaces. DetailAdapter
 * then only changes colours, listeners and content when it binds this holder at position 0.
 */
package frontier.sonoswebs.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * Fields are package-private so that DetailAdapter and its MediaBuilder can reach the views
 * directly without getters.
 */
class ContentHolder extends ItemHolder {

    final TextView tvContentTitle;
    final ImageButton ibDescription;
    final TextView tvContentViewsTime;
    final TextView tvContentDescription;
    final TextView tvSourceUploader;
    final ImageButton ibSpeaker;
    final ImageButton ibAddToList;
    final View vQueue;
    final View vQueueBottom;
    final RelativeLayout rlEdit;
    final ImageView ivEdit;
    final TextView tvEdit;
    final RelativeLayout rlSave;
    final TextView tvSave;
    final View vDivider;

    /**
     * Every id looked up here must exist in the layout passed in: a missing one leaves its field
     * null, and the setTypeface calls below then fail.
     */
    ContentHolder(View itemView) {
        super(itemView);
        tvContentTitle = itemView.findViewById(R.id.content_title_view);
        ibDescription = itemView.findViewById(R.id.description_button);
        tvContentViewsTime = itemView.findViewById(R.id.content_views_time);
        tvContentDescription = itemView.findViewById(R.id.description_view);
        tvSourceUploader = itemView.findViewById(R.id.source_uploader_view);
        ibSpeaker = itemView.findViewById(R.id.speaker_button);
        ibAddToList = itemView.findViewById(R.id.add_list_button);
        vQueue = itemView.findViewById(R.id.queue_view);
        vQueueBottom = itemView.findViewById(R.id.queue_view_bottom);
        rlEdit = itemView.findViewById(R.id.queue_edit);
        ivEdit = itemView.findViewById(R.id.queue_edit_image);
        tvEdit = itemView.findViewById(R.id.queue_edit_text);
        rlSave = itemView.findViewById(R.id.queue_save);
        tvSave = itemView.findViewById(R.id.queue_save_text);
        vDivider = itemView.findViewById(R.id.content_item_divider);

        // Typefaces are set once per holder rather than on each bind, because a recycled holder
        // keeps them.
        tvContentTitle.setTypeface(Utils.semiBoldPanton);
        tvContentViewsTime.setTypeface(Utils.lightPanton);
        tvSourceUploader.setTypeface(Utils.regularPanton);
        tvContentDescription.setTypeface(Utils.lightPanton);
        tvEdit.setTypeface(Utils.regularPanton);
        tvSave.setTypeface(Utils.regularPanton);

    }
}
