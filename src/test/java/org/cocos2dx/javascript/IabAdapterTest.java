/*
 * Drives IabAdapter against the fake Google Play service and reads what it tells the game's
 * JavaScript from the bridge log. Each test starts from a freshly bound service. idle() must
 * follow any call whose work goes to the billing executor, or the scripts and the fake's state are
 * read before they change. Purchases go out by getBuyIntent and come back through the activity's
 * onActivityResult with request code 1003. They end in iab.onPayCallback scripts whose state is 1
 * for success, 0 for a cancel and -1 for a failure.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IabAdapterTest extends StartedGame {
    /**
     * Developer payload naming target p1; getPurchase("p1") later picks out the purchases made
     * with it.
     */
    static final String PAYLOAD = "{\"target\":\"p1\"}";

    @Test
    public void queryGivesTheListedPrices() throws Exception {
        googlePlay.addProduct("gold", "$0.99");
        IabAdapter.querySkuDetails(new String[] {"gold", "silver"});
        // The fake refuses getSkuDetails on the main thread, so the query runs on the billing
        // executor; idle waits for it, then runs the callback it posted.
        idle();
        // State 1 even though silver is not listed: an unknown product simply has no price.
        assertTrue(scripts().contains("iab.onQuerySkuDetailsCallback(1)"));
        assertEquals("$0.99", IabAdapter.requestPriceByIdentifier("gold"));
        assertNull(IabAdapter.requestPriceByIdentifier("silver"));

        // With no bound service, the same query reports state 0 instead.
        IabAdapter.mService = null;
        IabAdapter.querySkuDetails(new String[] {"silver"});
        idle();
        assertTrue(scripts().contains("iab.onQuerySkuDetailsCallback(0)"));
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        googlePlay.addProduct("gold", "$0.99");
        IabAdapter.getBuyIntent("gold", PAYLOAD);
        // getBuyIntent starts the fake's purchase PendingIntent for a result with request code
        // 1003, the code that the screen's result is then fed back with.
        assertEquals(1003, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        Intent paid = googlePlay.pay("gold", PAYLOAD);
        // The result that pay returns is the screen's reply: RESPONSE_CODE 0, the purchase JSON
        // and the fixed signature.
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, paid);
        idle();
        String purchase = paid.getStringExtra("INAPP_PURCHASE_DATA");
        // The receipt goes in as raw JSON and the signature unquoted, since ShadowIabAdapter
        // concatenates them; the purchase is also consumed, so gold is no longer owned.
        assertTrue(scripts().contains("iab.onPayCallback(1, " + purchase + ", unsigned)"));
        assertFalse(googlePlay.isOwned("gold"));
    }

    @Test
    public void cancelledFailedOrUnavailablePurchaseIsReported() {
        googlePlay.addProduct("gold", "$0.99");
        IabAdapter.getBuyIntent("gold", PAYLOAD);
        // A canceled result with response 1 gives state 0 and no message; an OK result carrying
        // RESPONSE_CODE 6 fails with -1 and that code's quoted text, in the form
        // IabHelper.getTipsMsg gives.
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(scripts().contains("iab.onPayCallback(0, null, null)"));
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertTrue(scripts().contains("iab.onPayCallback(-1, null, \"Error\")"));

        // diamond is not in the catalog, so the fake answers 4 and the failure is reported at
        // once, with no idle needed.
        IabAdapter.getBuyIntent("diamond", PAYLOAD);
        assertTrue(scripts().contains("iab.onPayCallback(-1, null, \"Item Unavailable\")"));
    }

    @Test
    public void purchaseWithoutTheServiceFails() throws Exception {
        googlePlay.addProduct("gold", "$0.99");
        Intent paid = googlePlay.pay("gold", PAYLOAD);
        // Without a service the buy fails at once, and a paid result arriving later is still
        // reported as -1 with its receipt and is not consumed, so gold stays owned.
        IabAdapter.mService = null;
        IabAdapter.getBuyIntent("gold", PAYLOAD);
        assertTrue(scripts().contains("iab.onPayCallback(-1, null, null)"));
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, paid);
        String purchase = paid.getStringExtra("INAPP_PURCHASE_DATA");
        assertTrue(scripts().contains("iab.onPayCallback(-1, " + purchase + ", null)"));
        assertTrue(googlePlay.isOwned("gold"));
    }

    @Test
    public void restoreConsumesTheTargetsPurchases() throws Exception {
        String purchase = googlePlay.pay("gold", PAYLOAD).getStringExtra("INAPP_PURCHASE_DATA");
        // Two owned purchases with different targets: only the one whose payload names p1 is
        // restored and consumed.
        googlePlay.pay("silver", "{\"target\":\"p2\"}");
        IabAdapter.getPurchase("p1");
        idle();
        JSONObject order = new JSONObject().put("receipt", purchase).put("signature", "unsigned");
        // The restore's check-order script is the first script the game got, with receipt and
        // signature inside one JSON object.
        assertEquals("iab.onCheckOrderCallback(1, " + order + ")", scripts().get(0));
        assertFalse(googlePlay.isOwned("gold"));
        assertTrue(googlePlay.isOwned("silver"));
    }

    @Test
    public void releaseUnbindsBillingAndANewStartBindsAgain() throws Exception {
        // Destroying the activity unbinds its one connection and clears mService; a new activity
        // binds again, and its service arrives after idle.
        game.destroy();
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        assertNull(IabAdapter.mService);
        Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        assertNotNull(IabAdapter.mService);
    }
}
