/*
 * Starts the game's billing and ad-info bridges once the engine activity is created, hands every
 * activity result to IabAdapter so that a purchase screen's result reaches billing, and releases
 * billing when destroyed.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IabAdapter.init();
        Utilsex.initAdInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IabAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IabAdapter.dispose();
    }
}
