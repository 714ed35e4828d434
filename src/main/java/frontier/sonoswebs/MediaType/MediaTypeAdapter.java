/*
 * Shows the media-type choices (auto, hd, sd, ld) as checkable rows and keeps one of them in step
 * with Utils.preferredMediaType. Each bind checks the row whose string matches that field. A tap
 * writes the new string both to the field and to Utils.sharedPref. It then redraws every row so
 * the check mark moves. updateData lets other code trigger the same full redraw on the UI thread.
 */
package frontier.sonoswebs.MediaType;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

public class MediaTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final MainActivity activity;

    public MediaTypeAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The row count follows Utils.allMediaTypes, but binding only fills positions 0 to 3; a higher
     * position sets neither text nor check state.
     */
    public int getItemCount() {
        return Utils.allMediaTypes.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaTypeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_type_item, parent, false));
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates MediaTypeHolder instances.
        CheckedTextView ctvTitle = ((MediaTypeHolder)holder).ctvTitle;
        switch (position) {
            case 0:
                ctvTitle.setText(R.string.sonoswebs_media_type_Auto);
                // The check state comes from string equality, so a preferredMediaType of "sd"
                // checks only row 2.
                ctvTitle.setChecked(Utils.preferredMediaType.equals("auto"));
                break;
            case 1:
                ctvTitle.setText(R.string.sonoswebs_media_type_HD);
                ctvTitle.setChecked(Utils.preferredMediaType.equals("hd"));
                break;
            case 2:
                ctvTitle.setText(R.string.sonoswebs_media_type_SD);
                ctvTitle.setChecked(Utils.preferredMediaType.equals("sd"));

                break;
            case 3:
                ctvTitle.setText(R.string.sonoswebs_media_type_LD);
                ctvTitle.setChecked(Utils.preferredMediaType.equals("ld"));
                break;
            default:
                break;
        }
        // The listener captures the bound position and is replaced on every bind, so a recycled
        // view reports its current row.
        ctvTitle.setOnClickListener(view -> {
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            switch (position) {
                case 0:
                    Utils.preferredMediaType = "auto";
                    break;
                case 1:
                    Utils.preferredMediaType = "hd";
                    break;
                case 2:
                    Utils.preferredMediaType = "sd";
                    break;
                case 3:
                    Utils.preferredMediaType = "ld";
                    break;
                default:
                    break;
            }
            // Persisting under the key string keeps later reads of sharedPref in step with the
            // field; apply writes asynchronously.
            editor.putString(activity.getString(R.string.key_preferred_media_type), Utils.preferredMediaType);
            editor.apply();

            // A full refresh is needed so the previously checked row is rebound and unchecked.
            activity.runOnUiThread(() -> notifyDataSetChanged());
        });
    }

    public void updateData() {
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Every row shares one layout, so a single view type is returned.
     */
    public int getItemViewType(int itemPosition) {
        return 0;
    }
}
