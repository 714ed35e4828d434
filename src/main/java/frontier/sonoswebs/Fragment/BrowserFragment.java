/*
 * Runs the in-app web browser: a WebView with a toolbar for back, forward, home, search and
 * bookmarks, a search panel with history and autocomplete, and buttons that play or queue media
 * found on the current page. A check on the main thread, posted every second, compares the address
 * last reported by the WebView with the one handled before. When it changes, the check hides the
 * media buttons and, on a worker thread, runs the page's media URL through a Python parser, then
 * offers the result through Utils.pendingWebMedia. Much of the state is static and shared through
 * Utils and Storage, so the WebView client, the check and the button handlers all read and write
 * the same address. update() can rebuild the view in place, which runs onCreateView and
 * onViewCreated again on the retained instance.
 */
package frontier.sonoswebs.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chaquo.python.PyObject;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Extractor.MediaExtractor;
import frontier.sonoswebs.Extractor.YouTubeExtractor;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.NestedWebView;
import frontier.sonoswebs.Model.VersionCodeFetcher;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.SearchView.MaterialSearchView;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import im.delight.android.webview.AdvancedWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Listens to the WebView's page events, the search panel's query events and the swipe-to-refresh
 * gesture; the instance is retained, so its fields outlive a rebuilt view.
 */
public class BrowserFragment extends BaseFragment implements AdvancedWebView.Listener,
        MaterialSearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Replaced each time onCreateView runs, after the previous WebView has been destroyed.
     */
    public NestedWebView webView;
    private ProgressBar loadingIndicator = null;
    private CoordinatorLayout mContentView;
    private FrameLayout mCustomViewContainer;
    /**
     * Set while the page shows a full-screen view through WebChromeClientExt; non-null means one
     * is showing, and the stored callback must be told when it is hidden.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Created once in onCreate and reused for every autocomplete request; its query field decides
     * which results still get shown.
     */
    private SuggestionThread suggestionThread = null;
    private MaterialSearchView searchView = null;
    private SwipeRefreshLayout swipe;

    private ImageButton ibPrevPage = null;
    private ImageButton ibNextPage = null;
    private EditText etQuery = null;
    private ImageButton ibDelete = null;
    private View vGap = null;
    private ImageButton ibSearch = null;
    private ImageButton ibBookmark = null;

    private Button bnControllerTitle = null;
    private GifImageView givSearchVideo = null;
    private ImageButton ibPlayMedia = null;
    private ImageButton ibAddToList = null;

    /**
     * The mode actually applied to the WebView; doUpdateVisitedHistory compares it with
     * Utils.desktopMode to switch back after leaving a desktop-only site.
     */
    private boolean curDesktopMode = false;

    /**
     * Static and volatile because the main-thread check and its worker thread both read and write
     * them; curUrl is the address taken at the latest check and preUrl the one already handled, so
     * detection runs only when they differ.
     */
    private static volatile String curUrl = "";
    private static volatile String preUrl = "";
    /**
     * Media URL from the latest detection, compared ignoring case so an unchanged media URL is not
     * parsed again; reset to null by most other outcomes of a check.
     */
    private static volatile String detectedWebUrl;
    /**
     * Starts true so no check runs until postDelayedCheckUrl clears it; removeCallbacks cannot
     * stop a check that a worker thread posts later, so run() tests this flag first.
     */
    private static volatile boolean stoppingCheckUrl = true;
    /**
     * Milliseconds between address checks.
     */
    private static final int CHECK_URL_DELAY = 1000;

    /**
     * Created in onCreate on the main thread, so every check in mCheckUrl runs on the main looper
     * even when a worker thread posts it.
     */
    private Handler hCheckUrl;
    /**
     * Polls Utils.webAddress and starts media detection when the page changes. Each branch ends by
     * posting the next check once, and the worker branch posts only when it finishes, so this
     * runnable does not queue another check while a parse is under way. Inside the worker lambda,
     * this still refers to this Runnable, because a lambda does not rebind it.
     */
    private final Runnable mCheckUrl = new Runnable() {
        @Override
        public void run() {
            if (stoppingCheckUrl) return;
            // An address that isIsValidURL rejects is not copied into curUrl; the check only waits
            // another second.
            if (!Utils.isValidURL(Utils.webAddress)) {
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            }
            curUrl = Utils.webAddress;
            if (!curUrl.equals(preUrl)) {
                // A new page invalidates the previous detection. The pending media is dropped and
                // the play and add buttons are hidden before anything else runs; the dropped media
                // is kept aside for a page whose media address is the one last detected.
                final WebMedia lastWebMedia = Utils.pendingWebMedia;
                Utils.pendingWebMedia = null;
                activity.setPlayMediaBtnVisibility(View.GONE);
                activity.setAddToListBtnVisibility(View.GONE);
                // The short form of the address is looked up in the unsupported list: 1 and 2 pick
                // the two unsupported-site toasts, and any other value goes on to the blacklist
                // test and detection.
                int findRet = Utils.existInUnsupportedURLs(activity.helperUtility.getShortAddress(Utils.webAddress));
                if (findRet == 1) {
                    activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_unsupported_website_drm));
                    detectedWebUrl = null;
                    preUrl = curUrl;
                    hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                } else if (findRet == 2) {
                    activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_unsupported_website_incompatible));
                    detectedWebUrl = null;
                    preUrl = curUrl;
                    hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                } else {
                    // A blacklisted address skips detection silently and is marked handled.
                    if (!Utils.existInBlacklistURLs(curUrl)) {
                        // The parse runs on its own thread so the main thread is not held by it;
                        // every view change goes back through runOnUiThread.
                        new Thread(() -> {
                            try {
                                // check the url again
                                if (curUrl.equals(Utils.webAddress)) {
                                    // A null result from parseWebUrl is treated as a page with no
                                    // media to detect.
                                    String webUrl = MediaExtractor.parseWebUrl(curUrl);
                                    // A media URL equal to the last detected one, ignoring case,
                                    // is not parsed again; the page is just marked handled, and
                                    // the media found for it, if any, is offered again.
                                    if (webUrl == null || webUrl.equalsIgnoreCase(detectedWebUrl)) {
                                        // Example: after media X is detected on a page, the
                                        // address changes at the next check to one for which
                                        // parseWebUrl gives the same URL X; the dropped media is
                                        // restored and both buttons show again without a new
                                        // parse.
                                        if (webUrl != null && lastWebMedia != null) {
                                            Utils.pendingWebMedia = lastWebMedia;
                                            activity.runOnUiThread(() -> {
                                                activity.setPlayMediaBtnVisibility(View.VISIBLE);
                                                activity.setAddToListBtnVisibility(View.VISIBLE);
                                            });
                                        }
                                        preUrl = curUrl;
                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                    } else {
                                        // The parser library is set up on first use; if it is
                                        // still unavailable afterwards, the page is marked handled
                                        // without a toast.
                                        if (YouTubeExtractor.urlParser == null) {
                                            YouTubeExtractor.initLib(activity);
                                        }
                                        if (YouTubeExtractor.urlParser != null) {
                                            activity.runOnUiThread(() -> activity.setSearchVideoImgVisibility(View.VISIBLE));
                                            // The parser returns a Python object whose string form
                                            // is read as JSON below; output that is not valid JSON
                                            // lands in the catch, which marks the page handled.
                                            PyObject pyObject = YouTubeExtractor.urlParser.call(webUrl);
                                            // check the url again: curUrl stays as it was while
                                            // the poll waits for this parse, so the page shown now
                                            // is read from Utils.webAddress
                                            if (webUrl.equals(MediaExtractor.parseWebUrl(Utils.webAddress))) {
                                                JSONObject jsonObject = new JSONObject(pyObject.toString());
                                                // A parser-error key means the parser found no media
                                                // for this URL.
                                                if (jsonObject.has("parser-error")) {
                                                    activity.runOnUiThread(() -> {
                                                        activity.setSearchVideoImgVisibility(View.GONE);
                                                        activity.showToast(R.string.sonoswebs_no_media_found);
                                                    });
                                                    preUrl = curUrl;
                                                    hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                                } else {
                                                    // A null result from extractMedia shows the
                                                    // unsupported-media toast instead of offering
                                                    // anything.
                                                    WebMedia webMedia = MediaExtractor.extractMedia(webUrl, jsonObject);
                                                    if (webMedia == null) {
                                                        activity.runOnUiThread(() -> {
                                                            activity.setSearchVideoImgVisibility(View.GONE);
                                                            activity.showToast(R.string.sonoswebs_unsupported_media);
                                                        });
                                                        preUrl = curUrl;
                                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                                    } else {
                                                        // Media counts only if at least one of the three
                                                        // stream lists has an entry; with all three empty
                                                        // the no-supported-media toast shows instead.
                                                        if (webMedia.webAVs.size() > 0 || webMedia.webVideos.size() > 0 || webMedia.webAudios.size() > 0) {
                                                            // Set before the buttons appear, so a tap on them
                                                            // already finds the media.
                                                            Utils.pendingWebMedia = webMedia;
                                                            activity.runOnUiThread(() -> {
                                                                activity.setSearchVideoImgVisibility(View.GONE);
                                                                activity.setPlayMediaBtnVisibility(View.VISIBLE);
                                                                activity.setAddToListBtnVisibility(View.VISIBLE);
                                                            });
                                                            preUrl = curUrl;
                                                            hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                                        } else {
                                                            activity.runOnUiThread(() -> {
                                                                activity.setSearchVideoImgVisibility(View.GONE);
                                                                activity.showToast(R.string.sonoswebs_no_supported_media_detected);
                                                            });
                                                            preUrl = curUrl;
                                                            hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // the page changed while parsing; keep checking
                                                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                            }
                                        } else {
                                            preUrl = curUrl;
                                            hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                        }
                                    }
                                    // Recorded after each outcome of this branch that returns
                                    // normally, so a change of address at the very next check with
                                    // the same media URL takes the shortcut above.
                                    detectedWebUrl = webUrl;
                                } else {
                                    // The page changed between the check and the start of this
                                    // thread; since curUrl still holds the old address, the next
                                    // check sees the new one as a change and detects again.
                                    detectedWebUrl = null;
                                    preUrl = curUrl;
                                    hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                }
                            } catch (JSONException e) {
                                // Unreadable parser output marks the page handled, so it is not
                                // parsed again until the address changes.
                                detectedWebUrl = null;
                                preUrl = curUrl;
                                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                            }
                        }).start();
                    } else {
                        detectedWebUrl = null;
                        preUrl = curUrl;
                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                    }
                }
            } else {
                // Same address as the last check: nothing is detected, and detectedWebUrl is
                // cleared. Example: detection for page A sets it to X; if the address is still A
                // one second later it becomes null, so a later page with media X is parsed again,
                // whereas a change straight from A to a page with media X skips the parse.
                detectedWebUrl = null;
                preUrl = curUrl;
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
            }
        }
    };

    /**
     * Clears the stop flag before posting, otherwise the first check would return at once;
     * onCreateView removes any pending check just before calling this, so only one chain of checks
     * is queued.
     */
    private void postDelayedCheckUrl() {
        stoppingCheckUrl = false;
        hCheckUrl.postDelayed(mCheckUrl, CHECK_URL_DELAY);
    }

    /**
     * Sets the flag as well as removing queued checks, so a check posted afterwards by a worker
     * thread returns without rescheduling.
     */
    private void removeCheckUrl() {
        stoppingCheckUrl = true;
        hCheckUrl.removeCallbacks(mCheckUrl);
    }

    public static BrowserFragment newInstance() {
        return new BrowserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suggestionThread = new SuggestionThread();
        setRetainInstance(true); // prevent fragment from being recreated on screen rotation
        // onCreate runs on the main thread, so this handler is bound to the main looper.
        hCheckUrl = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        ImageButton ibHome = view.findViewById(R.id.toolbar_home_page);
        ImageButton ibList = view.findViewById(R.id.toolbar_bookmark_list);

        searchView = view.findViewById(R.id.search_view);
        ibPrevPage = view.findViewById(R.id.toolbar_prev_page);
        ibNextPage = view.findViewById(R.id.toolbar_next_page);
        etQuery = view.findViewById(R.id.toolbar_query);
        ibDelete = view.findViewById(R.id.toolbar_delete);
        vGap = view.findViewById(R.id.toolbar_gap);
        ibSearch = view.findViewById(R.id.toolbar_search);
        ibBookmark = view.findViewById(R.id.toolbar_bookmark);
        searchView.setOnQueryTextListener(this);

        // Back and forward start disabled and greyed; doUpdateVisitedHistory turns them on once
        // the WebView has history in that direction.
        ibPrevPage.setEnabled(false);
        ibPrevPage.setImageResource(R.mipmap.toolbar_prev_page_greyed);
        ibNextPage.setEnabled(false);
        ibNextPage.setImageResource(R.mipmap.toolbar_next_page_greyed);

        // The toolbar starts in the same state backToOrigin(true) produces: only the search button
        // shows.
        etQuery.setVisibility(View.GONE);
        ibDelete.setVisibility(View.GONE);
        vGap.setVisibility(View.GONE);
        ibSearch.setVisibility(View.VISIBLE);

        MaterialSearchView.setMaxHistoryResults(50);
        searchView.adjustTintAlpha(0.8f);
        searchView.setShouldKeepHistory(true);
        searchView.setShouldAnimate(true);
        searchView.setCloseOnTintClick(true);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        givSearchVideo = view.findViewById(R.id.search_video);
        givSearchVideo.setImageResource(R.mipmap.search_video);
        ibPlayMedia = view.findViewById(R.id.play_media_button);
        ibAddToList = view.findViewById(R.id.add_list_button);
        bnControllerTitle = view.findViewById(R.id.sonos_group_button);
        bnControllerTitle.setTypeface(Utils.boldPanton);
        // Fills the group button with the current controller names as soon as it is bound.
        updateControllerButton();

        loadingIndicator = view.findViewById(R.id.browser_load);
        // A view rebuilt by update() brings a new WebView; the one before it is released here.
        if (webView != null) webView.onDestroy();
        webView = view.findViewById(R.id.web_view);
        swipe = view.findViewById(R.id.swipe);

        webView.setListener(activity, this);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        MediaRouteButton bnCast = view.findViewById(R.id.toolbar_cast);
        // The cast button is shown and handed to the cast helper only when
        // Utils.bGooglePlayService is set; otherwise it is hidden.
        if (Utils.bGooglePlayService) {
            activity.castUtility.setCastButton(bnCast);
            bnCast.setVisibility(View.VISIBLE);
        } else {
            bnCast.setVisibility(View.GONE);
        }

        // Clearing preUrl makes the next check treat the current address as new, so detection runs
        // again for the page shown after a rebuild.
        preUrl = "";
        removeCheckUrl();
        postDelayedCheckUrl();

        // Tapping the address opens the search panel filled with the full address, while the
        // delete and search buttons open it empty.
        etQuery.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery(Utils.webAddress, false);
        });
        ibDelete.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        ibSearch.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        ibPrevPage.setOnClickListener(v -> webView.goBack());
        ibNextPage.setOnClickListener(v -> webView.goForward());
        // The home button loads Utils.homepageAddress directly, without changing Utils.webAddress
        // first; doUpdateVisitedHistory updates it once the page is in history.
        ibHome.setOnClickListener(v -> webView.loadUrl(Utils.homepageAddress, Utils.privacyMode));
        // Toggles the bookmark: an address already in the list is removed and saved at once,
        // otherwise the create dialog opens for this WebView. In both cases the option is stored
        // on the activity before the Dropbox sync check, and a false result from that check ends
        // the click.
        ibBookmark.setOnClickListener(v -> {
            if (Storage.bookmarkList.containsKey(Utils.webAddress)) {
                activity.bookmarkOption = MainActivity.BookmarkOption.Delete;
                if (!Storage.checkDropboxSync(activity)) {
                    return;
                }

                // remove from bookmark
                Storage.bookmarkList.remove(Utils.webAddress);
                updateBookmark();
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_bookmark_deleted));
                Storage.saveBookmarks(activity, false);
            } else {
                activity.bookmarkOption = MainActivity.BookmarkOption.Create;
                if (!Storage.checkDropboxSync(activity)) {
                    return;
                }

                // create bookmark dialog
                FragmentManager fm = activity.getSupportFragmentManager();
                BookmarkFragment bookmarkFragment = BookmarkFragment.newInstance(webView);
                bookmarkFragment.show(fm, "Bookmark_Fragment");
            }
        });
        // Opens the bookmark list from a new thread after the sync check; an empty list shows a
        // toast instead of the dialog.
        ibList.setOnClickListener(v -> new Thread(() -> {
            activity.bookmarkOption = MainActivity.BookmarkOption.Open;
            if (!Storage.checkDropboxSync(activity)) {
                return;
            }

            if (Storage.bookmarkList.isEmpty()) {
                activity.showToast(R.string.sonoswebs_no_bookmarks);
                return;
            }

            // create bookmark list dialog
            FragmentManager fm = activity.getSupportFragmentManager();
            BookmarklistFragment bookmarklistFragment = BookmarklistFragment.newInstance();
            bookmarklistFragment.show(fm, "BookmarkList_Fragment");
        }).start());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String address) {
                // Returning true for any scheme other than http and https keeps the WebView from
                // loading it, and nothing here opens it elsewhere; a mailto link does nothing,
                // while an https link loads in place.
                return !address.startsWith("https://") && !address.startsWith("http://");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String address, boolean isReload) {
                super.doUpdateVisitedHistory(view, address, isReload);
                Utils.webAddress = address;
                address = activity.helperUtility.getShortAddress(Utils.webAddress);
                if (Utils.existInDesktopModeWebs(address)) {
                    if (!curDesktopMode) {
                        setDesktopMode(true);
                        visitWeb(activity);
                        return;
                    }
                } else if (Utils.desktopMode != curDesktopMode) {
                    setDesktopMode(Utils.desktopMode);
                    return;
                }
                etQuery.setText(address);

                // Toolbar buttons are left as they are while the address is empty.
                if (!Utils.webAddress.equals("")) {
                    ibPrevPage.setEnabled(webView.canGoBack());
                    ibNextPage.setEnabled(webView.canGoForward());
                    if (webView.canGoBack()) {
                        ibPrevPage.setEnabled(true);
                        ibPrevPage.setImageResource(R.mipmap.toolbar_prev_page);
                    } else {
                        ibPrevPage.setEnabled(false);
                        ibPrevPage.setImageResource(R.mipmap.toolbar_prev_page_greyed);
                    }
                    if (webView.canGoForward()) {
                        ibNextPage.setEnabled(true);
                        ibNextPage.setImageResource(R.mipmap.toolbar_next_page);
                    } else {
                        ibNextPage.setEnabled(false);
                        ibNextPage.setImageResource(R.mipmap.toolbar_next_page_greyed);
                    }

                    // The bookmark icon follows whether the full address is a key in
                    // Storage.bookmarkList.
                    if (Storage.bookmarkList.containsKey(Utils.webAddress)) {
                        ibBookmark.setImageResource(R.mipmap.toolbar_bookmarked);
                    } else {
                        ibBookmark.setImageResource(R.mipmap.toolbar_bookmark);
                    }
                }
            }
        });
        LinearLayout lSonosGroup = view.findViewById(R.id.sonos_group);
        // Shows or hides the controller group only when a scroll moves more than 52 pixels between
        // two events. Example: from scrollY 200 to 140 is 60 up, and 140 is below 148, so the
        // group slides back in; from 200 to 240 is only 40 down and nothing changes.
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY < oldScrollY - 52) {
                    // The alpha test skips a new animation when the group is already fully shown;
                    // a group caught mid-fade starts the animation again from its current alpha.
                    if (lSonosGroup.getAlpha() != 1f) {
                        lSonosGroup.animate()
                                .alpha(1f).setDuration(300).translationY(0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lSonosGroup.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else if (scrollY > oldScrollY + 52) {
                    if (lSonosGroup.getAlpha() != 0f) {
                        // Slides up by its own height while fading; it becomes GONE only when the
                        // animation ends, just as the show animation sets VISIBLE only at its end.
                        lSonosGroup.animate()
                                .alpha(0f).setDuration(300).translationY(-lSonosGroup.getHeight()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lSonosGroup.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
        // Any touch on the page puts the toolbar back into its address or empty state and takes
        // focus from the search panel; returning false lets the WebView handle the touch as usual.
        webView.setOnTouchListener((v, event) -> {
            backToOrigin(Utils.webAddress.equals(""));
            searchView.clearFocus();
            return false;
        });

        // Does nothing unless media is pending. With no playlists yet, the create dialog opens
        // with that media; otherwise the user picks an existing playlist.
        ibAddToList.setOnClickListener(v -> {
            if (Utils.pendingWebMedia != null) {
                activity.bookmarkOption = MainActivity.BookmarkOption.None;
                if (!Storage.checkDropboxSync(activity)) {
                    return;
                }

                if (Storage.playlists.isEmpty()) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    DialogFragment createDialog = CreateFragment.newInstance(null, Utils.pendingWebMedia);
                    createDialog.show(fm, "Create_Fragment");
                } else {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    DialogFragment chooseDialog = AddPlaylistFragment.newInstance(Utils.pendingWebMedia);
                    chooseDialog.show(fm, "Add_Playlist_Fragment");
                }
            }
        });
        // Plays the pending media on the speaker group, or toggles playback when it is already the
        // current media. With no controller discovered only an information dialog shows; without
        // activation, the trial rules below decide.
        ibPlayMedia.setOnClickListener(v -> {
            if (Utils.pendingWebMedia != null) {
                if (Utils.allControllers.isEmpty()) {
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name).content(R.string.sonoswebs_no_sonos)
                            .negativeText(R.string.sonoswebs_close)
                            .autoDismiss(false).cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red).show();
                } else {
                    // check activation
                    if (Utils.activated) {
                        // The list mode is set to Related before every play or toggle on this
                        // button.
                        Utils.selListMode = Utils.ListMode.Related;
                        if (Utils.pendingWebMedia.equals(Utils.curWebMedia)) {
                            activity.playerUtility.toggle();
                        } else {
                            activity.playerUtility.playMedia(Utils.pendingWebMedia);
                        }
                    } else {
                        // check trial status
                        if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                            // The trial needs the device id and both month values; without them
                            // the unlock dialog at the end shows. A null limit date means a first
                            // play: the current time is stored as the limit date in the Firebase
                            // record keyed by month and device id and in the shared preferences,
                            // and the free-trial dialog plays the media when OK is pressed.
                            if (Utils.limitDate == null) {
                                // Day, month without padding, four-digit year and 12-hour time
                                // with an AM/PM marker, in the device's default locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.getDefault());
                                Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                                String strDate = sdf.format(Utils.limitDate);
                                FirebaseDatabase.getInstance().getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(strDate);
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(getString(R.string.key_limit_date), strDate);
                                editor.apply();
                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                new MaterialDialog.Builder(activity)
                                        .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                        .title(R.string.app_name).content(R.string.sonoswebs_free_trial)
                                        .positiveText(R.string.sonoswebs_OK)
                                        .autoDismiss(false).cancelable(false)
                                        .onPositive((dialog, which) -> {
                                            Utils.selListMode = Utils.ListMode.Related;
                                            if (Utils.pendingWebMedia != null) {
                                                if (Utils.pendingWebMedia.equals(Utils.curWebMedia)) {
                                                    activity.playerUtility.toggle();
                                                } else {
                                                    activity.playerUtility.playMedia(Utils.pendingWebMedia);
                                                }
                                            }
                                            dialog.dismiss();
                                        }).show();
                            } else {
                                // When more than 2 days lie between the limit date and now, the
                                // Firebase record and the preference are overwritten with a fixed
                                // date string and the trial-over dialog offers the info screen
                                // instead of playing. Example: if daysBetween gives 3 the trial is
                                // over; at 2 or less the media plays.
                                if (Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault())) > 2) {
                                    FirebaseDatabase.getInstance().getReference().child("WebsLimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putString(getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                                    editor.apply();
                                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                    new MaterialDialog.Builder(activity)
                                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                            .title(R.string.app_name).content(R.string.sonoswebs_free_trial_over)
                                            .negativeText(R.string.sonoswebs_cancel).positiveText(R.string.sonoswebs_OK)
                                            .autoDismiss(false).cancelable(false)
                                            .onNegative((dialog, which) -> dialog.dismiss())
                                            .onPositive((dialog, which) -> {
                                                activity.selectInfo();
                                                dialog.dismiss();
                                            }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                                } else {
                                    Utils.selListMode = Utils.ListMode.Related;
                                    if (Utils.pendingWebMedia != null) {
                                        if (Utils.pendingWebMedia.equals(Utils.curWebMedia)) {
                                            activity.playerUtility.toggle();
                                        } else {
                                            activity.playerUtility.playMedia(Utils.pendingWebMedia);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a device id or the month values nothing plays; the dialog
                            // only offers the info screen.
                            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            new MaterialDialog.Builder(activity)
                                    .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                    .title(R.string.app_name).content(R.string.sonoswebs_unlock_service)
                                    .negativeText(R.string.sonoswebs_cancel).positiveText(R.string.sonoswebs_OK)
                                    .autoDismiss(false).cancelable(false)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .onPositive((dialog, which) -> {
                                        activity.selectInfo();
                                        dialog.dismiss();
                                    }).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!Utils.initialized) {
            Utils.initialized = true;
            // read config
            (new Thread(() -> {
                try {
                    // The config is read first on this worker thread, before the update check and
                    // before Utils.currentNotice is tested.
                    Program.readConfig(this.activity);
                } catch (JSONException e) {
                    // A config that does not read leaves the values as they were; the steps
                    // below still run.
                }
                // check updates
                new VersionCodeFetcher(this.activity).execute();

                // The notice dialog is built through runOnUiThread because this code runs on the
                // worker thread.
                if (!Utils.currentNotice.equals("")) {
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name).content(Utils.currentNotice)
                            .negativeText(R.string.sonoswebs_close)
                            .autoDismiss(false).cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red).show());
                }

                activity.bookmarkOption = MainActivity.BookmarkOption.Open;
                activity.helperUtility.startSharedWebMedia();
            })).start();
        }
        // Every new view starts on the homepage; setDesktopMode may rewrite an m. host in it
        // before visitWeb loads it.
        Utils.webAddress = Utils.homepageAddress;
        setDesktopMode(Utils.desktopMode);
        setPrivacyMode();
        webView.getSettings().setDisplayZoomControls(false);
        // These run after setDesktopMode, so overview mode and the wide viewport end up on in
        // either mode until the next setDesktopMode call.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Media on the page waits for a user gesture before playing.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        WebChromeClientExt webChromeClient = new WebChromeClientExt();
        webView.setWebChromeClient(webChromeClient);
        visitWeb(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        backToOrigin(Utils.webAddress.equals(""));
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment, and any open search panel is closed.
        webView.onPause();
        super.onPause();
        searchView.closeSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        backToOrigin(Utils.webAddress.equals(""));
    }

    @Override
    public void onDestroy() {
        webView.onDestroy();
        removeCheckUrl();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        webView.onActivityResult(requestCode, resultCode, intent);
        // voice search result
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> query = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (query != null && query.size() > 0) {
                String strQuery = query.get(0);
                if (!TextUtils.isEmpty(strQuery)) {
                    searchView.openSearch();
                    searchView.setQuery(strQuery, false);
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submitted text becomes the address as typed; visitWeb decides whether it is loaded
        // or searched.
        Utils.webAddress = query;
        visitWeb(activity);
        return false;
    }

    @Override
    public void onQueryTextChange(String query) {
        if (query.length() > 0) {
            stopSuggestionThread();
            startSuggestionThread(query);
        } else {
            searchView.showHistory();
        }
    }

    /**
     * Wraps one reusable request: start() creates a new Thread each time, and stop() only clears
     * the flag and interrupts, so a request already inside Program.autocomplete may still finish;
     * setSuggestions then drops its result unless the query still matches.
     */
    private class SuggestionThread implements Runnable {
        /**
         * Read by setSuggestions on the UI thread to tell whether a result is still current.
         */
        private String query;
        private Thread worker;
        private final AtomicBoolean running;

        SuggestionThread() {
            running = new AtomicBoolean(false);
        }

        void setQuery(String query) {
            this.query = query;
        }

        /**
         * Stays true after run() returns until stop() is called; interrupting a finished thread
         * has no effect.
         */
        boolean isRunning() {
            return running.get();
        }

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop() {
            running.set(false);
            worker.interrupt();
        }

        @Override
        public void run() {
            setSuggestions(query);
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        loadingIndicator.setVisibility(View.VISIBLE);

        // sync swipe.isRefreshing() with loadingIndicator
        new Handler().postDelayed(() -> {
            swipe.setRefreshing(false);
            loadingIndicator.setVisibility(View.GONE);
        }, 2000);
    }

    @Override
    public void onPageFinished(String url) {
        loadingIndicator.setVisibility(View.GONE);
        swipe.setRefreshing(false);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Bad address - use whatever was typed to power a search
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            webView.loadUrl("https://www.google.com/search?q=" + Uri.encode(Utils.webAddress), Utils.privacyMode);
        }
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onRefresh() {
        preUrl = "";
        visitWeb(activity);
    }

    /**
     * Moves a full-screen view from the page into its own black container that replaces the
     * activity's content, and puts the content back when the page leaves full screen. The two
     * callbacks must alternate; mCustomView tells which state is current.
     */
    private class WebChromeClientExt extends WebChromeClient {
        /**
         * Shared by the container and the page's view so both fill the window.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The main content is kept in mContentView so onHideCustomView can restore it with
            // setContentView.
            mContentView = activity.findViewById(R.id.activity_main);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(activity);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            activity.setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            } else {
                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);
                // Remove the custom view from its container.
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The page is told full screen has ended only after its view is out of the
                // container.
                mCustomViewCallback.onCustomViewHidden();
                // Show the content view.
                mContentView.setVisibility(View.VISIBLE);
                activity.setContentView(mContentView);
            }
        }
    }

    /**
     * Returns false while no WebView is bound.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return false;
    }

    public void goBack() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    public void visitWeb(final MainActivity activity) {
        activity.runOnUiThread(() -> {
            if (webView != null) {
                if (Utils.webAddress.contains(".")) {
                    if (Utils.isValidURL(Utils.webAddress)) {
                        webView.loadUrl(Utils.webAddress, Utils.privacyMode);
                    } else if (Utils.webAddress.toLowerCase().startsWith("www.")) {
                        webView.loadUrl("http://" + Utils.webAddress, Utils.privacyMode);
                    } else {
                        webView.loadUrl("http://www." + Utils.webAddress, Utils.privacyMode);
                    }
                } else {
                    webView.loadUrl("https://www.google.com/search?q=" + Uri.encode(Utils.webAddress), Utils.privacyMode);
                }
            }
        });
    }

    /**
     * Runs on the suggestion worker; a null array leaves the list as it is. Example: typing c then
     * ca starts two requests; if the c result arrives after the field already holds ca, it is
     * dropped.
     */
    private void setSuggestions(String query) {
        JSONArray arr = Program.autocomplete(query);
        if (arr != null) {
            // Only the newest query's suggestions are shown; a slower, older request is dropped.
            activity.runOnUiThread(() -> {
                if (query.equals(suggestionThread.query)) searchView.addSuggestions(arr);
            });
        }
    }

    /**
     * The same SuggestionThread gets the new query before a new worker starts, and setSuggestions
     * compares results against that field.
     */
    private void startSuggestionThread(String query) {
        if (suggestionThread != null) {
            suggestionThread.setQuery(query);
            suggestionThread.start();
        }
    }

    private void stopSuggestionThread() {
        if (suggestionThread != null) {
            if (suggestionThread.isRunning()) {
                suggestionThread.stop();
            }
        }
    }

    /**
     * Switches the toolbar between two states: with an empty address only the search button shows;
     * otherwise the short address, the delete button and the gap show and the search button hides.
     * Each view is null-checked, so a call made before the views are bound leaves them alone.
     */
    private void backToOrigin(boolean bEmpty) {
        if (bEmpty) {
            if (etQuery != null) {
                etQuery.setVisibility(View.GONE);
            }
            if (ibDelete != null) {
                ibDelete.setVisibility(View.GONE);
            }
            if (vGap != null) {
                vGap.setVisibility(View.GONE);
            }
            if (ibSearch != null) {
                ibSearch.setVisibility(View.VISIBLE);
            }
        } else {
            if (etQuery != null) {
                etQuery.setText(activity.helperUtility.getShortAddress(Utils.webAddress));
                etQuery.setVisibility(View.VISIBLE);
            }
            if (ibDelete != null) {
                ibDelete.setVisibility(View.VISIBLE);
            }
            if (vGap != null) {
                vGap.setVisibility(View.VISIBLE);
            }
            if (ibSearch != null) {
                ibSearch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bookmark click handler calls this after removing a bookmark so the icon matches
     * Storage.bookmarkList for the current address.
     */
    public void updateBookmark() {
        if (ibBookmark != null) {
            if (Storage.bookmarkList.containsKey(Utils.webAddress)) {
                ibBookmark.setImageResource(R.mipmap.toolbar_bookmarked);
            } else {
                ibBookmark.setImageResource(R.mipmap.toolbar_bookmark);
            }
        }
    }

    public void updateControllerButton() {
        // Falls back to getActivity() when the activity field is not set yet, and does nothing if
        // there is still none.
        if (activity == null) {
            activity = (MainActivity) this.getActivity();
        }
        if (activity == null) return;

        // On the UI thread, binds the button if needed, shows the discovering text while no
        // controllers are known, and otherwise joins the names of the active ones. Example: active
        // Kitchen and Den give Kitchen + Den, in the map's iteration order; known but all inactive
        // controllers give an empty, enabled button.
        activity.runOnUiThread(() -> {
            View rootView = getView();
            if ((bnControllerTitle == null) && (rootView != null)) {
                bnControllerTitle = rootView.findViewById(R.id.sonos_group_button);
                bnControllerTitle.setTypeface(Utils.boldPanton);
            }
            if (Utils.allControllers.isEmpty()) {
                if (bnControllerTitle != null) {
                    bnControllerTitle.setText(R.string.sonoswebs_discovery_info_discovering);
                    bnControllerTitle.setEnabled(false);
                }
            } else {
                String bondName = "";
                for (SonosController controller : Utils.allControllers.values()) {
                    if (controller.active) {
                        if (bondName.equals("")) {
                            bondName = controller.name;
                        } else {
                            bondName = String.format("%s + %s", bondName, controller.name);
                        }
                    }
                }
                if (bnControllerTitle != null) {
                    bnControllerTitle.setText(bondName);
                    bnControllerTitle.setEnabled(true);
                }
            }
        });
    }

    /**
     * Privacy mode turns off third-party and first-party cookies and saved form data; leaving it
     * turns them back on.
     */
    public void setPrivacyMode() {
        if (webView != null) {
            webView.setThirdPartyCookiesEnabled(!Utils.privacyMode);
            webView.setCookiesEnabled(!Utils.privacyMode);
            webView.getSettings().setSaveFormData(!Utils.privacyMode);
        }
    }

    /**
     * Applies a mode to the WebView and its user agent. For desktop, the span from the first
     * opening parenthesis to the first closing one is replaced everywhere by the Linux desktop
     * platform string, so Mozilla/5.0 (Linux; Android ...) becomes Mozilla/5.0 (X11; Linux
     * x86_64). If either parenthesis is missing, substring throws and the agent stays unchanged. A
     * null agent restores the WebView default.
     */
    public void setDesktopMode(boolean desktopMode) {
        if (webView != null) {
            curDesktopMode = desktopMode;
            webView.setDesktopMode(curDesktopMode);

            String newUserAgent = webView.getSettings().getUserAgentString();
            if (desktopMode) {
                try {
                    String toReplace = webView.getSettings().getUserAgentString();
                    toReplace = webView.getSettings().getUserAgentString().substring(toReplace.indexOf("("), toReplace.indexOf(")") + 1);
                    newUserAgent = webView.getSettings().getUserAgentString().replace(toReplace, "(X11; Linux x86_64)");
                } catch (Exception e) {
                }
            } else {
                // restore the default user agent
                newUserAgent = null;
            }
            webView.getSettings().setUserAgentString(newUserAgent);

            webView.getSettings().setUseWideViewPort(curDesktopMode);
            webView.getSettings().setLoadWithOverviewMode(curDesktopMode);

            if ((Utils.webAddress != null) && curDesktopMode) {
                Utils.webAddress = Utils.webAddress.replace("https://m.", "https://www.");
                Utils.webAddress = Utils.webAddress.replace("http://m.", "http://www.");
            }
        }
    }

    public void deleteCachesCookies() {
        if (webView != null) {
            // Clears this WebView's history, form data and cache, including files on disk.
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
        }
        // The cookie store is shared by every WebView of the app.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public Bitmap getIcon() {
        if (webView != null) {
            return webView.getFavicon();
        }
        return null;
    }

    /**
     * The search panel wrappers below do nothing, or return false, while the panel is not bound.
     */
    public boolean isSearchViewOpen() {
        if (searchView != null) {
            return searchView.isOpen();
        }
        return false;
    }

    public void openSearch() {
        if (searchView != null) {
            searchView.openSearch();
        }
    }

    public void closeSearch() {
        if (searchView != null) {
            searchView.closeSearch();
        }
    }

    public void setQuery(String query, boolean submit) {
        if (searchView != null) {
            searchView.setQuery(query, submit);
        }
    }

    public void clearHistory() {
        if (searchView != null) {
            searchView.clearHistory();
        }
    }

    /**
     * Each visibility setter does nothing before its view is bound.
     */
    public void setSearchVideoImgVisibility(int visibility) {
        if (givSearchVideo != null) {
            givSearchVideo.setVisibility(visibility);
        }
    }

    public void setPlayMediaBtnVisibility(int visibility) {
        if (ibPlayMedia != null) {
            ibPlayMedia.setVisibility(visibility);
        }
    }

    public void setAddToListBtnVisibility(int visibility) {
        if (ibAddToList != null) {
            ibAddToList.setVisibility(visibility);
        }
    }

    /**
     * Rebuilds the view in place: detaching destroys it and attaching creates it again, which runs
     * onCreateView and onViewCreated, so the address check restarts and the homepage loads. Each
     * step is committed with commitNow, so the detach finishes before the attach starts, and a
     * second transaction is needed because a committed one cannot be reused.
     */
    public void update() {
        // update fragment
        if (activity == null) {
            activity = (MainActivity) this.getActivity();
        }
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(this).commitNow();
            ft = activity.getSupportFragmentManager().beginTransaction();
            ft.attach(this).commitNow();
        }
    }
}
