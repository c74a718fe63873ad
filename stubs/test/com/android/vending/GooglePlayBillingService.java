// Stand-in for Google Play's billing service, which is not rebuilt here: a Binder that a test
// hands to Robolectric for IabAdapter's bind intent. It answers unpaid: its catalog holds only
// what a test adds, and nothing is owned until a test's own call pays for it. As Google Play
// asks, getSkuDetails and consumePurchase, which wait on its servers, are refused on the main thread.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingService extends IInAppBillingService.Stub {
    /**
     * A fixed text, where Google Play signs each purchase's data with the app's RSA key and gives
     * the signature in Base64.
     */
    static final String SIGNATURE = "unsigned";
    private final Context context;
    private final Map<String, String> catalog = new HashMap<String, String>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int orders;

    public GooglePlayBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String price) {
        catalog.put(productId, price);
    }

    public boolean isOwned(String productId) {
        return owned.containsKey(productId);
    }

    // The user pays on the purchase screen: the product is owned, and the screen's result is returned
    public Intent pay(String productId, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.0000-" + (++orders))
                .put("packageName", context.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", developerPayload)
                .put("purchaseToken", UUID.randomUUID().toString());
        owned.put(productId, purchase);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static void refuseMainThread() {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Google Play billing called on the main thread");
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        refuseMainThread();
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(productId)) {
                // Each detail carries only productId and price, unlike Google Play's details,
                // which also carry fields such as type, title and description.
                details.add(new JSONObject(Map.of("productId", productId, "price", catalog.get(productId))).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        Bundle bundle = response(0);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(SIGNATURE);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        refuseMainThread();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.optString("productId"));
                return 0;
            }
        }
        return 8;
    }
}
