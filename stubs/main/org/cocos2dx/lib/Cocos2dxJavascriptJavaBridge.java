// Stand-in for the Cocos2d-x engine's JavaScript VM, which is not rebuilt here:
// it logs the script that the game's scripts would be given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
