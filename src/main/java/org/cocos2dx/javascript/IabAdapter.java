/*
 * Connects the game's JavaScript side to the Android in-app billing service (API version 3)
 * through static state shared by every method. init binds to the Play Store billing service, and
 * the connection callback later fills mService; each billing call checks it first and either
 * returns or reports failure while it is null. A purchase runs getBuyIntent, then the store's
 * purchase screen, then onActivityResult, which passes a successful result to onFinishPay to
 * consume it and report through the native onPayCallback. getPurchase consumes owned items whose
 * payload matches a target and reports through the consume listener. querySkuDetails fills a price
 * cache that requestPriceByIdentifier reads, and blocking service calls run one at a time on a
 * single-thread executor, with listener results sent to JavaScript on the GL thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class IabAdapter {
    final static String TAG = "iab";
    /**
     * Filled on the first getContext call; the cast assumes the current Cocos2dx context is a
     * Cocos2dxActivity, or it throws ClassCastException.
     */
    private static Cocos2dxActivity sCocos2dxActivity;

    public static Cocos2dxActivity getContext() {
        if (sCocos2dxActivity == null) {
            sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        }
        return sCocos2dxActivity;
    }

    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; null means billing is
     * unavailable.
     */
    static IInAppBillingService mService = null;
    final static int IAB_VERSION = 3;
    /**
     * onActivityResult drops any result whose request code differs, so this must match the code
     * passed to startIntentSenderForResult.
     */
    final static int RC_REQUEST = 1003;
    /**
     * Sent as the state argument to the pay and consume callbacks: -1 fail, 0 cancel, 1 success.
     */
    final static int IAB_STATE_FAIL = -1;
    final static int IAB_STATE_CANCEL = 0;
    final static int IAB_STATE_SUCCESS = 1;
    /**
     * Sent to onQuerySkuDetailsCallback: 1 when the query finished, 0 on error.
     */
    final static int IAB_QUERY_SKU_FINISH = 1;
    final static int IAB_QUERY_SKU_ERROR = 0;
    final static String PRODUCT_TYPE = "inapp";

    /**
     * True only after onServiceConnected; it lets doUnBindService skip unbindService when no
     * connection was ever made.
     */
    static boolean mIsBound;
    // getSkuDetails and consumePurchase wait on Google Play's servers: they run here, off the UI thread
    static final ExecutorService mBillingExecutor = Executors.newSingleThreadExecutor();

    /**
     * Once connected, a repeat call does not bind again; a call made before the connection arrives
     * binds again, because mService is still null then.
     */
    public static void init() {
        IabHelper.enableDebugLogging(false);
        if (mService != null) {
            IabHelper.logDebug("IInAppBillingService is already init");
        } else {
            doBindService();
        }
    }

    public static void doBindService() {
        IabHelper.logDebug( "doBindService");
        // The explicit package is needed because Android 5.0 and later reject implicit intents
        // passed to bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The connection is made on the application context, and mService arrives asynchronously,
        // so calls made right after init still see null.
        getContext().getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * State is cleared even if never bound, so a later init binds from scratch.
     */
    public static void doUnBindService() {
        IabHelper.logDebug("doUnBindService");
        if (mIsBound && mServiceConn != null) {
            getContext().getApplicationContext().unbindService(mServiceConn);
        }
        mIsBound = false;
        mService = null;
    }

    private static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {
            // mIsBound stays true here, so doUnBindService still unbinds the dropped connection.
            mService = null;
            IabHelper.logDebug( "onServiceDisconnected");
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsBound = true;
            IabHelper.logDebug( "onServiceConnected");
        }
    };

    /* 2 stub:*/
    private native static void onPurchaseCallback(int state, String receipt, String msg);

    /**
     * Implemented in native code; it receives the state, the purchase data and a message or
     * signature.
     */
    private native static void onPayCallback(int state, String receipt, String msg);

    /* 1 purchase(restore):*/
    public static void getPurchase(String target) throws JSONException, RemoteException {
        IabHelper.logDebug("getPurchase: target = " + target);
        if (mService == null) {
            return;
        }
        Bundle ownedItems = mService.getPurchases(IAB_VERSION, getContext().getPackageName(), PRODUCT_TYPE, null);
        int response = IabHelper.getResponseCodeFromBundle(ownedItems);
        IabHelper.logDebug( "Owned items response: " + String.valueOf(response));
        if (response != 0) {
            IabHelper.logDebug("getPurchases() failed: " + IabHelper.getResponseDesc(response));
            return ;
        }
        // The three lists are parallel: index i of each describes the same purchase.
        if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
            IabHelper.logError("Bundle returned from getPurchases() doesn't contain required fields.");
            return ;
        }
        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            String purchaseData = purchaseDataList.get(i);
            String signature = signatureList.get(i);
            IabHelper.logDebug("Purchase data: " + purchaseData);
            IabHelper.logDebug("Data signature: " + signature);
            JSONObject purchaseObj = new JSONObject(purchaseData);
            // optString yields an empty string when the key is missing, and checkPayload then
            // fails to parse it and throws JSONException.
            String payload = purchaseObj.optString("developerPayload");
            if (checkPayload(target, payload)) {
                String token = purchaseObj.optString("purchaseToken");
                IabHelper.logDebug("token: " + token);
                // An item without a purchase token cannot be consumed, so it is skipped and the
                // loop goes on.
                if (TextUtils.isEmpty(token)) {
                    IabHelper.logWarn("BUG: empty/null token!");
                    IabHelper.logDebug("Purchase data: " + purchaseData);
                    continue;
                } else {
                    consumePurchase(purchaseData, signature);
                }
            }
        }
    }

    /* 2 buy*/
    public static void getBuyIntent(String productId, String payload) {
        IabHelper.logDebug("getBuyIntent: productId = " + productId + " payload = " + payload);
        if (mService == null) {
            onPayCallback(IAB_STATE_FAIL, null, null);
            return;
        }
        try {
            // payload becomes the purchase's developerPayload, which getPurchase later parses, so
            // restore needs it to be JSON with a "target" key.
            Bundle buyIntentBundle = mService.getBuyIntent(IAB_VERSION, getContext().getPackageName(), productId, PRODUCT_TYPE, payload);
            int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
            if (response != 0) {
                String resMsg = IabHelper.getResponseDesc(response);
                IabHelper.logError("Unable to buy item, Error response: " + resMsg);
                onPayCallback(IAB_STATE_FAIL, null, IabHelper.getTipsMsg(resMsg));
                return ;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                // The trailing zeros pass no fill-in intent flags and no extra start flags.
                getContext().startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                onPayCallback(IAB_STATE_FAIL, null, null);
                return ;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            onPayCallback(IAB_STATE_FAIL, null, null);
            return ;
        }
    }

    /* 3 PayCallback onActivityResult*/
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper.logDebug("onActivityResult = " + requestCode + "," + resultCode + "," + data);
        // Only the purchase screen's own request code is handled here.
        if (requestCode != RC_REQUEST) {
            return;
        }
        if (data == null) {
            onPayCallback(IAB_STATE_FAIL, null, null);
            return;
        }
        // A missing RESPONSE_CODE defaults to 0, so a RESULT_OK result without one counts as
        // success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Example: RESULT_OK with response code 7 fails this test, and because it is not
        // RESULT_CANCELED it goes to the last branch as a failure carrying the purchase data.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            IabHelper.logDebug("Successful resultcode from purchase activity.");
            IabHelper.logDebug("Purchase data: " + purchaseData);
            IabHelper.logDebug("Data signature: " + dataSignature);
            IabHelper.logDebug("Extras: " + data.getExtras());
            try {
                // If the purchase data is not JSON, the exception is only printed and no pay
                // callback is sent.
                onFinishPay(purchaseData, dataSignature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (resultCode == Activity.RESULT_CANCELED){
            // Checked before the general failure branch, so backing out of the screen reports
            // IAB_STATE_CANCEL whatever the response code.
            onPayCallback(IAB_STATE_CANCEL, null, null);
        } else {
            String resMsg = IabHelper.getResponseDesc(responseCode);
            IabHelper.logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + IabHelper.getResponseDesc(responseCode));
            onPayCallback(IAB_STATE_FAIL, purchaseData, IabHelper.getTipsMsg(resMsg));
        }
    }

    /**
     * Consumes a restored purchase so it can be bought again and reports the result to
     * iab.onCheckOrderCallback. It returns with no callback when the service is null, and throws
     * JSONException at once if purchaseData is not JSON.
     */
    static void consumePurchase(String purchaseData, String signature) throws JSONException {
        IabHelper.logDebug("consumePurchase: purchaseData = " + purchaseData + " signature = " + signature);
        if (mService == null) {
            return;
        }
        final JSONObject object = new JSONObject(purchaseData);
        // The receipt object sent to JavaScript holds both the purchase data and its signature; it
        // is built here, before the task runs.
        JSONObject cbData = new JSONObject();
        cbData.put("receipt", purchaseData);
        cbData.put("signature", signature);
        final String cbDataStr = cbData.toString();
        mBillingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = object.optString("purchaseToken");
                    IabHelper.logDebug("token = " + token);
                    // A blocking IPC call; the single-thread executor runs such calls one at a
                    // time in submit order.
                    final int response = mService.consumePurchase(IAB_VERSION, getContext().getPackageName(), token);
                    if (response != 0) {
                        String resMsg = IabHelper.getResponseDesc(response);
                        IabHelper.logError("Error consuming " + token + " " + resMsg);
                        String tipMsg = IabHelper.getTipsMsg(resMsg);
                        mOnIabConsumePurchaseListener.onConsumePurchaseCallback(IAB_STATE_FAIL, cbDataStr, tipMsg);
                        throw new RemoteException("Error consuming " + resMsg);
                    }
                    IabHelper.logDebug("Successfully consumed token: " + token);
                    mOnIabConsumePurchaseListener.onConsumePurchaseCallback(IAB_STATE_SUCCESS, cbDataStr);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mOnIabConsumePurchaseListener.onConsumePurchaseCallback(IAB_STATE_FAIL, cbDataStr);
                }
            }
        });
    }

    /**
     * Consumes a fresh purchase on the executor and reports through onPayCallback. A null service
     * reports failure at once instead of returning silently.
     */
    static void onFinishPay(final String purchaseData, final String signature) throws JSONException {
        IabHelper.logDebug("onFinishPay: purchaseData = " + purchaseData + " signature = " + signature);
        if (mService == null) {
            onPayCallback(IAB_STATE_FAIL, purchaseData, null);
            return;
        }
        final JSONObject object = new JSONObject(purchaseData);
        mBillingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = object.optString("purchaseToken");
                    IabHelper.logDebug("token = " + token);
                    final int response = mService.consumePurchase(IAB_VERSION, getContext().getPackageName(), token);
                    if (response != 0) {
                        String resMsg = IabHelper.getResponseDesc(response);
                        IabHelper.logError("Error onFinishPay " + token + " " + resMsg);
                        String tipMsg = IabHelper.getTipsMsg(resMsg);
                        onPayCallback(IAB_STATE_FAIL, purchaseData, tipMsg);
                        throw new RemoteException("Error onFinishPay " + resMsg);
                    }
                    IabHelper.logDebug("Successfully onFinishPay token: " + token);
                    // On success the signature goes in the message slot, so the native side gets
                    // both receipt and signature.
                    onPayCallback(IAB_STATE_SUCCESS, purchaseData, signature);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onPayCallback(IAB_STATE_FAIL, purchaseData, null);
                }
            }
        });
    }

    /**
     * Parses payload as JSON and compares its "target" field. Example: target "p1" with payload
     * {"target":"p1"} gives true. A payload without "target" makes getString throw, which ends the
     * getPurchase loop.
     */
    private static boolean checkPayload(String target, String payload) throws JSONException {
        IabHelper.logDebug("checkPayload: playerId = " + target + " payload = " + payload);
        JSONObject jsonData = new JSONObject(payload);
        String jTarget = jsonData.getString("target");
        if (target.equals(jTarget)) {
            return true;
        }
        return false;
    }

    /**
     * Sends consume results to iab.onCheckOrderCallback on the GL thread, where the JavaScript
     * engine runs. The three overloads differ only in how many arguments they pass.
     */
    public static IabHelper.OnIabConsumePurchaseListener mOnIabConsumePurchaseListener = new IabHelper.OnIabConsumePurchaseListener() {
        @Override
        public void onConsumePurchaseCallback(final int state, final String receipt, final String msg) {
            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Arguments are joined unquoted, so the JSON receipt text from consumePurchase
                    // becomes an object literal in JavaScript, and a null argument prints as null.
                    String evalStr = "iab.onCheckOrderCallback(" + state + ", " + receipt + ", " + msg + ")";
                    Cocos2dxJavascriptJavaBridge.evalString(evalStr);
                }
            });

        }

        @Override
        public void onConsumePurchaseCallback(final int state, final String receipt) {
            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String evalStr = "iab.onCheckOrderCallback(" + state + ", " + receipt + ")";
                    Cocos2dxJavascriptJavaBridge.evalString(evalStr);
                }
            });
        }

        @Override
        public void onConsumePurchaseCallback(final int state) {
            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String evalStr = "iab.onCheckOrderCallback(" + state + ")";
                    IabHelper.logDebug("evalStr: " + evalStr);
                    Cocos2dxJavascriptJavaBridge.evalString(evalStr);
                }
            });
        }

    };

    /**
     * Reports only finish (1) or error (0); the prices themselves are read later with
     * requestPriceByIdentifier.
     */
    public static IabHelper.OnIabQuerySkuDetailsListener mOnIabQuerySkuDetailsListener = new IabHelper.OnIabQuerySkuDetailsListener() {
        @Override
        public void onQuerySkuDetailsCallback(final int state) {
            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String evalStr = "iab.onQuerySkuDetailsCallback(" + state + ")";
                    IabHelper.logDebug("evalStr: " + evalStr);
                    Cocos2dxJavascriptJavaBridge.evalString(evalStr);
                }
            });
        }
    };

    /**
     * Maps productId to the price string from the store. The executor thread writes it and
     * requestPriceByIdentifier reads it, and entries are never removed.
     */
    static Map<String, String> products = new HashMap<String, String>();

    // Returns the ids whose price is not cached yet
    static ArrayList<String> checkNewSkuDetails(String[] productIds) {
        ArrayList<String> skuList = new ArrayList<String> ();
        for (String sku : productIds) {
            if (!products.containsKey(sku)) {
                skuList.add(sku);
            }
        }
        return skuList;
    }

    /**
     * Fetches prices only for uncached ids and then signals the listener. With every id already
     * cached, it reports finish at once with no service call.
     */
    static void querySkuDetails(final String[] productIds) {
        if (mService == null) {
            mOnIabQuerySkuDetailsListener.onQuerySkuDetailsCallback(IAB_QUERY_SKU_ERROR);
            return;
        }
        final ArrayList<String> skuList = checkNewSkuDetails(productIds);
        if (skuList.size() == 0) {
            mOnIabQuerySkuDetailsListener.onQuerySkuDetailsCallback(IAB_QUERY_SKU_FINISH);
            return;
        }
        mBillingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = mService.getSkuDetails(IAB_VERSION, getContext().getPackageName(), PRODUCT_TYPE, querySkus);

                    // A missing DETAILS_LIST counts as failure even when the response code is 0.
                    if (!skuDetails.containsKey("DETAILS_LIST")) {
                        int response = IabHelper.getResponseCodeFromBundle(skuDetails);
                        if (response != 0) {
                            IabHelper.logError( "querySkuDetails() failed: " + IabHelper.getResponseDesc(response));
                        }
                        else {
                            IabHelper.logError( "querySkuDetails() returned a bundle with neither an error nor a detail list.");
                        }
                        mOnIabQuerySkuDetailsListener.onQuerySkuDetailsCallback(IAB_QUERY_SKU_ERROR);
                        return;
                    }
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        // A malformed entry is skipped; the rest are still cached and finish is
                        // still reported.
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String productId = object.optString("productId");
                            String price = object.optString("price");
                            IabHelper.logDebug(productId + " = " + price);
                            // Ids the store does not return stay uncached, so the next query asks
                            // for them again.
                            products.put(productId, price);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mOnIabQuerySkuDetailsListener.onQuerySkuDetailsCallback(IAB_QUERY_SKU_FINISH);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mOnIabQuerySkuDetailsListener.onQuerySkuDetailsCallback(IAB_QUERY_SKU_ERROR);
                }
            }
        });
    }

    /**
     * Returns null for an id whose price has not been fetched yet, so it is meaningful only after
     * a finish callback.
     */
    static String requestPriceByIdentifier(String productId) {
        return products.get(productId);
    }

    /**
     * Afterwards mService is null, so billing calls fail or return until init binds again.
     */
    public static void dispose() {
        IabHelper.logDebug("dispose");
        doUnBindService();
    }
}
