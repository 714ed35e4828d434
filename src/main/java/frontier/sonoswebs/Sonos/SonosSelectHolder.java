/*
 * Holds the single checkable title view of a selection row, found once per holder and given the
 * regular Panton typeface.
 */
package frontier.sonoswebs.Sonos;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class SonosSelectHolder extends RecyclerView.ViewHolder {

	final CheckedTextView ctvTitle;

	SonosSelectHolder(View itemView) {

		super(itemView);

		ctvTitle = itemView.findViewById(R.id.sonos_select_item_title);

		ctvTitle.setTypeface(Utils.regularPanton);
	}
}
