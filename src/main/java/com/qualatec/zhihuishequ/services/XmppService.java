/*
 * Owns one XMPP Client for the service's lifetime: it is built in onCreate and disconnected in
 * onDestroy, and binding returns a plain Binder.
 */
package com.qualatec.zhihuishequ.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qualatec.zhihuishequ.xmpp.Client;

/**
 * 推送服务：创建 XMPP 客户端，客户端的线程在有存储的用户时登录，由 MyPacketListener 接收推送；
 * 服务销毁时断开连接。GlobalContext.startXmppService 启动并绑定它。
 */
public class XmppService extends Service {

	/** 应用是否在运行，GlobalContext.startXmppService 置为 true */
	public static boolean isAppRun;

	/**
	 * A bare Binder exposes no methods; binding only keeps the service alive while a client stays
	 * bound.
	 */
	private final IBinder mBinder = new Binder();
	private Client mClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mClient = new Client(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Relies on onCreate having set mClient before the service is destroyed.
		mClient.disconnect();
		super.onDestroy();
	}
}
