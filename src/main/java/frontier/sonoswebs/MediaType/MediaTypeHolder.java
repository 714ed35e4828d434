/*
 * Holds one media-type row's CheckedTextView, looked up once at creation and given the shared
 * regular typeface, so each bind reuses it.
 */
package frontier.sonoswebs.MediaType;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class MediaTypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    MediaTypeHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.media_type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
