/*
 * Caches the views of one room row for a RecyclerView: the row layout, the title and group
 * buttons, the volume button and seek bar, and the equalizer and pause buttons. The lookups run
 * once per holder, so binding reuses them instead of searching the view tree.
 */
package frontier.sonoswebs.Sonos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class SonosRoomHolder extends RecyclerView.ViewHolder {

	final RelativeLayout rlRoom;
	final Button bnTitle;
	final Button bnGroup;
	final ImageButton ibVolume;
	final SeekBar sbVolume;
	final ImageButton ibEqualizer;
	final ImageButton ibPauseRoom;

	SonosRoomHolder(View itemView) {

		super(itemView);

		rlRoom = itemView.findViewById(R.id.sonos_room_item);
		bnTitle = itemView.findViewById(R.id.room_title);
		bnGroup = itemView.findViewById(R.id.group_button);
		ibVolume = itemView.findViewById(R.id.volume_button);
		sbVolume = itemView.findViewById(R.id.volume_bar);
		ibEqualizer = itemView.findViewById(R.id.equalizer_button);
		ibPauseRoom = itemView.findViewById(R.id.pause_button);

		// The title uses the regular weight and the group button the light one, like the ungroup
		// button on a group row.
		bnTitle.setTypeface(Utils.regularPanton);
		bnGroup.setTypeface(Utils.lightPanton);
	}
}
