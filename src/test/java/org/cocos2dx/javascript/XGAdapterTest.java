/*
 * Checks XGAdapter's push features through the XG push classes: a lasting device token, tags kept
 * in the XGPush preferences, and local notifications scheduled as alarms and then cleared.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class XGAdapterTest extends StartedGame {
    @Test
    public void deviceTokenStaysTheSame() {
        String token = XGAdapter.getDeviceToken();
        assertFalse(token.isEmpty());
        // A second call returns the token saved by the first call instead of making a new one.
        assertEquals(token, XGAdapter.getDeviceToken());
    }

    @Test
    public void tagsAreSetAndDeleted() {
        XGAdapter.setTag("vip");
        XGAdapter.setTag("jp");
        XGAdapter.delTag("vip");
        // Tags are read straight from the XGPush preferences: vip was added and then deleted,
        // which leaves only jp.
        Set<String> tags = application.getSharedPreferences("XGPush", Context.MODE_PRIVATE).getStringSet("tags", null);
        assertEquals(Set.of("jp"), tags);
    }

    @Test
    public void notificationIsScheduledAtItsMinuteAndCleared() {
        Calendar time = Calendar.getInstance();
        time.set(2027, Calendar.JANUARY, 2, 15, 4, 35);
        // The notification is requested for 15:04:35, but the alarm falls at 15:04:00 because the
        // time is passed on only to the minute.
        XGAdapter.addNotification(time.getTimeInMillis(), "Energy", "Your energy is full");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        assertEquals(time.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());

        XGAdapter.clearNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
