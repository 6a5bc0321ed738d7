package com.qualatec.zhihuishequ.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.services.XmppService;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * J31：推送经 prosody（stubs/xmpp/prosody.sh start，CI 先启动它）到达已登录用户的 XmppService → Client →
 * MyPacketListener。推送由测试以帐号 push 发出，服务器那边的一步由后台替身完成。
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private GlobalContext app;
	private ServiceController<XmppService> service;
	private XMPPConnection sender;
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();

	@Before
	public void setUp() {
		Servers.reset();
		app = GlobalContext.getInstance();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("PropertyBroadcast"));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (sender != null) {
			sender.disconnect();
		}
	}

	@Test
	public void pushedMessagesAndRepliesAreFetchedStoredNotifiedAndBroadcast() throws Exception {
		login("13900000001");
		Servers.put("propertyMsgs", "msgId", "320", "{\"msgId\":\"320\",\"msgType\":\"1\",\"districtId\":\"1010101\","
				+ "\"userId\":\"\",\"smId\":\"320\",\"smTitle\":\"停气通知\",\"smContent\":\"明天9:00至12:00燃气管道检修，暂停供气。\","
				+ "\"sendMode\":\"1\",\"sendTime\":\"2026-12-16 08:00:00\",\"smTheme\":\"停气通知\",\"compId\":\"201\",\"operateStatus\":\"1\"}");
		push("13900000001", "propertyMsg", "{\"userId\":\"10001\",\"districtId\":\"1010101\",\"msgType\":\"1\"}");

		waitFor(() -> !broadcasts.isEmpty());
		Intent broadcast = broadcasts.get(0);
		assertEquals(3, broadcast.getIntExtra("PropertyMsg", 0));
		assertEquals("1010101", broadcast.getStringExtra("villageId"));
		assertEquals("1", broadcast.getStringExtra("VillageType"));
		List<PropertyMsg> stored = DatabaseManager.getInstance().getPropertyMsg("10001", "1010101", "1", 1, 10);
		assertEquals(3, stored.size());
		assertTrue(stored.stream().anyMatch(m -> "320".equals(m.msgId) && "0".equals(m.isRead)));
		assertEquals("紧急通知", shadowOf(lastNotification()).getContentTitle());

		// 物业回复了一条投诉
		Servers.put("propertyServices", "onlineServicesId", "402", "{\"reply\":\"已处理，请查看。\",\"isRead\":\"1\"}");
		push("13900000001", "propertyService", "{\"userId\":\"10001\",\"districtId\":\"1010101\",\"onlineServicesType\":\"1\"}");

		waitFor(() -> broadcasts.size() == 2);
		assertEquals(1, broadcasts.get(1).getIntExtra("PropertyServices", 0));
		assertEquals("1010101", broadcasts.get(1).getStringExtra("villageId"));
		List<PropertyServicesMsg> replies = DatabaseManager.getInstance().getPropertyServices("10001", "1010101", "1", 1, 15);
		assertEquals("已处理，请查看。", replies.get(0).reply);
		assertEquals("投诉信息", shadowOf(lastNotification()).getContentTitle());
	}

	@Test
	public void preUserPassMakesTheAccountFormal() throws Exception {
		login("13900000002");
		assertEquals("5", app.getUser_2().status);
		Servers.put("users", "mobileNo", "13900000002", "{\"status\":\"6\"}");
		push("13900000002", "preUserPass", "您的帐号已通过审核");

		waitFor(() -> lastNotification() != null);
		assertEquals("提醒", shadowOf(lastNotification()).getContentTitle());
		assertEquals("6", app.getUser_2().status);
		assertEquals("6", DatabaseManager.getInstance().getAccount("10002").status);
	}

	/** 用应用的登录存下帐号，再像宿主那样创建 GlobalContext 启动的 XmppService（它的 Client 随即登录 prosody） */
	private void login(String mobile) throws Exception {
		assertNull(LoginActivity.login(app, mobile, DigestUtils.md5Hex("123456")));
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!XmppService.class.getName().equals(started.getComponent().getClassName()));
		service = Robolectric.buildService(XmppService.class, started).create().startCommand(0, 1);
	}

	/** 以帐号 push 给 mobile 发一条推送；发给离线用户的消息由 prosody 存着，等用户登录时送到 */
	private void push(String mobile, String subject, String body) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(app.getString(R.string.xmpp_host),
				Integer.parseInt(app.getString(R.string.xmpp_port)), app.getString(R.string.xmpp_serverName));
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		if (sender == null) {
			sender = new XMPPConnection(config);
			sender.connect();
			sender.login("push", "push");
		}
		Message message = new Message(mobile + "@" + app.getString(R.string.xmpp_serverName));
		message.setSubject(subject);
		message.setBody(body);
		sender.sendPacket(message);
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
