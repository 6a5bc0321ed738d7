package com.qualatec.zhihuishequ.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J32：开机广播启动 DaemonService，它的定时器运行 NetTask，取回当前小区的物业消息并广播 */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private ServiceController<DaemonService> service;

	@After
	public void tearDown() {
		DaemonService.sMinute = 60 * 1000;
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void bootStartsThePollWhoseTimerRunsNetTask() throws Exception {
		Servers.reset();
		GlobalContext app = GlobalContext.getInstance();
		assertNull(LoginActivity.login(app, "13900000001", DigestUtils.md5Hex("123456")));
		final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("PropertyBroadcast"));

		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());

		// 一分钟缩成 20 毫秒：首次在 9 × 20 毫秒后运行，之后每 7 × 20 毫秒一次
		DaemonService.sMinute = 20;
		service = Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 300 && broadcasts.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(broadcasts.size() > 0);
		assertEquals(6, broadcasts.get(0).getIntExtra("PropertyMsg", 0));
		assertEquals("1010101", broadcasts.get(0).getStringExtra("villageId"));
		assertEquals(2, DatabaseManager.getInstance().getPropertyMsg("10001", "1010101", "3", 1, 10).size());
	}
}
