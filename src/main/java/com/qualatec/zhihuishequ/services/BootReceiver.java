/*
 * Starts DaemonService when a broadcast arrives, which the class comment describes as the system
 * boot broadcast, so push delivery begins after startup.
 */
package com.qualatec.zhihuishequ.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收系统启动广播，则需要实现消息推送服务的开机自动启动的功能
 * 
 * 
 */
public class BootReceiver extends BroadcastReceiver {

	private static final String SERVICE_ACTION = "com.qualatec.zhihuishequ.services.DeamonService";

	@Override
	public void onReceive(Context context, Intent intent) {	
		context.startService(new Intent(context, DaemonService.class));
	}
}
