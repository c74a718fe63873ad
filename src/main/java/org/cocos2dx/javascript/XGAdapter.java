/*
 * Wraps the XG push library: reading this device's push token, adding and deleting tags, and
 * scheduling or clearing local notifications. Each call passes the activity cached by getContext
 * as the library's context.
 */
package org.cocos2dx.javascript;

import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XGAdapter {

	private static Cocos2dxActivity sCocos2dxActivity;
	/**
	 * Caches the activity on first use, as Utilsex.getContext does.
	 */
	public static Cocos2dxActivity getContext() {
		if (sCocos2dxActivity == null) {
			sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		}
		return sCocos2dxActivity;
	}
	public static String getDeviceToken(){
		return XGPushConfig.getToken(getContext());
	}
	public static void setTag(String tag){
		XGPushManager.setTag(getContext(),tag);
	}
	public static void delTag(String tag){
		XGPushManager.deleteTag(getContext(),tag);
	}

	/**
	 * time is in epoch milliseconds and is split into a yyyyMMdd date, an HH hour and an mm
	 * minute, each formatted in the device's default time zone, so seconds are dropped.
	 */
	public static void addNotification(long time,String title,String body){
		XGLocalMessage msg = new XGLocalMessage();
		msg.setType(1);
		msg.setTitle(title);
		msg.setContent(body);
		Date  date = new Date(time);
		// New formatters are built on each call because SimpleDateFormat instances are not
		// thread-safe to share.
		SimpleDateFormat sdfdate =new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfhour =new SimpleDateFormat("HH");
		SimpleDateFormat sdfmin =new SimpleDateFormat("mm");
		msg.setDate(sdfdate.format(date));
		msg.setHour(sdfhour.format(date));
		msg.setMin(sdfmin.format(date));
		XGPushManager.addLocalNotification(getContext(), msg);
	}
	public static void clearNotifications(){
		XGPushManager.clearLocalNotifications(getContext());
	}

}
