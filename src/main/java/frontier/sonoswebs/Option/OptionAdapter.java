/*
 * Feeds a RecyclerView a fixed list of three option rows. Each row is inflated from option_item
 * and wrapped in an OptionHolder, and its title is chosen by position.
 */
package frontier.sonoswebs.Option;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;

public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.option_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView tvTitle = ((OptionHolder) holder).tvTitle;
        // Positions 0 and 1 get their own titles. Every other position gets the advanced-sync
        // title, and with a count of 3 that is only position 2.
        switch (position) {
            case 0:
                tvTitle.setText(R.string.sonoswebs_sync_adjust_delay);
                break;
            case 1:
                tvTitle.setText(R.string.sonoswebs_sync_press_resync);
                break;
            default:
                tvTitle.setText(R.string.sonoswebs_sync_advanced_sync);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed count. Raising it without adding cases makes the extra rows repeat the default
        // title.
        return 3;
    }
}
