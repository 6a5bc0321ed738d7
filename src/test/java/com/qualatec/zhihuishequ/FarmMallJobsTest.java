/*
 * Robolectric tests that drive the science and farm news lists, the sale mall, the merchant goods
 * and shop screens, and the urgent notice screen against a stub server. Several tests add entries
 * with Servers.put before opening a screen, so there is enough data for two pages. Network loss is
 * simulated by offline(), which swaps the JVM-wide default ProxySelector. That selector is shared
 * by every test in the class, and online() puts ONLINE back after each one. Most steps open or
 * switch a screen, call runTasks so background loads finish, and only then read the list rows.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.ui.activity.CommodityDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.GetPropertyNewMsg;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantCommoditySaleListActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantDetailBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantSaleActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantSaleListBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantShopActivity;
import com.qualatec.zhihuishequ.ui.activity.MsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MsgListBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyMsgUrgentNoticeActivity;
import com.qualatec.zhihuishequ.ui.activity.SaleMallActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J36–J39: science and farm news, the sale mall, merchants, the small screens. */
public class FarmMallJobsTest extends AppTestBase {

	/** 联网时的代理选择 */
	private static final ProxySelector ONLINE = ProxySelector.getDefault();

	/**
	 * Runs after every test, including failed ones, so a test that stopped while offline does not
	 * leave later tests with an unreachable proxy.
	 */
	@After
	public void online() {
		ProxySelector.setDefault(ONLINE);
	}

	@Test
	public void j36_scienceAndFarmNews_fetchedOverFtpSearchAndDetail() {
		// msg_type "2" opens the list that the next assertion expects to be titled as the science
		// column. runTasks must come before any row is read, because the list is filled by
		// background work.
		MsgListBaseActivity science = open(MsgListBaseActivity.class, extra("msg_type", "2"));
		runTasks();
		assertEquals("科普知识", ((TextView) science.findViewById(R.id.msg_list_title)).getText().toString());
		ListView list = list(science, R.id.msg_list_listview);
		// rows joins each row's title and date into one string. Exact equality therefore proves
		// the list has only this single entry.
		assertEquals("小麦越冬期田间管理要点2026-12-13", rows(list));
		click(list, rowWith(list, "小麦越冬期田间管理要点"));
		MsgDetailActivity detail = (MsgDetailActivity) openNext(science);
		assertEquals("科普知识", textOf(detail, R.id.common_msg_detail_column));
		assertEquals("小麦越冬前应适时浇好冻水，防止冻害和旱害。", textOf(detail, R.id.common_msg_detail_content));

		// 农情动态：文章与供求信息（已存入数据库）
		MsgListBaseActivity farm = open(MsgListBaseActivity.class, extra("msg_type", "3"));
		runTasks();
		list = list(farm, R.id.msg_list_listview);
		assertTrue(rows(list).contains("本周全省蔬菜价格小幅上涨"));
		assertTrue(rows(list).contains("玉米"));
		// Typing into the search box filters the list already shown. A single matching row leaves
		// the joined string equal to one title plus its date.
		type(farm, R.id.msg_list_search_box, "蔬菜");
		assertEquals("本周全省蔬菜价格小幅上涨2026-12-12", rows(list(farm, R.id.msg_list_listview)));
		// Clearing the box brings every row back. The list is then looked up again before clicking
		// the supply-and-demand entry.
		type(farm, R.id.msg_list_search_box, "");
		list = list(farm, R.id.msg_list_listview);
		click(list, rowWith(list, "玉米"));
		detail = (MsgDetailActivity) openNext(farm);
		// Only this kind of entry has a visible contact block (ctrl2). The two assertions after it
		// read the contact fields inside that block.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.common_msg_detail_ctrl2).getVisibility());
		assertEquals("王先生", textOf(detail, R.id.common_msg_detail_contact_person));
		assertEquals("13900002001", textOf(detail, R.id.common_msg_detail_contact_phone));
	}

	@Test
	public void j37_saleMall_eachColumnShowsItsKindWithDetail() {
		loginSeededUser();
		ActivityGroup mall = open(SaleMallActivity.class, null);
		// 医疗保健一栏还没有优惠：滚到底，没有更早的了
		PullToRefreshListView empty = (PullToRefreshListView) tab((ActivityGroup) tab(mall)).findViewById(R.id.pull_refresh_listview);
		runTasks();
		assertEquals("", rows(empty.getRefreshableView()));
		// Scrolling an empty list to its end should still end the load-more cycle. runUntil keeps
		// running tasks until the footer both shows the no-earlier-messages text and is visible.
		scrollToEnd(empty);
		TextView footer = (TextView) empty.getRefreshableView().findViewById(R.id.listview_footer);
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);

		((RadioButton) mall.findViewById(R.id.sale_mall_jzfw)).setChecked(true);
		// Checking the jzfw radio replaces the mall's current tab. Both tab levels must be read
		// again after the switch, because the old goods screen no longer applies.
		ActivityGroup column = (ActivityGroup) tab(mall);
		Activity goods = tab(column);
		runTasks();
		ListView list = list(goods, R.id.pull_refresh_listview);
		assertTrue(rows(list).contains("冬季流感疫苗接种"));
		assertTrue(rows(list).contains("家政服务优惠"));

		click(list, rowWith(list, "冬季流感疫苗接种"));
		GovernMsgDetailActivity detail = (GovernMsgDetailActivity) openNext(goods);
		assertEquals("冬季流感疫苗接种", textOf(detail, R.id.govern_msg_detail_title));
		// The two leading spaces are part of the expected content text, so any change in how the
		// detail screen indents content breaks this assertion.
		assertEquals("  12月起可在社区医疗服务站接种流感疫苗。", textOf(detail, R.id.govern_msg_detail_content));
	}

	@Test
	public void j38_merchantGoods_byCategoryCountyAndCity_detailWithCall() {
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		ActivityGroup goods = (ActivityGroup) tab(merchant);
		runTasks();
		// Without any stored city the default category lists the tissue pack. The same item
		// reappears in later tests as the last entry of a two-page list.
		assertTrue(rows(list(tab(goods), R.id.merchant_pull_refresh_listview)).contains("抽纸12包"));
		((RadioButton) goods.findViewById(R.id.sale_mall_food)).setChecked(true);
		runTasks();
		// The food ListView is kept and reused after the county and city changes. The later
		// assertions therefore prove that the same list is refilled in place.
		ListView food = list(tab(goods), R.id.merchant_pull_refresh_listview);
		assertTrue(rows(food).contains("刀削面双人套餐"));
		assertTrue(rows(food).contains("过油肉套餐"));
		assertFalse(rows(food).contains("水饺一斤"));

		// 换区县：迎泽区
		pickCounty(merchant, "迎泽区");
		// Choosing a county updates the label on the outer merchant screen, not on the inner list
		// screen.
		assertEquals("迎泽区", textOf(merchant, R.id.merchant_county));
		assertTrue(rows(food).contains("过油肉套餐"));
		assertFalse(rows(food).contains("刀削面双人套餐"));

		// 换城市：大同市
		merchant.findViewById(R.id.merchant_city).performClick();
		// The city choices appear in a popup window, so the grid is found in lastWindow() rather
		// than in the activity.
		clickItem((GridView) lastWindow().findViewById(R.id.grid_city_main), "大同市");
		runTasks();
		// Changing the city resets the county label to "全城". The list then holds only the new
		// city's food items.
		assertEquals("全城", textOf(merchant, R.id.merchant_county));
		assertTrue(rows(food).contains("水饺一斤"));
		assertFalse(rows(food).contains("过油肉套餐"));

		click(food, rowWith(food, "水饺一斤"));
		CommodityDetailActivity detail = (CommodityDetailActivity) openNext(tab(goods));
		assertEquals("水饺一斤", textOf(detail, R.id.commdity_detail_name));
		detail.findViewById(R.id.commdity_detail_phone).performClick();
		// assertCall takes the next started intent and checks for ACTION_CALL with a tel: URI
		// built from this number.
		assertCall(detail, "13900001808");

		// 商品详情的标签页：商品信息标签显示调用者给的商品
		MerchantDetailBaseActivity details = open(MerchantDetailBaseActivity.class, detail.getIntent().getExtras());
		// Built from the commodity detail's own extras, so its first tab shows that same item.
		assertEquals("水饺一斤", textOf(tab(details), R.id.commdity_detail_name));
		// 商家信息标签显示这件商品的商家
		details.getTabHost().setCurrentTabByTag("SJXX");
		// Switching to the tab tagged SJXX shows the shop that sells the item, read from the same
		// extras.
		assertEquals("御河饺子馆", textOf(tab(details), R.id.merchant_detail_name));
		assertEquals("大同城区御河路8号", textOf(tab(details), R.id.merchant_detail_address));
		assertEquals("13900001808", textOf(tab(details), R.id.merchant_detail_mobile));
	}

	@Test
	public void j38_merchantGoods_nextPagesLoadAfterAFailedLoadAndAfterARefresh() {
		// 太原的日常用品再上架 20 件：两页（每页 20 件），第二页是抽纸12包
		for (int id = 911; id <= 930; id++) {
			// Ids 911 through 930 give 20 extra goods for shop 806. Every name carries its id, so
			// rows such as 纸巾930 can be told apart.
			Servers.put("goods", "GOODS_ID", "" + id, "{\"GOODS_ID\":\"" + id + "\",\"goodsType\":\"1\",\"COMP_ID\":\"806\","
					+ "\"GOODS_NAME\":\"纸巾" + id + "\",\"GOODS_PRICE\":\"9.90\",\"GOODS_DISCOUNT\":\"8.90\"}");
		}
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		ActivityGroup goods = (ActivityGroup) tab(merchant);
		// 断网时打开：第一页没取到；联网后滚到底，取到的商品显示出来
		offline(true);
		// Only the creation of the first list screen happens offline, so only its first-page
		// request fails. The network is restored right away, before the scroll.
		Activity first = tab(goods);
		offline(false);
		scrollToEnd((PullToRefreshListView) first.findViewById(R.id.merchant_pull_refresh_listview));
		runTasks();
		// After the failed first load, scrolling to the end still fetches data and the tissue pack
		// appears.
		assertTrue(rows(list(first, R.id.merchant_pull_refresh_listview)).contains("抽纸12包"));

		// 断网时打开的列表，联网后下拉刷新取到第一页，再滚到底：第二页接在后面
		offline(true);
		Activity sale = open(MerchantCommoditySaleListActivity.class, extra("msg_type", "1"));
		runTasks();
		offline(false);
		PullToRefreshListView ptr = (PullToRefreshListView) sale.findViewById(R.id.merchant_pull_refresh_listview);
		// Pulling down while online reloads page one. It holds the newest added item but not the
		// tissue pack, which is on page two.
		pull(ptr);
		runTasks();
		ListView list = list(sale, R.id.merchant_pull_refresh_listview);
		assertTrue(rows(list).contains("纸巾930"));
		assertFalse(rows(list).contains("抽纸12包"));
		scrollToEnd(ptr);
		runTasks();
		// The second scroll appends page two below page one, so both kinds of row are now present.
		assertTrue(rows(list).contains("抽纸12包"));

		// 到了最后一页，换区县（刷新）后列表从第一页重来；断网时滚到底：提示失败，联网再滚到底取到第二页
		scrollToEnd(ptr);
		runTasks();
		// Picking a county counts as a refresh even when it is the same "全城". The list drops back
		// to page one, so the tissue pack disappears.
		pickCounty(merchant, "全城");
		assertFalse(rows(list).contains("抽纸12包"));
		loadMoreFailsOfflineThenLoads(ptr, list, "抽纸12包");
	}

	@Test
	public void j38_merchantShops_byCategoryDetailWithCall_shopAndDetailScreens() {
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		((RadioButton) merchant.findViewById(R.id.merchant_column_sjxx)).setChecked(true);
		ActivityGroup shops = (ActivityGroup) tab(merchant);
		runTasks();
		ListView list = list(tab(shops), R.id.merchant_pull_refresh_listview);
		assertTrue(rows(list).contains("老太原面馆"));
		assertTrue(rows(list).contains("晋味小吃"));
		// The shop list is filtered by city: the dumpling shop seen in the other city must not
		// appear.
		assertFalse(rows(list).contains("御河饺子馆"));
		// 滚到底（只有一页）后换区县：迎泽区的商家从第一页列起
		scrollToEnd((PullToRefreshListView) tab(shops).findViewById(R.id.merchant_pull_refresh_listview));
		runTasks();
		pickCounty(merchant, "迎泽区");
		assertTrue(rows(list).contains("晋味小吃"));
		// After the list was scrolled to its end, a county change still reloads from page one for
		// that county.
		assertFalse(rows(list).contains("老太原面馆"));
		pickCounty(merchant, "全城");
		((RadioButton) shops.findViewById(R.id.sale_mall_hotel)).setChecked(true);
		runTasks();
		list = list(tab(shops), R.id.merchant_pull_refresh_listview);
		// rowWith returns a position that counts header views. Subtracting the header count gives
		// 0, so this hotel is the first data row.
		assertEquals(0, rowWith(list, "并州饭店") - list.getHeaderViewsCount());

		click(list, rowWith(list, "并州饭店"));
		MerchantDetailActivity detail = (MerchantDetailActivity) openNext(tab(shops));
		assertEquals("小店区体育路66号", textOf(detail, R.id.merchant_detail_address));
		detail.findViewById(R.id.merchant_detail_phone).performClick();
		assertCall(detail, "13900001802");

		ActivityGroup shop = open(MerchantShopActivity.class, null);
		runTasks();
		// The shop screen nests its list two tab levels deep, hence tab(tab(shop)).
		assertTrue(rows(list(tab(tab(shop)), R.id.merchant_pull_refresh_listview)).contains("老太原面馆"));

		ActivityGroup details = open(MerchantDetailBaseActivity.class, null);
		((RadioButton) details.findViewById(R.id.merchant_detail_column_sjxx)).setChecked(true);
		// Opened without extras, checking the shop-info radio starts the merchant sale screen
		// rather than switching a tab.
		assertTrue(openNext(details) instanceof MerchantSaleActivity);
	}

	@Test
	public void j38_merchantShops_nextPagesLoadAfterAFailedLoadAndAfterARefresh() {
		// 太原再开 14 家餐饮美食：两页（每页 15 家），第二页是最早的老太原面馆
		for (int id = 811; id <= 824; id++) {
			// Ids 811 through 824 add 14 food shops in city 101 and county 10101, with names that
			// carry the id.
			Servers.put("merchants", "COMP_ID", "" + id, "{\"COMP_ID\":\"" + id + "\",\"busiId\":\"17\",\"cityId\":\"101\","
					+ "\"countryId\":\"10101\",\"TYPE_NAME\":\"餐饮美食\",\"COMP_NAME\":\"面馆" + id + "\"}");
		}
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		((RadioButton) merchant.findViewById(R.id.merchant_column_sjxx)).setChecked(true);
		ActivityGroup shops = (ActivityGroup) tab(merchant);
		// 断网时打开：第一页没取到；联网后滚到底，取到的商家显示出来
		offline(true);
		// Only the inner list screen is created offline, so its first load fails.
		Activity food = tab(shops);
		offline(false);
		PullToRefreshListView ptr = (PullToRefreshListView) food.findViewById(R.id.merchant_pull_refresh_listview);
		scrollToEnd(ptr);
		runTasks();
		ListView list = list(food, R.id.merchant_pull_refresh_listview);
		// Scrolling to the end after the failed first load still fills the list.
		assertTrue(rows(list).contains("老太原面馆"));

		// 换区县（刷新）：第一页；断网时滚到底提示失败，联网再滚到底取到第二页
		pickCounty(merchant, "全城");
		// After the refresh only page one is shown. It has the newest added shop (面馆824) but not
		// the oldest one, which moved to page two.
		assertTrue(rows(list).contains("面馆824"));
		assertFalse(rows(list).contains("老太原面馆"));
		loadMoreFailsOfflineThenLoads(ptr, list, "老太原面馆");

		// 到了最后一页后刷新：列表从第一页重来，滚到底又能取到第二页
		scrollToEnd(ptr);
		runTasks();
		// A refresh after the last page was reached must reset paging. Otherwise the next scroll
		// would find nothing further to load.
		pickCounty(merchant, "全城");
		assertFalse(rows(list).contains("老太原面馆"));
		scrollToEnd(ptr);
		runTasks();
		assertTrue(rows(list).contains("老太原面馆"));
	}

	@Test
	public void j38_merchantScreens_recreatedKeepWhatTheyShow_detailsShowWithoutStorage() {
		// msg_type "1" is carried through recreation. The next line checks that it reaches the
		// current tab's intent.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MerchantSaleActivity.class).putExtra("msg_type", "1");
		// recreated rebuilds a screen from the given intent, and each nested tab is then recreated
		// from its own tab intent. This tests that every level keeps its data without in-memory
		// state.
		Activity merchant = recreated(start);
		assertEquals("1", tabIntent(merchant).getStringExtra("msg_type"));
		// 商品：分类标签页和列表重建后仍是太原的日常用品，商品详情重建后仍是这件商品
		Activity goodsTabs = recreated(tabIntent(merchant));
		// The recreated category tab still passes city 101 down to its list.
		assertEquals("101", tabIntent(goodsTabs).getStringExtra("cityId"));
		Activity goods = recreated(tabIntent(goodsTabs));
		ListView list = list(goods, R.id.merchant_pull_refresh_listview);
		click(list, rowWith(list, "抽纸12包"));
		// The detail intent is captured instead of opened, so it can be used both for recreation
		// and for the no-storage builds below.
		Intent goodsDetail = shadowOf(goods).getNextStartedActivity();
		assertEquals("抽纸12包", textOf(recreated(goodsDetail), R.id.commdity_detail_name));

		// 商区商场：分类标签页和商家列表重建后仍是太原的餐饮美食，商家详情重建后仍是这家
		ActivityGroup shop = open(MerchantShopActivity.class, null);
		Activity shopTabs = recreated(tabIntent(shop));
		assertEquals("101", tabIntent(shopTabs).getStringExtra("cityId"));
		Activity shops = recreated(tabIntent(shopTabs));
		list = list(shops, R.id.merchant_pull_refresh_listview);
		click(list, rowWith(list, "老太原面馆"));
		Intent shopDetail = shadowOf(shops).getNextStartedActivity();
		Activity detail = recreated(shopDetail);
		assertEquals("小店区长风街12号", textOf(detail, R.id.merchant_detail_address));
		// The recreated shop detail still shows this shop's address and type, taken from the
		// intent alone.
		assertEquals("餐饮美食", textOf(detail, R.id.merchant_detail_type));

		// 没有挂载外部存储：两种详情照常显示（图片处是占位图）
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With external storage unmounted, each detail screen is built straight from the saved
		// intent. It must still show its text fields.
		Activity noStorage = Robolectric.buildActivity(CommodityDetailActivity.class, goodsDetail).setup().get();
		runTasks();
		assertEquals("抽纸12包", textOf(noStorage, R.id.commdity_detail_name));
		noStorage = Robolectric.buildActivity(MerchantDetailActivity.class, shopDetail).setup().get();
		runTasks();
		assertEquals("小店区长风街12号", textOf(noStorage, R.id.merchant_detail_address));
	}

	@Test
	public void j38_merchantCounties_ofAStoredCityNotInTheCityList() {
		// 存着的城市不在（换过的）城市列表里：区县仍可选，"全城"在最前
		RuntimeEnvironment.getApplication().getSharedPreferences("city_info", 0).edit()
				.putString("city_id", "105").putString("city_name", "阳泉市").commit();
		// The stored city id is not in the city list, yet the county popup must still offer "全城"
		// on both merchant screens.
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		runTasks();
		merchant.findViewById(R.id.merchant_county).performClick();
		runTasks();
		assertTrue(showsRow((GridView) lastWindow().findViewById(R.id.grid_city_main), "全城"));
		ActivityGroup shop = open(MerchantShopActivity.class, null);
		runTasks();
		shop.findViewById(R.id.merchant_county).performClick();
		runTasks();
		assertTrue(showsRow((GridView) lastWindow().findViewById(R.id.grid_city_main), "全城"));
	}

	@Test
	public void j39_urgentNoticeListAndEmptyScreensOpen() {
		loginSeededUser();
		runTasks();
		PropertyMsgUrgentNoticeActivity notices = open(PropertyMsgUrgentNoticeActivity.class, null);
		ListView list = notices.getListView();
		assertTrue(rows(list).contains("3号楼电梯12月20日上午进行年检，请走楼梯。"));
		// getView builds a fresh row for position 0. The click goes to that same row view, so
		// content is the TextView whose max-lines changes.
		View row = list.getAdapter().getView(0, null, list);
		TextView content = (TextView) row.findViewById(R.id.property_msg_content);
		list.performItemClick(row, 0, 0);
		// The first click on a row expands its content to 100 lines, and a second click collapses
		// it back to 2.
		assertEquals(100, content.getMaxLines());
		list.performItemClick(row, 0, 0);
		assertEquals(2, content.getMaxLines());

		// Both screens are opened with no extras. Not finishing shows they stay up instead of
		// closing at once.
		assertFalse(open(GetPropertyNewMsg.class, null).isFinishing());
		assertFalse(open(MerchantSaleListBaseActivity.class, null).isFinishing());
	}

	/** 点区县，在弹出的区县中选 county */
	private static void pickCounty(Activity merchant, String county) {
		// The first runTasks lets the county popup fill before it is searched. The second lets the
		// list reload for the chosen county.
		merchant.findViewById(R.id.merchant_county).performClick();
		runTasks();
		clickItem((GridView) lastWindow().findViewById(R.id.grid_city_main), county);
		runTasks();
	}

	/** 断网（offline 为 true）：应用的连接都经一个连不上的代理；false 时恢复联网 */
	private static void offline(boolean offline) {
		ProxySelector.setDefault(!offline ? ONLINE : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			// Failures are ignored, so the selector keeps handing out the same unreachable proxy.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** 断网时滚到底：提示失败；联网再滚到底：取到那一页，row 显示出来 */
	private static void loadMoreFailsOfflineThenLoads(PullToRefreshListView ptr, ListView list, String row) {
		offline(true);
		scrollToEnd(ptr);
		// runTasks must finish while still offline, so the load-more request really fails. The
		// toast is checked after going back online, since the latest toast text stays readable.
		runTasks();
		offline(false);
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		// A second scroll after the failure must retry that same page and append it.
		scrollToEnd(ptr);
		runTasks();
		assertTrue(rows(list).contains(row));
	}

	/** 标签页界面选中的标签的 Intent */
	private static Intent tabIntent(Activity tabs) {
		// Reads the content intent of the current tab spec through Robolectric shadows without
		// starting it. tabs must be a TabActivity, or the cast fails.
		return shadowOf(shadowOf(((TabActivity) tabs).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	private static void assertCall(Activity screen, String phone) {
		// Reads the intent the phone button started and checks both the call action and the tel:
		// data.
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
	}

	private static String textOf(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
