/*
 * Holds the views of one group row in a RecyclerView: a title button, an ungroup button and a
 * pause image button. They are looked up once when the holder is built and given the shared Panton
 * typefaces.
 */
package frontier.sonoswebs.Sonos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class SonosGroupHolder extends RecyclerView.ViewHolder {

	final Button bnTitle;
	final Button bnUngroup;
	final ImageButton ibPauseGroup;

	SonosGroupHolder(View itemView) {

		super(itemView);

		bnTitle = itemView.findViewById(R.id.group_title);
		bnUngroup = itemView.findViewById(R.id.ungroup_button);
		ibPauseGroup = itemView.findViewById(R.id.pause_button);

		bnTitle.setTypeface(Utils.semiBoldPanton);
		bnUngroup.setTypeface(Utils.lightPanton);
	}
}
