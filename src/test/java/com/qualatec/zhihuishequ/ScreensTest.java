/*
 * Opens each screen under Robolectric with a logged-in resident and checks that it comes up with
 * its own layout, then checks the local number-segment table. The stub servers start once for the
 * class. Before each test, background tasks are made to run inline and external storage is
 * mounted, so open() can build an activity through its full start-up and drain the main looper. It
 * then hands back a screen whose loaded data is already in place, and has() and shows() look on it
 * for a view id or a visible string. Screens that need data get hand-built model objects as Intent
 * extras.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.dao.PhoneNumberLocalDao;
import com.qualatec.zhihuishequ.data.AskTicket;
import com.qualatec.zhihuishequ.data.Commodity;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.ui.activity.*;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * 首次提交的每个界面都能带着自己的布局打开；本地号段表认得列出的号码。
 * 标签页界面只查到标签栏：Robolectric 的 TabHost 替身不启动标签里的界面，那些界面另外逐个打开。
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs once before any test in the class, so the stub servers are up before the first screen
	 * sends a request and stay up across tests.
	 */
	@BeforeClass
	public static void startServers() {
		Servers.start();
	}

	/** 后台任务就地执行，界面打开后它们的结果也已交回界面；外部存储（图片缓存）已挂载 */
	@Before
	public void setUp() {
		// With the executor replaced by Runnable::run, each AsyncTask's background work runs on
		// the calling thread when it is executed. Only its posted result waits on the main looper,
		// which open() then drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 以替身数据中的住户（有房屋、关注的小区）登录，登录后才能进入的界面也都能打开 */
	private static void logIn() throws Exception {
		// The seeded resident logs in with the MD5 hex digest of the password rather than the
		// plain text. Login is expected to return null on success, so any non-null value fails the
		// test.
		assertNull(LoginActivity.login(GlobalContext.getInstance(), "13900000001", DigestUtils.md5Hex("123456")));
	}

	/** 用给定的附加数据打开界面，返回时主线程上排着的工作（后台任务的结果）也已做完 */
	private static Activity open(Class<? extends Activity> cls, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras come as alternating key and value, so the loop steps by two. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i < extras.length; i += 2) {
			String key = (String) extras[i];
			Object value = extras[i + 1];
			if (value instanceof String) {
				intent.putExtra(key, (String) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else {
				// Any value that is neither a String nor an Integer, such as the model objects
				// below, goes in as Serializable; a value that does not implement it fails the
				// cast.
				intent.putExtra(key, (Serializable) value);
			}
		}
		// setup() drives the activity through create, start and resume and makes it visible, so
		// views built in any of those steps exist before the checks.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Drains work posted to the main thread during start-up, such as finished background tasks
		// delivering their results. Lists and labels they fill are then present when the caller
		// checks them.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** 界面上有这个 id 的视图 */
	private static void has(Activity activity, int id) {
		// A null result means the inflated layout lacks this id. The screen's simple class name is
		// the failure message, which identifies the failing screen among the many opened in one
		// test.
		assertNotNull(activity.getClass().getSimpleName(), activity.findViewById(id));
	}

	/** 界面上有显示这段文字的 TextView */
	private static void shows(Activity activity, int stringId) {
		// The text is resolved from the resource on the activity itself, so the comparison uses
		// the same string the layout displays.
		String text = activity.getString(stringId);
		assertTrue(activity.getClass().getSimpleName() + " shows " + text,
				AppTestBase.shownTexts(activity.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void everyScreenOpensWithItsLayout() throws Exception {
		// Logs in first because several screens below read the logged-in user, house or followed
		// villages during start-up.
		logIn();
		// 静态页与启动页
		shows(open(StartupActivity.class), R.string.startup_slogan);
		shows(open(HelpActivity.class), R.string.help_text);
		shows(open(ForumGuideActivity.class), R.string.forum_guide_text);
		shows(open(PropertyServicesGuideActivity.class), R.string.property_services_guide_text);
		// Opened without extras, this list screen is expected to show the empty-content text
		// instead of rows.
		shows(open(MerchantSaleListBaseActivity.class), R.string.no_content);
		has(open(AboutActivity.class), R.id.about_version);
		has(open(FavoriteVillageGuideActivity.class), R.id.favorite_village_guide_ok);
		has(open(QinQingTongGuideActivity.class), R.id.register_qinqingtong);
		has(open(registerQinQingTong.class), R.id.RadioButtonGroup);

		// 主界面与账户
		has(open(MainActivity.class), R.id.viewflow);
		has(open(LoginActivity.class), R.id.login_phone);
		has(open(RegisterActivity.class), R.id.register_tel);
		has(open(ChangePasswordActivity.class), R.id.change_password_old);
		has(open(MoreActivity.class), R.id.more_logout);
		has(open(UserActivity.class), R.id.user_edit_layout);
		has(open(FeedBackActivity.class), R.id.feedback_advice);
		has(open(InviteFriendsActivity.class), R.id.embedded_text_editor);
		has(open(SelectContactActivity.class), R.id.letterlist);
		has(open(WeatherActivity.class, "city", "太原"), R.id.ll_root);
		has(open(BrowserActivity.class, "url", "about:blank", "title", "测试"), R.id.browser);
		has(open(BianminActivity.class), R.id.gv_main);
		has(open(VillageSquareActivity.class), R.id.village_square_list);

		// 小区
		has(open(SelectCountryActivity.class), R.id.select_country_list);
		// The county object reaches the village picker as a Serializable extra under the country
		// key, carrying the district id and name whose villages it lists.
		Country county = new Country();
		county.districtId = "10101";
		county.districtName = "小店区";
		has(open(SelectVillageActivity.class, "country", county), R.id.select_village_list);
		has(open(AddVillageActivity.class), R.id.add_village_name);
		has(open(FavoriteVillageActivity.class), R.id.favorite_village_listview);
		has(open(SelectCityActivity.class), R.id.city_main);

		// 费用、资讯
		has(open(FeeQueryActivity.class), R.id.fee_list);
		has(open(YunXinMsgListActivity.class), R.id.yunxin_msg_listview);
		CommonMsg news = new CommonMsg();
		news.id = "1001";
		news.title = "山西出台冬季清洁取暖新政策";
		news.time = "20261215080000";
		news.content = "今冬清洁取暖补贴标准公布。";
		// The message object itself travels under the msg_type key, while on the list screen below
		// the same key holds a String.
		has(open(YunXinMsgDetailActivity.class, "msg_type", news), R.id.yunxin_msg_detail_content);
		has(open(MsgListBaseActivity.class, "msg_type", "2"), R.id.msg_list_listview);
		has(open(MsgDetailActivity.class, "msg_title", "科普知识", "msg_type", news), R.id.common_msg_detail_content);

		// 物业
		has(open(PropertyMsgActivity.class, "VillageType", "1"), R.id.property_msg_bill_reminder);
		has(open(PropertyMsgBaseActivity.class, "VillageType", "1"), R.id.property_msg_listview);
		has(open(PropertyMsgUrgentNoticeActivity.class), android.R.id.list);
		open(GetPropertyNewMsg.class); // 没有布局的空界面：打开不出错即可
		has(open(PropertyServicesActivity.class), R.id.property_services_repair);
		has(open(PropertyServicesRepairActivity.class), R.id.property_services_pending_btn);
		has(open(PropertyServicesComplainActivity.class), R.id.property_services_pending_btn);
		has(open(PropertyServicesConsultActivity.class), R.id.property_services_pending_btn);
		has(open(PropertyServicesProposeActivity.class), R.id.property_services_pending_btn);
		// The commit screen is given both a title and a service type, each passed as a String.
		has(open(PropertyServicesBaseCommitActivity.class, "title", "我要报修", "OnlineServicesType", "3"),
				R.id.property_services_commit_edit_box);
		PropertyServicesMsg request = new PropertyServicesMsg();
		request.content = "厨房水管漏水";
		request.createDate = "2026-12-10";
		has(open(PropertyServicesFeedBackActivity.class, "msg", request), R.id.property_services_feedback_content);

		// 政务、讨论
		has(open(GovernMsgActivity.class), R.id.govern_msg_zccx);
		has(open(GovernMsgZwtzActivity.class), R.id.govern_msg_zwtz_sqza);
		// Here the msg_type extra is an Integer, not a String; open() keeps the boxed Integer
		// instead of turning it into text.
		has(open(GovernMsgBaseActivity.class, "msg_type", 3), R.id.govern_msg_listview);
		has(open(GovernMsgAskTicketListActivity.class), R.id.govern_msg_listview);
		AskTicket ticket = new AskTicket();
		ticket.qsId = "601";
		ticket.qsTitle = "小区物业服务满意度调查";
		ticket.startTime = "2026-12-01 00:00:00";
		ticket.topics = new ArrayList<AskTicket.Topic>();
		// Topic is an inner class, so each topic is created through an existing ticket with
		// ticket.new Topic() and then added to that ticket's list.
		AskTicket.Topic topic = ticket.new Topic();
		topic.topicId = "6013";
		topic.topicType = "3";
		topic.topicContent = "您对物业还有什么建议？";
		ticket.topics.add(topic);
		// The ticket goes under the list screen's own ASK_TICKET constant, so list and detail
		// screens share the key.
		has(open(GovernMsgAskTicketActivity.class, GovernMsgAskTicketListActivity.ASK_TICKET, ticket),
				R.id.govern_msg_wqdc_container);
		GovernMsg notice = new GovernMsg();
		notice.msgId = "501";
		notice.sendMode = "1";
		notice.smTitle = "社区医疗服务站开诊";
		notice.smContent = "社区医疗服务站每天8:00-17:30开诊，提供常见病诊疗。";
		notice.sendTime = "2026-11-20 09:00:00";
		has(open(GovernMsgDetailActivity.class, "govern_msg", notice), R.id.govern_msg_detail_content);
		has(open(ForumActivity.class, "msg_type", "1"), R.id.forum_main_page);
		has(open(ForumBaseActivity.class, "msg_type", "1"), R.id.forum_listview);
		has(open(ForumPostActivity.class, "msg_type", "1"), R.id.forum_post_edit_box);
		ForumPost post = new ForumPost();
		post.invitationId = "10701";
		post.districtId = "1010101";
		post.userId = "10001";
		post.nickName = "张明";
		post.content = "每天早上7:30从小区去长风街，可带2人。";
		// The post object goes under msg_type, as with the message detail screens above.
		has(open(ForumPostDetailActivity.class, "msg_type", post), R.id.forum_post_detail_listview);

		// 商城与商家
		has(open(SaleMallActivity.class), R.id.sale_mall_ylbj);
		has(open(SaleMallBaseActivity.class, "msg_type", "1"), R.id.sale_mall_column_spxx);
		has(open(SaleMallListActivity.class, "msg_type", 1), R.id.pull_refresh_listview);
		has(open(MerchantSaleActivity.class), R.id.merchant_city);
		has(open(MerchantSaleBaseActivity.class, "msg_type", "1"), R.id.sale_mall_RCYP);
		has(open(MerchantShopActivity.class), R.id.sale_mall_hotel);
		has(open(MerchantShopBaseActivity.class), R.id.sale_mall_movie);
		has(open(MerchantDetailBaseActivity.class), R.id.merchant_detail_column_sjxx);
		// The commodity list takes both msg_type and cityId as Strings.
		has(open(MerchantCommoditySaleListActivity.class, "msg_type", "1", "cityId", "101"),
				R.id.merchant_pull_refresh_listview);
		has(open(MerchantListActivity.class, "msg_type", "1"), R.id.merchant_pull_refresh_listview);
		Commodity goods = new Commodity();
		goods.GOODS_NAME = "刀削面套餐";
		goods.LINKMAN_MOBILE_NO = "13900001801";
		// Only the name and contact phone are filled, which is enough for the detail screen to
		// build the mobile view checked here.
		has(open(CommodityDetailActivity.class, "msg_type", goods), R.id.commdity_detail_mobile);
		Merchant shop = new Merchant();
		shop.COMP_NAME = "老太原面馆";
		shop.LINKMAN_MOBILE_NO = "13900001801";
		has(open(MerchantDetailActivity.class, "msg_type", shop), R.id.merchant_detail_mobile);
	}

	/**
	 * validate() is expected to return null for an accepted number and an error message otherwise.
	 */
	@Test
	public void localNumbersComeFromTheAssetTable() {
		// assets/mobile_no/139 列有号段 3403
		assertNull(new PhoneNumberLocalDao("13934031234").validate());
		// The same three-digit prefix with a segment missing from the table is rejected with the
		// message.
		assertEquals("仅支持山西移动用户", new PhoneNumberLocalDao("13900001234").validate());
		// The listed segment under a different prefix is also rejected, so a number matches only
		// when prefix and segment appear together.
		assertEquals("仅支持山西移动用户", new PhoneNumberLocalDao("17734031234").validate());
	}
}
