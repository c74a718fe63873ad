/*
 * Static helpers for a Cocos2d-x activity that report app, device and network facts and perform a
 * few system actions. Every helper reaches Android services through getContext, which caches the
 * running Cocos2dxActivity on first use. setScreenLock and isScreenLock share the static
 * mWakeLock, so lock state lasts for the whole process. getDeviceUId hashes the build serial and
 * falls back to macAddress, or to createUDIDForEmulator, which in turn calls getIPAddress.
 * initAdInfo fills adInfo on a background thread, and getVid returns null until that thread has
 * stored a result.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utilsex {
    /**
     * Non-null only while a lock taken by setScreenLock(true) is held; isScreenLock reports
     * exactly this.
     */
    public static  PowerManager.WakeLock mWakeLock =null;
	private static Cocos2dxActivity sCocos2dxActivity;
	/**
	 * The activity is cached on the first call, so later calls never re-read
	 * Cocos2dxActivity.getContext.
	 */
	public static Cocos2dxActivity getContext() {
		if (sCocos2dxActivity == null) {
			sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		}
		return sCocos2dxActivity;
	}

    @SuppressLint("Wakelock")
    public static void setScreenLock(boolean isLock){
        // true creates and acquires a new dim-screen wake lock with no timeout; false releases the
        // stored lock and clears the field, and does nothing if none is held.
        if(isLock){
            PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Utilsex");
            mWakeLock.acquire();
        }else{
            if(mWakeLock != null){
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }
    public static boolean isScreenLock(){
        return mWakeLock!= null;
    }
	/**
	 * Ends the whole JVM process with the given status, not just the activity.
	 */
	public static void exit(int code) {
		System.exit(code);
	}
	public static String getAppVersion() throws PackageManager.NameNotFoundException {
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		// Flags 0 asks for the basic PackageInfo only; a package that cannot be found raises
		// NameNotFoundException to the caller.
		PackageInfo packInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
		return packInfo.versionName;
	}
	public static String getBuildVersion() throws PackageManager.NameNotFoundException {
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo packInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
		// Returns the integer versionCode as decimal text, e.g. 12 becomes "12", unlike
		// getAppVersion, which returns the versionName string.
		return String.valueOf(packInfo.versionCode);
	}
    public static String getDeviceId(){
    	TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE); 
        return tm.getDeviceId();
    }
    public static String getSystemVersion(){
    	return android.os.Build.VERSION.RELEASE;//获取手机系统版本
    }
    public static String getPhoneModel() {
        // Joins brand and model with an underscore, e.g. brand "acme" and model "X1" give
        // "acme_X1".
        return android.os.Build.BRAND + "_"+android.os.Build.MODEL;
    }

    public static void openURL(String url) {

		Intent it = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW lets the system pick an app for the URI's scheme; startActivity throws
		// ActivityNotFoundException if no app can handle it.
		it.setData(Uri.parse(url));
		getContext().startActivity(it);
    }


    /**
     * Read once at class load; getDeviceUId treats null, empty or "unknown" as no usable serial.
     */
    private static final String DEVICE_ID = android.os.Build.SERIAL;
    private static String UNKNOWN_DEVICE_ID = "unknown";
    public static String getDeviceUId() {
        String m_szDevIDShort = null;
        if (DEVICE_ID != null && DEVICE_ID.length() > 0 && !DEVICE_ID.equals(UNKNOWN_DEVICE_ID)) {
            try {
                // The ID is the MD5 of the serial's bytes in the platform default charset, so the
                // same serial always gives the same ID.
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.reset();
                m.update(DEVICE_ID.getBytes());
                byte[] digest = m.digest();
                // Signum 1 reads the 16 digest bytes as a non-negative number, so toString(16)
                // gives plain hex with no minus sign.
                BigInteger bigInt = new BigInteger(1, digest);
                String hashtext = bigInt.toString(16);
                // toString drops leading zeros, so the hex is left-padded to 32 characters; e.g. a
                // digest starting with byte 0x0a gives 31 digits and gets one "0".
                while (hashtext.length() < 32) {
                    hashtext = "0" + hashtext;
                }
                m_szDevIDShort = hashtext;
                Log.v("Utilsex", "Get Device Id: "+m_szDevIDShort);
            } catch (NoSuchAlgorithmException e) {
                // This fallback yields "" when Wi-Fi is off.
                m_szDevIDShort = macAddress();
            }
        } else {
            // With no usable serial the ID includes the current time, so it differs from call to
            // call.
            m_szDevIDShort = createUDIDForEmulator();
        }

        return m_szDevIDShort;
    }

    private static WifiManager wm;
    public static String macAddress() {
        wm = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        String m_szLongID = "";
        if (wm.isWifiEnabled()) {
            WifiInfo info = wm.getConnectionInfo();
            // Only read while Wi-Fi is enabled; otherwise the method returns the initial "".
            m_szLongID = info.getMacAddress();
            Log.v("Utilsex", "Get macadress: "+m_szLongID);
        }else{
            Log.v("Utilsex", "Get MAC Error!");
        }
        return m_szLongID;
    }
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Returns the first non-loopback address of the requested family in enumeration order,
            // or "" if there is none or any exception occurs.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Text containing ':' is treated as IPv6; anything else counts as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                // Cuts the scope suffix after '%' and upper-cases the rest, e.g.
                                // "fe80::1%wlan0" becomes "FE80::1".
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // exceptions are swallowed; falls through to empty result
        return "";
    }
    public static String createUDIDForEmulator(){
        long millis = System.currentTimeMillis();
        // Bare milliseconds remain the result if building the longer form below throws.
        String uid = String.valueOf(millis);

        try {
            uid = "s"+android.os.Build.SERIAL +"i"+getIPAddress(true).replaceAll("[^0-9]","")+"t"+millis;
        }catch (Exception e){

        }
        return uid;
    }

    public static boolean isEmulator(){
        // True if any single build property matches one of these emulator patterns; the checks
        // short-circuit on the first match.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.SERIAL.equals("unknown")
                || Build.SERIAL.equals("android")
                || Build.SERIAL.equals("Android")
                || Build.MODEL.contains("sdk")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.contains("_sdk")
                || Build.PRODUCT.contains("sdk_")
                || Build.HARDWARE.equals("goldfish")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static String getUdid(){
        // Looks up the setting named by Settings.Secure.ANDROID_ID through the activity's content
        // resolver.
        return Settings.System.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Written by the thread that initAdInfo starts; it stays null until a lookup succeeds.
     */
    static AdvertisingIdClient.Info adInfo = null;


    public static String getVid(){


        Log.v("Utilsex", "get getVid: "+adInfo);
        // Callers get null before initAdInfo has finished or after its lookup failed.
        return adInfo!=null?adInfo.getId():null;
    }
    public static void initAdInfo(){

        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs here on a
        // new thread; each failure is only logged and leaves adInfo unchanged.
        Thread thread =  new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Utilsex.getContext().getApplicationContext());
                } catch (IOException e) {
                    Log.e ("Utilsex", "IOException error: " + e);
                } catch (IllegalStateException e) {
                    Log.e ("Utilsex", "IllegalStateException error: " + e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e ("Utilsex", "GooglePlayServicesNotAvailableException error: " + e);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e ("Utilsex", "GooglePlayServicesRepairableException error: " + e);
                }
            }
        });
        thread.start();

    }

}
