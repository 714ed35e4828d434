/*
 * Shows each key of Utils.curLangTrans as a row with its translation in an edit box, and writes
 * edits back. getItemCount refreshes the key snapshot, onBindViewHolder fills a row from it, and
 * each row's watcher stores the typed text under that row's key and position. A binding flag keeps
 * the bind's own setText from counting as an edit.
 */
package frontier.sonoswebs.Lang;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * Rows of Utils.curLangTrans in its key order: the English text and its editable translation. An
 * edit goes into curLangTrans and into Utils.checkedTrans under the row's position.
 */
public class LangAdapter extends RecyclerView.Adapter<LangAdapter.LangHolder> {
    /**
     * Snapshot of the map's keys, which row positions index into. Because it starts empty, the
     * first getItemCount reads the keys.
     */
    private String[] keys = new String[0];

    static class LangHolder extends RecyclerView.ViewHolder {
        final TextView tvEnglish;
        final EditText etTranslation;
        String key;
        int index;
        /**
         * True only while onBindViewHolder sets the text, so the watcher neither writes back the
         * value it just read nor marks an untouched row in checkedTrans.
         */
        boolean binding;

        LangHolder(View view) {
            super(view);
            tvEnglish = view.findViewById(R.id.lang_item_english);
            etTranslation = view.findViewById(R.id.lang_item_translation);
            tvEnglish.setTypeface(Utils.semiBoldPanton);
            etTranslation.setTypeface(Utils.regularPanton);
            etTranslation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // key is null until the holder's first bind.
                    if (binding || key == null)
                        return;
                    String text = s.toString();
                    Utils.curLangTrans.put(key, text);
                    // checkedTrans is keyed by position, so it follows the key order of this
                    // adapter's snapshot.
                    Utils.checkedTrans.put(index, text);
                }
            });
        }
    }

    @NonNull
    @Override
    public LangHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LangHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lang_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LangHolder holder, int position) {
        holder.binding = true;
        holder.key = keys[position];
        holder.index = position;
        holder.tvEnglish.setText(holder.key);
        holder.etTranslation.setText(Utils.curLangTrans.get(holder.key));
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        // The keys are read again whenever the map has grown, as LangFragment fills it after
        // building this adapter.
        if (keys.length != Utils.curLangTrans.size())
            keys = Utils.curLangTrans.keySet().toArray(new String[0]);
        return keys.length;
    }
}
