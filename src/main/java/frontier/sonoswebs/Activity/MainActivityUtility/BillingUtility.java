/*
 * Sells and restores one in-app unlock through either Google Play Billing or the Amazon in-app
 * purchasing library, chosen once by Utils.billingStore in the constructor, and mirrors the result
 * into static fields on Utils that the info fragment reads. On Google the constructor connects,
 * loads prices for a full and a discounted product, then checks owned purchases and two Firestore
 * device-id collections to decide between unlocked, full price or discounted price. On Amazon the
 * same decisions come from purchase-update and product-data callbacks, steered by the queryStatus
 * field. Every successful path funnels into grantPurchase, which sets Utils.activated, shows the
 * unlocked label and persists the flag. The UI-facing methods purchase and restorePurchase assume
 * the constructor has already run and, on Google, that its connection may still be pending.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for both stores at once: Google delivers purchase results to
 * onPurchasesUpdated, Amazon delivers everything to the on...Response callbacks, and only the set
 * matching Utils.billingStore is ever registered by the constructor.
 */
public class BillingUtility implements PurchasesUpdatedListener, PurchasingListener {

    /**
     * The full-price product id, used by both stores; the Amazon path only ever queries or buys
     * this id, never the discount one.
     */
    private static final String productId = "frontier.sonoswebs.functions";
    private static final String productDiscountId = "frontier.sonoswebs.functions.discount";
    /**
     * Static so the loaded details outlive this instance; null means the Google price query has
     * not returned this product yet, which purchase() and setPrice() treat as "not loaded" and
     * answer with a dialog or the unavailable label.
     */
    private static ProductDetails productDetails;
    private static ProductDetails productDiscountDetails;
    private final MainActivity activity;
    /**
     * Built only on the Google path; it stays null on Amazon, so Google-only methods such as
     * handlePurchase(Purchase) must not be reached there.
     */
    private BillingClient billingClient;
    /**
     * Only assigned on the Amazon path; it records why the last Amazon request was made so the
     * shared callbacks can pick the right branch (Init from the constructor, Purchase from
     * purchase(), Restore from restorePurchase()).
     */
    private QueryStatus queryStatus;

    public BillingUtility(MainActivity mainActivity) {
        this.activity = mainActivity;
        // init Firebase
        FirebaseApp.initializeApp(mainActivity);
        if (Utils.billingStore == Utils.BillingStore.Google) {
            // Pending purchases are enabled, and this object is the listener, so purchases
            // finished through launchBillingFlow come back to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(mainActivity).enablePendingPurchases()
                    .setListener(this).build();
            // The connection is asynchronous; onBillingSetupFinished is entered on both success
            // and failure, and the setup result is only inspected later when choosing whether to
            // query owned purchases.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Both ids are INAPP one-time products, so their prices are read from
                    // getOneTimePurchaseOfferDetails below.
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    QueryProductDetailsParams.Product productDiscount = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productDiscountId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    // One request asks for both products, so a single callback fills both the full
                    // and the discount details.
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(ImmutableList.of(product, productDiscount))
                            .build();
                    // Query the price
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            (queryProductDetailsResult, productDetailsList) -> {
                                // Process the result.
                                if (queryProductDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Entries without a one-time offer are skipped, so the
                                    // matching static details stay null and that product later
                                    // shows as unavailable.
                                    for (ProductDetails productDetails : productDetailsList) {
                                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                        if (oneTimePurchaseOfferDetails == null) {
                                            continue;
                                        }
                                        // Stores the details for purchase() and the price for
                                        // display; the amount is in micros, so a price of 4.99
                                        // arrives as 4990000, while the formatted label already
                                        // carries the currency.
                                        if (productId.equals(productDetails.getProductId())) {
                                            BillingUtility.productDetails = productDetails;
                                            Utils.originalPrice = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                                            Utils.originalPriceLabel = oneTimePurchaseOfferDetails.getFormattedPrice();
                                            // A null label becomes an empty string so later
                                            // readers of Utils.originalPriceLabel see a string
                                            // rather than null.
                                            if (Utils.originalPriceLabel == null) Utils.originalPriceLabel = "";
                                        } else if (productDiscountId.equals(productDetails.getProductId())) {
                                            BillingUtility.productDiscountDetails = productDetails;
                                            Utils.discountPrice = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                                            Utils.discountPriceLabel = oneTimePurchaseOfferDetails.getFormattedPrice();
                                            if (Utils.discountPriceLabel == null) Utils.discountPriceLabel = "";
                                        }
                                    }
                                }
                                // Reached whether or not the price query succeeded; an
                                // already-activated user just gets the unlocked label and a check
                                // of the other collection, without querying purchases.
                                if (Utils.activated) {
                                    setPriceLabel(mainActivity.getString(R.string.sonoswebs_unlocked));
                                    checkSonosTubeActivation();
                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    billingClient.queryPurchasesAsync(
                                            QueryPurchasesParams.newBuilder()
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build(),
                                            (billingResult1, list) -> {
                                                if (!list.isEmpty()) {
                                                    // Stops scanning once a purchase has activated the
                                                    // app, so at most one matching purchase is handed to
                                                    // handlePurchase.
                                                    for (Purchase purchase : list) {
                                                        if (!Utils.activated) {
                                                            // Only the first product of each purchase is
                                                            // compared; a purchase of either the full or the
                                                            // discount id unlocks the app.
                                                            if (productId.equals(purchase.getProducts().get(0)) || productDiscountId.equals(purchase.getProducts().get(0))) {
                                                                handlePurchase(purchase);
                                                            }
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Decides after the loop: activated means unlocked;
                                                // otherwise the price shown depends on the device id
                                                // and Firestore lookups.
                                                if (Utils.activated) {
                                                    checkSonosTubeActivation();
                                                } else {
                                                    // Without a device id the Firestore lookups are
                                                    // impossible, so the full price is shown.
                                                    if (Utils.uniDevId == null) {
                                                        setPrice(false);
                                                    } else {
                                                        // The first lookup grants the unlock outright if
                                                        // this device id has a document in
                                                        // SonosTubeAndroidDeviceId; only when it does not,
                                                        // the discount check follows.
                                                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                                                        firestore.collection("SonosTubeAndroidDeviceId")
                                                                .document(Utils.uniDevId)
                                                                .get().addOnCompleteListener(task -> {
                                                                    if (task.isSuccessful()) {
                                                                        DocumentSnapshot document = task.getResult();
                                                                        if (document != null && document.exists()) {
                                                                            grantPurchase();
                                                                            checkSonosTubeActivation();
                                                                        } else {
                                                                            // A previously set Utils.activatedSonosTube skips
                                                                            // the second lookup and shows the discounted price
                                                                            // directly.
                                                                            if (Utils.activatedSonosTube) {
                                                                                setPrice(true);
                                                                            } else {
                                                                                // A document for this device id in
                                                                                // SonosWebsAndroidDeviceId qualifies the device for
                                                                                // the discounted price rather than a free unlock.
                                                                                firestore.collection("SonosWebsAndroidDeviceId")
                                                                                        .document(Utils.uniDevId)
                                                                                        .get().addOnCompleteListener(task1 -> {
                                                                                            if (task1.isSuccessful()) {
                                                                                                DocumentSnapshot document1 = task1.getResult();
                                                                                                if (document1 != null && document1.exists()) {
                                                                                                    // Sets the flag, switches to the discounted label,
                                                                                                    // then writes the flag to shared preferences;
                                                                                                    // apply() stores it asynchronously without blocking
                                                                                                    // the callback.
                                                                                                    Utils.activatedSonosTube = true;
                                                                                                    setPrice(true);
                                                                                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                                                                    editor.putBoolean(mainActivity.getString(R.string.key_activated_sonostube), Utils.activatedSonosTube);
                                                                                                    editor.apply();
                                                                                                } else {
                                                                                                    // No document in either collection, so the full
                                                                                                    // price is shown.
                                                                                                    setPrice(false);
                                                                                                }
                                                                                            } else {
                                                                                                // A failed second lookup falls back to the full
                                                                                                // price rather than the discount.
                                                                                                setPrice(false);
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // A failed first lookup is handled like a missing
                                                                        // document: the cached flag or the second lookup
                                                                        // decides between discounted and full price.
                                                                        if (Utils.activatedSonosTube) {
                                                                            setPrice(true);
                                                                        } else {
                                                                            firestore.collection("SonosWebsAndroidDeviceId")
                                                                                    .document(Utils.uniDevId)
                                                                                    .get().addOnCompleteListener(task1 -> {
                                                                                        if (task1.isSuccessful()) {
                                                                                            DocumentSnapshot document1 = task1.getResult();
                                                                                            if (document1 != null && document1.exists()) {
                                                                                                Utils.activatedSonosTube = true;
                                                                                                setPrice(true);
                                                                                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                                                                editor.putBoolean(mainActivity.getString(R.string.key_activated_sonostube), Utils.activatedSonosTube);
                                                                                                editor.apply();
                                                                                            } else {
                                                                                                setPrice(false);
                                                                                            }
                                                                                        } else {
                                                                                            // Any failure here ends at the full price, so the
                                                                                            // user is never left without a label.
                                                                                            setPrice(false);
                                                                                        }
                                                                                    });
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    // Setup did not succeed, so purchases cannot be checked; the
                                    // label says unavailable, but the other-collection check still
                                    // runs.
                                    setPriceLabel(mainActivity.getString(R.string.sonoswebs_unavailable));
                                    checkSonosTubeActivation();
                                }
                            }
                    );
                }

                // Only updates the label after a lost connection; this method does not reconnect,
                // so later calls see billingClient.isReady() false and show the initialise dialog.
                @Override
                public void onBillingServiceDisconnected() {
                    if (Utils.activated) {
                        setPriceLabel(mainActivity.getString(R.string.sonoswebs_unlocked));
                    } else {
                        setPriceLabel(mainActivity.getString(R.string.sonoswebs_unavailable));
                    }
                }
            });
        } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
            // Marks the following receipts as coming from startup, so handlePurchase(Receipt)
            // grants silently without toasts.
            queryStatus = QueryStatus.Init;
            // The listener is registered before any request, so the responses to the calls below
            // reach this object.
            PurchasingService.registerListener(mainActivity.getApplicationContext(), this);
            if (Utils.activated) {
                setPriceLabel(mainActivity.getString(R.string.sonoswebs_unlocked));
            } else {
                // Passing false asks only for updates since the last sync; the product data
                // request for the price is issued from onPurchaseUpdatesResponse once this
                // answers.
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }

    /**
     * Receives the outcome of launchBillingFlow; a non-OK code, such as a user cancel, or a null
     * list is ignored with no message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Returns as soon as the app is activated, so later purchases in the same list are
                // not processed.
                if (!Utils.activated) {
                    // As in the constructor, only the first product of a purchase is checked
                    // against the two ids.
                    if (productId.equals(purchase.getProducts().get(0)) || productDiscountId.equals(purchase.getProducts().get(0))) {
                        handlePurchase(purchase);
                    }
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        // Only SUCCESSFUL fills a price; other statuses fall through to the empty-label check
        // below.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> products = response.getProductData();
                // A response lacking the id leaves the label untouched; a present key with a null
                // product uses a fixed fallback price.
                if (products.containsKey(productId)) {
                    Product product = products.get(productId);
                    if (product != null) {
                        setPriceLabel(product.getPrice());
                    } else {
                        setPriceLabel("$4.99 USD");
                    }
                }
                break;
        }
        // If nothing set a label, for example after a failed request with the label still empty,
        // the unavailable text is shown instead of a blank.
        if (Utils.priceLabel.equals("")) {
            setPriceLabel(activity.getString(R.string.sonoswebs_unavailable));
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        // A successful purchase is routed through handlePurchase(Receipt), which relies on
        // queryStatus having been set to Purchase by purchase().
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchase(response.getReceipt());
        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            grantPurchase();
            pushDeviceId();
        } else {
            // Any other status, including a failed or invalid request, only shows a failure toast.
            activity.showToast(R.string.sonoswebs_purchase_failed);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // The branch depends on why the update was requested; a response while queryStatus
                // is Purchase matches no case and is ignored.
                switch (queryStatus) {
                    case Init:
                        // Only receipts for the full-price id are handled; handlePurchase still
                        // checks cancellation before granting.
                        for (final Receipt receipt1 : response.getReceipts()) {
                            if (productId.equals(receipt1.getSku())) {
                                handlePurchase(receipt1);
                            }
                        }
                        // Another page is requested with queryStatus unchanged, so the next page
                        // goes through this same branch.
                        if (response.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }
                        // The price is only fetched when no receipt unlocked the app;
                        // onProductDataResponse then fills the label.
                        if (!Utils.activated) {
                            PurchasingService.getProductData(Collections.singleton(productId));
                        }
                        break;
                    case Restore:
                        // Restore handles receipts exactly like Init, but afterwards reports the
                        // outcome to the user.
                        for (final Receipt receipt1 : response.getReceipts()) {
                            if (productId.equals(receipt1.getSku())) {
                                handlePurchase(receipt1);
                            }
                        }
                        if (response.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }
                        // An unlocked result is confirmed with a toast; otherwise the Firestore
                        // device-id record is tried as a fallback.
                        if (Utils.activated) {
                            activity.showToast(R.string.sonoswebs_purchases_restored);
                        } else {
                            if (Utils.uniDevId != null) {
                                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                                // A document for this device id in SonosWebsAndroidDeviceId, the
                                // collection pushDeviceId writes to, counts as a previous purchase
                                // and grants the unlock.
                                firestore.collection("SonosWebsAndroidDeviceId")
                                        .document(Utils.uniDevId)
                                        .get().addOnCompleteListener(task -> {
                                            if (task.isSuccessful()) {
                                                DocumentSnapshot document = task.getResult();
                                                if (document != null && document.exists()) {
                                                    grantPurchase();
                                                    activity.showToast(R.string.sonoswebs_purchases_restored);
                                                } else {
                                                    handleNoPurchases();
                                                }
                                            } else {
                                                // A failed lookup shows a generic error rather than
                                                // the no-purchases message, since ownership could
                                                // not be decided.
                                                activity.showToast(R.string.sonoswebs_not_work);
                                            }
                                        });
                            } else {
                                // No device id means no fallback, so the user is told no purchases
                                // were found.
                                handleNoPurchases();
                            }
                        }
                        break;
                }
                break;
            case FAILED:
                switch (queryStatus) {
                    // A failed startup query still requests product data so a price can be shown.
                    case Init:
                        PurchasingService.getProductData(Collections.singleton(productId));
                        break;
                    // A failed restore query still tries the Firestore device-id fallback, with
                    // the same outcomes as the successful branch.
                    case Restore:
                        if (Utils.uniDevId != null) {
                            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                            firestore.collection("SonosWebsAndroidDeviceId")
                                    .document(Utils.uniDevId)
                                    .get().addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document != null && document.exists()) {
                                                grantPurchase();
                                                activity.showToast(R.string.sonoswebs_purchases_restored);
                                            } else {
                                                handleNoPurchases();
                                            }
                                        } else {
                                            activity.showToast(R.string.sonoswebs_not_work);
                                        }
                                    });
                        } else {
                            handleNoPurchases();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * User data is never requested here, so this callback has nothing to do.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
    }

    /**
     * Starts a purchase on the UI thread; on Google the product bought follows Utils.discounted,
     * which setPrice last recorded.
     */
    public void purchase() {
        activity.runOnUiThread(() -> {
            if (Utils.billingStore == Utils.BillingStore.Google) {
                // When Google Play services are flagged unavailable, a not-supported dialog is
                // shown instead of a purchase.
                if (Utils.bGooglePlayService) {
                    // A connection that is not ready, or details still null because the price
                    // query has not returned, both lead to the initialise dialog instead of a
                    // purchase.
                    if (billingClient.isReady()) {
                        if (Utils.discounted) {
                            if (productDiscountDetails == null) {
                                // initializing in-app
                                initializingBill();
                            } else {
                                // The flow is launched for a single product, the discount one here
                                // and the full-price one in the else branch.
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDiscountDetails).build()
                                        );
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // The result arrives asynchronously in onPurchasesUpdated, not
                                // here.
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            }
                        } else {
                            if (productDetails == null) {
                                // initializing in-app
                                initializingBill();
                            } else {
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails).build()
                                        );
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            }
                        }
                    } else {
                        // initializing in-app
                        initializingBill();
                    }
                } else {
                    // Dialog colours follow Utils.darkMode: white on black in dark mode, black on
                    // white otherwise, with a grey content text in both.
                    final int
                            titleTextColor = Utils.darkMode ? Color.WHITE : Color.BLACK,
                            backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE,
                            contentTextColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> {
                        // Google is not supported
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor).backgroundColor(backgroundColor).contentColor(contentTextColor)
                                .title(R.string.app_name).content(R.string.sonoswebs_google_not_supported)
                                .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss()).negativeColorRes(R.color.red).show();
                    });
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Sets Purchase before the request so onPurchaseResponse handles the receipt with
                // user-facing cancel and failure toasts.
                queryStatus = QueryStatus.Purchase;
                PurchasingService.purchase(productId);
            }
        });
    }

    /**
     * Runs on the UI thread and reports its outcome with a toast; an already activated app returns
     * at once without contacting a store.
     */
    public void restorePurchase() {
        activity.runOnUiThread(() -> {
            if (Utils.activated) {
                // purchases are restored
                activity.showToast(R.string.sonoswebs_purchases_restored);
                return;
            }
            if (Utils.billingStore == Utils.BillingStore.Google) { // Google
                if (Utils.bGooglePlayService) { // Google Play Service is available
                    // A connection that is not ready shows the initialise dialog instead of
                    // querying.
                    if (billingClient.isReady()) {
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build(),
                                (billingResult, list) -> {
                                    // The list is scanned without checking the response code, and
                                    // the scan stops once a purchase has activated the app.
                                    for (Purchase purchase : list) {
                                        if (!Utils.activated) {
                                            if (productId.equals(purchase.getProducts().get(0)) || productDiscountId.equals(purchase.getProducts().get(0))) {
                                                handlePurchase(purchase);
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (Utils.activated) {
                                        // purchases are restored
                                        activity.showToast(R.string.sonoswebs_purchases_restored);
                                    } else {
                                        // Unlike the Amazon restore, this fallback looks in
                                        // SonosTubeAndroidDeviceId; a document there grants the
                                        // unlock.
                                        if (Utils.uniDevId != null) {
                                            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                                            firestore.collection("SonosTubeAndroidDeviceId")
                                                    .document(Utils.uniDevId)
                                                    .get().addOnCompleteListener(task -> {
                                                        if (task.isSuccessful()) {
                                                            DocumentSnapshot document = task.getResult();
                                                            if (document != null && document.exists()) {
                                                                grantPurchase();
                                                                activity.showToast(R.string.sonoswebs_purchases_restored);
                                                            } else {
                                                                handleNoPurchases();
                                                            }
                                                        } else {
                                                            // A failed lookup shows a generic error rather than
                                                            // the no-purchases message.
                                                            activity.showToast(R.string.sonoswebs_not_work);
                                                        }
                                                    });
                                        } else {
                                            handleNoPurchases();
                                        }
                                    }
                                }
                        );
                    } else {
                        int titleTextColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int contentTextColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor).backgroundColor(backgroundColor).contentColor(contentTextColor)
                                .title(R.string.app_name).content(R.string.sonoswebs_initialize_bill)
                                .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss()).negativeColorRes(R.color.red).show();
                    }
                } else {
                    int titleTextColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentTextColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleTextColor).backgroundColor(backgroundColor).contentColor(contentTextColor)
                            .title(R.string.app_name).content(R.string.sonoswebs_google_not_supported)
                            .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss()).negativeColorRes(R.color.red).show();
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Restore makes onPurchaseUpdatesResponse report the result with toasts and use
                // the Firestore fallback.
                queryStatus = QueryStatus.Restore;
                PurchasingService.getPurchaseUpdates(false);
            }
        });
    }

    /**
     * Ordering: the flag is set first, so the label refresh and the fragment update already see
     * the app as activated; the flag is then stored under key_activated with apply().
     */
    private void grantPurchase() {
        Utils.activated = true;
        setPriceLabel(activity.getString(R.string.sonoswebs_unlocked));
        updatePurchaseStatus();
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putBoolean(activity.getString(R.string.key_activated), Utils.activated);
        editor.apply();
    }

    /**
     * Colours are computed on the calling thread and the dialog is posted to the UI thread, so it
     * can be called from store callbacks as well.
     */
    private void initializingBill() {
        final int titleTextColor = Utils.darkMode ? Color.WHITE : Color.BLACK,
                backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE,
                contentTextColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        // initializing in-app
        activity.runOnUiThread(() -> {
            new MaterialDialog.Builder(activity)
                    .titleColor(titleTextColor).backgroundColor(backgroundColor).contentColor(contentTextColor)
                    .title(R.string.app_name).content(R.string.sonoswebs_initialize_bill)
                    .negativeText(R.string.sonoswebs_close).autoDismiss(false).cancelable(false)
                    .onNegative((dialog, which) -> dialog.dismiss()).negativeColorRes(R.color.red).show();
        });
    }

    private void handleNoPurchases() {
        // Could not find previous purchases
        activity.showToast(R.string.sonoswebs_no_purchases);
    }

    /**
     * Records the choice in Utils.discounted so a later purchase() buys the matching product; for
     * example, setPrice(true) before the discount details have loaded shows the unavailable label,
     * and a purchase then opens the initialise dialog.
     */
    private void setPrice(boolean discounted) {
        Utils.discounted = discounted;
        if (discounted) {
            if (productDiscountDetails == null) {
                setPriceLabel(activity.getString(R.string.sonoswebs_unavailable));
            } else {
                setPriceLabel(Utils.discountPriceLabel);
            }
        } else {
            if (productDetails == null) {
                setPriceLabel(activity.getString(R.string.sonoswebs_unavailable));
            } else {
                setPriceLabel(Utils.originalPriceLabel);
            }
        }
    }

    /**
     * The label is stored globally first, so a fragment attached later can still read it; the
     * fragment is only notified if it currently exists.
     */
    private void setPriceLabel(String priceLabel) {
        Utils.priceLabel = priceLabel;
        if (activity.infoFragment != null) {
            activity.infoFragment.didSetPriceLabel();
        }
    }

    /**
     * Skipped when the info fragment is not attached; the stored Utils state is still up to date.
     */
    private void updatePurchaseStatus() {
        if (activity.infoFragment != null) activity.infoFragment.updatePurchaseStatus();
    }

    /**
     * Writes an empty map with merge, which creates the device document if absent and keeps any
     * existing fields; the write result is not observed.
     */
    private void pushDeviceId() {
        if (Utils.uniDevId != null) {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            firestore.collection("SonosWebsAndroidDeviceId")
                    .document(Utils.uniDevId)
                    .set(new HashMap<>(), SetOptions.merge());
        }
    }

    /**
     * Runs only with a device id and while the flag is still false; a document in
     * SonosTubeAndroidDeviceId sets the flag, refreshes the fragment's discount display and
     * persists the flag, while a missing document or a failed lookup changes nothing.
     */
    private void checkSonosTubeActivation() {
        if (Utils.uniDevId != null) {
            if (!Utils.activatedSonosTube) {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                firestore.collection("SonosTubeAndroidDeviceId")
                        .document(Utils.uniDevId)
                        .get().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document != null && document.exists()) {
                                    Utils.activatedSonosTube = true;
                                    if (activity.infoFragment != null) activity.infoFragment.updateDiscount();
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(activity.getString(R.string.key_activated_sonostube), Utils.activatedSonosTube);
                                    editor.apply();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Only PURCHASED purchases unlock; a pending purchase is left alone and will come back through
     * onPurchasesUpdated or a later query once its state changes.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            grantPurchase();
            pushDeviceId();
            // Google Play refunds one-time purchases that stay unacknowledged, so an
            // unacknowledged purchase is acknowledged after the unlock is granted.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result is not inspected here.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                });
            }
        }
    }

    /**
     * Handles an Amazon receipt according to queryStatus; Init and Restore stay silent, while
     * Purchase tells the user about cancels and failures.
     */
    private void handlePurchase(Receipt receipt) {
        switch (queryStatus) {
            case Init:
            case Restore:
                try {
                    // Canceled receipts grant nothing; a receipt for this product is reported
                    // FULFILLED after granting, and any other SKU is reported UNAVAILABLE.
                    if (!receipt.isCanceled()) {
                        if (productId.equals(receipt.getSku())) {
                            grantPurchase();
                            pushDeviceId();
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        } else {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        }
                    }
                } catch (Throwable ignore) {
                }
                break;
            case Purchase:
                try {
                    if (!receipt.isCanceled()) {
                        if (productId.equals(receipt.getSku())) {
                            grantPurchase();
                            pushDeviceId();
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        } else {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        }
                    } else {
                        // A canceled receipt on a purchase the user just made is reported with its
                        // own toast.
                        activity.showToast(R.string.sonoswebs_purchase_canceled);
                    }
                } catch (Throwable ignore) {
                    // Any exception while handling a fresh purchase is reported as a failed
                    // purchase.
                    activity.showToast(R.string.sonoswebs_purchase_failed);
                }
                break;
        }
    }

    /**
     * Origin of the pending Amazon request: Init from the constructor, Purchase from purchase(),
     * Restore from restorePurchase().
     */
    private enum QueryStatus {
        Init,
        Purchase,
        Restore,
    }
}
