// Stand-in for im.delight.android.webview.AdvancedWebView (not served by any registry): a
// WebView that tells one Listener about page starts, finishes, errors and downloads. It keeps
// its own WebViewClient installed and hands every call on to the client the app sets.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                 long contentLength, String contentDisposition, String userAgent);

        /** Meant for pages outside a list of allowed hosts; no list is kept here, so never called. */
        void onExternalPageRequest(String url);
    }

    private Listener listener;
    private WebViewClient customClient = new WebViewClient();

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null)
                    listener.onPageStarted(url, favicon);
                customClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null)
                    listener.onPageFinished(url);
                customClient.onPageFinished(view, url);
            }

            // WebViewClient's newer onReceivedError calls this one for main-frame errors.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null)
                    listener.onPageError(errorCode, description, failingUrl);
                customClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return customClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                customClient.doUpdateVisitedHistory(view, url, isReload);
            }
        });
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (listener != null)
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
        });
    }

    /** The activity would take file-chooser requests, which this stand-in does not offer. */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    /** The client takes every call after the listener; the view's own client stays installed. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        customClient = client == null ? new WebViewClient() : client;
    }

    /** Loads the address; with preventCaching the cache is bypassed (for this and later loads). */
    public void loadUrl(String url, boolean preventCaching) {
        getSettings().setCacheMode(preventCaching ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        loadUrl(url);
    }

    /** Desktop mode drops "Mobile" from the user agent and lays pages out on a wide viewport. */
    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        settings.setUserAgentString(enabled ? settings.getUserAgentString().replace(" Mobile", "") : null);
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        destroy();
    }

    /** Results only ever belong to file choosers, which this stand-in does not open. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
