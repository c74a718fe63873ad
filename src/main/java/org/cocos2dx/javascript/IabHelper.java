package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class IabHelper {
    final static String TAG = "IabHelper";
    /**
     * Only logDebug checks this flag; warnings and errors are always logged.
     */
    static boolean mDebugLog = false;

    // The billing API's response codes 0..8, by code
    final static String[] RESPONSE_DESCS = ("OK/User Canceled/Service Unavailable/Billing Unavailable/Item Unavailable"
            + "/Developer Error/Error/Item Already Owned/Item Not Owned").split("/");

    public static void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    static void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    static void logError(String msg) {
        Log.e(TAG, msg);
    }

    // RESPONSE_CODE of a billing bundle: absent means OK, else an Integer or a Long
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get("RESPONSE_CODE");
        // A value of any other type throws ClassCastException.
        return o == null ? 0 : ((Number) o).intValue();
    }

    // "code:Description"
    static String getResponseDesc(int code) {
        // Negative codes and codes past the table read Unknown: -1001 gives "-1001:Unknown".
        return code + ":" + (code >= 0 && code < RESPONSE_DESCS.length ? RESPONSE_DESCS[code] : "Unknown");
    }

    // The description without its "code:" prefix, as a JavaScript string for the iab.* scripts
    static String getTipsMsg(String resMsg) {
        // Cuts at the first colon, so "6:Error" gives "Error" in quotes; a string without a colon
        // is quoted whole.
        return JSONObject.quote(resMsg.substring(resMsg.indexOf(':') + 1));
    }

    public interface OnIabConsumePurchaseListener {
        void onConsumePurchaseCallback(int state, String receipt, String msg);

        void onConsumePurchaseCallback(int state, String receipt);

        void onConsumePurchaseCallback(int state);
    }

    public interface OnIabQuerySkuDetailsListener {
        void onQuerySkuDetailsCallback(int state);
    }
}
