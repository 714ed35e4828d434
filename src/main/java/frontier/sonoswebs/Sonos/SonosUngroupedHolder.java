/*
 * Builds the header row for ungrouped rooms: it only styles the title with the semibold typeface
 * and keeps no view references.
 */
package frontier.sonoswebs.Sonos;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class SonosUngroupedHolder extends RecyclerView.ViewHolder {

	SonosUngroupedHolder(View itemView) {

		super(itemView);

		TextView tvTitle = itemView.findViewById(R.id.ungrouped_title);
		tvTitle.setTypeface(Utils.semiBoldPanton);
	}
}
