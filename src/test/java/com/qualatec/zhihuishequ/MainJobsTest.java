/*
 * Robolectric tests of the launch flow and the main screen, each driving activities as a user
 * would. They check what the screens show, the stored account and settings, and the results of the
 * stub servers. Tests change server records with Servers.put before opening a screen, because the
 * app fetches its data on open. The tests then wait with runUntil on a visible outcome. latestMenu
 * reads the village dropdown's popup, and assertUrban checks which module entries a village type
 * shows. newItems builds the badge broadcast, and pressBack sends a full back key press.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.PreferenceUtils;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;
import com.qualatec.zhihuishequ.ui.activity.MoreActivity;
import com.qualatec.zhihuishequ.ui.activity.SinglePicActivity;
import com.qualatec.zhihuishequ.ui.activity.StartupActivity;
import com.qualatec.zhihuishequ.ui.activity.WeatherActivity;
import com.qualatec.zhihuishequ.ui.activity.YunXinMsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.YunXinMsgListActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.taptwo.android.widget.ViewFlow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 启动与主界面：J1–J8 */
public class MainJobsTest extends AppTestBase {

	@Test
	public void j01_launchShowsTheStartupScreenThenMain() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GlobalContext);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start and resume, so the slogan is already in the view tree when it
		// is looked for.
		Activity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		assertTrue(shownTexts(startup.getWindow().getDecorView()).contains(startup.getString(R.string.startup_slogan)));
		runUntil(startup::isFinishing);
		assertTrue(openNext(startup) instanceof MainActivity);
	}

	@Test
	public void j02_silentReLoginRefreshesTheAccount() {
		loginSeededUser();
		// 服务器那边有了变化：昵称改了，关注的小区换了，房子登记到了另一个小区
		Servers.put("users", "mobileNo", SEEDED_PHONE, "{\"nickName\":\"张明明\"}");
		Servers.put("favorites", "userId", "10001", "{\"districtId\":\"1020101\"}");
		Servers.put("houses", "distId", "1010101", "{\"distId\":\"1010102\"}");
		open(MainActivity.class, null);
		// Waits on the stored account rather than the screen, because the re-login writes its
		// result to the database. runTasks then lets the follow-up favorite and house updates
		// finish before the remaining checks.
		runUntil(() -> "张明明".equals(DatabaseManager.getInstance().getAccount("10001").nickName));
		runTasks();
		assertEquals("张明明", user().nickName);
		assertEquals("1020101", DatabaseManager.getInstance().getFavoriteVillageList("10001").get(0).districtId);
		// The default favorite village id follows the house's new district, and the current
		// village's name is looked up from that id.
		assertEquals("1010102", SettingUtility.getDefaultFavoriteVillageId());
		assertEquals("龙城家园", GlobalContext.getInstance().getCurrentVillage().districtName);
	}

	@Test
	public void j02_silentReLoginRefusedOpensLogin() {
		loginSeededUser();
		// Replacing the stored password on the server makes the silent re-login fail. The main
		// screen must then show the error toast, finish, and open the login screen.
		Servers.put("users", "mobileNo", SEEDED_PHONE, "{\"pwd\":\"c33367701511b4f6020ec61ded352059\"}");
		MainActivity main = open(MainActivity.class, null);
		runUntil(main::isFinishing);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(openNext(main) instanceof LoginActivity);
	}

	@Test
	public void j03_theVillageDropdownSetsTheCurrentVillageAndItsModules() {
		loginSeededUser();
		MainActivity main = open(MainActivity.class, null);
		runTasks();
		TextView village = main.findViewById(R.id.favorite_village);
		// The seeded user's default village is urban, so the property entries show at first.
		assertEquals("阳光花园", village.getText().toString());
		assertUrban(main, true);

		// The click opens a popup whose content is a ListView, read back by latestMenu. The first
		// three items are checked in order.
		village.performClick();
		ListView menu = latestMenu();
		assertEquals(Arrays.asList("阳光花园", "东于村", "迎泽花苑"),
				Arrays.asList(menu.getAdapter().getItem(0), menu.getAdapter().getItem(1), menu.getAdapter().getItem(2)));
		clickItem(menu, "东于村");
		assertEquals("东于村", village.getText().toString());
		// The choice is saved as the default favorite village id in settings, besides changing the
		// label.
		assertEquals("1010301", SettingUtility.getDefaultFavoriteVillageId());
		assertUrban(main, false);

		village.performClick();
		// Choosing another urban village must bring the property entries back, so the switch works
		// in both directions.
		clickItem(latestMenu(), "迎泽花苑");
		assertEquals("迎泽花苑", village.getText().toString());
		assertUrban(main, true);
	}

	/**
	 * Returns whatever popup window was shown last, so a call must come directly after the click
	 * that opens the dropdown.
	 */
	private static ListView latestMenu() {
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** 城镇小区（"4"）显示物业的各项，农村（"5"）显示农业的各项 */
	private static void assertUrban(Activity main, boolean urban) {
		// isShown also needs every ancestor to be visible, so an entry inside a hidden container
		// counts as not shown. The government message entry must show for both village types.
		assertEquals(urban, main.findViewById(R.id.property_message).isShown());
		assertEquals(urban, main.findViewById(R.id.property_services).isShown());
		assertEquals(urban, main.findViewById(R.id.fee_query).isShown());
		assertEquals(!urban, main.findViewById(R.id.zflc).isShown());
		assertEquals(!urban, main.findViewById(R.id.kpzs).isShown());
		assertTrue(main.findViewById(R.id.govern_message).isShown());
	}

	@Test
	public void j04_weatherOfTheDefaultCityAndAChangedCityThatIsKept() {
		// The controller is kept so this same main screen can later take the weather screen's
		// result and be torn down by hand.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
		// 天气还没到时就点天气：天气界面显示要查的城市
		WeatherActivity weather = beforeTasksRun(() -> {
			first.setup().get().findViewById(R.id.main_weather).performClick();
			return (WeatherActivity) openNext(first.get());
		});
		// With no city chosen yet, the weather screen already names the default city before any
		// forecast has been fetched.
		assertEquals("太原", text(weather, R.id.weather_city));
		assertFalse(text(weather, R.id.weather_chinese_date).isEmpty());
		// The main screen's description appears only once the queued forecast fetch has run.
		runUntil(() -> first.get().findViewById(R.id.weather_descr).isShown());
		assertEquals("太原", text(first.get(), R.id.city));
		assertEquals("晴", text(first.get(), R.id.weather_descr));
		assertEquals("-8℃～2℃", text(first.get(), R.id.weather_temperature));

		weather.findViewById(R.id.tv_change_city).performClick();
		// Picking another city fetches that city's forecast. The test waits until the UV text
		// shows the new value, then checks the weather text and two day descriptions.
		clickItem((ListView) weather.findViewById(R.id.list_city), "大同");
		runUntil(() -> "弱".equals(text(weather, R.id.weather_uv)));
		assertEquals("多云", text(weather, R.id.weather_weather));
		assertEquals("阴", text(weather, R.id.weather_descr1));
		assertEquals("晴", text(weather, R.id.weather_descr2));
		weather.findViewById(R.id.weather_return).performClick();
		// The result goes back to the first main screen, which must switch its city label.
		returnResult(weather, first.get());
		assertEquals("大同", text(first.get(), R.id.city));

		// The first main screen is destroyed and a new one opened, so the changed city has to be
		// kept outside that activity's own state.
		first.pause().stop().destroy();
		MainActivity next = open(MainActivity.class, null);
		runUntil(() -> next.findViewById(R.id.weather_descr).isShown());
		assertEquals("大同", text(next, R.id.city));
	}

	@Test
	public void j04_weatherOfTheCurrentVillagesCity() {
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.favorite_village).performClick();
		// The switch item in the dropdown starts the village picker. pickVillage walks the
		// province, district and village lists, and each result is handed back one screen at a
		// time.
		clickItem(latestMenu(), "切换小区");
		Activity countries = openNext(main);
		Activity villages = pickVillage(countries, "大同市", "城区", "御河苑");
		returnResult(villages, countries);
		returnResult(countries, main);
		assertEquals("御河苑", text(main, R.id.favorite_village));
		// A newly opened main screen takes its weather city from the current village, so its city
		// and description change with it.
		MainActivity next = open(MainActivity.class, null);
		runUntil(() -> next.findViewById(R.id.weather_descr).isShown());
		assertEquals("大同", text(next, R.id.city));
		assertEquals("多云", text(next, R.id.weather_descr));
	}

	@Test
	public void j05_newsBannerHeadlinesListAndDetailWithPicture() {
		MainActivity main = open(MainActivity.class, null);
		runUntil(() -> "山西出台冬季清洁取暖新政策".equals(text(main, R.id.latest_update_item1)));
		assertEquals("太原地铁2号线客流创新高", text(main, R.id.latest_update_item2));
		// 焦点图：点当前那张，打开它的详情（焦点新闻是前五条）
		View banner = ((ViewFlow) main.findViewById(R.id.viewflow)).getSelectedView().findViewById(R.id.banner_img);
		// The banner image must already have a drawable before it is clicked.
		assertNotNull(((ImageView) banner).getDrawable());
		banner.performClick();
		Activity focus = openNext(main);
		// Any of the five focus items is accepted, because the flow may have moved on before the
		// click.
		assertTrue(Arrays.asList("山西出台冬季清洁取暖新政策", "太原地铁2号线客流创新高", "全省新建城乡便民市场两百个",
				"晋中农产品冬季展销会开幕", "大同古城灯会即将开幕").contains(text(focus, R.id.yunxin_msg_detail_title)));

		main.findViewById(R.id.latest_update_item1).performClick();
		Activity detail = openNext(main);
		assertTrue(detail instanceof YunXinMsgDetailActivity);
		// The detail's content arrives through a later fetch, so the test waits for the text and
		// then separately for the picture.
		runUntil(() -> text(detail, R.id.yunxin_msg_detail_content).contains("今冬清洁取暖补贴标准公布。"));
		assertEquals("2026-12-15", text(detail, R.id.yunxin_msg_detail_time));
		runUntil(() -> ((ImageView) detail.findViewById(R.id.yunxin_msg_detail_img)).getDrawable() != null);
		detail.findViewById(R.id.yunxin_msg_detail_img).performClick();
		Activity picture = openNext(detail);
		assertTrue(picture instanceof SinglePicActivity);
		// The single-picture screen stays open after it is created.
		assertFalse(picture.isFinishing());

		main.findViewById(R.id.mobile_zone).performClick();
		Activity list = openNext(main);
		assertTrue(list instanceof YunXinMsgListActivity);
		PullToRefreshListView news = list.findViewById(R.id.yunxin_msg_listview);
		runUntil(() -> showsRow(news.getRefreshableView(), "冬季用电安全提示"));
		assertTrue(rows(news.getRefreshableView()).contains("冬季用电安全提示2026-12-09"));
		// The row count before the refresh is kept to compare with the count after the extra page
		// is requested.
		int rows = news.getRefreshableView().getAdapter().getCount();
		news.setRefreshing();
		runTasks();
		// 拉到底取下一页：八条之后没有更多，也不重复
		assertEquals(rows, news.getRefreshableView().getAdapter().getCount());
		clickItem(news.getRefreshableView(), "冬季用电安全提示");
		Activity safety = openNext(list);
		assertTrue(safety instanceof YunXinMsgDetailActivity);
		// 这条的正文分两个 content：两段接在一起，都显示
		runUntil(() -> text(safety, R.id.yunxin_msg_detail_content).contains("冬季用电安全提示。"));
		assertEquals("　　请勿私拉乱接电线。记者从有关部门获悉，冬季用电安全提示。相关工作正在有序推进，群众反映良好。",
				text(safety, R.id.yunxin_msg_detail_content));

		// 焦点新闻没有了：没有焦点图；只剩一条：焦点图翻过一页后仍是它，点它打开它
		Servers.put("news", "focus", "true", "{\"focus\":\"false\"}");
		MainActivity none = open(MainActivity.class, null);
		runTasks();
		// With no item marked as focus, the banner adapter has zero pages.
		assertEquals(0, ((ViewFlow) none.findViewById(R.id.viewflow)).getAdapter().getCount());
		// Marks exactly one item as focus on the server, so the banner has one page.
		Servers.put("news", "id", "1002", "{\"focus\":\"true\"}");
		MainActivity one = open(MainActivity.class, null);
		runTasks();
		ViewFlow flow = one.findViewById(R.id.viewflow);
		// Waits five seconds of real time so that the banner has moved on a page. With one page
		// the selected view must still be that item, and clicking it opens its detail.
		long flipped = System.currentTimeMillis() + 5000;
		runUntil(() -> System.currentTimeMillis() > flipped);
		flow.getSelectedView().findViewById(R.id.banner_img).performClick();
		Activity only = openNext(one);
		runTasks();
		assertEquals("太原地铁2号线客流创新高", text(only, R.id.yunxin_msg_detail_title));

		// 没有外部存储：详情照常显示，只是没有图片
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		one.findViewById(R.id.latest_update_item1).performClick();
		Activity bare = openNext(one);
		runUntil(() -> !text(bare, R.id.yunxin_msg_detail_content).isEmpty());
		runTasks();
		// The detail text still loads with storage unmounted, but the image view keeps no
		// drawable.
		assertNull(((ImageView) bare.findViewById(R.id.yunxin_msg_detail_img)).getDrawable());
	}

	@Test
	public void j05_headlinesFromTheCacheAtStart() {
		MainActivity first = open(MainActivity.class, null);
		runUntil(() -> "山西出台冬季清洁取暖新政策".equals(text(first, R.id.latest_update_item1)));
		// 焦点图那边这回没给内容，标题列表仍在缓存里
		PreferenceUtils.setPreference(first, "newsFocus", "", "newsFocus");
		// beforeTasksRun checks the screen before any fetch has run, so the headline can only have
		// come from the cache.
		MainActivity next = beforeTasksRun(() -> open(MainActivity.class, null));
		assertEquals("山西出台冬季清洁取暖新政策", text(next, R.id.latest_update_item1));
		runTasks();

		// 缓存里只有一条标题：两行都是它
		PreferenceUtils.setPreference(first, "newsList", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp rc=\"0\"><news_list>"
				+ "<news id=\"1008\" title=\"农村公路建设完成年度任务\" imageurl=\"\" brief=\"\" clickcount=\"0\" time=\"20261208080000\"/>"
				+ "</news_list></rsp>", "newsList");
		// With one cached headline, both headline rows show the same text instead of one staying
		// blank.
		MainActivity single = beforeTasksRun(() -> open(MainActivity.class, null));
		assertEquals("农村公路建设完成年度任务", text(single, R.id.latest_update_item1));
		assertEquals("农村公路建设完成年度任务", text(single, R.id.latest_update_item2));
	}

	@Test
	public void j06_badgesForNewItemsOfTheCurrentVillage() {
		loginSeededUser();
		MainActivity main = open(MainActivity.class, null);
		runTasks();
		// 别的小区有新消息：不显示
		main.sendBroadcast(newItems(4, 3, "1010201"));
		runTasks();
		// A broadcast for another village's id leaves both badges hidden.
		assertFalse(main.findViewById(R.id.msg_num).isShown());
		assertFalse(main.findViewById(R.id.service_num).isShown());
		// The id matches the current village, so both badges show. The message badge shows 2 and
		// the service badge shows 1.
		main.sendBroadcast(newItems(2, 1, "1010101"));
		runTasks();
		assertTrue(main.findViewById(R.id.msg_num).isShown() && main.findViewById(R.id.service_num).isShown());
		assertEquals("2", text(main, R.id.msg_num));
		assertEquals("1", text(main, R.id.service_num));
		// 轮询在新消息的广播之后另发新回复的广播（不带消息数）：消息角标仍在
		main.sendBroadcast(new Intent("PropertyBroadcast").putExtra("PropertyServices", 3).putExtra("villageId", "1010101"));
		runTasks();
		assertTrue(main.findViewById(R.id.msg_num).isShown());
		assertEquals("3", text(main, R.id.service_num));

		// 还没选小区时来了广播：不显示角标
		MoreActivity more = open(MoreActivity.class, null);
		// Logging out on the More screen leaves no village chosen, so a broadcast for the old
		// village's id must not show a badge.
		more.findViewById(R.id.more_logout).performClick();
		MainActivity guest = open(MainActivity.class, null);
		guest.sendBroadcast(newItems(2, 1, "1010101"));
		runTasks();
		assertFalse(guest.findViewById(R.id.msg_num).isShown());
	}

	/** 推送或轮询取到新的物业消息、服务回复后，应用发出的广播 */
	private static Intent newItems(int messages, int replies, String villageId) {
		// The extras carry the new message count, the new reply count and the village they belong
		// to. The badge logic compares that village id with the current village.
		return new Intent("PropertyBroadcast").putExtra("PropertyMsg", messages).putExtra("PropertyServices", replies)
				.putExtra("villageId", villageId);
	}

	@Test
	public void j07_aSecondBackPressWithinTwoSecondsExits() {
		// The More screen is opened first, so the test can check that exiting finishes the other
		// open screens too.
		Activity more = open(MoreActivity.class, null);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		pressBack(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Waits 2100 ms of real time, past the two-second window. The next press then counts as a
		// first press again, shows the toast again and does not finish, and the press after it
		// exits.
		long later = System.currentTimeMillis() + 2100;
		runUntil(() -> System.currentTimeMillis() > later);
		pressBack(main);
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
		assertTrue(more.isFinishing());
		// 关掉的主界面不再轮换标题：它的计时器已取消
		screen.pause().stop().destroy();
		// Reads the private timer by reflection. java.util.Timer.schedule throws
		// IllegalStateException once the timer has been cancelled, which proves destroy cancelled
		// it.
		Timer news = ReflectionHelpers.getField(main, "mNewsTimer");
		assertThrows(IllegalStateException.class, () -> news.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}

	private static void pressBack(Activity screen) {
		// Both a down and an up event are sent, as from a real key, so handling on either event is
		// exercised.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void j08_anUpdateIsOfferedAtStart() {
		// Opening the main screen alone is enough for the update offer to appear. The test waits
		// until a dialog exists and then checks that it is showing with the new version in its
		// title.
		open(MainActivity.class, null);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals("发现新版本：1.1", shadowOf(offer).getTitle().toString());
	}
}
