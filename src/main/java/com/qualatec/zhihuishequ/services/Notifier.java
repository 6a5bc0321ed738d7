/*
 * Builds and posts status-bar notifications whose tap opens a given activity, passing the message
 * type and village type as extras. Each instance holds a context and the NotificationManager
 * looked up in the constructor.
 */
package com.qualatec.zhihuishequ.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.Random;

/**
 * 通知类，用于在通知栏向用户显示消息。
 * 
 */
public class Notifier {

	private Context mContext;
	private NotificationManager mNotificationManager;

	private static final int NOTIFICATION_ID = 410205;

	private static final Random random = new Random(System.currentTimeMillis());

	public Notifier(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 发送通知到状态栏
	 * 
	 * @param notificationId
	 *            消息ID
	 * @param title
	 *            消息标题
	 * @param descr
	 *            消息的摘要
	 * @param clazz
	 *            点消息时跳转到的Activity
	 * @param type
	 *            消息类型
	 * @param villageType
	 *            小区类型
	 */
	@SuppressWarnings("deprecation") // notification's setLatesteventInfo is
										// deprecated
	public void notify(String notificationId, String title,
			String descr, Class<?> clazz, String type, String villageType) {
		AppLogger.i("NotificationId:" + notificationId);
		AppLogger.i("NotificationTitle:" + title);

		// Uses the legacy Notification fields: the launcher icon, default lights and sound,
		// auto-cancel on tap, and the summary as ticker text.
		Notification notification = new Notification();

		notification.icon = R.drawable.ic_launcher;

		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND; // default sound
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.tickerText = descr;

		Intent intent = new Intent(mContext, clazz);
		intent.putExtra("msg_type", type);
		intent.putExtra("VillageType", villageType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  

		// Request code 0 with FLAG_UPDATE_CURRENT means notifications that open the same activity
		// share one PendingIntent, whose extras are replaced by the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(mContext, title, descr, contentIntent);

		// The fixed id 1 makes each notification replace the previous one; notificationId is only
		// logged.
		mNotificationManager.notify(1, notification);
	}
}
