/*
 * Checks in the background whether the store lists a newer release than the running app and, if
 * so, shows an update dialog on the activity. doInBackground scrapes the store page for the listed
 * version string, and onPostExecute receives that string on the main thread. A well-formed scraped
 * version is compared with Utils.appVer. When the scrape fails or yields a malformed string,
 * Utils.latestVersion is compared instead. The dialog's positive button opens the app's listing in
 * the store chosen by Utils.billingStore, falling back to a web URL when no app handles the store
 * link.
 */
package frontier.sonoswebs.Model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.Jsoup;

public class VersionCodeFetcher extends AsyncTask<Void, String, String> {
    /**
     * Holds the activity given to the constructor; onPostExecute reads it both to build the dialog
     * and to start the store intents.
     */
    private final AtomicReference<MainActivity> activityAtomicReference = new AtomicReference<>();

    public VersionCodeFetcher(MainActivity activity) {
        activityAtomicReference.set(activity);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Reads the "Current Version" value from the store page; null on any failure
        try {
            // first() yields null when the selector matches nothing, so requireNonNull turns a
            // missing element into an exception that the catch below maps to null; the request
            // gives up after 30000 ms.
            return Objects.requireNonNull(Jsoup.connect("https://play.google.com/store/apps/details?id=frontier.sonoswebs")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select(".hAyfc .BgcNfc:containsOwn(Current Version) + .htlgb.htlgb")
                    .first()).text();
        } catch (Exception e) {
            // Network, parse and missing-element failures all end here, which sends onPostExecute
            // to the latestVersion branch.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String mCurrentVersion) {
        super.onPostExecute(mCurrentVersion);
        // Accepts only dotted digit strings: "1.2.10" passes, while ".5", "5.", "1..2" and any
        // text with letters fail. A valid version that is not newer shows nothing, because the
        // else branch is not reached.
        if (mCurrentVersion != null && mCurrentVersion.matches("[.\\d]+") && !mCurrentVersion.startsWith(".") && !mCurrentVersion.endsWith(".") && !mCurrentVersion.contains("..")) {
            // An empty appVer skips the check entirely; otherwise the dialog appears only when
            // compareVersion of the scraped version against appVer is positive.
            if (!Utils.appVer.equals("") && Program.compareVersion(mCurrentVersion, Utils.appVer) > 0) {
                // Dark mode gives a white title on black with a lighter grey body; light mode
                // inverts this and uses a darker grey.
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                MainActivity activity = activityAtomicReference.get();
                // No dialog is shown when the stored activity reference is null.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // With autoDismiss off the buttons do not close the dialog on their own,
                        // so each handler calls dismiss; with cancelable off, back presses and
                        // outside taps do not close it either.
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(String.format(activity.getString(R.string.sonoswebs_update), mCurrentVersion))
                                .positiveText(R.string.sonoswebs_update_app)
                                .negativeText(R.string.sonoswebs_cancel)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> {
                                    // The Google branch tries the market: scheme first; if no
                                    // installed app handles it, startActivity throws
                                    // ActivityNotFoundException and the https page opens instead.
                                    if (Utils.billingStore == Utils.BillingStore.Google) {
                                        try {
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=frontier.sonoswebs"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonoswebs"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        }
                                    } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                        try {
                                            // Same pattern for the Amazon store: the amzn: scheme
                                            // first, then its web page.
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=frontier.sonoswebs"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonoswebs"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        }
                                    }
                                    // Runs for every billing store, so with a store other than
                                    // Google or Amazon the button only closes the dialog.
                                    dialog.dismiss();
                                })
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                }
            }
        } else if (!Utils.appVer.equals("") && Program.compareVersion(Utils.latestVersion, Utils.appVer) > 0) {
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
            MainActivity activity = activityAtomicReference.get();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(String.format(activity.getString(R.string.sonoswebs_update), Utils.latestVersion))
                            .positiveText(R.string.sonoswebs_update_app)
                            .negativeText(R.string.sonoswebs_cancel)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                // Same store handling and fallback URLs as the first dialog.
                                if (Utils.billingStore == Utils.BillingStore.Google) {
                                    try {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=frontier.sonoswebs"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonoswebs"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                    try {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=frontier.sonoswebs"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonoswebs"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                }
                                dialog.dismiss();
                            })
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                });
            }
        }
    }
}
