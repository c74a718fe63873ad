// Stand-in for the game's native library, which implements IabAdapter.onPayCallback on a device
// and is not built here: under Robolectric this shadow takes the call and hands it to the
// JavaScript stand-in, as IabAdapter's listeners do.
package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IabAdapter.class)
public class ShadowIabAdapter {
    @Implementation
    protected static void onPayCallback(int state, String receipt, String msg) {
        Cocos2dxJavascriptJavaBridge.evalString("iab.onPayCallback(" + state + ", " + receipt + ", " + msg + ")");
    }
}
