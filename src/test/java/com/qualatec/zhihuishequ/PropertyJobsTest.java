/*
 * Tests of the property message and property service screens, XMPP push handling and the
 * background poll. Screens are opened as ActivityGroup hosts after the seeded resident logs in,
 * and tab returns the activity of the checked tab. Push tests create the XmppService the app
 * started, then send a message over a separate Smack connection. The poll test creates
 * DaemonService after a boot broadcast, with its minute shortened. Every service created is kept
 * in mServices and destroyed after each test, which also restores the minute. The remaining
 * helpers read back broadcasts, notifications, stored messages and the server's service requests.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.dao.GetPropertyServicesDao;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.services.DaemonService;
import com.qualatec.zhihuishequ.services.XmppService;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyMsgActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesComplainActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesFeedBackActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesGuideActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesRepairActivity;
import com.qualatec.zhihuishequ.xmpp.Client;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J29–J32: property messages, property services, push and the background poll. */
public class PropertyJobsTest extends AppTestBase {

	@Test
	public void j29_propertyMessages_expandMarksReadAndShowsPictures() {
		loginSeededUser();
		runTasks();
		// VillageType "1" opens the urban variant of the message screen.
		ActivityGroup msgs = open(PropertyMsgActivity.class, extra("VillageType", "1"));
		Activity urgent = tab(msgs);
		runTasks();
		ListView list = list(urgent, R.id.property_msg_listview);
		assertTrue(rows(list).contains("3号楼电梯12月20日上午进行年检，请走楼梯。"));

		// 展开消息并标记为已读
		int row = rowWith(list, "3号楼电梯12月20日上午进行年检");
		// The stored copy is unread before the row is clicked, and expanding the row writes isRead
		// "1" to the database.
		assertEquals("0", stored("1", "10302").isRead);
		click(list, row);
		assertEquals("1", stored("1", "10302").isRead);

		// 图片消息：缴费提醒里展开后显示已下载的图片
		((RadioButton) msgs.findViewById(R.id.property_msg_bill_reminder)).setChecked(true);
		Activity bills = tab(msgs);
		runTasks();
		list = list(bills, R.id.property_msg_listview);
		View picture = click(list, rowWith(list, "取暖费缴费通知"));
		assertEquals(View.VISIBLE, picture.findViewById(R.id.property_msg_img).getVisibility());
		// The expanded bill message shows its picture, and the image file has been saved locally.
		assertTrue(FileManager.isFileExist("pm_fee_1.png"));
	}

	@Test
	public void j29_propertyMessages_pullForNewAndScrollForOlder() {
		loginSeededUser();
		runTasks();
		GlobalContext.getInstance().setCurrentVillage("东于村");
		// VillageType "2" with a rural village gives a different title and hides the bill reminder
		// tab. An empty first load shows the no-records toast.
		ActivityGroup msgs = open(PropertyMsgActivity.class, extra("VillageType", "2"));
		assertEquals("村社消息", ((TextView) msgs.findViewById(R.id.brower_title)).getText().toString());
		assertEquals(View.GONE, msgs.findViewById(R.id.property_msg_bill_reminder).getVisibility());
		Activity urgent = tab(msgs);
		runTasks();
		assertEquals("亲，暂无消息记录哦", ShadowToast.getTextOfLatestToast());

		PullToRefreshListView ptr = (PullToRefreshListView) urgent.findViewById(R.id.property_msg_listview);
		// Pulling down fetches one new message. The header reports the count, and exactly one
		// message of that type is then stored for the village.
		pull(ptr);
		TextView header = (TextView) ptr.getRefreshableView().findViewById(R.id.listview_header);
		runUntil(() -> "更新了1条新消息".equals(header.getText().toString()));
		assertTrue(rows(ptr.getRefreshableView()).contains("12月19日上午在村委会召开村民大会。"));
		assertEquals(1, DatabaseManager.getInstance().getPropertyMsg(user().userId, "1010301", "1", 1, 10).size());

		// Scrolling to the end asks for older messages. The footer must become visible with the
		// no-more text.
		scrollToEnd(ptr);
		TextView footer = (TextView) ptr.getRefreshableView().findViewById(R.id.listview_footer);
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);
		// 点列表底部那一行：再取更早的消息，仍没有
		runTasks();
		ListView list = ptr.getRefreshableView();
		// getCount includes header and footer rows, so count minus footers is the first footer's
		// position. For example, one header, one message and one footer give 3 - 1 = 2.
		click(list, list.getCount() - list.getFooterViewsCount());
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);
	}

	@Test
	public void j30_propertyServices_listReadSubmitDeleteAndGuide() throws Exception {
		loginSeededUser();
		runTasks();
		ActivityGroup hall = open(PropertyServicesActivity.class, null);
		Activity repair = tab(hall);
		runTasks();
		ListView list = list(repair, R.id.property_services_listview);
		assertTrue(rows(list).contains("厨房水管漏水，请尽快派人维修。"));

		// 打开一条，阅读物业的回复，并标记为已读
		click(list, rowWith(list, "厨房水管漏水"));
		runTasks();
		Activity feedback = openNext(repair);
		assertTrue(feedback instanceof PropertyServicesFeedBackActivity);
		// The feedback screen shows the property company's reply to this request.
		assertEquals("已安排维修师傅明天上午上门。",
				((TextView) feedback.findViewById(R.id.property_services_feedback_reply)).getText().toString());
		// The server's copy reports isRead "4" once the request has been opened.
		assertEquals("4", onServer("3", "厨房水管漏水，请尽快派人维修。").isRead);

		// 提交报修（空内容先被拒绝），附一张照片
		repair.findViewById(R.id.property_services_pending_btn).performClick();
		Activity commit = openNext(repair);
		commit.findViewById(R.id.property_services_commit_button).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(commit, R.id.property_services_commit_edit_box, "单元门禁坏了，刷卡打不开。");
		commit.findViewById(R.id.property_services_commit_take_photo).performClick();
		// pickPhoto attaches the stub server's image file as the taken photo.
		pickPhoto(commit, "stubs/server/files/service/ps_401.png");
		commit.findViewById(R.id.property_services_commit_button).performClick();
		runTasks();
		assertEquals("您所提交的信息已提交至物业管理员", ShadowToast.getTextOfLatestToast());
		PropertyServicesMsg sent = onServer("3", "单元门禁坏了，刷卡打不开。");
		// A non-empty imgUrl on the server's record shows that the photo was uploaded with the
		// request.
		assertFalse(sent.imgUrl.isEmpty());
		// Hands the commit screen's result to the repair tab, which reloads so that the new
		// request shows at position 2.
		giveResult(commit, repair);
		assertEquals(2, rowWith(list, "单元门禁坏了"));

		// 删除自己提交的
		repair.findViewById(R.id.property_services_delete_left_btn).performClick();
		// In delete mode, clicking row 2 selects the new request, and the right button confirms
		// the delete.
		click(list, 2);
		repair.findViewById(R.id.property_services_delete_right_btn).performClick();
		runTasks();
		assertEquals("删除消息成功", ShadowToast.getTextOfLatestToast());
		assertFalse(rows(list).contains("单元门禁坏了"));
		// The request is gone from both the list and the server.
		assertEquals(null, onServer("3", "单元门禁坏了，刷卡打不开。"));

		// 其他标签：投诉；办事指南
		((RadioButton) hall.findViewById(R.id.property_services_complain)).setChecked(true);
		Activity complain = tab(hall);
		assertTrue(complain instanceof PropertyServicesComplainActivity);
		runTasks();
		// The complaint tab lists its own requests, and its guide button opens the guide screen.
		assertTrue(rows(list(complain, R.id.property_services_listview)).contains("3号楼二单元楼道灯不亮。"));
		complain.findViewById(R.id.property_services_guide).performClick();
		assertTrue(openNext(complain) instanceof PropertyServicesGuideActivity);
	}

	@Test
	public void j30_propertyServices_deleteBeforeTheListLoads_andAVillageWithNoneScrolledToTheEnd() {
		loginSeededUser();
		runTasks();
		// 列表还没载入（网络慢）就点删除：进入删除状态，列表随后载入
		Activity repair = beforeTasksRun(() -> {
			Activity screen = open(PropertyServicesRepairActivity.class, null);
			screen.findViewById(R.id.property_services_delete_left_btn).performClick();
			return screen;
		});
		// The right delete button being visible shows that delete mode took effect before any rows
		// existed.
		assertEquals(View.VISIBLE, repair.findViewById(R.id.property_services_delete_right_btn).getVisibility());
		runTasks();
		// The rows then load normally after the tap on delete.
		assertTrue(rows(list(repair, R.id.property_services_listview)).contains("厨房水管漏水，请尽快派人维修。"));

		// 在没有物业服务记录的小区滚到底：没有更早的了
		GlobalContext.getInstance().setCurrentVillage("东于村");
		Activity none = open(PropertyServicesRepairActivity.class, null);
		runTasks();
		PullToRefreshListView ptr = (PullToRefreshListView) none.findViewById(R.id.property_services_listview);
		// The village has no records, so the list shows no rows. Scrolling to the end must still
		// show the no-more footer.
		assertEquals("", rows(ptr.getRefreshableView()));
		scrollToEnd(ptr);
		TextView footer = (TextView) ptr.getRefreshableView().findViewById(R.id.listview_footer);
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);
	}

	@Test
	public void j31_push_propertyMessageAndReply_fetchedStoredNotifiedAndBroadcast() throws Exception {
		loginSeededUser();
		runTasks();
		startPushService();
		clearNotices();
		// The subject names the kind of push, and the body names user, village and message type.
		// The app fetches the new message, stores it, posts a notification and broadcasts the
		// count.
		push(SEEDED_PHONE, "propertyMsg", "{\"userId\":\"10001\",\"districtId\":\"1010301\",\"msgType\":\"1\"}");
		runUntil(() -> broadcast("PropertyMsg") != null);
		assertEquals("1010301", broadcast("PropertyMsg").getStringExtra("villageId"));
		assertEquals(1, broadcast("PropertyMsg").getIntExtra("PropertyMsg", 0));
		assertEquals("紧急通知", shadowOf(lastNotification()).getContentTitle());
		assertEquals("12月19日上午在村委会召开村民大会。", lastNotification().tickerText.toString());
		assertEquals("10311", DatabaseManager.getInstance().getPropertyMsg("10001", "1010301", "1", 1, 10).get(0).msgId);

		// 物业回复了投诉
		clearNotices();
		// The server record is changed before the push, so the fetch the push triggers reads the
		// new reply.
		Servers.put("propertyServices", "onlineServicesId", "10402", "{\"reply\":\"电工明晚前修好。\",\"isRead\":\"1\"}");
		push(SEEDED_PHONE, "propertyService", "{\"userId\":\"10001\",\"districtId\":\"1010101\",\"onlineServicesType\":\"1\"}");
		runUntil(() -> broadcast("PropertyServices") != null);
		assertEquals("1010101", broadcast("PropertyServices").getStringExtra("villageId"));
		assertEquals("投诉信息", shadowOf(lastNotification()).getContentTitle());
		// The pushed reply is stored and is the first stored request of that type for the village.
		assertEquals("电工明晚前修好。", DatabaseManager.getInstance().getPropertyServices("10001", "1010101", "1", 1, 15).get(0).reply);
	}

	@Test
	public void j31_push_withoutSubject_careMessagesOfAVillageOfUnknownType() throws Exception {
		loginSeededUser();
		runTasks();
		startPushService();
		// Waits until the app's own client has an authenticated connection, then checks that it
		// negotiated TLS.
		runUntil(() -> connection() != null && connection().isAuthenticated());
		assertTrue(connection().isUsingTLS());
		clearNotices();
		// 龙城家园既不是住户的房产也不是他关注的小区；一条文字关怀，一条没有图片路径的图片关怀
		Servers.put("propertyMsgs", "msgId", "10321", "{\"msgId\":\"10321\",\"msgType\":\"3\",\"districtId\":\"1010102\","
				+ "\"userId\":\"\",\"smContent\":\"新春慰问品请到物业领取。\",\"sendMode\":\"1\",\"smTheme\":\"新春慰问\","
				+ "\"sendTime\":\"2026-12-15 09:00:00\",\"operateStatus\":\"1\"}");
		Servers.put("propertyMsgs", "msgId", "10322", "{\"msgId\":\"10322\",\"msgType\":\"3\",\"districtId\":\"1010102\","
				+ "\"userId\":\"\",\"smContent\":\"\",\"sendMode\":\"2\",\"smTheme\":\"新春联欢\","
				+ "\"sendTime\":\"2026-12-15 10:00:00\",\"operateStatus\":\"1\"}");
		// A push with no subject is still handled by the message type in its body. Both new
		// messages are fetched and stored, including the picture message that has no picture path.
		push(SEEDED_PHONE, null, "{\"userId\":\"10001\",\"districtId\":\"1010102\",\"msgType\":\"3\"}");
		runUntil(() -> broadcast("PropertyMsg") != null);
		assertEquals("1010102", broadcast("PropertyMsg").getStringExtra("villageId"));
		assertEquals(2, broadcast("PropertyMsg").getIntExtra("PropertyMsg", 0));
		assertEquals("物业关怀", shadowOf(lastNotification()).getContentTitle());
		assertEquals(2, DatabaseManager.getInstance().getPropertyMsg("10001", "1010102", "3", 1, 10).size());
	}

	@Test
	public void j31_push_preUserPassMakesTheAccountFormal() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		// Logs in an account whose stored status is "5". The server's record is changed to "6"
		// before the push, and the push's handling must bring the stored account to "6".
		logIn(login, "13900000002", SEEDED_PASSWORD);
		runUntil(() -> user() != null && "5".equals(user().status));
		startPushService();
		Servers.put("users", "mobileNo", "13900000002", "{\"status\":\"6\"}");
		push("13900000002", "preUserPass", "您已通过物业认证");
		runUntil(() -> "6".equals(DatabaseManager.getInstance().getAccount("10002").status));
		assertEquals("6", user().status);
		assertEquals("提醒", shadowOf(lastNotification()).getContentTitle());
	}

	@Test
	public void j32_backgroundPoll_bootStartsDaemonWhoseTimerRunsNetTask() {
		loginSeededUser();
		runTasks();
		GlobalContext.getInstance().setCurrentVillage("东于村");
		Application app = RuntimeEnvironment.getApplication();
		// Clears earlier started services, so the next one recorded comes from the boot broadcast.
		// Idling the main looper delivers that broadcast to its receiver.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent daemon = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());

		// 定时器的一分钟缩成 20 毫秒
		clearNotices();
		// Static field read by DaemonService for its timer period. It is changed before the
		// service is created so the first round runs within milliseconds.
		ReflectionHelpers.setStaticField(DaemonService.class, "sMinute", 20L);
		// Adding the controller to mServices means the service is destroyed after the test,
		// stopping its timer.
		mServices.add(Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1));
		runUntil(() -> broadcast("PropertyMsg") != null);
		assertEquals("1010301", broadcast("PropertyMsg").getStringExtra("villageId"));
		assertEquals(2, broadcast("PropertyMsg").getIntExtra("PropertyMsg", 0));
		// The poll stored the newest message of the current village first.
		assertEquals("10311", DatabaseManager.getInstance().getPropertyMsg("10001", "1010301", "1", 1, 10).get(0).msgId);

		// 新的一条图片通知没有图片路径：这一轮照样存下它，定时器不停
		clearNotices();
		Servers.put("propertyMsgs", "msgId", "10313", "{\"msgId\":\"10313\",\"msgType\":\"1\",\"districtId\":\"1010301\","
				+ "\"userId\":\"\",\"smContent\":\"\",\"sendMode\":\"2\",\"smTheme\":\"停电通知\","
				+ "\"sendTime\":\"2026-12-15 09:00:00\",\"operateStatus\":\"1\"}");
		runUntil(() -> broadcast("PropertyMsg") != null);
		assertEquals(1, broadcast("PropertyMsg").getIntExtra("PropertyMsg", 0));
		assertEquals("10313", DatabaseManager.getInstance().getPropertyMsg("10001", "1010301", "1", 1, 10).get(0).msgId);
	}

	/**
	 * Each service a test creates is kept here so stopServices can destroy it after the test.
	 */
	private final List<ServiceController<?>> mServices = new ArrayList<ServiceController<?>>();

	@After
	public void stopServices() {
		// Restores the minute to 60000 ms, because a static field would otherwise keep the
		// shortened value in later tests.
		ReflectionHelpers.setStaticField(DaemonService.class, "sMinute", 60 * 1000L);
		for (ServiceController<?> s : mServices) {
			s.destroy();
		}
	}

	/** Creates the push service the application started, as the system would. */
	private void startPushService() {
		// Takes started intents until XmppService's appears. Intents taken before it are dropped,
		// and none at all fails the test.
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (XmppService.class.getName().equals(started.getComponent().getClassName())) {
				mServices.add(Robolectric.buildService(XmppService.class, started).create().startCommand(0, 1));
				return;
			}
		}
		throw new AssertionError("XmppService not started");
	}

	private static XMPPConnection connection() {
		// Reads the private connection of the Client singleton by reflection. Callers check for
		// null because it may not exist yet.
		return ReflectionHelpers.getField(Client.getInstance(), "connection");
	}

	/** Sends a message (subject null: none) to the phone's XMPP account from another account, as the property company does. */
	private static void push(String phone, String subject, String body) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Host, port and server name come from the app's own resources, so the sender reaches the
		// same server the app uses. SASL is off and TLS is required.
		ConnectionConfiguration config = new ConnectionConfiguration(app.getString(R.string.xmpp_host),
				Integer.parseInt(app.getString(R.string.xmpp_port)), app.getString(R.string.xmpp_serverName));
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection sender = new XMPPConnection(config);
		sender.connect();
		sender.login("push", "push");
		// The recipient is the phone number at the XMPP server name, the account the app logs into
		// for that phone.
		Message message = new Message(phone + "@" + app.getString(R.string.xmpp_serverName));
		message.setSubject(subject);
		message.setBody(body);
		sender.sendPacket(message);
		sender.disconnect();
	}

	/** Clears the broadcasts and notifications so far. */
	private static void clearNotices() {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** The last "PropertyBroadcast" sent with that extra, or null. */
	private static Intent broadcast(String extra) {
		Intent last = null;
		// Scans every recorded broadcast and keeps the last match, so a later broadcast with the
		// same extra replaces an earlier one.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("PropertyBroadcast".equals(i.getAction()) && i.hasExtra(extra)) {
				last = i;
			}
		}
		return last;
	}

	private static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Fails the test when nothing has been posted, instead of returning null. Otherwise it
		// returns the last entry of the shadow's list.
		assertFalse(all.isEmpty());
		return all.get(all.size() - 1);
	}

	/** The stored copy of a property message of the current village. */
	private static PropertyMsg stored(String type, String msgId) {
		// Only the first page of ten of that type is searched, so a message beyond it raises the
		// AssertionError.
		for (PropertyMsg m : DatabaseManager.getInstance().getPropertyMsg(user().userId,
				GlobalContext.getInstance().getCurrentVillage().districtId, type, 1, 10)) {
			if (msgId.equals(m.msgId)) {
				return m;
			}
		}
		throw new AssertionError("not stored: " + msgId);
	}

	/** The resident's request of that type and content as the server lists it, or null. */
	private static PropertyServicesMsg onServer(String type, String content) throws Exception {
		// Asks the server through the app's own DAO, page 1 of 15, and compares content exactly.
		// The null result for a missing request is what the delete check relies on.
		List<PropertyServicesMsg> all = new GetPropertyServicesDao(user().userId,
				GlobalContext.getInstance().getCurrentVillage().districtId, type, null, null, null, 1, 15).get().result.result;
		for (PropertyServicesMsg m : all) {
			if (content.equals(m.content)) {
				return m;
			}
		}
		return null;
	}

	private static void giveResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// The result goes to the receiver's parent when it is hosted in an ActivityGroup,
		// otherwise to the receiver itself. The sender must already be finishing.
		shadowOf(to.getParent() != null ? to.getParent() : to).receiveResult(from.getIntent(),
				shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}
}
