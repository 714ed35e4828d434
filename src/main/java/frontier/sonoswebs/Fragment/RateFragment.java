/*
 * Shows a rating prompt titled with the current app version, with a star bar, a rate button and a
 * not-now button. Pressing rate stores a per-version reviewed flag in shared preferences and
 * closes this dialog. It then opens a follow-up dialog chosen by the star count: four or more
 * stars lead to the store listing for the configured billing store, anything lower leads to a
 * feedback email. Pressing not-now only adjusts the shared Utils.canReviewMax and closes. All
 * strings, threading, toasts and intent launches go through the activity field inherited from
 * BaseDialogFragment.
 */
package frontier.sonoswebs.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * Holds no fields of its own; everything it changes lives in static Utils fields or shared
 * preferences, so newInstance takes no arguments.
 */
public class RateFragment extends BaseDialogFragment {
    public static RateFragment newInstance() {
        return new RateFragment();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle s) {
        View v = inf.inflate(R.layout.fragment_rate, parent, false);

        RatingBar rating = v.findViewById(R.id.rate_star);
        TextView title = v.findViewById(R.id.rate_title);
        title.setTypeface(Utils.boldPanton);
        // Utils.appVer fills the format placeholder of the title resource, so each release shows
        // its own number in the prompt.
        title.setText(String.format(activity.getString(R.string.sonoswebs_rate_sonoswebs), Utils.appVer));
        TextView description = v.findViewById(R.id.rate_description);
        description.setTypeface(Utils.regularPanton);
        Button bRate = v.findViewById(R.id.rate_rate);
        bRate.setTypeface(Utils.semiBoldPanton);
        Button bCancel = v.findViewById(R.id.rate_not_now);
        bCancel.setTypeface(Utils.semiBoldPanton);

        bRate.setOnClickListener(view -> {
            Utils.reviewed = true;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            // The key is the review key with Utils.appVer appended, so the flag covers one version
            // only. For example, key "k" and version "2.1" store under "k2.1", and a later version
            // starts with no flag; a null version would append the text "null".
            editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
            editor.apply();
            // The star value and the dark-mode colours are captured here, before dismiss() at the
            // end of this handler closes the rating dialog, so the follow-up dialog can use them
            // and match the theme.
            float ratingValue = rating.getRating();
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int background = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            // The follow-up dialog is built on the activity rather than on this fragment, so it
            // stays up after dismiss() below removes the rating dialog.
            activity.runOnUiThread(() -> {
                // The threshold is inclusive: 4.0 stars and above go to the store request, while
                // 3.5 stars go to the feedback dialog.
                if (ratingValue >= 4) {
                    // With autoDismiss(false) and cancelable(false), this dialog closes only
                    // through the explicit dismiss() calls in its two button handlers.
                    new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(background)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_rate_request)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.sonoswebs_ok_sure)
                        .onPositive((dialog, action) -> {
                            // The app-scheme link is tried first. If no installed app handles it,
                            // startActivity throws ActivityNotFoundException and the same listing
                            // opens as a web page. FLAG_ACTIVITY_NEW_TASK starts the store in its
                            // own task.
                            if (Utils.billingStore == Utils.BillingStore.Google) {
                                try {
                                    Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.sonoswebs"));
                                    appStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(appStore);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent webStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonoswebs"));
                                    webStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(webStore);
                                }
                            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                try {
                                    Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.sonoswebs"));
                                    appStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(appStore);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent webStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonoswebs"));
                                    webStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(webStore);
                                }
                            }
                            dialog.dismiss();
                        })
                        .negativeText(R.string.sonoswebs_no_thanks)
                        .onNegative((dialog, action) -> dialog.dismiss())
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
                } else {
                    new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(background)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonoswebs_tell_wrong)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.sonoswebs_ok_sure)
                        .onPositive((dialog, action) -> {
                            // The message/rfc822 type limits the chooser to apps that handle email
                            // messages.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            String str = activity.getString(R.string.sonoswebs_feedback);
                            // The leading blank lines leave room for the user's own text above the
                            // dashed block of diagnostics that follows.
                            StringBuilder body = new StringBuilder("\n\n\n\n\n\n\n\n\n\n----------------------\n");
                            body.append(activity.getString(R.string.sonoswebs_app_name_)).append(": SonosWebs").append("\n");
                            // Without a version, the subject stays the plain feedback string and
                            // the version line is left out of the body.
                            if (Utils.appVer != null) {
                                str = String.format(activity.getString(R.string.sonoswebs_x_feedback), Utils.appVer);
                                body.append(activity.getString(R.string.sonoswebs_app_version)).append(": ").append(Utils.appVer).append("\n");
                            }
                            String deviceName = Program.getDeviceName();
                            // An empty device name drops the device line entirely, rather than
                            // writing a label with no value.
                            if (!deviceName.equals("")) {
                                body.append(activity.getString(R.string.sonoswebs_device)).append(": ").append(deviceName).append("\n");
                            }
                            body.append(activity.getString(R.string.sonoswebs_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");
                            body.append(activity.getString(R.string.sonoswebs_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                            if (Utils.uniDevId != null) {
                                body.append(String.format("Device ID: %s\n", Utils.uniDevId));
                            }
                            body.append("----------------------\n");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                            i.putExtra(Intent.EXTRA_SUBJECT, str);
                            // The body ends with the lifetime service state, unlocked or locked
                            // according to Utils.activated, followed by two blank lines.
                            body.append("\n").append(activity.getString(R.string.sonoswebs_lifetime_service)).append(": ");
                            if (Utils.activated) {
                                body.append(activity.getString(R.string.sonoswebs_unlocked)).append("\n\n");
                            } else {
                                body.append(activity.getString(R.string.sonoswebs_locked)).append("\n\n");
                            }
                            i.putExtra(Intent.EXTRA_TEXT, body.toString());

                            try {
                                // createChooser lets the user pick a mail app. If nothing can take
                                // the intent, a toast explains that no email client was found.
                                activity.startActivity(Intent.createChooser(i, activity.getString(R.string.sonoswebs_send_email)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.showToast(R.string.sonoswebs_no_email_client);
                            }
                            dialog.dismiss();
                        })
                        .negativeText(R.string.sonoswebs_no_thanks)
                        .onNegative((dialog, action) -> dialog.dismiss())
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
                }
            });
            // Runs as soon as the follow-up dialog is posted, closing the rating dialog whatever
            // the user picks next.
            dismiss();
        });

        bCancel.setOnClickListener(view -> {
            // Only while canReviewMax is below 52 is the limit moved to canReview plus 22. For
            // example, canReview 10 gives canReviewMax 32. Once canReviewMax is 52 or more,
            // not-now leaves it unchanged.
            if (Utils.canReviewMax < 52) {
                Utils.canReviewMax = Utils.canReview + 22;
            }
            dismiss();
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
    }

    /**
     * Adds nothing to the saved state, since the fragment keeps no fields to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }
}
