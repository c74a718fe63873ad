// Stand-in for Tencent's XG push SDK, which no registry here serves: the device's token,
// made once per install and kept in SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("XGPush", Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        SharedPreferences preferences = preferences(context);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
