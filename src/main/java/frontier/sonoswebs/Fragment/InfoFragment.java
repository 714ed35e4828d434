/*
 * Shows an info and settings screen that reports whether the app is unlocked, offers purchase and
 * restore, and links out to support email, store pages, the website and the privacy policy.
 * onCreateView binds the views, fills in static text and wires the click handlers, then calls
 * updatePurchaseStatus and updateDiscount to set up the purchase rows. After that, code outside
 * this class can call didSetPriceLabel, updatePurchaseStatus, updateDiscount or update when prices
 * or licence state change. Everything reads shared state statically imported from Utils
 * (activated, priceLabel, the discount prices, billingStore, darkMode) rather than holding its own
 * copy. The scroll offset is kept in the shared infoScrollPosition array across view teardown and
 * restored after layout.
 */
package frontier.sonoswebs.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Model.TypefaceSpan;
import frontier.sonoswebs.Option.OptionAdapter;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.UnknownFormatConversionException;

import static frontier.sonoswebs.Utils.*;

/**
 * The fragment keeps references only to the views that later calls refresh; views used only while
 * building the screen stay local to onCreateView.
 */
public class InfoFragment extends BaseFragment {

    /**
     * These purchase, price and discount views are null until onCreateView binds them, so the
     * refresh methods must not touch them before then; updateDiscount checks for this,
     * updatePurchaseStatus relies on call order.
     */
    private TextView tvPurchase = null;
    private TextView tvPrice = null;
    private ProgressBar pbPrice = null;
    private LinearLayout llPurchase = null;
    private TextView tvRestore = null;
    private LinearLayout llRestore = null;
    private TextView tvDiscount = null;
    private TextView tvSonosTubeDiscount = null;

    /**
     * Created once in onCreate rather than per view, so the same adapter is reused when update()
     * detaches and reattaches the fragment and onCreateView runs again.
     */
    private OptionAdapter optionAdapter = null;
    /**
     * Kept as a field because onDestroyView, onSaveInstanceState and onActivityCreated all read or
     * scroll it outside onCreateView.
     */
    private NestedScrollView scrollView = null;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionAdapter = new OptionAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // Asks for a stable layout in immersive mode, so the content does not jump when the system
        // bars show or hide.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE;
        view.setSystemUiVisibility(ui);

        final TextView tvIapTitle = view.findViewById(R.id.info_purchase_title);
        final TextView tvThanksTitle = view.findViewById(R.id.info_restore_title);
        final TextView tvAppVersionTitle = view.findViewById(R.id.info_app_version);
        final TextView tvOptionTitle = view.findViewById(R.id.info_options);
        final TextView tvContactUsTitle = view.findViewById(R.id.info_contact_us);
        final TextView tvLangFeedbackTitle = view.findViewById(R.id.info_lang_feedback);
        final TextView tvReviewTitle = view.findViewById(R.id.info_review);
        final TextView tvRelatedAppTitle = view.findViewById(R.id.info_related_app);
        final TextView tvWebsiteTitle = view.findViewById(R.id.info_official_website);
        final TextView tvPrivacyPolicyTitle = view.findViewById(R.id.info_privacy_policy);
        Toolbar toolbar = view.findViewById(R.id.info_toolbar);
        final TextView tvInfo = view.findViewById(R.id.info);
        final TextView tvThanks = view.findViewById(R.id.restore_free);
        final TextView tvAppVersion = view.findViewById(R.id.app_version);
        final Button btnContactUs = view.findViewById(R.id.contact_us);
        final Button btnLangFeedback = view.findViewById(R.id.lang_feedback);
        final Button btnReview = view.findViewById(R.id.review);
        final LinearLayout llIntercomWiFi = view.findViewById(R.id.intercomwifi_container);
        final LinearLayout llSonosTube = view.findViewById(R.id.sonostube_container);
        final TextView tvIntercomWiFi = view.findViewById(R.id.intercomwifi_title);
        final TextView tvSonosTube = view.findViewById(R.id.sonostube_title);
        final Button btnWebsite = view.findViewById(R.id.official_website);
        final Button btnGDPR = view.findViewById(R.id.privacy_policy);
        llPurchase = view.findViewById(R.id.activate_container);
        tvPurchase = view.findViewById(R.id.activate);
        tvPrice = view.findViewById(R.id.price);
        pbPrice = view.findViewById(R.id.price_load);
        llRestore = view.findViewById(R.id.restore_container);
        tvRestore = view.findViewById(R.id.restore);
        scrollView = view.findViewById(R.id.info_scoll);
        tvDiscount = view.findViewById(R.id.activate_discount);
        tvSonosTubeDiscount = view.findViewById(R.id.sonostube_discount);

        tvIapTitle.setTypeface(semiBoldPanton);
        tvThanksTitle.setTypeface(semiBoldPanton);
        tvAppVersionTitle.setTypeface(semiBoldPanton);
        tvOptionTitle.setTypeface(semiBoldPanton);
        tvContactUsTitle.setTypeface(semiBoldPanton);
        tvLangFeedbackTitle.setTypeface(semiBoldPanton);
        tvReviewTitle.setTypeface(semiBoldPanton);
        tvRelatedAppTitle.setTypeface(semiBoldPanton);
        tvWebsiteTitle.setTypeface(semiBoldPanton);
        tvPrivacyPolicyTitle.setTypeface(semiBoldPanton);
        tvDiscount.setTypeface(regularPanton);
        tvSonosTubeDiscount.setTypeface(regularPanton);
        tvPurchase.setTypeface(regularPanton);
        tvPrice.setTypeface(lightPanton);
        tvInfo.setTypeface(lightPanton);
        tvRestore.setTypeface(regularPanton);
        tvThanks.setTypeface(lightPanton);
        tvAppVersion.setTypeface(regularPanton);
        btnContactUs.setTypeface(regularPanton);
        btnLangFeedback.setTypeface(regularPanton);
        btnReview.setTypeface(regularPanton);
        tvIntercomWiFi.setTypeface(regularPanton);
        tvSonosTube.setTypeface(regularPanton);
        btnWebsite.setTypeface(regularPanton);
        btnGDPR.setTypeface(regularPanton);

        // When appVer is null, the version text stays at whatever the layout supplies.
        if (appVer != null)
            tvAppVersion.setText(appVer);
        // RateMethod.No hides both the review heading and its button; every other value shows
        // them, and the button's click handler then picks the action.
        if (rateMethod == RateMethod.No) {
            tvReviewTitle.setVisibility(View.GONE);
            btnReview.setVisibility(View.GONE);
        } else {
            tvReviewTitle.setVisibility(View.VISIBLE);
            btnReview.setVisibility(View.VISIBLE);
        }

        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // The title is wrapped in a SpannableString so the custom TypefaceSpan covers the whole
        // string, from index 0 to its length.
        if (actionBar != null) {
            String title = activity.getString(R.string.sonoswebs_info);
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        setHasOptionsMenu(true);

        RecyclerView rvOption = view.findViewById(R.id.options_list);
        // The list's size does not depend on its contents, so RecyclerView can skip a full
        // relayout when items change.
        rvOption.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvOption.setLayoutManager(linearLayoutManager);
        rvOption.setAdapter(optionAdapter);
        SimpleItemAnimator animator = (SimpleItemAnimator) rvOption.getItemAnimator();
        // Turning off change animations stops the default cross-fade when a single option row is
        // updated, so toggled rows redraw in place.
        if (animator != null)
            animator.setSupportsChangeAnimations(false);

        // With Play services present, a second string is appended to the unlock description.
        if (bGooglePlayService) {
            String sDes = getString(R.string.sonoswebs_unlock_info) + getString(R.string.sonoswebs_unlock_info_chromecast);
            tvInfo.setText(sDes);
        } else
            tvInfo.setText(R.string.sonoswebs_unlock_info);

        // Must run after the purchase, price and restore views are bound above, because it writes
        // to them without a null check.
        updatePurchaseStatus();
        llPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchase and restore are handed to the activity's billingUtility; the result
                // comes back to this fragment through the public update methods.
                activity.billingUtility.purchase();
            }
        });
        llRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.billingUtility.restorePurchase();
            }
        });
        // The language feedback heading and button are shown or hidden together, driven by
        // bShowMultiLang.
        if (bShowMultiLang) {
            tvLangFeedbackTitle.setVisibility(View.VISIBLE);
            btnLangFeedback.setVisibility(View.VISIBLE);
        } else {
            tvLangFeedbackTitle.setVisibility(View.GONE);
            btnLangFeedback.setVisibility(View.GONE);
        }
        // The button label is looked up per language in langFeedbacks, keyed by the current
        // langCode.
        btnLangFeedback.setText(langFeedbacks.get(langCode));
        btnLangFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LangFragment langFragment = LangFragment.newInstance();
                // Opens the language screen through the activity's own fragment switcher under the
                // tag "Lang_Fragment".
                activity.setFragment(langFragment, "Lang_Fragment");
            }
        });
        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent send = new Intent(Intent.ACTION_SEND);
                // This MIME type asks the system for mail-capable apps only, not general text
                // sharers.
                send.setType("message/rfc822");

                String title = activity.getString(R.string.sonoswebs_feedback);
                // The leading blank lines leave room above the dashed block for the user to type
                // their message.
                StringBuilder deviceInfo = new StringBuilder("\n\n\n\n\n\n\n\n\n\n----------------------\n");
                deviceInfo.append(activity.getString(R.string.sonoswebs_app_name_));
                deviceInfo.append(": ");
                deviceInfo.append("SonosWebs");
                deviceInfo.append("\n");
                // With a known appVer, the subject becomes a formatted string that includes the
                // version, and a version line is added to the body; otherwise the plain feedback
                // title is kept.
                if (appVer != null) {
                    title = String.format(activity.getString(R.string.sonoswebs_x_feedback), appVer);
                    deviceInfo.append(activity.getString(R.string.sonoswebs_app_version));
                    deviceInfo.append(": ");
                    deviceInfo.append(appVer);
                    deviceInfo.append("\n");
                }
                String sDeviceName = Program.getDeviceName();
                // The device line is skipped when Program.getDeviceName returns an empty string.
                if (!sDeviceName.equals("")) {
                    deviceInfo.append(activity.getString(R.string.sonoswebs_device));
                    deviceInfo.append(": ");
                    deviceInfo.append(sDeviceName);
                    deviceInfo.append("\n");
                }
                deviceInfo.append(activity.getString(R.string.sonoswebs_android_version));
                deviceInfo.append(": ");
                deviceInfo.append(Build.VERSION.RELEASE);
                deviceInfo.append("\n");
                deviceInfo.append(activity.getString(R.string.sonoswebs_region));
                deviceInfo.append(": ");
                // The region is shown upper-cased; regionCode has to be non-null here or this call
                // throws.
                deviceInfo.append(regionCode.toUpperCase());
                deviceInfo.append("\n");
                if (uniDevId != null) {
                    deviceInfo.append(String.format("Device ID: %s\n", uniDevId));
                }
                deviceInfo.append("----------------------\n");

                send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@product.example"});
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                deviceInfo.append("\n");
                deviceInfo.append(activity.getString(R.string.sonoswebs_lifetime_service));
                deviceInfo.append(": ");
                // The body ends with the licence state, unlocked or locked according to
                // Utils.activated.
                if (Utils.activated)
                    deviceInfo.append(activity.getString(R.string.sonoswebs_unlocked));
                else
                    deviceInfo.append(activity.getString(R.string.sonoswebs_locked));
                deviceInfo.append("\n\n");

                send.putExtra(Intent.EXTRA_TEXT, deviceInfo.toString());

                try {
                    // A chooser lets the user pick the mail app; if the system reports no activity
                    // for the intent, a toast explains that no email client is available.
                    startActivity(Intent.createChooser(send, activity.getString(R.string.sonoswebs_send_email)));
                }
                catch (android.content.ActivityNotFoundException ex) {
                    activity.showToast(R.string.sonoswebs_no_email_client);
                }
            }
        });

        btnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example"));
                startActivity(send);
            }
        });

        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RateMethod.Push shows the in-app rating dialog; any other visible rate method
                // sends the user to the store listing for the current billingStore.
                if (rateMethod == RateMethod.Push) {
                    RateFragment rateFragment = RateFragment.newInstance();
                    rateFragment.show(activity.getSupportFragmentManager(), "Rate_Fragment");
                } else {
                    if (Utils.billingStore == BillingStore.Google) {
                        try {
                            // The store app's own URI scheme is tried first; if no app handles it,
                            // ActivityNotFoundException triggers the web listing as a fallback.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.sonoswebs"));
                            // NEW_TASK opens the store in its own task rather than on top of this
                            // activity's back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch ( ActivityNotFoundException anfe ) {
                            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=frontier.sonoswebs" ) );
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    } else if (Utils.billingStore == BillingStore.Amazon) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.sonoswebs"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch ( ActivityNotFoundException anfe ) {
                            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.amazon.com/gp/mas/dl/android?p=frontier.sonoswebs" ) );
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        });

        // Called once after all views are bound so the discount labels start in the correct state
        // before any price callback arrives.
        updateDiscount();

        llIntercomWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first related-app row opens the listing for the current billingStore and
                // does nothing for other stores.
                if (Utils.billingStore == BillingStore.Google) {
                    Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
                    startActivity(send);
                } else if (Utils.billingStore == BillingStore.Amazon) {
                    Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.intercomwifi"));
                    startActivity(send);
                }
            }
        });

        llSonosTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the row above, this one always opens the same listing whatever
                // billingStore is.
                Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                startActivity(send);
            }
        });

        btnGDPR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/privacy-policy"));
                startActivity(send);
            }
        });

        ImageButton iapHelpButton = view.findViewById(R.id.purchase_help_button);
        iapHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog colours follow darkMode: title and background swap between black and
                // white, and the body is grey level 155 in dark mode or 100 in light mode.
                int titleColor = darkMode ? Color.WHITE : Color.BLACK;
                int bgColor = darkMode ? Color.BLACK : Color.WHITE;
                int colorCode = darkMode ? 155 : 100;
                int textColor = Color.rgb(colorCode, colorCode, colorCode);

                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(bgColor)
                        .contentColor(textColor)
                        .title(R.string.sonoswebs_help_document)
                        .content(R.string.sonoswebs_purchase_help)
                        .negativeText(R.string.sonoswebs_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        ImageButton restoreHelpButton = view.findViewById(R.id.restore_help_button);
        restoreHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same colour scheme and dismiss handling as the purchase help dialog; only the
                // content string differs.
                int titleColor = darkMode ? Color.WHITE : Color.BLACK;
                int bgColor = darkMode ? Color.BLACK : Color.WHITE;
                int colorCode = darkMode ? 155 : 100;
                int textColor = Color.rgb(colorCode, colorCode, colorCode);

                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(bgColor)
                        .contentColor(textColor)
                        .title(R.string.sonoswebs_help_document)
                        .content(R.string.sonoswebs_restore_help)
                        .negativeText(R.string.sonoswebs_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The offset goes into the shared infoScrollPosition array, which outlives this view, so
        // the next onCreateView and onActivityCreated can restore it.
        infoScrollPosition[0] = scrollView.getScrollX();
        infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also saved here, because the state can be saved without the view being destroyed first.
        infoScrollPosition[0] = scrollView.getScrollX();
        infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted rather than called directly, so the scroll runs after the first layout pass, once
        // the content has a height that can be scrolled into.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(infoScrollPosition[0], infoScrollPosition[1]);
            }
        });
    }

    /**
     * Updates the price row once a price has been loaded, from whatever thread reports it.
     */
    public void didSetPriceLabel() {
        // If the activity field has not been set yet, it is taken from getActivity(); if the
        // fragment is not attached, the update is skipped.
        if (activity == null)
            activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        // Runs on the UI thread because the caller may be a billing callback on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbPrice.setVisibility(View.GONE);
                // The spinner is hidden and replaced by the loaded price, and the discount labels
                // are recomputed because they depend on the same prices.
                tvPrice.setText(Utils.priceLabel);
                updateDiscount();
            }
        });
    }

    /**
     * Rebuilds the whole view by detaching and reattaching this fragment, which runs onDestroyView
     * and then onCreateView again; the saved scroll offset carries over.
     */
    public void update() {
        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(this).commitNow();
            ft.attach(this).commitNow();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Shows or hides the two discount labels from the shared prices and activation flags, and is
     * safe to call before the views exist.
     */
    public void updateDiscount() {
        // Returns early when called before onCreateView has bound the labels.
        if (tvDiscount == null || tvSonosTubeDiscount == null)
            return;
        if (Utils.billingStore == BillingStore.Google) {
            // The main label is shown only when the app is not activated, the discount flag is
            // set, and there is a real reduction. For example, an original price of 10 and a
            // discount price of 7 give 100 * (10 - 7) / 10 = 30 percent.
            if (!Utils.activated && Utils.discounted && discountPrice > 0 && originalPrice > discountPrice) {
                try {
                    tvDiscount.setText(String.format(activity.getString(R.string.sonoswebs_discount), 100 * (originalPrice - discountPrice) / originalPrice, originalPriceLabel));
                } catch (UnknownFormatConversionException exception) {
                    tvDiscount.setText(String.format(activity.getString(R.string.sonoswebs_sonostube_discount), 100 * (originalPrice - discountPrice) / originalPrice));
                }
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }
            // The second label uses the same percent but depends only on its own activation flag,
            // not on the discounted flag.
            if (!Utils.activatedSonosTube && discountPrice > 0 && originalPrice > discountPrice) {
                tvSonosTubeDiscount.setText(String.format(activity.getString(R.string.sonoswebs_sonostube_discount), 100 * (originalPrice - discountPrice) / originalPrice));
                tvSonosTubeDiscount.setVisibility(View.VISIBLE);
            } else {
                tvSonosTubeDiscount.setVisibility(View.GONE);
            }
        } else {
            // Discounts are shown only for the Google store; any other billingStore hides both
            // labels.
            tvDiscount.setVisibility(View.GONE);
            tvSonosTubeDiscount.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the purchase and restore rows between locked and unlocked appearance, using the
     * same activity lookup and UI-thread hop as didSetPriceLabel.
     */
    public void updatePurchaseStatus() {
        if (activity == null)
            activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once activated, both rows turn grey and are disabled, so clicks no longer start
                // a purchase or restore, and the price slot shows the unlocked text.
                if (Utils.activated) {
                    tvPurchase.setTextColor(getResources().getColor(R.color.grey));
                    llPurchase.setEnabled(false);
                    tvPrice.setText(R.string.sonoswebs_unlocked);
                    pbPrice.setVisibility(View.GONE);

                    tvRestore.setTextColor(getResources().getColor(R.color.grey));
                    llRestore.setEnabled(false);
                } else {
                    tvPurchase.setTextColor(getResources().getColor(R.color.blue));
                    llPurchase.setEnabled(true);
                    // While priceLabel is still empty, the spinner stays visible until
                    // didSetPriceLabel fills in the price; otherwise the known price is shown at
                    // once.
                    if (Utils.priceLabel.equals(""))
                        pbPrice.setVisibility(View.VISIBLE);
                    else {
                        tvPrice.setText(Utils.priceLabel);
                        pbPrice.setVisibility(View.GONE);
                    }
                    tvRestore.setTextColor(getResources().getColor(R.color.blue));
                    llRestore.setEnabled(true);
                }
            }
        });
    }
}
