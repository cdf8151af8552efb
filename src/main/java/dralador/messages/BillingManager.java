/*
 * Runs Google Play Billing for the Pro upgrade: it fills an activity's buttons with subscription
 * and lifetime prices, launches the purchase of one product, and restores owned purchases.
 * startPurchaseFlow and restorePurchases each build a fresh BillingClient into the shared
 * billingClient field and connect it. Once connected, the purchase path queries the chosen product
 * and launches the billing flow. Its update listener then turns Pro on, stores the purchase token
 * in the proversiontoken preferences, reports the purchase through ApiClient, acknowledges it and
 * opens CompleteProActivity. loadPrices and acknowledgePurchase use whatever client the field
 * holds at that moment.
 */
package dralador.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import dralador.messages.activity.CompleteProActivity;
import dralador.messages.activity.ProActivityNew;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    /**
     * Each startPurchaseFlow or restorePurchases call replaces this client. loadPrices does not
     * build one, so one of those two methods must have run and connected first.
     */
    BillingClient billingClient;

    int alreadyOwnedCount = 0;

    /**
     * Sends an acknowledgement only for a purchase that is paid and not yet acknowledged, so
     * pending or already acknowledged purchases are left alone. The response is passed to an empty
     * listener and is not inspected.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        // Подтверждаем покупку, если она оплачена и ещё не подтверждена
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Returns true as soon as any non-null entry is in the PURCHASED state. A null list, an empty
     * list or a list holding only pending purchases gives false.
     */
    private boolean hasCompletedPurchase(List<Purchase> purchases) {
        if (purchases == null)
            return false;
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        }
        return false;
    }

    /**
     * Maps a short id to its store SKU: year to the annual subscription, month to the monthly one,
     * and lifetime to the lifetime product. It returns the first details entry with that SKU, or
     * null when none is in the list or the id is unknown. id must not be null.
     */
    private SkuDetails findProductDetails(String id, List<SkuDetails> productDetailsList) {
        for (SkuDetails pd: productDetailsList) {
            if ((id.equals("year") && (pd.getSku().equals("msg_rdr_annual_subs_1"))) ||
                    (id.equals("month") && (pd.getSku().equals("msg_rdr_mon_subs_1"))) ||
                    (id.equals("lifetime") && (pd.getSku().equals("lifetime_subscription")))
            ) {
                return pd;
            }
        }

        return null;
    }

    /**
     * Set by loadPrices from the yearly product's trial. For example, a trial period of P3D gives
     * "3 " followed by the lowercased free_trial_days string.
     */
    public static String freeTrialText;
    /**
     * Starts two independent asynchronous queries: one for the two subscriptions and one for the
     * lifetime in-app product. Their callbacks can arrive in either order, and each touches only
     * its own views, so no ordering between them is needed.
     */
    public void loadPrices(Activity activity) {
        // Список подписок, цены для которых нужно загрузить
        List<String> skuList = new ArrayList<>();
        skuList.add("msg_rdr_annual_subs_1");
        skuList.add("msg_rdr_mon_subs_1");

        SkuDetailsParams.Builder productListBuilder = SkuDetailsParams.newBuilder();
        productListBuilder.setSkusList(skuList);
        productListBuilder.setType("subs");


        SkuDetailsParams queryProductDetailsParams = productListBuilder.build();

        // Запрашиваем детали подписок и подставляем цены в кнопки
        billingClient.querySkuDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // A failed query, or a null or empty list, leaves every label untouched.
            if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                if (productDetailsList.size() == 0)
                    return; // если размер 0, значит у нас нет продуктов
                TextView yearlyText = activity.findViewById(R.id.bt_yearly_text);
                TextView mounthlyText = activity.findViewById(R.id.bt_mounthly_text);
                TextView freeTrialView = activity.findViewById(R.id.txvFreeTrial);


                double yearPriceVar = 0, monthPriceVar = 0;


                SkuDetails productDetails = findProductDetails("year", productDetailsList);
                if (productDetails != null && yearlyText != null) {
                    // The whole label is lowercased before the {price} placeholder is swapped for
                    // the store's formatted price. After the swap the placeholder is gone, so a
                    // later call leaves the label as it is.
                    yearlyText.setText(yearlyText.getText().toString().toLowerCase().replace("{price}", productDetails.getPrice()));
                    try {
                        if (!TextUtils.isEmpty(productDetails.getFreeTrialPeriod())) {
                            // The trial period is an ISO 8601 duration string, and only its second
                            // character is read, so P3D yields 3.
                            String period = String.valueOf(productDetails.getFreeTrialPeriod().charAt(1));
                            freeTrialText = period + " " + activity.getResources().getString(R.string.free_trial_days).toLowerCase();
                            freeTrialView.setText(freeTrialText);
                        } else
                            freeTrialView.setText(activity.getResources().getString(R.string.next));
                    }
                    catch (Exception e)
                    {
                        // An error in the trial text is logged through ApiClient and does not stop
                        // the price parsing below.
                        new ApiClient().logException(e, "getFreeTrialPeriod", activity);
                        e.printStackTrace();
                    }

                    double res = 0;
                    if (!TextUtils.isEmpty(productDetails.getPrice())) {
                        try {
                            // Keeps only digits and dots so the price can be parsed; for example,
                            // $59.99 becomes 59.99. A parse failure leaves the price at 0, which
                            // turns off the discount label.
                            res = Double.parseDouble(productDetails.getPrice().replaceAll("[^0-9\\.]", ""));
                            yearPriceVar = res;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The monthly subscription goes through the same steps as the yearly one, without
                // the trial text.
                SkuDetails monthlyProductDetials = findProductDetails("month", productDetailsList);
                if (monthlyProductDetials != null && mounthlyText != null) {
                    mounthlyText.setText(mounthlyText.getText().toString().toLowerCase().replace("{price}", monthlyProductDetials.getPrice()));

                    double res = 0;
                    if (!TextUtils.isEmpty(monthlyProductDetials.getPrice())) {
                        try {
                            res = Double.parseDouble(monthlyProductDetials.getPrice().replaceAll("[^0-9\\.]", ""));
                            monthPriceVar = res;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Скидка годовой подписки относительно 12 месяцев помесячной
                if (yearPriceVar > 0 && monthPriceVar > 0)
                {
                    // Shown only when both prices parsed as positive. Example: 59.99 a year and
                    // 9.99 a month give 59.99 / 119.88 * 100 = 50.04, and 100 minus that, cut to
                    // an int, is 49, so the label ends in 49%.
                    TextView discountText = activity.findViewById(R.id.discount);
                    discountText.setText(
                            activity.getResources().getString(R.string.discount) + " " +
                                    String.valueOf((int) (100 - yearPriceVar / (monthPriceVar *12) * 100)) + "%"
                    );
                }
            }
        });

        // The second query gets a new list and builder of the inapp type, which the lifetime
        // product needs.
        skuList = new ArrayList<>();
        skuList.add("lifetime_subscription");
        productListBuilder = SkuDetailsParams.newBuilder();
        productListBuilder.setSkusList(skuList);
        productListBuilder.setType("inapp");


        queryProductDetailsParams = productListBuilder.build();

        // Запрашиваем детали пожизненной покупки
        billingClient.querySkuDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                if (productDetailsList.size() == 0)
                    return; // если размер 0, значит у нас нет продуктов
                TextView lifetimeText = activity.findViewById(R.id.bt_lifetime_text);

                SkuDetails productDetails = findProductDetails("lifetime", productDetailsList);
                if (productDetails != null && lifetimeText != null) {
                    lifetimeText.setText(lifetimeText.getText().toString().toLowerCase().replace("{price}", productDetails.getPrice()));
                }
            }
        });
    }
    /**
     * Accepts year, mounth or lifetime; note that the monthly id here is mounth, not the month
     * used by findProductDetails. type must not be null, and any other value puts no SKU in either
     * list. Two queries, subs and inapp, share one listener, and only one of them gets a SKU.
     */
    private void queryAndLaunchPurchase(Activity activity, String type) {

        List<String> skuList = new ArrayList<>();
        List<String> skuInAppList = new ArrayList<>();

        if (type.equals("year")) {
            skuList.add("msg_rdr_annual_subs_1");
        }
        else if (type.equals("mounth"))
        {
            skuList.add("msg_rdr_mon_subs_1");
        }
        if (type.equals("lifetime"))
            skuInAppList.add("lifetime_subscription");

        SkuDetailsParams.Builder productListBuilder = SkuDetailsParams.newBuilder();
        productListBuilder.setSkusList(skuList);
        productListBuilder.setType("subs");


        SkuDetailsParams queryProductDetailsParams = productListBuilder.build();

        // Запрашиваем детали продукта, после чего запускаем покупку
        SkuDetailsResponseListener listener = (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                // The listener launches nothing unless its result holds at least one product, so
                // the query without a SKU starts no flow.
                if (productDetailsList.size() == 0)
                    return; // если размер 0, значит у нас нет продуктов
                productDetailsList.get(0).getPrice();


                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();

                // The first returned product is bought; each query asks for one SKU at most.
                flowBuilder.setSkuDetails(productDetailsList.get(0));



                BillingFlowParams flowParams = flowBuilder.build();
                // Запускаем процесс покупки
                if (flowParams != null) {
                    // The outcome arrives in the PurchasesUpdatedListener that startPurchaseFlow
                    // registered on this client.
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        };
        billingClient.querySkuDetailsAsync(queryProductDetailsParams, listener);



        productListBuilder = SkuDetailsParams.newBuilder();
        productListBuilder.setSkusList(skuInAppList);
        productListBuilder.setType("inapp");


        queryProductDetailsParams = productListBuilder.build();

        billingClient.querySkuDetailsAsync(queryProductDetailsParams, listener);

    }

    public void startPurchaseFlow(Activity activity, String type, boolean getDetails) {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                // Only OK and ITEM_ALREADY_OWNED are handled; any other code changes nothing. An
                // OK update that holds no PURCHASED entry, such as one with only pending
                // purchases, returns before Pro is granted.
                if (responseCode == BillingClient.BillingResponseCode.OK
                    || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                )
                {
                    // Обработка успешной покупки: включаем Pro и сохраняем токен покупки
                    if (responseCode == BillingClient.BillingResponseCode.OK && !hasCompletedPurchase(list))
                        return;

                    try {
                        // A failure while turning Pro on is only printed, and the token is still
                        // stored.
                        new ApiClient().setProStatus(activity, true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    SharedPreferences purchaseToken = activity.getSharedPreferences("proversiontoken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = purchaseToken.edit();
                    // Only the first purchase in the list is stored and reported. Its original
                    // JSON is parsed into Entities.ProSubscription, and a parse error skips the
                    // report but still stores the token. With a null or empty list, a fixed string
                    // is stored as the token.
                    if (list != null && list.size() > 0) {
                        try {
                            Entities.ProSubscription proSubscription = new Gson().fromJson(list.get(0).getOriginalJson(), Entities.ProSubscription.class);
                            new ApiClient().sendProSubscription(activity, proSubscription);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        editor.putString("proversiontoken", list.get(0).getPurchaseToken());
                    } else {
                        editor.putString("proversiontoken", "token1");
                    }
                    editor.apply();

                    // Acknowledgements go out only for an OK result; for ITEM_ALREADY_OWNED
                    // nothing is acknowledged here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null)
                    {
                        for (Purchase purchase : list) {
                            acknowledgePurchase(purchase);
                        }
                    }

                    // The current activity finishes right after CompleteProActivity starts, so the
                    // purchase screen is not returned to with Back.
                    Intent intent = new Intent(activity, CompleteProActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    ProActivityNew.reminderSuppressed = true;
                    if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    {
                        alreadyOwnedCount++;
                    }
                    ProActivityNew.reminderSuppressed = false;
                }
            }
        };
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(purchasesUpdatedListener);

        // Pending purchases then reach the listener unpaid, where hasCompletedPurchase filters
        // them out.
        builder.enablePendingPurchases();
        billingClient =
                builder.build();

        BillingClientStateListener purchasesResponseListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup starts the product query; a failed setup ends the flow
                // with no message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    queryAndLaunchPurchase(activity, type);
                }
            }

            // Reconnects with this same listener, so a later successful setup runs the product
            // query and launch again.
            @Override
            public void onBillingServiceDisconnected() {
                // Переподключаемся при потере соединения
                billingClient.startConnection(this);
            }
        };

        billingClient.startConnection(purchasesResponseListener);
    }

    /**
     * Called from restorePurchases once the billing connection is ready.
     */
    public interface RestoreCallback {
        void onComplete();
    }

    /**
     * Builds its own client, with an update listener that ignores updates, and reads owned
     * purchases once the connection is ready. The outer catch covers only building the client and
     * starting the connection; the setup handler runs later, outside it.
     */
    public void restorePurchases(Context context, RestoreCallback callback) {
        try {
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                }
            };
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.setListener(purchasesUpdatedListener);

            builder.enablePendingPurchases();
            billingClient = builder.build();

            BillingClientStateListener purchasesResponseListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // A non-null callback is called and ends the handler. Owned purchases are
                        // read, and Pro status updated, only when callback is null.
                        if (callback != null)
                        {
                            callback.onComplete();
                            return;
                        }
                        // Покупки в приложении имеют приоритет над подписками
                        Purchase.PurchasesResult subsPurchases = billingClient.queryPurchases("subs");

                        // queryPurchases reads owned purchases synchronously from the client. When
                        // both kinds exist, the lifetime purchase is the one whose token is
                        // stored.
                        Purchase.PurchasesResult inAppPurchases = billingClient.queryPurchases("inapp");
                        if (inAppPurchases != null && inAppPurchases.getPurchasesList() != null && inAppPurchases.getPurchasesList().size() > 0)
                            subsPurchases = inAppPurchases;

                        // A null result or a null list leaves Pro status and the stored token as
                        // they are.
                        if (subsPurchases != null && subsPurchases.getPurchasesList() != null) {
                            // No owned purchase turns Pro off and deletes the stored token.
                            if (subsPurchases.getPurchasesList().size() == 0) {
                                try {
                                    new ApiClient().setProStatus(context, false);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                SharedPreferences purchaseToken = context.getSharedPreferences("proversiontoken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = purchaseToken.edit();
                                editor.remove("proversiontoken");
                                editor.apply();
                            } else {
                                // With owned purchases, the first one's token is stored and its
                                // JSON is reported, as in the purchase path. A parse error skips
                                // only the report.
                                try {
                                    SharedPreferences purchaseToken = context.getSharedPreferences("proversiontoken", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = purchaseToken.edit();
                                    editor.putString("proversiontoken", subsPurchases.getPurchasesList().get(0).getPurchaseToken());
                                    editor.apply();

                                    Entities.ProSubscription proSubscription = new Gson().fromJson(subsPurchases.getPurchasesList().get(0).getOriginalJson(), Entities.ProSubscription.class);
                                    new ApiClient().sendProSubscription(context, proSubscription);
                                }
                                catch (JsonSyntaxException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Unlike the purchase path, a lost connection here is not re-established.
                @Override
                public void onBillingServiceDisconnected() {
                }
            };
            billingClient.startConnection(purchasesResponseListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


}
