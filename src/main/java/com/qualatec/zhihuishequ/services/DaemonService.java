/*
 * Runs NetTask on a single Timer that is created in onCreate and cancelled in onDestroy, so the
 * task repeats only while the service is alive.
 */
package com.qualatec.zhihuishequ.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualatec.zhihuishequ.support.utils.AppConfig;

import java.util.Timer;

/**
 * 守护服务：用定时器每隔 AppConfig.AUTO_REFRESH_PERIOD 分钟运行一次 NetTask（首次在
 * AUTO_REFRESH_INITIALDELAY 分钟后），拉取物业消息和物业服务的回复。
 * 重复启动只走 onStartCommand，定时器只有一个；服务销毁时取消定时器。
 */
public class DaemonService extends Service {

	/** 一分钟的毫秒数（测试可改短） */
	static long sMinute = 60 * 1000;

	private Timer mTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		mTimer = new Timer();
		// Delay and period are in minutes, scaled by sMinute; if AUTO_REFRESH_PERIOD were 5, the
		// period would be 300000 ms. schedule uses fixed-delay timing, so a slow run pushes later
		// runs back.
		mTimer.schedule(new NetTask(this), AppConfig.AUTO_REFRESH_INITIALDELAY * sMinute,
				AppConfig.AUTO_REFRESH_PERIOD * sMinute);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound, so only startService can run it.
		return null;
	}

	@Override
	public void onDestroy() {
		// Cancelling stops all future runs; a run that is already executing still finishes.
		mTimer.cancel();
		super.onDestroy();
	}
}
