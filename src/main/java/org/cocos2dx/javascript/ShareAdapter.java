/*
 * Opens other apps' share screens from the game. Each share first checks that the target package
 * is installed, then starts an intent on the cached Cocos2dx activity. A missing app or any launch
 * error does nothing, and callers get no result either way.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShareAdapter {
    /**
     * Filled lazily by getContext and reused; the cast assumes the current context is a
     * Cocos2dxActivity.
     */
    private static Cocos2dxActivity sCocos2dxActivity;

    public static Cocos2dxActivity getContext() {
        if (sCocos2dxActivity == null) {
            sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        }
        return sCocos2dxActivity;
    }

    // Twitter

    public static void share2Twitter(String content) {
        share2Twitter(content, null);
    }

    public static void share2Twitter(String content, String imagePath) {
        if (appInstalled(getContext(), "com.twitter.android")) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.twitter.android");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                if (imagePath != null) {
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                }
                getContext().startActivity(shareIntent);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    // Line

    public static boolean appInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean lineInstalled() {
        return appInstalled(getContext(), "jp.naver.line.android");
    }

    public static void share2LineMsg(String msg) {
        if (lineInstalled()) {
            try {
                // Uri.encode percent-escapes the message so spaces and reserved characters survive
                // inside the URI path.
                Intent textIntent = Intent.parseUri(
                        "line://msg/text/" + Uri.encode(msg), Intent.URI_INTENT_SCHEME);
                getContext().startActivity(textIntent);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static void share2LineImage(String imagePath) {
        if (lineInstalled()) {
            try {
                Intent imageIntent = Intent.parseUri(
                        "line://msg/image/" + imagePath, Intent.URI_INTENT_SCHEME);
                getContext().startActivity(imageIntent);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

}
