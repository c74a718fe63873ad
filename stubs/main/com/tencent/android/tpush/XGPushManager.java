// Stand-in for Tencent's XG push SDK, which no registry here serves: the device-side work.
// Tags are kept in SharedPreferences; local notifications are AlarmManager alarms whose
// broadcast carries the title and content.
package com.tencent.android.tpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    static final String ACTION_LOCAL_NOTIFICATION = "com.tencent.android.tpush.LOCAL_NOTIFICATION";

    /**
     * Tags are kept only on the device here; the XG SDK sends them to its push server.
     */
    public static void setTag(Context context, String tag) {
        editTags(context, tag, true);
    }

    public static void deleteTag(Context context, String tag) {
        editTags(context, tag, false);
    }

    private static void editTags(Context context, String tag, boolean add) {
        SharedPreferences preferences = XGPushConfig.preferences(context);
        Set<String> tags = new HashSet<String>(preferences.getStringSet("tags", new HashSet<String>()));
        if (add) {
            tags.add(tag);
        } else {
            tags.remove(tag);
        }
        preferences.edit().putStringSet("tags", tags).apply();
    }

    public static void addLocalNotification(Context context, XGLocalMessage msg) {
        long time;
        try {
            time = new SimpleDateFormat("yyyyMMddHHmm").parse(msg.getDate() + msg.getHour() + msg.getMin()).getTime();
        } catch (ParseException e) {
            Log.e("XGPushManager", "bad local notification time: " + e);
            return;
        }
        SharedPreferences preferences = XGPushConfig.preferences(context);
        int id = preferences.getInt("notifications", 0);
        Intent intent = notification(context).putExtra("title", msg.getTitle()).putExtra("content", msg.getContent());
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, id, intent));
        preferences.edit().putInt("notifications", id + 1).apply();
    }

    public static void clearLocalNotifications(Context context) {
        SharedPreferences preferences = XGPushConfig.preferences(context);
        int count = preferences.getInt("notifications", 0);
        AlarmManager alarmManager = alarmManager(context);
        for (int id = 0; id < count; id++) {
            alarmManager.cancel(pendingIntent(context, id, notification(context)));
        }
        preferences.edit().putInt("notifications", 0).apply();
    }

    // Extras aside, the same intent for adding and cancelling, so that cancel matches each alarm
    private static Intent notification(Context context) {
        return new Intent(ACTION_LOCAL_NOTIFICATION).setPackage(context.getPackageName());
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
