/*
 * Checks that ShareAdapter opens LINE and Twitter only when their apps are installed, and checks
 * the intents it starts for text and for images.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class ShareAdapterTest extends StartedGame {
    /**
     * Registers a package with Robolectric's package manager so that ShareAdapter's installed-app
     * check finds it; before this, no share activity starts.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @Test
    public void lineSharesOnlyWhenInstalled() {
        ShareAdapter.share2LineMsg("hi");
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("jp.naver.line.android");
        ShareAdapter.share2LineMsg("high score: 100");
        // The message is percent-encoded into LINE's msg/text URI: spaces become %20 and the colon
        // becomes %3A.
        assertEquals("line://msg/text/high%20score%3A%20100", shadowOf(activity).getNextStartedActivity().getDataString());
        ShareAdapter.share2LineImage("/sdcard/shot.png");
        // The image path is appended as it is, so an absolute path gives the double slash.
        assertEquals("line://msg/image//sdcard/shot.png", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void twitterSharesOnlyWhenInstalled() {
        ShareAdapter.share2Twitter("hi");
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.twitter.android");
        ShareAdapter.share2Twitter("high score");
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("com.twitter.android", text.getPackage());
        assertEquals("high score", text.getStringExtra(Intent.EXTRA_TEXT));

        // With an image, the intent still targets Twitter's package and carries the text, with the
        // file given as a file URI in EXTRA_STREAM.
        ShareAdapter.share2Twitter("high score", "/sdcard/shot.png");
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", image.getPackage());
        assertEquals("high score", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
