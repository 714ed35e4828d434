/*
 * Holds the title view of one option row, looked up once at construction and given the
 * Utils.regularPanton typeface.
 */
package frontier.sonoswebs.Option;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

class OptionHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;
    OptionHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.option_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
    }
}
