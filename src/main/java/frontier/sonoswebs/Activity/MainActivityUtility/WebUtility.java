/*
 * Runs the in-app browser of MainActivity: web view settings, back and forward buttons, pull to
 * refresh, full-screen video, desktop and privacy modes, and a watch for playable media on each
 * page. doUpdateVisitedHistory and visitWeb store the page address in webAddress. A Runnable on
 * hCheckUrl reads it about once a second and, when it differs from the last address handled,
 * starts a worker thread that parses it, runs the Python urlParser and builds a WebMedia. Found
 * media goes into pendingWebMedia, which the play and add-to-list buttons read. The loop runs from
 * visitWeb(String) until removeCheckUrl.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chaquo.python.PyObject;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Extractor.MediaExtractor;
import frontier.sonoswebs.Extractor.YouTubeExtractor;
import frontier.sonoswebs.Fragment.AddPlaylistFragment;
import frontier.sonoswebs.Fragment.CreateFragment;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.NestedWebView;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class WebUtility implements AdvancedWebView.Listener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Last media address from MediaExtractor.parseWebUrl that the loop settled; a page that parses
     * to it again is not sent to the parser again. Static and volatile because the handler thread
     * and the worker threads both read and write it.
     */
    private static volatile String detectedWebUrl;
    /**
     * Stop flag for the polling loop; it starts true, so nothing polls until postDelayedCheckUrl
     * clears it.
     */
    private static volatile boolean stoppingCheckUrl = true;
    /**
     * Address taken from webAddress by the current tick; a worker reads it to see whether the page
     * moved on.
     */
    private static volatile String curUrl = "";
    /**
     * Address the loop last handled; when curUrl equals it the tick does nothing. Setting it to ""
     * forces the next tick to treat the page as new.
     */
    private static volatile String preUrl = "";
    private static final int CHECK_URL_DELAY = 1000;
    private final MainActivity activity;
    private final ProgressBar pbDetail;
    private final NestedWebView detailWebView;
    private final SwipeRefreshLayout detailSwipe;
    private final ImageButton ibDetailPrevPage;
    private final ImageButton ibDetailNextPage;
    private final GifImageView givDetailSearchVideo;
    private final ImageButton ibDetailPlayMedia;
    private final ImageButton ibDetailAddToList;
    /**
     * Media behind the play and add-to-list buttons; while null, their clicks do nothing.
     */
    private WebMedia pendingWebMedia = null;
    /**
     * Full-screen video state, set by onShowCustomView and undone by onHideCustomView; mCustomView
     * non-null means full screen is showing.
     */
    private FrameLayout mCustomViewContainer;
    private CoordinatorLayout mContentView;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Address of the shown page, written by doUpdateVisitedHistory, visitWeb(String) and
     * setDesktopMode, and read by the polling loop and visitWeb().
     */
    private String webAddress;
    /**
     * Mode the web view is actually in; Utils.desktopMode is the chosen setting, and some sites
     * force this to true.
     */
    private boolean curDesktopMode = false;
    /**
     * Video search page built by visitWeb(String), reloaded by the related-video button.
     */
    private String relatedVideoWeb;
    private final Handler hCheckUrl;
    // Polls the current page address and looks for playable media on it.
    private final Runnable mCheckUrl = new Runnable() {
        @Override
        public void run() {
            // Set by removeCheckUrl; a repost made later by a still running worker lands here and
            // ends the loop.
            if (stoppingCheckUrl) {
                return;
            }
            // A worker of an earlier loop may have reposted after a restart; only one loop goes on.
            hCheckUrl.removeCallbacks(this);
            // No usable address yet (for example before the first page loads), so only the next
            // tick is scheduled.
            if (!Utils.isValidURL(webAddress)) {
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            }
            curUrl = webAddress;
            // Page unchanged since the last handled tick: no parsing, just wait for the next tick.
            if (curUrl.equals(preUrl)) {
                preUrl = curUrl;
                detectedWebUrl = null;
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            }
            // Clear the found media before hiding the buttons, so a click on a button that is
            // still showing does nothing. It is kept aside for a page whose media address is the
            // one last detected.
            final WebMedia lastWebMedia = pendingWebMedia;
            pendingWebMedia = null;
            setPlayMediaBtnVisibility(View.GONE);
            setAddToListBtnVisibility(View.GONE);
            // Result 1 and 2 pick two different unsupported-site toasts; any other value lets the
            // check go on. Either toast marks the address as handled, so it shows once per page.
            int existInUnsupportedURLs = Utils.existInUnsupportedURLs(activity.helperUtility.getShortAddress(webAddress));
            if (existInUnsupportedURLs == 1) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_unsupported_website_drm));
                detectedWebUrl = null;
                preUrl = curUrl;
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            } else if (existInUnsupportedURLs == 2) {
                activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_unsupported_website_incompatible));
                detectedWebUrl = null;
                preUrl = curUrl;
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            }
            // Blacklisted addresses are marked handled silently, without a toast.
            final boolean existInBlacklistURLs = Utils.existInBlacklistURLs(curUrl);
            if (existInBlacklistURLs) {
                detectedWebUrl = null;
                preUrl = curUrl;
                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                return;
            }
            // Parsing and the Python call run off the handler thread; each outcome reposts through
            // hCheckUrl, so the next tick runs back on the handler's thread, and UI changes go
            // through runOnUiThread.
            Thread thread = new Thread(() -> {
                try {
                    // webAddress may have changed since the tick copied it; then nothing is parsed
                    // and the next tick picks up the new page.
                    if (curUrl.equals(webAddress)) {
                        String commParseWebUrl = MediaExtractor.parseWebUrl(curUrl);
                        // A null result means the page carries no address the extractor knows, and
                        // the page is marked handled.
                        if (commParseWebUrl == null) {
                            preUrl = curUrl;
                            hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                            detectedWebUrl = null;
                            return;
                        } else if (commParseWebUrl.equalsIgnoreCase(detectedWebUrl)) {
                            // Not parsed again; the media found for it, if any, is offered again.
                            if (lastWebMedia != null) {
                                pendingWebMedia = lastWebMedia;
                                activity.runOnUiThread(() -> {
                                    setPlayMediaBtnVisibility(View.VISIBLE);
                                    setAddToListBtnVisibility(View.VISIBLE);
                                });
                            }
                            preUrl = curUrl;
                            hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                            detectedWebUrl = commParseWebUrl;
                            return;
                        } else {
                            // The Python parser is set up on first use; if it is still null
                            // afterwards, the else branch marks the address as detected without
                            // parsing.
                            if (YouTubeExtractor.urlParser == null)
                                YouTubeExtractor.initLib(activity);
                            if (YouTubeExtractor.urlParser != null) {
                                // The searching image stays up while the parser runs and is hidden
                                // on each outcome below.
                                activity.runOnUiThread(() -> setSearchVideoImgVisibility(View.VISIBLE));
                                PyObject call = YouTubeExtractor.urlParser.call(commParseWebUrl);
                                // The parser result is used only if curUrl still parses to the
                                // same address it did before the call; otherwise only
                                // detectedWebUrl is updated and no next tick is posted from here.
                                if (commParseWebUrl.equals(MediaExtractor.parseWebUrl(curUrl))) {
                                    // The parser answers with a JSON text; a text that is not JSON
                                    // throws JSONException and lands in the catch, which resets
                                    // the state and schedules the next tick.
                                    JSONObject jsonObject = new JSONObject(call.toString());
                                    // A "parser-error" key means the parser found nothing; the
                                    // address is still recorded so the same media page is not
                                    // parsed again.
                                    if (jsonObject.has("parser-error")) {
                                        activity.runOnUiThread(() -> {
                                                    setSearchVideoImgVisibility(View.GONE);
                                                    activity.showToast(R.string.sonoswebs_no_media_found);
                                                }
                                        );
                                        preUrl = curUrl;
                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                        detectedWebUrl = commParseWebUrl;
                                        return;
                                    }
                                    WebMedia webMedia = MediaExtractor.extractMedia(commParseWebUrl, jsonObject);
                                    if (webMedia == null) {
                                        activity.runOnUiThread(() -> {
                                                    setSearchVideoImgVisibility(View.GONE);
                                                    activity.showToast(R.string.sonoswebs_unsupported_media);
                                                }
                                        );
                                        preUrl = curUrl;
                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                        detectedWebUrl = commParseWebUrl;
                                    } else if (webMedia.webAVs.size() > 0 || webMedia.webVideos.size() > 0 || webMedia.webAudios.size() > 0) {
                                        pendingWebMedia = webMedia;
                                        activity.runOnUiThread(() -> {
                                                    setSearchVideoImgVisibility(View.GONE);
                                                    setPlayMediaBtnVisibility(View.VISIBLE);
                                                    setAddToListBtnVisibility(View.VISIBLE);
                                                }
                                        );
                                        preUrl = curUrl;
                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                        detectedWebUrl = commParseWebUrl;
                                        return;
                                    } else {
                                        activity.runOnUiThread(() -> {
                                                    setSearchVideoImgVisibility(View.GONE);
                                                    activity.showToast(R.string.sonoswebs_no_supported_media_detected);
                                                }
                                        );
                                        preUrl = curUrl;
                                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                        detectedWebUrl = commParseWebUrl;
                                    }
                                    return;
                                }
                                detectedWebUrl = commParseWebUrl;
                            } else {
                                preUrl = curUrl;
                                hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                                detectedWebUrl = commParseWebUrl;
                            }
                        }
                    } else {
                        preUrl = curUrl;
                        hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                        detectedWebUrl = null;
                    }
                } catch (JSONException e) {
                    detectedWebUrl = null;
                    preUrl = curUrl;
                    hCheckUrl.postDelayed(this, CHECK_URL_DELAY);
                }
            });
            thread.start();
        }

    };

    /**
     * Takes the views from the activity, so MainActivity must have found them before creating
     * this; the constructor touches views and builds a Handler, so it is meant for the UI thread.
     */
    public WebUtility(MainActivity activity) {
        this.activity = activity;
        this.pbDetail = activity.pbDetail;
        this.detailWebView = activity.detailWebView;
        this.detailSwipe = activity.detailSwipe;
        this.ibDetailPrevPage = activity.ibDetailPrevPage;
        this.ibDetailNextPage = activity.ibDetailNextPage;
        ImageButton ibDetailRelatedVideoWeb = activity.ibDetailRelatedVideoWeb;
        this.givDetailSearchVideo = activity.givDetailSearchVideo;
        this.ibDetailPlayMedia = activity.ibDetailPlayMedia;
        this.ibDetailAddToList = activity.ibDetailAddToList;

        this.setDesktopMode(Utils.desktopMode);
        this.setPrivacyMode();
        // These run after setDesktopMode, which turns wide viewport and overview mode off when
        // desktop mode is off, so the first page always starts with both on; a later
        // setDesktopMode call sets them again.
        this.detailWebView.getSettings().setDisplayZoomControls(false);
        this.detailWebView.getSettings().setLoadWithOverviewMode(true);
        this.detailWebView.getSettings().setUseWideViewPort(true);
        detailWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        this.detailWebView.setWebChromeClient(new WebChromeClientExt());
        // Handler() binds to the looper of the creating thread, and every tick of the polling loop
        // runs there.
        this.hCheckUrl = new Handler();

        // Both arrows start disabled and grey; doUpdateVisitedHistory turns them on once the
        // history allows it.
        this.ibDetailPrevPage.setEnabled(false);
        this.ibDetailPrevPage.setImageResource(R.mipmap.toolbar_prev_page_greyed);
        this.ibDetailNextPage.setEnabled(false);
        this.ibDetailNextPage.setImageResource(R.mipmap.toolbar_next_page_greyed);

        this.givDetailSearchVideo.setImageResource(R.mipmap.search_video);

        this.detailWebView.setListener(activity, this);
        this.detailSwipe.setOnRefreshListener(this);
        this.detailSwipe.setColorSchemeResources(R.color.red);

        this.ibDetailPrevPage.setOnClickListener(view -> detailWebView.goBack());

        this.ibDetailNextPage.setOnClickListener(view -> detailWebView.goForward());

        ibDetailRelatedVideoWeb.setOnClickListener(view -> detailWebView.loadUrl(relatedVideoWeb, Utils.privacyMode));


        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the page hides the soft keyboard; returning false leaves the touch to the
        // web view, so scrolling and clicks still work.
        detailWebView.setOnTouchListener((v, event) -> {
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        });

        detailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("https://") && !url.startsWith("http://");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Every history change, including in-page changes, updates the address the polling
                // loop reads.
                webAddress = url;
                if (Utils.existInDesktopModeWebs(activity.helperUtility.getShortAddress(webAddress))) {
                    if (!curDesktopMode) {
                        setDesktopMode(true);
                        visitWeb();
                        return;
                    }
                } else if (Utils.desktopMode != curDesktopMode) {
                    setDesktopMode(Utils.desktopMode);
                    return;
                }

                if (!webAddress.equals("")) {
                    ibDetailPrevPage.setEnabled(detailWebView.canGoBack());
                    ibDetailNextPage.setEnabled(detailWebView.canGoForward());
                    // The button image follows the enabled state: red when there is history in
                    // that direction, grey when not.
                    if (detailWebView.canGoBack()) {
                        ibDetailPrevPage.setEnabled(true);
                        ibDetailPrevPage.setImageResource(R.mipmap.toolbar_prev_page_red);
                    } else {
                        ibDetailPrevPage.setEnabled(false);
                        ibDetailPrevPage.setImageResource(R.mipmap.toolbar_prev_page_greyed);
                    }
                    if (detailWebView.canGoForward()) {
                        ibDetailNextPage.setEnabled(true);
                        ibDetailNextPage.setImageResource(R.mipmap.toolbar_next_page_red);
                    } else {
                        ibDetailNextPage.setEnabled(false);
                        ibDetailNextPage.setImageResource(R.mipmap.toolbar_next_page_greyed);
                    }
                }
            }

        });

        ibDetailAddToList.setOnClickListener(view -> {
            if (pendingWebMedia != null) {
                // The storage check below may veto the action, in which case no dialog opens; with
                // no playlists yet, a new one is created with this media instead of being chosen
                // from a list.
                activity.bookmarkOption = MainActivity.BookmarkOption.None;
                if (!Storage.checkDropboxSync(activity)) {
                    return;
                }
                if (Storage.playlists.isEmpty()) {
                    CreateFragment
                            .newInstance(null, pendingWebMedia)
                            .show(activity.getSupportFragmentManager(), "Create_Fragment");
                } else {
                    AddPlaylistFragment
                            .newInstance(pendingWebMedia)
                            .show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
                }
            }
        });

        ibDetailPlayMedia.setOnClickListener(view -> {
            if (pendingWebMedia != null) {
                // With no controllers known there is nowhere to play, so a dialog says so; its
                // colours follow dark mode, with content grey 155 on black or 100 on white.
                if (Utils.allControllers.isEmpty()) {
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    final int greyLevel = Utils.darkMode ? 155 : 100;
                    int contentColor = Color.rgb(greyLevel, greyLevel, greyLevel);
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(bgColor).contentColor(contentColor)
                            .title(R.string.app_name).content(R.string.sonoswebs_no_sonos)
                            .negativeText(R.string.sonoswebs_close)
                            .autoDismiss(false).cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red).show();
                } else {
                    // The list mode is set before playback starts, so the player treats this media
                    // as related content.
                    Utils.selListMode = Utils.ListMode.Related;
                    activity.playerUtility.playMedia(pendingWebMedia);
                }
            }
        });
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        pbDetail.setVisibility(View.VISIBLE);
        // The spinner and progress bar are hidden after 2000 ms even if onPageFinished has not
        // fired yet, so a slow page does not keep them showing.
        new Handler().postDelayed(() -> {
            detailSwipe.setRefreshing(false);
            pbDetail.setVisibility(View.GONE);
        }, 2000);

    }

    @Override
    public void onPageFinished(String url) {
        pbDetail.setVisibility(View.GONE);
        detailSwipe.setRefreshing(false);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onRefresh() {
        // Clearing preUrl makes the next tick of a running loop check the page again, so its media
        // is looked up afresh after the reload.
        preUrl = "";
        visitWeb();
    }

    /**
     * Shows video that a page sends to full screen by swapping the whole activity content for a
     * black container, and swaps it back on exit.
     */
    private class WebChromeClientExt extends WebChromeClient {
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time: a second request is refused through its
            // callback so the page leaves full screen again.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The normal layout is kept in mContentView so onHideCustomView can put it back with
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
            }
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Telling the callback lets the page know full screen has ended before the normal
            // layout returns.
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            activity.setContentView(mContentView);
        }
    }

    /**
     * Cookies, third-party cookies and saved form data are all turned off while Utils.privacyMode
     * is on; call again after that setting changes.
     */
    public void setPrivacyMode() {
        if (detailWebView != null) {
            detailWebView.setThirdPartyCookiesEnabled(!Utils.privacyMode);
            detailWebView.setCookiesEnabled(!Utils.privacyMode);
            detailWebView.getSettings().setSaveFormData(!Utils.privacyMode);
        }
    }

    public void setDesktopMode(boolean desktopMode) {
        if (detailWebView != null) {
            curDesktopMode = desktopMode;
            detailWebView.setDesktopMode(curDesktopMode);
            String userAgentString = detailWebView.getSettings().getUserAgentString();
            if (desktopMode) {
                try {
                    // Replaces the first bracketed device part of the user agent, for example
                    // "Mozilla/5.0 (Linux; Android 10; Phone) AppleWebKit" becomes "Mozilla/5.0
                    // (X11; Linux x86_64) AppleWebKit". With no "(" the substring call throws, and
                    // the unchanged agent from above is kept.
                    int startPos = detailWebView.getSettings().getUserAgentString().indexOf("(");
                    int endPos = detailWebView.getSettings().getUserAgentString().indexOf(")") + 1;
                    String oldDevice = detailWebView.getSettings()
                            .getUserAgentString().substring(startPos, endPos);

                    userAgentString = detailWebView.getSettings().getUserAgentString().replace(oldDevice, "(X11; Linux x86_64)");
                } catch (Exception ignore) {
                }
            } else {
                // A null user agent puts back the web view's default one.
                userAgentString = null;
            }

            detailWebView.getSettings().setUserAgentString(userAgentString);
            detailWebView.getSettings().setUseWideViewPort(desktopMode);
            detailWebView.getSettings().setLoadWithOverviewMode(desktopMode);

            // Only the stored address is rewritten from a mobile to a www host; nothing is
            // reloaded here, so the caller must call visitWeb for the change to show.
            if (webAddress != null && curDesktopMode) {
                webAddress = webAddress.replace("https://m.", "https://www.");
                webAddress = webAddress.replace("http://m.", "http://www.");
            }
        }
    }

    /**
     * Clears back and forward history, cached files on disk as well as in memory, and saved form
     * data; the arrow buttons change only at the next doUpdateVisitedHistory.
     */
    public void deleteCachesCookies() {
        if (detailWebView != null) {
            detailWebView.clearHistory();

            detailWebView.clearCache(true);
            detailWebView.clearFormData();
        }
    }

    void visitWeb(final String searchString) {
        // The loop is restarted before the load, so its first tick comes 1000 ms later and treats
        // the new page as unhandled.
        preUrl = "";
        removeCheckUrl();
        postDelayedCheckUrl();
        try {
            // The query is URL-encoded so spaces and symbols survive, for example "lo fi" gives
            // q=lo+fi; if UTF-8 were not supported, the raw text is used.
            relatedVideoWeb = String.format("https://www.google.com/search?q=%s&tbm=vid", URLEncoder.encode(searchString, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            relatedVideoWeb = String.format("https://www.google.com/search?q=%s&tbm=vid", searchString);
        }
        webAddress = relatedVideoWeb;
        visitWeb();
    }

    private void visitWeb() {
        // The load runs on the UI thread whichever thread calls this, and uses webAddress as it is
        // at that moment.
        activity.runOnUiThread(() -> {
            if (detailWebView != null) {
                detailWebView.loadUrl(webAddress, Utils.privacyMode);
            }
        });
    }

    /**
     * These visibility helpers touch views, so callers on a worker thread wrap them in
     * runOnUiThread.
     */
    private void setSearchVideoImgVisibility(final int visibility) {
        if (givDetailSearchVideo != null) {
            givDetailSearchVideo.setVisibility(visibility);
        }
    }

    private void setPlayMediaBtnVisibility(final int visibility) {
        if (ibDetailPlayMedia != null) {
            ibDetailPlayMedia.setVisibility(visibility);
        }
    }

    private void setAddToListBtnVisibility(final int visibility) {
        if (ibDetailAddToList != null) {
            ibDetailAddToList.setVisibility(visibility);
        }
    }

    private void postDelayedCheckUrl() {
        // The flag is cleared before posting; otherwise the first tick would see it set and end at
        // once.
        stoppingCheckUrl = false;
        hCheckUrl.postDelayed(mCheckUrl, CHECK_URL_DELAY);
    }

    void removeCheckUrl() {
        // The flag is set first, so even a worker's later repost reaches a tick that returns
        // straight away; removeCallbacks only drops a tick already queued.
        stoppingCheckUrl = true;
        hCheckUrl.removeCallbacks(mCheckUrl);
    }

}
