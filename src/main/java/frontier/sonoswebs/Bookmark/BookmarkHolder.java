/*
 * Holds the views of one bookmark row, each found by id in the bookmark_item layout: the icon,
 * name, address, selectable area, delete button and drag handle. It extends ItemHolder so the
 * adapter can pass it to the drag listener. The name gets the Utils.semiBoldPanton typeface and
 * the address gets Utils.regularPanton.
 */
package frontier.sonoswebs.Bookmark;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import frontier.sonoswebs.ItemTouchHelper.ItemHolder;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class BookmarkHolder extends ItemHolder {

    final ImageView ivIcon;
    final TextView tvName;
    final TextView tvAddress;
    final RelativeLayout rlSelect;
    final ImageButton ibDelete;
    final ImageView ivMove;

    BookmarkHolder(View view) {
        super(view);

        ivIcon = view.findViewById(R.id.bookmark_item_icon);
        tvName = view.findViewById(R.id.bookmark_item_name);
        tvAddress = view.findViewById(R.id.bookmark_item_address);
        rlSelect = view.findViewById(R.id.bookmark_item_select);
        ibDelete = view.findViewById(R.id.bookmark_item_delete);
        ivMove = view.findViewById(R.id.bookmark_item_move);

        tvName.setTypeface(Utils.semiBoldPanton);
        tvAddress.setTypeface(Utils.regularPanton);
    }
}
