package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.ui.activity.CommodityDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.GetPropertyNewMsg;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantDetailBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantSaleActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantSaleListBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.MerchantShopActivity;
import com.qualatec.zhihuishequ.ui.activity.MsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.MsgListBaseActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyMsgUrgentNoticeActivity;
import com.qualatec.zhihuishequ.ui.activity.SaleMallActivity;

import org.junit.Test;

/** J36–J39: science and farm news, the sale mall, merchants, the small screens. */
public class FarmMallJobsTest extends AppTestBase {

	@Test
	public void j36_scienceAndFarmNews_fetchedOverFtpSearchAndDetail() {
		MsgListBaseActivity science = open(MsgListBaseActivity.class, extra("msg_type", "2"));
		runTasks();
		assertEquals("科普知识", ((TextView) science.findViewById(R.id.msg_list_title)).getText().toString());
		ListView list = list(science, R.id.msg_list_listview);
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
		type(farm, R.id.msg_list_search_box, "蔬菜");
		assertEquals("本周全省蔬菜价格小幅上涨2026-12-12", rows(list(farm, R.id.msg_list_listview)));
		type(farm, R.id.msg_list_search_box, "");
		list = list(farm, R.id.msg_list_listview);
		click(list, rowWith(list, "玉米"));
		detail = (MsgDetailActivity) openNext(farm);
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
		scrollToEnd(empty);
		TextView footer = (TextView) empty.getRefreshableView().findViewById(R.id.listview_footer);
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);

		((RadioButton) mall.findViewById(R.id.sale_mall_jzfw)).setChecked(true);
		ActivityGroup column = (ActivityGroup) tab(mall);
		Activity goods = tab(column);
		runTasks();
		ListView list = list(goods, R.id.pull_refresh_listview);
		assertTrue(rows(list).contains("冬季流感疫苗接种"));
		assertTrue(rows(list).contains("家政服务优惠"));

		click(list, rowWith(list, "冬季流感疫苗接种"));
		GovernMsgDetailActivity detail = (GovernMsgDetailActivity) openNext(goods);
		assertEquals("冬季流感疫苗接种", textOf(detail, R.id.govern_msg_detail_title));
		assertEquals("  12月起可在社区医疗服务站接种流感疫苗。", textOf(detail, R.id.govern_msg_detail_content));
	}

	@Test
	public void j38_merchantGoods_byCategoryCountyAndCity_detailWithCall() {
		ActivityGroup merchant = open(MerchantSaleActivity.class, null);
		ActivityGroup goods = (ActivityGroup) tab(merchant);
		runTasks();
		assertTrue(rows(list(tab(goods), R.id.merchant_pull_refresh_listview)).contains("抽纸12包"));
		((RadioButton) goods.findViewById(R.id.sale_mall_food)).setChecked(true);
		runTasks();
		ListView food = list(tab(goods), R.id.merchant_pull_refresh_listview);
		assertTrue(rows(food).contains("刀削面双人套餐"));
		assertTrue(rows(food).contains("过油肉套餐"));
		assertFalse(rows(food).contains("水饺一斤"));

		// 换区县：迎泽区
		pickCounty(merchant, "迎泽区");
		assertEquals("迎泽区", textOf(merchant, R.id.merchant_county));
		assertTrue(rows(food).contains("过油肉套餐"));
		assertFalse(rows(food).contains("刀削面双人套餐"));

		// 换城市：大同市
		merchant.findViewById(R.id.merchant_city).performClick();
		clickItem((GridView) lastWindow().findViewById(R.id.grid_city_main), "大同市");
		runTasks();
		assertEquals("全城", textOf(merchant, R.id.merchant_county));
		assertTrue(rows(food).contains("水饺一斤"));
		assertFalse(rows(food).contains("过油肉套餐"));

		click(food, rowWith(food, "水饺一斤"));
		CommodityDetailActivity detail = (CommodityDetailActivity) openNext(tab(goods));
		assertEquals("水饺一斤", textOf(detail, R.id.commdity_detail_name));
		detail.findViewById(R.id.commdity_detail_phone).performClick();
		assertCall(detail, "13900001808");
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
		assertFalse(rows(list).contains("御河饺子馆"));
		// 滚到底（只有一页）后换区县：迎泽区的商家从第一页列起
		scrollToEnd((PullToRefreshListView) tab(shops).findViewById(R.id.merchant_pull_refresh_listview));
		runTasks();
		pickCounty(merchant, "迎泽区");
		assertTrue(rows(list).contains("晋味小吃"));
		assertFalse(rows(list).contains("老太原面馆"));
		pickCounty(merchant, "全城");
		((RadioButton) shops.findViewById(R.id.sale_mall_hotel)).setChecked(true);
		runTasks();
		list = list(tab(shops), R.id.merchant_pull_refresh_listview);
		assertEquals(0, rowWith(list, "并州饭店") - list.getHeaderViewsCount());

		click(list, rowWith(list, "并州饭店"));
		MerchantDetailActivity detail = (MerchantDetailActivity) openNext(tab(shops));
		assertEquals("小店区体育路66号", textOf(detail, R.id.merchant_detail_address));
		detail.findViewById(R.id.merchant_detail_phone).performClick();
		assertCall(detail, "13900001802");

		ActivityGroup shop = open(MerchantShopActivity.class, null);
		runTasks();
		assertTrue(rows(list(tab(tab(shop)), R.id.merchant_pull_refresh_listview)).contains("老太原面馆"));

		ActivityGroup details = open(MerchantDetailBaseActivity.class, null);
		((RadioButton) details.findViewById(R.id.merchant_detail_column_sjxx)).setChecked(true);
		assertTrue(openNext(details) instanceof MerchantSaleActivity);
	}

	@Test
	public void j39_urgentNoticeListAndEmptyScreensOpen() {
		loginSeededUser();
		runTasks();
		PropertyMsgUrgentNoticeActivity notices = open(PropertyMsgUrgentNoticeActivity.class, null);
		ListView list = notices.getListView();
		assertTrue(rows(list).contains("3号楼电梯12月20日上午进行年检，请走楼梯。"));
		View row = list.getAdapter().getView(0, null, list);
		TextView content = (TextView) row.findViewById(R.id.property_msg_content);
		list.performItemClick(row, 0, 0);
		assertEquals(100, content.getMaxLines());
		list.performItemClick(row, 0, 0);
		assertEquals(2, content.getMaxLines());

		assertFalse(open(GetPropertyNewMsg.class, null).isFinishing());
		assertFalse(open(MerchantSaleListBaseActivity.class, null).isFinishing());
	}

	/** 点区县，在弹出的区县中选 county */
	private static void pickCounty(Activity merchant, String county) {
		merchant.findViewById(R.id.merchant_county).performClick();
		runTasks();
		clickItem((GridView) lastWindow().findViewById(R.id.grid_city_main), county);
		runTasks();
	}

	private static void assertCall(Activity screen, String phone) {
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
	}

	private static String textOf(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
