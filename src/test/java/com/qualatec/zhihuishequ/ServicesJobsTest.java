/*
 * Drives five user jobs end to end against the seeded data. They cover querying fees by month and
 * opening payment pages, showing links in the in-app browser, the convenience grid for guests and
 * residents, subscribing to the family locator by SMS, and the village square menu. Each test uses
 * AppTestBase helpers to open a screen, run pending tasks, click and read list rows, and take the
 * next started activity. Robolectric shadows supply the last toast, the last SMS sent and the
 * intents queued by startActivity. pickMonth steers the fee screen's date dialog, while
 * assertShows and browserUrl check a browser screen or the intent that would open one.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualatec.zhihuishequ.ui.activity.BianminActivity;
import com.qualatec.zhihuishequ.ui.activity.BrowserActivity;
import com.qualatec.zhihuishequ.ui.activity.FeeQueryActivity;
import com.qualatec.zhihuishequ.ui.activity.ForumActivity;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgActivity;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;
import com.qualatec.zhihuishequ.ui.activity.QinQingTongGuideActivity;
import com.qualatec.zhihuishequ.ui.activity.SaleMallActivity;
import com.qualatec.zhihuishequ.ui.activity.VillageSquareActivity;
import com.qualatec.zhihuishequ.ui.activity.registerQinQingTong;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J24–J28: fee query, in-app browser, convenience grid, family locator, village square. */
public class ServicesJobsTest extends AppTestBase {

	@Test
	public void j24_feeQueryByMonth_andPaymentLinks() {
		loginSeededUser();
		FeeQueryActivity fee = open(FeeQueryActivity.class, null);
		// Runs the fee screen's start-up query before any month is picked.
		runTasks();
		// 种子数据里的账单在 2026 年 11 月：先选 10 月（无账单），再选 11 月
		ExpandableListView fees = (ExpandableListView) fee.findViewById(R.id.fee_list);
		// Picks a month without a bill first. The first group row must then show no amount, and no
		// failure toast may appear.
		pickMonth(fee, 2026, 10);
		assertEquals("2026-10", ((Button) fee.findViewById(R.id.date)).getText().toString());
		assertFalse(text(fees.getExpandableListAdapter().getGroupView(0, false, null, fees)).contains("元"));
		// 无账单是查询成功，不提示失败
		assertFalse("查询失败".equals(ShadowToast.getTextOfLatestToast()));
		pickMonth(fee, 2026, 11);
		assertEquals("2026-11", ((Button) fee.findViewById(R.id.date)).getText().toString());
		// After switching to the billed month, the same first group row carries the seeded amount,
		// so the list is rebuilt for each month.
		assertTrue(text(fees.getExpandableListAdapter().getGroupView(0, false, null, fees)).contains("56.29元"));

		// 缴水费、缴电费：按小区所在地市打开缴费页面
		ListView pay = (ListView) fee.findViewById(R.id.pay_fee_list);
		// Row 0 of the payment list is water and row 1 electricity. Each click is followed by
		// runTasks so that pending work finishes before the started intent is read.
		pay.performItemClick(null, 0, 0);
		runTasks();
		// browserUrl takes the next queued started intent, so the second call reads the
		// electricity intent rather than the water one again.
		assertEquals("http://wxcs.cn/SmAFVbe", browserUrl(fee));
		pay.performItemClick(null, 1, 1);
		runTasks();
		assertEquals("http://wxcs.cn/Sye2Aju", browserUrl(fee));

		// 一月里打开：先查上一年的十二月
		ActivityController<FeeQueryActivity> january = Robolectric.buildActivity(FeeQueryActivity.class);
		Calendar day = Calendar.getInstance();
		day.set(2027, Calendar.JANUARY, 10);
		// The Calendar is injected after buildActivity creates the instance but before setup(), so
		// creation sees the January date instead of today's. The field is reached by name through
		// reflection.
		ReflectionHelpers.setField(january.get(), "mCalendar", day);
		FeeQueryActivity inJanuary = january.setup().get();
		runTasks();
		// A start in January is expected to query December of the previous year, not a month zero
		// of the same year.
		assertEquals("2026-12", ((Button) inJanuary.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void j25_browserShowsTheLinksOfMainBianminFeeQueryAndVillageSquare() {
		loginSeededUser();
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.sqsh).performClick();
		// openNext brings up the started browser screen. assertShows then checks both its title
		// and the URL the WebView last loaded.
		assertShows(openNext(main), "社区生活视频", "http://203.0.113.10:8081");
		main.findViewById(R.id.govern_message).performClick();
		assertShows(openNext(main), "商家特惠", "http://m.c365.com");

		BianminActivity bianmin = open(BianminActivity.class, null);
		// Grid cell 1 is expected to open the bus query page in the browser.
		click((GridView) bianmin.findViewById(R.id.gv_main), 1);
		assertShows(openNext(bianmin), "公交查询", "http://m.8684.cn/taiyuan_bus");

		FeeQueryActivity fee = open(FeeQueryActivity.class, null);
		runTasks();
		((ListView) fee.findViewById(R.id.pay_fee_list)).performItemClick(null, 0, 0);
		runTasks();
		assertShows(openNext(fee), "水电缴费", "http://wxcs.cn/SmAFVbe");

		VillageSquareActivity square = open(VillageSquareActivity.class, null);
		// Row 2 of the square list opens the security page.
		click((ListView) square.findViewById(R.id.village_square_list), 2);
		BrowserActivity browser = (BrowserActivity) openNext(square);
		assertShows(browser, "智能安防", "http://wap.yjt.10086.cn/");
		// 页面里点了 .mp4 视频：交给播放器，浏览器不再等页面载完
		WebView web = (WebView) browser.findViewById(R.id.browser);
		// shouldOverrideUrlLoading returning true means the client handles the video link itself
		// instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://wap.yjt.10086.cn/v/1.mp4"));
		// The handled link becomes the data URI of a newly started intent, so a player receives
		// the video.
		assertEquals("http://wap.yjt.10086.cn/v/1.mp4", shadowOf(browser).getNextStartedActivity().getDataString());
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		// Once the video is handed off, the loading dialog either was never created or is no
		// longer showing.
		assertTrue(loading == null || !loading.isShowing());
		browser.findViewById(R.id.browser_return).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void j26_convenienceGrid() {
		BianminActivity guest = open(BianminActivity.class, null);
		GridView grid = (GridView) guest.findViewById(R.id.gv_main);
		// A guest sees nine cells, the last of them blank.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("掌上山西", text(grid.getAdapter().getView(0, null, grid)));
		assertEquals("", text(grid.getAdapter().getView(8, null, grid)));
		click(grid, 8);
		// Tapping the blank cell starts nothing, so the queue of started activities stays empty.
		assertNull(shadowOf(guest).getNextStartedActivity());
		click(grid, 7);
		// Cell 7 opens the family locator guide, and cell 6 opens the browser.
		assertTrue(openNext(guest) instanceof QinQingTongGuideActivity);
		click(grid, 6);
		assertEquals("http://p.10086.cn/", browserUrl(guest));

		loginSeededUser();
		// A fresh grid screen is opened after login, because the guest one was built before it.
		// The ninth cell is now filled and opens the government info screen.
		BianminActivity resident = open(BianminActivity.class, null);
		grid = (GridView) resident.findViewById(R.id.gv_main);
		assertEquals("政务信息", text(grid.getAdapter().getView(8, null, grid)));
		click(grid, 8);
		assertTrue(openNext(resident) instanceof GovernMsgActivity);
	}

	@Test
	public void j27_familyLocatorSubscriptionBySms() {
		QinQingTongGuideActivity guide = open(QinQingTongGuideActivity.class, null);
		guide.findViewById(R.id.register_qinqingtong).performClick();
		registerQinQingTong reg = (registerQinQingTong) openNext(guide);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clears any SMS recorded by earlier tests, so the null check below reflects only this
		// screen.
		sms.clearLastSentTextMessageParams();

		// A seven-digit number is rejected with a toast, and no SMS is sent.
		type(reg, R.id.posision_phone1, "1390000");
		reg.findViewById(R.id.reg_ok).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());

		type(reg, R.id.posision_phone1, "13900000002");

		((RadioButton) reg.findViewById(R.id.fine_positioning)).setChecked(true);
		// add_phone brings in the second number field, which is filled before confirming.
		reg.findViewById(R.id.add_phone).performClick();
		type(reg, R.id.posision_phone2, "13900000003");
		reg.findViewById(R.id.reg_ok).performClick();
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The body is a fixed prefix followed by both numbers in field order, separated by a
		// comma.
		assertEquals("ktqqt10#13900000002,13900000003", sms.getLastSentTextMessageParams().getText());
		assertEquals("注册短信发送成功发送至10086！", ShadowToast.getTextOfLatestToast());
		// After a successful send, the screen finishes itself.
		assertTrue(reg.isFinishing());
	}

	@Test
	public void j28_villageSquareButtonOpensForumMallAndLinks() {
		// Opened without logging in.
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.village_square).performClick();
		Activity next = openNext(main);
		assertTrue(next.getClass().getSimpleName(), next instanceof VillageSquareActivity);
		VillageSquareActivity square = (VillageSquareActivity) next;
		ListView list = (ListView) square.findViewById(R.id.village_square_list);
		// The expected string is the five row texts run together, so both their order and their
		// count are checked.
		assertEquals("上班拼车商家特惠智能安防亲情通移动专区", rows(list));

		click(list, 0);
		Activity forum = openNext(square);
		assertTrue(forum instanceof ForumActivity);
		// The forum is opened with its type as a String extra.
		assertEquals("1", forum.getIntent().getStringExtra("msg_type"));
		// 新装的应用还没有当前小区：取不到拼车帖子，提示
		tab(forum);
		// Without a current village, the posts request fails and a toast reports it.
		assertEquals("获取帖子失败", ShadowToast.getTextOfLatestToast());
		click(list, 1);
		assertTrue(openNext(square) instanceof SaleMallActivity);
		// Row 1 opens the mall, and row 3 opens the browser.
		click(list, 3);
		assertEquals("http://qqt.mlocso.com/wap/", browserUrl(square));
	}

	/** Picks year and month on the date wheels and confirms. */
	private static void pickMonth(Activity fee, int year, int month) {
		// Clicking the date button opens the picker dialog, which lastWindow() then returns.
		fee.findViewById(R.id.date).performClick();
		// The year wheel's index is 5 plus the year's offset from the current year, so index 5 is
		// this year and a year one earlier is index 4. The month wheel is zero-based, so month 11
		// is index 10.
		View picker = lastWindow();
		((WheelView) picker.findViewById(R.id.feequery_year)).setCurrentItem(5 + year - Calendar.getInstance().get(Calendar.YEAR));
		((WheelView) picker.findViewById(R.id.feequery_month)).setCurrentItem(month - 1);
		// Confirms the pick, then runs the query that the new month starts.
		picker.findViewById(R.id.feequery_date_ok).performClick();
		runTasks();
	}

	private static void assertShows(Activity browser, String title, String url) {
		// Fails unless the screen is a BrowserActivity, then compares its title text and the URL
		// the WebView last loaded.
		assertTrue(browser instanceof BrowserActivity);
		assertEquals(title, ((TextView) browser.findViewById(R.id.brower_title)).getText().toString());
		assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl());
	}

	private static String browserUrl(Activity from) {
		// If nothing was started, the intent is null and the next line throws NullPointerException
		// instead of failing with an assertion message.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), it.getComponent().getClassName());
		return it.getStringExtra("url");
	}
}
