/*
 * Checks Utilsex's device helpers against Robolectric's shadows: the screen wake lock, the app
 * versions from the manifest, opening a URL, and device facts set up through the shadowed
 * telephony and Wi-Fi services.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class UtilsexTest extends StartedGame {
    @Test
    public void screenLockHoldsAWakeLockUntilTurnedOff() {
        Utilsex.setScreenLock(true);
        // setScreenLock(true) created this wake lock, and the test then requires that
        // setScreenLock(false) releases this same lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(Utilsex.isScreenLock());
        assertTrue(wakeLock.isHeld());

        Utilsex.setScreenLock(false);
        assertFalse(Utilsex.isScreenLock());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void versionsAreTheManifests() throws Exception {
        // Values from the test build's manifest: versionName 1.0 and versionCode 1.
        assertEquals("1.0", Utilsex.getAppVersion());
        assertEquals("1", Utilsex.getBuildVersion());
    }

    @Test
    public void openURLViewsTheURL() {
        Utilsex.openURL("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
    }

    @Test
    public void deviceFacts() {
        // Android's getDeviceId requires READ_PHONE_STATE, so the permission is granted before the
        // shadowed telephony service is given a device id.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("358240051111110");
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:5e:10:00:01");
        // The Wi-Fi manager's connection info carries the MAC address that macAddress is expected
        // to report.
        shadowOf(wifi).setConnectionInfo(info);

        assertEquals("358240051111110", Utilsex.getDeviceId());
        assertEquals(Build.VERSION.RELEASE, Utilsex.getSystemVersion());
        assertEquals(Build.BRAND + "_" + Build.MODEL, Utilsex.getPhoneModel());
        // Under Robolectric the device is taken for an emulator.
        assertTrue(Utilsex.isEmulator());
        assertTrue(Utilsex.getDeviceUId().startsWith("sunknowni"));
        assertEquals("02:00:5e:10:00:01", Utilsex.macAddress());
    }
}
