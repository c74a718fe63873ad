/*
 * Checks that starting the game binds Google Play's billing service by its bind action and
 * package, and that IabAdapter keeps the service that StartedGame registered for that intent.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class AppActivityTest extends StartedGame {
    @Test
    public void startBindsGooglePlayBilling() {
        Intent bind = shadowOf(application).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
        assertEquals("com.android.vending", bind.getPackage());
        assertSame(googlePlay, IabAdapter.mService);
    }
}
