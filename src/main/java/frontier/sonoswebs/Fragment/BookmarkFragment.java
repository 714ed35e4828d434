/*
 * Shows a dialog that adds a bookmark, prefilled with the current page's title and URL. On save it
 * dismisses itself and reports the first failed check: the address is empty or not a valid URL,
 * the name is empty, or the address is already bookmarked. An entry that passes goes into the
 * shared bookmark map keyed by address and gets a site icon saved once per hostname. It is written
 * to storage after the activity refreshes its bookmarks.
 */
package frontier.sonoswebs.Fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import im.delight.android.webview.AdvancedWebView;

public class BookmarkFragment extends BaseDialogFragment {
    /**
     * Set only through newInstance; a dialog the system recreates with the empty constructor has
     * null here, so both text fields start empty.
     */
    private AdvancedWebView webView = null;

    public BookmarkFragment() {
    }

    public static BookmarkFragment newInstance(AdvancedWebView webView) {
        return new BookmarkFragment(webView);
    }

    private BookmarkFragment(AdvancedWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);

        TextView bookmarkTitle = view.findViewById(R.id.bookmark_title);
        bookmarkTitle.setTypeface(Utils.boldPanton);

        EditText bookmarkName = view.findViewById(R.id.bookmark_name);
        bookmarkName.setTypeface(Utils.regularPanton);

        EditText bookmarkAddress = view.findViewById(R.id.bookmark_address);
        bookmarkAddress.setTypeface(Utils.regularPanton);

        if (webView != null) {
            bookmarkName.setText(webView.getTitle());
            bookmarkAddress.setText(webView.getUrl());
        }

        Button save = view.findViewById(R.id.create_ok);
        save.setTypeface(Utils.semiBoldPanton);
        Button cancel = view.findViewById(R.id.create_cancel);
        cancel.setTypeface(Utils.semiBoldPanton);

        // The dialog is dismissed before validation, so a rejected entry also closes the dialog
        // and the user has to open it again.
        save.setOnClickListener(v -> {
            dismiss();

            if (activity == null) return;

            String address = bookmarkAddress.getText().toString();
            String name = bookmarkName.getText().toString();

            if (address.equals("")) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_empty_bookmark_address));
                return;
            }

            if (!Utils.isValidURL(address)) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_invalid_bookmark_address));
                return;
            }

            if (name.equals("")) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_empty_bookmark_name));
                return;
            }

            // Addresses are the map keys, so a second bookmark for the same address is refused,
            // with a dialog naming the existing bookmark, rather than replacing it.
            if (Storage.bookmarkList.containsKey(address)) {
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                // Body text is lighter in dark mode: 155 gives rgb(155,155,155) on black, while
                // 100 gives rgb(100,100,100) on white.
                int gray = Utils.darkMode ? 155 : 100;
                int contentColor = Color.rgb(gray, gray, gray);

                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity).titleColor(titleColor)
                        .backgroundColor(backgroundColor).contentColor(contentColor).title(R.string.app_name)
                        .content("\"" + address + "\" already existed with bookmark name \"" + Storage.bookmarkList.get(address) + "\"")
                        .positiveText("OK").autoDismiss(false).cancelable(false)
                        .onPositive((dialog, which) -> dialog.dismiss()).show());
                return;
            }

            activity.bookmarkOption = MainActivity.BookmarkOption.Save;

            String hostname = Program.getHostname(address);

            Storage.bookmarkList.put(address, name);
            // Bookmarks on the same hostname share one stored icon, so the current page's icon is
            // saved only when that host has none yet.
            if (!Storage.existIcon(activity, hostname)) {
                Bitmap icon = activity.getWebIcon();
                Storage.saveIcon(activity, icon, hostname);
            }
            activity.updateBookmark();

            activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_bookmark_added));

            // Runs after the map update, so the saved data includes the new bookmark.
            Storage.saveBookmarks(activity, false);
        });

        cancel.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
