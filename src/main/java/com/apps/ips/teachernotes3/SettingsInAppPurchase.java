/*
 * Shows one screen that sells and restores a single premium unlock through one of three stores,
 * chosen by the "market" intent extra ("Google", "Amazon" or "SS"). onCreate reads the extras,
 * connects the matching store client and builds the card with the upgrade and restore buttons. The
 * store callbacks then arrive asynchronously and either fill in the price or grant premium. Each
 * of the four grant paths (handlePurchase, handleReceipt, g and i) writes hasPremium=true and a
 * next license check day (today's day number plus licenseIntervalDays) to the "UserDB"
 * preferences, resets remainingDays and switches the upgrade button to its active state. onStart
 * and onResume reread hasPremium and show the active state while remainingDays is positive; for
 * Amazon they also request product data and, when fewer than two days remain, user data and
 * purchase updates.
 */
package com.apps.ips.teachernotes3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for every store it talks to: Amazon's PurchasingListener, the Play Billing
 * PurchasesUpdatedListener, and the three c.b.a.b.a.a.e interfaces, whose callbacks f, g and i are
 * implemented below.
 */
public class SettingsInAppPurchase extends androidx.appcompat.app.AppCompatActivity implements
        PurchasingListener, PurchasesUpdatedListener, c.b.a.b.a.a.e.c_2, c.b.a.b.a.a.e.b_2, c.b.a.b.a.a.e.a_2 {
    /**
     * One editor is shared by all grant paths, and each of them commits its own writes.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    float scale;
    TextView upgradeButton, priceView, restoreButton;
    boolean byPassIap;
    /**
     * Selects the store path in onCreate, the click handlers, onStart, onResume and onDestroy; it
     * is compared with equals, so it must not be null.
     */
    String market;
    String deviceType;
    boolean hasPremium;
    int screenWidth, screenHeight, dpWidth, spacingUnit;
    boolean darkMode = false;
    int prefsMode = Activity.MODE_PRIVATE;
    /**
     * Amazon product id used for the purchase call, the product data request and receipt matching.
     */
    String premiumSku = "com.apps.ips.teachernotes3.premiumfeatures";
    /**
     * skuHeadA + skuTailA gives "com.apps.ips.teachernotes3.premium", the Play product id used by
     * the SKU query and handlePurchase; skuHeadB + skuTailB gives "com.apps.ips.teachernotes3",
     * which is compared with the purchase's package name.
     */
    String skuHeadA = "com.apps.ips.teachern";
    String skuTailA = "otes3.premium";
    String skuHeadB = "com.apps.ips.teachern";
    String skuTailB = "otes3";
    /**
     * Stays null unless market is "SS", so the SS click branches depend on onCreate having built
     * it.
     */
    private c.b.a.b.a.a.d.d_2 ssClient = null;
    String premiumProductId = "com.apps.ips.teachernotes3.premiumfeatures";
    /**
     * Sent with the purchase call in the upgrade click handler; i grants premium only when the
     * returned w() equals this same string.
     */
    private String passThroughToken = "TNOTES_PASS_THROUGH";
    /**
     * Day number since the epoch (milliseconds divided by 86400000); -1000 is the sentinel for no
     * stored value.
     */
    int licenseCheckDay;
    /**
     * Set when the SKU query returns the premium product, then handed to the billing flow by the
     * upgrade click; until then it stays null.
     */
    SkuDetails productDetails;
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Starts at 10, so when no check day has been stored, a stored hasPremium=true still shows the
     * active state in onStart and onResume.
     */
    int remainingDays = 10;
    int licenseIntervalDays = 10; // time before license verification
    String logTag = "AmazonRandomStudent";

    /**
     * The acknowledgment result is ignored; premium is granted in handlePurchase without waiting
     * for it.
     */
    com.android.billingclient.api.AcknowledgePurchaseResponseListener emptyBillingListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        }
    };

    /**
     * Grants premium for a Play purchase only when its SKU list holds the joined premium id and
     * its package name matches the joined package string; any other purchase is ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getSkus().contains(skuHeadA + skuTailA) &&
                purchase.getPackageName().equals(skuHeadB + skuTailB)) {
            // State 1 is the Play Billing PURCHASED state; any other state, such as pending,
            // returns before anything is granted.
            if (purchase.getPurchaseState() == 1) { // purchased
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    com.android.billingclient.api.AcknowledgePurchaseParams.Builder ackBuilder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                    ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    com.android.billingclient.api.AcknowledgePurchaseParams ackPurchaseParams = ackBuilder.build();
                    // Acknowledgment runs asynchronously, so the preference writes below go ahead
                    // whatever its outcome.
                    billingClient.acknowledgePurchase(ackPurchaseParams, emptyBillingListener);
                }
            } else {
                return;
            }

            prefsEditor.putBoolean("hasPremium", true);

            // Worked example: 1,728,000,000,000 ms / 86,400,000 = day 20000, plus 10 gives 20010
            // as the next check day.
            licenseCheckDay = (int)(System.currentTimeMillis()/86400000)+licenseIntervalDays;
            prefsEditor.putInt("nextLicenseCheckInDays",licenseCheckDay);
            remainingDays = licenseIntervalDays;

            // commit writes synchronously, so the grant is stored before the views change.
            prefsEditor.commit();

            upgradeButton.setText(getString(R.string.PremiumActive));
            upgradeButton.setEnabled(false);
            upgradeButton.setTextColor(Color.rgb(82,164,96));
            priceView.setVisibility(View.INVISIBLE);
            // Unlike the other grant paths, this one also hides the restore button.
            restoreButton.setVisibility(View.INVISIBLE);
        }

    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true as soon as any reported network is in the CONNECTED state, and false when the
     * manager or its list is null.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        if (info == null) return false;
        for (int i = 0; i < info.length; i++)
            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        return false;
    }

    /**
     * Grants premium for a non-cancelled Amazon receipt whose SKU equals premiumSku; receipts for
     * other SKUs lead only to the commit below.
     */
    public void handleReceipt(Receipt receipt, UserData userData)
    {
        // Any Throwable raised while reading the receipt or updating the views is caught and
        // dropped, so a failure ends handling silently.
        try {
            // A cancelled receipt is only logged; a previously stored hasPremium is left as it is.
            if (receipt.isCanceled()) {
                Log.d(logTag, "receipt is cancelled" + receipt.getCancelDate());
            } else {
                String sku = receipt.getSku();
                Log.d(logTag, "SKU" + sku);
                if (sku.equals(premiumSku)) {
                    prefsEditor.putBoolean("hasPremium", true);

                    licenseCheckDay = (int)(System.currentTimeMillis()/86400000)+licenseIntervalDays;
                    prefsEditor.putInt("nextLicenseCheckInDays",licenseCheckDay);
                    remainingDays = licenseIntervalDays;

                    prefsEditor.commit();

                    upgradeButton.setText(getString(R.string.PremiumActive));
                    upgradeButton.setEnabled(false);
                    upgradeButton.setTextColor(Color.rgb(82,164,96));
                    priceView.setVisibility(View.INVISIBLE);
                }

                prefsEditor.commit();
            }
        } catch (Throwable e) {
        }
    }


    /**
     * Routes ENTITLED receipts to handleReceipt; SUBSCRIPTION receipts are only logged, and any
     * other product type matches no case and is ignored.
     */
    public void handleReceiptByType(String requestId, Receipt receipt, UserData userData) {
        ProductType receivedProductType = receipt.getProductType();

        switch (receivedProductType) {
            case ENTITLED:
                Log.d(logTag, "handle entitlement receipt: ");
                // handle entitlement receipt for parent and feature sku
                handleReceipt(receipt, userData);
                break;
            case SUBSCRIPTION:
                Log.d(logTag, "handle subscription receipt: ");
                break;
        }
    }


    /**
     * Response code 0 is the Play Billing OK code; on any other code, or a null list, nothing
     * happens, otherwise each purchase goes through handlePurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        if (result.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Each item is cast to c.b.a.b.a.a.g.a_2 and its j() is written to priceView, so when several
     * items arrive the last one wins.
     */
    @Override
    public void f(c.b.a.b.a.a.g.b_2 paymentResult, ArrayList<c.b.a.b.a.a.g.d_2> arrayList) {

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});

        // The price is written only when paymentResult is present and its b() returns 0.
        if (paymentResult!=null) {
            if (paymentResult.b()==0) {
                for (c.b.a.b.a.a.g.d_2 aItem : arrayList) {
                    c.b.a.b.a.a.g.a_2 _itemVo = (c.b.a.b.a.a.g.a_2) aItem;
                    priceView.setText(_itemVo.j());
                }

            }
        }
    }

    /**
     * Grants premium when any item's g() equals premiumProductId; other items are skipped, and
     * arrayList is iterated directly, so it must be non-null.
     */
    @Override
    public void g(c.b.a.b.a.a.g.b_2 paymentResult, ArrayList<c.b.a.b.a.a.g.c_2> arrayList) {
        for(c.b.a.b.a.a.g.c_2 aItem: arrayList) {
            String productID = aItem.g();

            if (productID.equals(premiumProductId)) {
                prefsEditor.putBoolean("hasPremium", true);

                licenseCheckDay = (int)(System.currentTimeMillis()/86400000)+licenseIntervalDays;
                prefsEditor.putInt("nextLicenseCheckInDays",licenseCheckDay);
                remainingDays = licenseIntervalDays;

                prefsEditor.commit();

                upgradeButton.setText(getString(R.string.PremiumActive));
                upgradeButton.setEnabled(false);
                upgradeButton.setTextColor(Color.rgb(82,164,96));
                priceView.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Grants premium only when all of these hold: paymentResult is present with b() returning 0,
     * purchaseInfo is present, its w() equals passThroughToken, and its g() equals
     * premiumProductId.
     */
    @Override
    public void i(c.b.a.b.a.a.g.b_2 paymentResult, c.b.a.b.a.a.g.e_2 purchaseInfo) {
        if (paymentResult!=null) {
            if (paymentResult.b()==0) {
                if (purchaseInfo!=null) {
                    Log.d(logTag, purchaseInfo.a());
                    if (passThroughToken!=null) {
                        if (purchaseInfo.w() != null) {
                            if (passThroughToken.equals(purchaseInfo.w())) {
                                if (purchaseInfo.g().equals(premiumProductId)) {
                                    prefsEditor.putBoolean("hasPremium", true);

                                    licenseCheckDay = (int)(System.currentTimeMillis()/86400000)+licenseIntervalDays;
                                    prefsEditor.putInt("nextLicenseCheckInDays",licenseCheckDay);
                                    remainingDays = licenseIntervalDays;

                                    prefsEditor.commit();

                                    upgradeButton.setText(getString(R.string.PremiumActive));
                                    upgradeButton.setEnabled(false);
                                    upgradeButton.setTextColor(Color.rgb(82,164,96));
                                    priceView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    // Reached when the result passed its b() check but no purchaseInfo came with
                    // it.
                    Log.e(logTag, "_purchaseVo: null");
                }

            }
        }

        // a() is logged at error level whenever a result is present, whether or not the purchase
        // succeeded.
        if (paymentResult!=null) {
            Log.e(logTag, paymentResult.a());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Both the grant paths and the lifecycle checks read and write the "hasPremium" and
        // "nextLicenseCheckInDays" keys in this store.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        licenseCheckDay=prefs.getInt("nextLicenseCheckInDays",-1000);
        // -1000 marks a missing value, in which case remainingDays keeps its default of 10.
        if (licenseCheckDay!=-1000) {
            // Worked example: stored day 20010 minus today's day 20004 gives 6 remaining days; the
            // result turns zero or negative once the stored day is reached.
            remainingDays = licenseCheckDay - (int)(System.currentTimeMillis()/86400000);
        }

        Bundle extras;
        // The launching intent must carry these extras; market and deviceType are dereferenced
        // below, so a missing extras bundle or a missing string causes a NullPointerException.
        extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        byPassIap = extras.getBoolean("byPassIAP");
        market = extras.getString("market");
        deviceType = extras.getString("deviceType");

        darkMode = extras.getBoolean("darkMode");

        if (darkMode) this.setTheme(R.style.AppThemeDark);
        else this.setTheme(R.style.AppTheme);
        spacingUnit = (int) (5 * scale);

        // Only the "ltablet" and "mtablet" device types keep free rotation; every other value
        // locks the screen to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // Vertical
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // For Play, the client is built with this activity as the purchases listener, and the
        // price query starts only after the connection reports setup finished.
        if (market.equals("Google")) {
            com.android.billingclient.api.BillingClient.Builder clientBuilder = com.android.billingclient.api.BillingClient.newBuilder(this);
            clientBuilder.setListener(this);
            clientBuilder.enablePendingPurchases();

            billingClient = clientBuilder.build();
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Code 0 is OK; the query then asks for the single in-app product formed by
                    // skuHeadA + skuTailA.
                    if (billingResult.getResponseCode() == 0) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add(skuHeadA + skuTailA);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList);
                        params.setType("inapp");
                        billingClient.querySkuDetailsAsync(
                                params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                           List<SkuDetails> skuDetailsList) {
                                        if (billingResult.getResponseCode() == 0
                                                && skuDetailsList != null) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                // Process the result.
                                                String skuDetailsString = skuDetails.getSku();
                                                // Only the matching product is kept, and its
                                                // currency code and formatted price are joined with
                                                // a space for priceView.
                                                if ((skuHeadA + skuTailA).equals(skuDetailsString)) {
                                                    productDetails=skuDetails;
                                                    priceView.setText(skuDetails.getPriceCurrencyCode() + " " + skuDetails.getPrice());
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                }

                // Nothing is done on disconnect, so no reconnection is attempted while the screen
                // is open.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        // Registering here routes every Amazon response to this activity, which must happen before
        // the PurchasingService calls made in onStart, onResume and the click handlers.
        if (market.equals("Amazon")) {
            PurchasingService.registerListener(this, this);
        }

        if (market.equals("SS")) {
            // The SS client is created from m(this), u is called with the production mode, and o
            // is called with premiumProductId and this activity, which implements the listener
            // interfaces declared on the class.
            ssClient = c.b.a.b.a.a.d.d_2.m(this);
            ssClient.u(payment.config.PaymentModes.OperationMode.OPERATION_MODE_PRODUCTION);

            ssClient.o(premiumProductId, this);
        }

        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in density-independent units, used below to choose the side padding.
        dpWidth = (int)(screenWidth/scale);

        final LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        if (darkMode) {
            topLayout.setBackgroundColor(Color.BLACK);
        } else {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);

        Drawable upArrow = getDrawable(R.drawable.vector_arrow_back );
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);
        }
        toolbar.setTitle("");

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        topLayout.addView(toolbar);

        // From API 23, light mode sets the light status bar flag and the light toolbar colour;
        // dark mode writes back the existing flags unchanged and paints the status bar black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Worked example: scale 2 and width 1800 px give dpWidth 900, which is over 800, so each
        // side gets 1800/4 = 450 px; at dpWidth 700 each side gets a tenth of the width, and at
        // 600 or less it gets spacingUnit*2.
        if (dpWidth>800) rootLayout.setPadding(screenWidth/4, spacingUnit*4, screenWidth/4, spacingUnit*2);
        else if (dpWidth>600) rootLayout.setPadding(screenWidth/10, spacingUnit*4, screenWidth/10, spacingUnit*2);
        else rootLayout.setPadding(spacingUnit*2, spacingUnit*4, spacingUnit*2, spacingUnit*2);
        rootLayout.setClipToPadding(false);

        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            // MULTIPLY with grey 50 darkens the white rounded-rectangle background for dark mode.
            cardLayout.getBackground().setColorFilter(Color.rgb(50,50,50), PorterDuff.Mode.MULTIPLY);
        }
        cardLayout.setElevation(5);

        TextView hintText = new TextView(this);
        // The Google and SS markets share one explanation string; any other market gets the Amazon
        // one.
        if (market.equals("Google") || market.equals("SS"))
            hintText.setText(getString(R.string.IAPExplanation));
        else hintText.setText(getString(R.string.IAPExplanationAmazon));
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        hintText.setPadding(spacingUnit*10, spacingUnit*2, spacingUnit*4, spacingUnit*10);
        if (darkMode) hintText.setTextColor(Color.rgb(230,230,230));
        else hintText.setTextColor(Color.rgb(30,30,30));

        LinearLayout verticalLayoutIP = new LinearLayout(this);
        verticalLayoutIP.setOrientation(LinearLayout.HORIZONTAL);
        verticalLayoutIP.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        verticalLayoutIP.setPadding(spacingUnit*4, spacingUnit, spacingUnit*4, spacingUnit);

        LinearLayout twoVertical = new LinearLayout(this);
        twoVertical.setOrientation(LinearLayout.VERTICAL);

        // Worked example: at scale 3 both buttons are 450 px wide, and spacingUnit is 15 px.
        int buttonWidth = (int) (150*scale);
        upgradeButton = new TextView(this);
        upgradeButton.setText(getString(R.string.UpgradeToPremium));
        upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        upgradeButton.setWidth(buttonWidth);
        upgradeButton.setPadding(spacingUnit*4, spacingUnit*3, spacingUnit*4, spacingUnit*1);
        upgradeButton.setGravity(Gravity.CENTER);
        if (darkMode) upgradeButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        else upgradeButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));

        upgradeButton.setClickable(true);
        upgradeButton.setBackgroundResource(outValue.resourceId);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connected network only a toast is shown; otherwise each market's own
                // purchase call runs, and its result returns through that store's callback.
                if (isNetworkAvailable()) {
                    if (market.equals("Google")) {
                        com.android.billingclient.api.BillingFlowParams.Builder flowBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
                        // productDetails is still null if the SKU query has not yet returned the
                        // product.
                        flowBuilder.setSkuDetails(productDetails);
                        billingClient.launchBillingFlow(SettingsInAppPurchase.this, flowBuilder.build());
                    }

                    if (market.equals("Amazon")) {
                        // The result arrives later in onPurchaseResponse; only the request id is
                        // logged here.
                        RequestId requestId = PurchasingService.purchase(premiumSku);
                        Log.d(logTag, "PremiumUpgrade: requestId (" + requestId + ")");

                    }

                    if (market.equals("SS")) {
                        // passThroughToken travels with the purchase so that i can match it on
                        // return.
                        ssClient.w(premiumProductId, passThroughToken, true,
                                SettingsInAppPurchase.this);
                    }
                } else {
                    showToast(getString(R.string.no_network));
                }
            }
        });

        priceView = new TextView(this);
        priceView.setText("");
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        priceView.setPadding(spacingUnit*6, 0, spacingUnit*2, spacingUnit*2);
        if (darkMode) priceView.setTextColor(Color.rgb(230,230,230));
        else priceView.setTextColor(Color.rgb(30,30,30));

        twoVertical.addView(upgradeButton);
        twoVertical.addView(priceView);

        restoreButton = new TextView(this);
        restoreButton.setText(getString(R.string.RestorePurchases));
        restoreButton.setGravity(Gravity.CENTER);
        restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        restoreButton.setWidth(buttonWidth);
        if (darkMode) restoreButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        else restoreButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        restoreButton.setPadding(spacingUnit*4, spacingUnit*3, spacingUnit*4, spacingUnit*1);
        restoreButton.setClickable(true);
        restoreButton.setBackgroundResource(outValue.resourceId);

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (market.equals("Google")) {
                        // Each purchase from this synchronous query goes through handlePurchase,
                        // which ignores entries that fail its SKU and package checks.
                        Purchase.PurchasesResult purs = billingClient.queryPurchases("inapp");
                        if (purs.getResponseCode() == 0) {
                            purs.getPurchasesList().addAll(purs.getPurchasesList());
                            for (Purchase purchase : purs.getPurchasesList()) {
                                handlePurchase(purchase);
                            }
                        }
                    } else if (market.equals("Amazon")) {

                        // true asks for the full purchase history from the start; receipts arrive
                        // in onPurchaseUpdatesResponse and may update licenseCheckDay through
                        // handleReceipt.
                        PurchasingService.getPurchaseUpdates(true);
                        // After 500 ms the check uses whatever licenseCheckDay holds by then: the
                        // value from a response that has already arrived, or else the one loaded
                        // in onCreate.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (licenseCheckDay!=-1000) {
                                    remainingDays = licenseCheckDay - (int)(System.currentTimeMillis()/86400000);
                                    // Unlike the grant paths, this branch leaves the upgrade
                                    // button's text colour unchanged.
                                    if (remainingDays>0) {
                                        upgradeButton.setText(getString(R.string.PremiumActive));
                                        upgradeButton.setEnabled(false);
                                        priceView.setVisibility(View.INVISIBLE);
                                        restoreButton.setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }, 500);

                    } else if (market.equals("SS")) {
                        // For SS, restore calls n with "all" and this activity; a matching result
                        // is handled in g.
                        ssClient.n("all", SettingsInAppPurchase.this);

                    }
                } else {
                    showToast(getString(R.string.no_network));
                }

            }
        });

        TextView testPurchase = new TextView(this);
        testPurchase.setText("Consume");
        testPurchase.setGravity(Gravity.CENTER);
        testPurchase.setTextSize(18);
        testPurchase.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        testPurchase.setPadding(spacingUnit*4, spacingUnit*3, spacingUnit*4, spacingUnit*1);
        testPurchase.setClickable(true);
        testPurchase.setBackgroundResource(outValue.resourceId);

        testPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    showToast(getString(R.string.no_network));
                }

            }
        });

        verticalLayoutIP.addView(twoVertical);
        verticalLayoutIP.addView(restoreButton);

        TextView upgradeText = new TextView(this);
        upgradeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        upgradeText.setTextColor(Color.rgb(80,80,80));
        upgradeText.setPadding(spacingUnit*2, spacingUnit*2, spacingUnit*1, spacingUnit*1);

        cardLayout.addView(hintText);
        cardLayout.addView(verticalLayoutIP);
        rootLayout.addView(cardLayout);

        topLayout.addView(rootLayout);
        setContentView(topLayout);
    }

    /**
     * Only the Play path holds a client connection that must be ended here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (market.equals("Google")) {
            billingClient.endConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow finishes the screen, and the item is still passed on to the
        // superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On success the premium product's price, when present, is shown in priceView; failures are
     * only logged and no retry is made.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(logTag, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Set unavailableSkus=productDataResponse.getUnavailableSkus();
                Log.d(logTag, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                if (productDataResponse.getProductData().containsKey(premiumSku)) {
                    priceView.setText(productDataResponse.getProductData().get(premiumSku).getPrice());
                }
                break;
            case FAILED:
                // fall through
            case NOT_SUPPORTED:
                Log.d(logTag, "onProductDataResponse: failed, should retry request");
                break;
        }

    }

    /**
     * SUCCESSFUL and ALREADY_PURCHASED both route the receipt to handleReceiptByType, so a repeat
     * purchase also refreshes the grant; every other status is ignored.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.d(logTag, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        final Receipt receipt = purchaseResponse.getReceipt();

        switch (status) {
            case SUCCESSFUL:
                handleReceiptByType(purchaseResponse.getRequestId().toString(), receipt, purchaseResponse.getUserData());
                break;
            case ALREADY_PURCHASED:
                handleReceiptByType(purchaseResponse.getRequestId().toString(), receipt, purchaseResponse.getUserData());
                break;
            case INVALID_SKU:
                break;
            case FAILED:
                break;
            case NOT_SUPPORTED:
                break;
            default:
                break;
        }
    }

    /**
     * On success each receipt in this page is handled in turn; failed or unsupported requests are
     * only logged.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d(logTag, "successful purchase updates");
                // success 1. grant entitlements for user

                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    handleReceiptByType(purchaseUpdatesResponse.getRequestId().toString(), receipt, purchaseUpdatesResponse.getUserData());
                }
                // false continues from where the last response stopped; the next page arrives as
                // another call to this method, so pages are walked through repeated callbacks.
                if(purchaseUpdatesResponse.hasMore()){
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
                // fall through
            case NOT_SUPPORTED:
                Log.d(logTag, "not supported purchase updates");
                break;
        }


    }

    /**
     * remainingDays is not recomputed here; it holds the value from onCreate or from the latest
     * grant or restore.
     */
    @Override
    public void onResume() {
        super.onResume();

        hasPremium = prefs.getBoolean("hasPremium", false);
        if (hasPremium && remainingDays>0) {
            upgradeButton.setText(getString(R.string.PremiumActive));
            upgradeButton.setEnabled(false);
            upgradeButton.setTextColor(Color.rgb(82,164,96));
            priceView.setVisibility(View.INVISIBLE);
            restoreButton.setVisibility(View.INVISIBLE);
        }

        // Worked example: stored day 20010 read on day 20009 gives 1 remaining day, which is below
        // 2, so user data and purchase updates are requested again; zero or negative values do the
        // same.
        if (market.equals("Amazon") && remainingDays<2) {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }

    }

    /**
     * onStart runs before onResume, so on first display the active-state check is applied twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        hasPremium = prefs.getBoolean("hasPremium", false);
        if (hasPremium && remainingDays>0) {
            upgradeButton.setText(getString(R.string.PremiumActive));
            upgradeButton.setEnabled(false);
            upgradeButton.setTextColor(Color.rgb(82,164,96));
            priceView.setVisibility(View.INVISIBLE);
            restoreButton.setVisibility(View.INVISIBLE);
        }

        // For Amazon the price is requested on each start, and the answer fills priceView in
        // onProductDataResponse.
        if (market.equals("Amazon")) {
            Set<String> skus = new HashSet<String>();
            skus.add(premiumSku);
            PurchasingService.getProductData(skus);
        }
    }

    /**
     * Every user data status is received without any action.
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                break;

            case FAILED:
                break;

            case NOT_SUPPORTED:
                break;
        }
    }
}
