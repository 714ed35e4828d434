/*
 * Runs a full-screen search. openSearch shows the view and the saved history, each edit is
 * reported to the listener, and the caller can answer with addSuggestions, which lists matching
 * history first and then new suggestions. Submitting, by the keyboard's action or by tapping a
 * row, moves the query to the front of Utils.searchHistory, trims the list to the limit, saves it
 * to shared preferences, and lets the listener decide whether the search closes. The rows list
 * backs the adapter directly, and historyRows marks how many of its leading rows are history.
 */
package frontier.sonoswebs.SearchView;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * A search overlay: a tinted cover with a search box on top and, under it, the search history
 * (Utils.searchHistory, newest first) or the suggestions for the typed text. The voice button
 * starts speech recognition for the activity's result code 42.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        /** Returns true when it handled the query itself; false closes the search. */
        boolean onQueryTextSubmit(String query);

        void onQueryTextChange(String query);
    }

    /**
     * The recognizer's result comes back to the host activity under this code; this view does not
     * read it.
     */
    public static final int REQUEST_VOICE = 42;
    /**
     * Static, so one limit serves every instance. It caps both the stored history and the history
     * rows shown.
     */
    private static int maxHistoryResults = 50;

    private final View vTint;
    private final EditText etQuery;
    private final View ibClear;
    private final View ibVoice;
    private final List<String> rows = new ArrayList<>();
    private final ArrayAdapter<String> rowAdapter;
    /**
     * Rows before this index get the history icon, and the rest get the search icon.
     */
    private int historyRows = 0;
    private OnQueryTextListener listener;
    /**
     * While false, text changes are not reported, so clearing the box on close stays silent.
     */
    private boolean open = false;
    private boolean keepHistory = true;
    private boolean animate = true;
    private boolean closeOnTintClick = true;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.material_search_view, this, true);
        vTint = findViewById(R.id.search_tint);
        etQuery = findViewById(R.id.search_edit);
        ibClear = findViewById(R.id.search_clear);
        ibVoice = findViewById(R.id.search_voice);
        etQuery.setTypeface(Utils.regularPanton);

        rowAdapter = new ArrayAdapter<String>(context, R.layout.search_history_item, R.id.search_item_text, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The icon is set on every call, because a reused row keeps the icon from its
                // earlier position.
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(R.id.search_item_icon)).setImageResource(position < historyRows
                        ? android.R.drawable.ic_menu_recent_history : android.R.drawable.ic_menu_search);
                return row;
            }
        };
        ListView lvRows = findViewById(R.id.search_list);
        lvRows.setAdapter(rowAdapter);
        // Tapping any row fills the box with it and submits at once.
        lvRows.setOnItemClickListener((parent, view, position, id) -> setQuery(rows.get(position), true));

        vTint.setOnClickListener(v -> {
            if (closeOnTintClick)
                closeSearch();
        });
        findViewById(R.id.search_back).setOnClickListener(v -> closeSearch());
        ibClear.setOnClickListener(v -> etQuery.setText(""));
        ibVoice.setOnClickListener(v -> startVoiceSearch());
        // Any editor action submits, and returning true consumes it.
        etQuery.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
                if (open && listener != null)
                    listener.onQueryTextChange(s.toString());
            }
        });
        updateButtons();
        setVisibility(GONE);
    }

    /**
     * Takes effect at the next showHistory, addSuggestions or submit.
     */
    public static void setMaxHistoryResults(int max) {
        maxHistoryResults = max;
    }

    public void adjustTintAlpha(float alpha) {
        vTint.setAlpha(alpha);
    }

    public void setShouldKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    public void setShouldAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setCloseOnTintClick(boolean closeOnTintClick) {
        this.closeOnTintClick = closeOnTintClick;
    }

    public void setInputType(int inputType) {
        etQuery.setInputType(inputType);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void openSearch() {
        if (!open) {
            open = true;
            // Stops a fade-out from closeSearch that may still be running before the fade-in
            // starts.
            animate().cancel();
            setVisibility(VISIBLE);
            if (animate) {
                setAlpha(0f);
                animate().alpha(1f).setDuration(200);
            } else {
                setAlpha(1f);
            }
            // History is listed only when the box is empty; otherwise the rows are left as they
            // are.
            if (etQuery.length() == 0)
                showHistory();
        }
        // Focus and the keyboard are requested on every call, even when the search is already
        // open.
        etQuery.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(etQuery, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeSearch() {
        if (!open)
            return;
        // Cleared before the text is reset, so the watcher does not report the empty query.
        open = false;
        etQuery.setText("");
        clearRows();
        clearFocus();
        animate().cancel();
        if (animate)
            animate().alpha(0f).setDuration(200).withEndAction(() -> {
                // Rechecked here: if openSearch ran during the fade, the view stays visible.
                if (!open)
                    setVisibility(GONE);
            });
        else
            setVisibility(GONE);
    }

    /** Puts the text in the box (cursor at its end) and, with submit, submits it. */
    public void setQuery(String query, boolean submit) {
        etQuery.setText(query);
        etQuery.setSelection(etQuery.length());
        if (submit)
            submit();
    }

    public void showHistory() {
        // Example: 60 saved entries with a limit of 50 give 50 rows, all marked as history.
        rows.clear();
        for (String entry : Utils.searchHistory) {
            if (rows.size() >= maxHistoryResults)
                break;
            rows.add(entry);
        }
        historyRows = rows.size();
        rowAdapter.notifyDataSetChanged();
    }

    /** Shows the history entries that contain the typed text, then the given suggestions. */
    public void addSuggestions(JSONArray suggestions) {
        String query = etQuery.getText().toString().trim().toLowerCase();
        // Suggestions that arrive after closing, or after the box is emptied, are dropped.
        if (!open || query.isEmpty())
            return;
        rows.clear();
        for (String entry : Utils.searchHistory) {
            // Matching here ignores case, but the duplicate check below does not. Example: query
            // "ro", history ["Rock", "Pop"] and suggestions ["rock", "Rock"] give the rows "Rock"
            // and "rock", with one history row.
            if (rows.size() < maxHistoryResults && entry.toLowerCase().contains(query))
                rows.add(entry);
        }
        historyRows = rows.size();
        for (int i = 0; i < suggestions.length(); i++) {
            String suggestion = suggestions.optString(i, "");
            if (!suggestion.isEmpty() && !rows.contains(suggestion))
                rows.add(suggestion);
        }
        rowAdapter.notifyDataSetChanged();
    }

    public void clearHistory() {
        Utils.searchHistory.clear();
        saveHistory();
        // The list is refreshed only while history is on screen, which means the search is open
        // and the box is empty.
        if (open && etQuery.length() == 0)
            showHistory();
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        etQuery.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(etQuery.getWindowToken(), 0);
    }

    private void submit() {
        String query = etQuery.getText().toString().trim();
        // A blank query neither changes the history nor closes the search.
        if (query.isEmpty())
            return;
        if (keepHistory) {
            Utils.searchHistory.remove(query);
            // A repeated query moves to the front instead of being listed twice. Example: history
            // ["a", "b"] and query "b" give ["b", "a"].
            Utils.searchHistory.add(0, query);
            // Drops the oldest entries from the end until the list is within the limit.
            while (Utils.searchHistory.size() > maxHistoryResults)
                Utils.searchHistory.remove(Utils.searchHistory.size() - 1);
            saveHistory();
        }
        // Without a listener, every submit closes the search.
        if (listener == null || !listener.onQueryTextSubmit(query))
            closeSearch();
    }

    private void saveHistory() {
        // Stored as one string with the entries joined by a fixed separator, so reading it back
        // must split on the same character.
        Utils.sharedPref.edit().putString(getContext().getString(R.string.key_search_history),
                TextUtils.join("\u00ae", Utils.searchHistory)).apply();
    }

    private void clearRows() {
        rows.clear();
        historyRows = 0;
        rowAdapter.notifyDataSetChanged();
    }

    private void updateButtons() {
        // The clear button shows only when there is text. The voice button shows only when the box
        // is empty and an installed speech recognizer can handle the intent.
        boolean empty = etQuery.length() == 0;
        ibClear.setVisibility(empty ? GONE : VISIBLE);
        ibVoice.setVisibility(empty && voiceIntent().resolveActivity(getContext().getPackageManager()) != null ? VISIBLE : GONE);
    }

    private Intent voiceIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    private void startVoiceSearch() {
        Context context = getContext();
        // Unwraps context wrappers until an Activity is found; if none is found, the button does
        // nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity)
            ((Activity) context).startActivityForResult(voiceIntent(), REQUEST_VOICE);
    }
}
