/*
 * Puts a footer row after the wrapped adapter's rows and asks a listener for more rows whenever
 * that footer is attached. Inner positions equal wrapper positions, so the inner adapter's view
 * types, holders, binding and change notices pass through unchanged. Only positions from the inner
 * count onward are the footer. Turning load-more off removes the footer and stops further
 * requests.
 */
package frontier.sonoswebs.LoadMoreWrapper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;

/**
 * Wraps a list's adapter and, while load-more is enabled, adds a footer row with a progress bar
 * after its rows. Each time the footer comes into view the listener is asked for the next page.
 * Usage: LoadMoreWrapper.with(adapter).setListener(...).into(recyclerView).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore(LoadMoreWrapper wrapper);
    }

    // Returned for every position past the inner rows, and used to recognise the footer when it is
    // created and attached, so the inner adapter must not use this view type.
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView.Adapter inner;
    private OnLoadMoreListener listener;
    private boolean loadMoreEnabled = true;

    private LoadMoreWrapper(RecyclerView.Adapter adapter) {
        inner = adapter;
        // Forwards the inner adapter's notices so the list sees its rows change. The footer sits
        // after those rows, so the ranges need no shifting.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public static LoadMoreWrapper with(RecyclerView.Adapter adapter) {
        return new LoadMoreWrapper(adapter);
    }

    public LoadMoreWrapper setListener(OnLoadMoreListener listener) {
        this.listener = listener;
        return this;
    }

    // Adding or removing the footer changes the count by one, so the whole list is refreshed.
    // Setting the current value again does nothing.
    public void setLoadMoreEnabled(boolean enabled) {
        if (loadMoreEnabled == enabled)
            return;
        loadMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    public boolean getLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void into(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        // Example: 20 inner rows with load-more on gives 21, and the last one is the footer.
        return inner.getItemCount() + (loadMoreEnabled ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < inner.getItemCount() ? inner.getItemViewType(position) : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER)
            return inner.onCreateViewHolder(parent, viewType);
        View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_footer, parent, false);
        return new RecyclerView.ViewHolder(footer) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer has nothing to bind.
        if (position < inner.getItemCount())
            inner.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // The footer came into view: ask for the next page, after the current layout pass.
        if (holder.getItemViewType() == TYPE_FOOTER && listener != null)
            holder.itemView.post(() -> {
                // Checked again when the posted call runs, since load-more may have been turned
                // off in between.
                if (loadMoreEnabled)
                    listener.onLoadMore(this);
            });
    }
}
