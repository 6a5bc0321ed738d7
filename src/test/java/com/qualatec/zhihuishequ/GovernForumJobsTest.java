/*
 * Robolectric tests for the government information tabs, questionnaires and the community forum,
 * run against a stub server. The tests log in a seeded user or set a current village, open the
 * screens, and let background tasks finish before checking rows or toasts. Server-side effects are
 * checked by querying the stub through the app's own DAO classes (commentsOnServer,
 * carpoolOnServer). backTo returns from a finished screen to the one below it, delivering any
 * result and calling onResume as the system would. VILLAGE is shared by the stub entries, the DAO
 * queries and the no-login test.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.dao.GetForumCommentDao;
import com.qualatec.zhihuishequ.dao.GetForumPostDao;
import com.qualatec.zhihuishequ.data.ForumComment;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.ui.activity.ForumActivity;
import com.qualatec.zhihuishequ.ui.activity.ForumGuideActivity;
import com.qualatec.zhihuishequ.ui.activity.ForumPostActivity;
import com.qualatec.zhihuishequ.ui.activity.ForumPostDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgActivity;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgAskTicketActivity;
import com.qualatec.zhihuishequ.ui.activity.GovernMsgDetailActivity;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.SinglePicActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J33–J35: government information, questionnaires, the forum. */
public class GovernForumJobsTest extends AppTestBase {

	/**
	 * District id of the seeded village. It is used for new stub questionnaire entries, for both
	 * DAO queries, and for the village set up without login.
	 */
	private static final String VILLAGE = "1010101";

	@Test
	public void j33_governmentInfo_policyTabNewSearchAndPictureDetail() {
		loginSeededUser();
		ActivityGroup govern = open(GovernMsgActivity.class, null);
		Activity policy = tab(govern);
		runTasks();
		PullToRefreshListView ptr = (PullToRefreshListView) policy.findViewById(R.id.govern_msg_listview);
		ListView list = ptr.getRefreshableView();
		assertTrue(rows(list).contains("山西省流动人口服务管理办法"));

		// 下拉获取新消息，新的在最前
		pull(ptr);
		// runUntil waits until the pulled entries appear, because the refresh finishes
		// asynchronously.
		runUntil(() -> rows(list).contains("城镇居民医保缴费政策"));
		assertEquals(2, rowWith(list, "养老保险政策解读"));
		// Entries pulled in one refresh are inserted at the top in this order, ahead of the
		// entries loaded at first.
		assertEquals(3, rowWith(list, "城镇居民医保缴费政策"));
		// Letting the first refresh settle before pulling again keeps the second pull from
		// overlapping it.
		runTasks();
		pull(ptr);
		runUntil(() -> rows(list).contains("低保申请办理流程"));
		assertEquals(2, rowWith(list, "低保申请办理流程"));

		// 搜索框按标题筛选
		type(policy, R.id.govern_msg_search_box, "医保");
		// Filtering by "医保" leaves exactly one row, its title plus its date.
		assertEquals("城镇居民医保缴费政策2026-11-15", rows(ptr.getRefreshableView()));
		type(policy, R.id.govern_msg_search_box, "");

		// 图片消息的详情显示图片，点图看大图
		click(ptr.getRefreshableView(), rowWith(ptr.getRefreshableView(), "养老保险政策解读"));
		GovernMsgDetailActivity detail = (GovernMsgDetailActivity) openNext(policy);
		assertEquals("养老保险政策解读", ((TextView) detail.findViewById(R.id.govern_msg_detail_title)).getText().toString());
		// Opening a picture message stores its image under this name through FileManager before
		// the image can be tapped.
		assertTrue(FileManager.isFileExist("gm_policy_1.png"));
		detail.findViewById(R.id.govern_msg_detail_img).performClick();
		assertTrue(openNext(detail) instanceof SinglePicActivity);
	}

	@Test
	public void j33_governmentInfo_opinionAndSixNoticeTabsWithOlder() {
		loginSeededUser();
		ActivityGroup govern = open(GovernMsgActivity.class, null);
		((RadioButton) govern.findViewById(R.id.govern_msg_sqyl)).setChecked(true);
		runTasks();
		// The sqyl radio swaps the tab content, so the list is taken from the new current tab.
		assertTrue(rows(list(tab(govern), R.id.govern_msg_listview)).contains("山西参保单位可自主查询养老医疗等社保信息"));

		((RadioButton) govern.findViewById(R.id.govern_msg_zwtz)).setChecked(true);
		ActivityGroup notices = (ActivityGroup) tab(govern);
		int[] tabs = { R.id.govern_msg_zwtz_sqza, R.id.govern_msg_zwtz_rkjh, R.id.govern_msg_zwtz_wsfy,
				R.id.govern_msg_zwtz_ldjy, R.id.govern_msg_zwtz_whjy, R.id.govern_msg_zwtz_ggty };
		String[] titles = { "冬季防火防盗提示", "人口抽样调查", "爱国卫生运动", "社区招聘会", "书法培训班招生", "社区志愿者招募" };
		// tabs and titles are paired by index, so both arrays must keep the same length and order.
		// The title is also the failure message, naming the tab that failed.
		for (int i = 0; i < tabs.length; i++) {
			((RadioButton) notices.findViewById(tabs[i])).setChecked(true);
			runTasks();
			assertTrue(titles[i], rows(list(tab(notices), R.id.govern_msg_listview)).contains(titles[i]));
		}

		// 滚到底部获取更早的消息：已没有更早的
		scrollToTheOldest((PullToRefreshListView) tab(notices).findViewById(R.id.govern_msg_listview));
	}

	@Test
	public void j33_governmentInfo_aVillageWithoutNoticesScrolledToTheEnd() {
		loginSeededUser();
		// Switching to a village that has no notices gives empty notice lists. Scrolling must
		// still end with the no-earlier footer.
		GlobalContext.getInstance().setCurrentVillage("迎泽花苑");
		ActivityGroup govern = open(GovernMsgActivity.class, null);
		((RadioButton) govern.findViewById(R.id.govern_msg_zwtz)).setChecked(true);
		Activity notices = tab((ActivityGroup) tab(govern));
		runTasks();
		assertEquals("", rows(list(notices, R.id.govern_msg_listview)));
		scrollToTheOldest((PullToRefreshListView) notices.findViewById(R.id.govern_msg_listview));
	}

	@Test
	public void j34_questionnaire_listAnswerAndSubmit() {
		loginSeededUser();
		ActivityGroup govern = open(GovernMsgActivity.class, null);
		((RadioButton) govern.findViewById(R.id.govern_msg_wqdc)).setChecked(true);
		Activity tickets = tab(govern);
		runTasks();
		ListView list = list(tickets, R.id.govern_msg_listview);
		assertTrue(rows(list).contains("小区物业服务满意度调查"));
		assertTrue(rows(list).contains("社区文化活动意向调查"));

		// 新发布的问卷：下拉取到，排在最前；再拉一次，不再取到
		Servers.put("askTickets", "qsId", "603", "{\"qsId\":\"603\",\"qsTitle\":\"停车管理意见征集\",\"districtId\":\"" + VILLAGE
				+ "\",\"startTime\":\"2026-12-15 00:00:00\",\"endTime\":\"2099-12-31 23:59:59\",\"topics\":[]}");
		PullToRefreshListView ptr = (PullToRefreshListView) tickets.findViewById(R.id.govern_msg_listview);
		pull(ptr);
		runUntil(() -> rows(list).contains("停车管理意见征集"));
		// The newly added questionnaire is inserted at the top of the list.
		assertEquals(2, rowWith(list, "停车管理意见征集"));
		runTasks();
		pull(ptr);
		runTasks();
		// indexOf equal to lastIndexOf means the title appears at most once, so a second pull with
		// nothing new adds no duplicate.
		assertEquals(rows(list).indexOf("停车管理意见征集"), rows(list).lastIndexOf("停车管理意见征集"));

		click(list, rowWith(list, "小区物业服务满意度调查"));
		GovernMsgAskTicketActivity ticket = (GovernMsgAskTicketActivity) openNext(tickets);
		ViewGroup form = (ViewGroup) ticket.findViewById(R.id.govern_msg_wqdc_container);
		// The submit button is taken as the last child of the form container. Answers are the
		// children before it.
		View submit = form.getChildAt(form.getChildCount() - 1);
		int toasts = ShadowToast.shownToastCount();
		submit.performClick();
		// Counting toasts makes sure that one new toast appeared, rather than reading an older
		// one.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("请将问券填写完毕后再提交", ShadowToast.getTextOfLatestToast());

		answerAll(form);
		submit.performClick();
		runTasks();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// A successful submit closes the questionnaire screen.
		assertTrue(ticket.isFinishing());

		// 答卷已存：同一问卷不能再交
		click(list, rowWith(list, "小区物业服务满意度调查"));
		ticket = (GovernMsgAskTicketActivity) openNext(tickets);
		form = (ViewGroup) ticket.findViewById(R.id.govern_msg_wqdc_container);
		answerAll(form);
		form.getChildAt(form.getChildCount() - 1).performClick();
		runTasks();
		// The answer was stored, so a second complete submission of the same questionnaire is
		// refused.
		assertEquals("您已提交过该问卷", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j35_forum_browseOpenWithCommentsAndComment() {
		loginSeededUser();
		// msg_type "1" selects the board that the later comments call the carpool board, and posts
		// written here land there.
		ActivityGroup forum = open(ForumActivity.class, extra("msg_type", "1"));
		Activity posts = tab(forum);
		runTasks();
		ListView list = list(posts, R.id.forum_listview);
		assertTrue(rows(list).contains("求拼车：工作日去南内环，早8点出发。"));
		assertFalse(rows(list).contains("阳台种的小番茄熟了"));

		// 打开帖子：评论随之载入
		click(list, rowWith(list, "每天早上7:30从小区去长风街"));
		ForumPostDetailActivity detail = (ForumPostDetailActivity) openNext(posts);
		runTasks();
		ListView comments = list(detail, R.id.forum_post_detail_listview);
		assertTrue(rows(comments).contains("我想搭车，怎么联系您？"));
		assertTrue(rows(comments).contains("在论坛留言就行，我来找你。"));

		// 评论帖子
		detail.findViewById(R.id.forum_post_detail_comment_btn).performClick();
		ForumPostActivity comment = (ForumPostActivity) openNext(detail);
		type(comment, R.id.forum_post_edit_box, "明天我也搭车，谢谢！");
		comment.findViewById(R.id.forum_post_btn).performClick();
		runTasks();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The comment must reach the stub server as well as the screen. commentsOnServer joins all
		// comment texts of post 10701 into one string.
		assertTrue(commentsOnServer("10701").contains("明天我也搭车，谢谢！"));
		// backTo delivers the posting screen's result and resumes the detail screen, which is when
		// the new comment shows up.
		backTo(comment, detail);
		runTasks();
		assertTrue(rows(comments).contains("明天我也搭车，谢谢！"));
		// 再打开帖子（评论从本地库载入）：新评论在最前
		click(list, rowWith(list, "每天早上7:30从小区去长风街"));
		ForumPostDetailActivity reopened = (ForumPostDetailActivity) openNext(posts);
		runTasks();
		ListView again = list(reopened, R.id.forum_post_detail_listview);
		// The new comment's position equals the header count, so it is the first data row after
		// reopening.
		assertEquals(again.getHeaderViewsCount(), rowWith(again, "明天我也搭车，谢谢！"));
		// 滚到底：本地库里没有更早的评论，已载入的不再重复
		scrollToTheOldest((PullToRefreshListView) reopened.findViewById(R.id.forum_post_detail_listview));
		// Scrolling past the comments loaded from the local store must not append them again.
		assertEquals(rows(again).indexOf("我想搭车，怎么联系您？"), rows(again).lastIndexOf("我想搭车，怎么联系您？"));

		// 没有评论的帖子：滚到底，没有更早的评论
		click(list, rowWith(list, "求拼车"));
		ForumPostDetailActivity none = (ForumPostDetailActivity) openNext(posts);
		runTasks();
		scrollToTheOldest((PullToRefreshListView) none.findViewById(R.id.forum_post_detail_listview));
	}

	@Test
	public void j35_forum_withoutLoginOpenPostPullAndComment() {
		Village village = new Village();
		village.districtId = VILLAGE;
		village.districtName = "阳光花园";
		// The current village is set directly without logging in, so the forum can be browsed
		// anonymously.
		GlobalContext.getInstance().setCurrentVillage(village);
		Activity posts = tab(open(ForumActivity.class, extra("msg_type", "1")));
		runTasks();
		ListView list = list(posts, R.id.forum_listview);
		click(list, rowWith(list, "每天早上7:30从小区去长风街"));
		ForumPostDetailActivity detail = (ForumPostDetailActivity) openNext(posts);
		runTasks();

		// 未登录：下拉不取评论，下拉随即结束
		PullToRefreshListView ptr = (PullToRefreshListView) detail.findViewById(R.id.forum_post_detail_listview);
		pull(ptr);
		runTasks();
		// Without a login the pull does not fetch comments and must end its refreshing state at
		// once.
		assertFalse(ptr.isRefreshing());
		// 点评论：先去登录
		detail.findViewById(R.id.forum_post_detail_comment_btn).performClick();
		// Commenting without a login opens the login screen instead of the comment editor.
		assertTrue(openNext(detail) instanceof LoginActivity);
	}

	@Test
	public void j35_forum_aVillageWithoutPostsScrolledToTheEnd() {
		loginSeededUser();
		GlobalContext.getInstance().setCurrentVillage("迎泽花苑");
		Activity posts = tab(open(ForumActivity.class, extra("msg_type", "1")));
		assertEquals("", rows(list(posts, R.id.forum_listview)));
		scrollToTheOldest((PullToRefreshListView) posts.findViewById(R.id.forum_listview));
	}

	/** 把列表滚到底：页脚显示没有更早的了 */
	private static void scrollToTheOldest(PullToRefreshListView ptr) {
		// Shared end-of-list check. It scrolls to the end, then runs tasks until the footer shows
		// the no-earlier-messages text and is visible.
		scrollToEnd(ptr);
		TextView footer = (TextView) ptr.getRefreshableView().findViewById(R.id.listview_footer);
		runUntil(() -> "没有更早的消息了".equals(footer.getText().toString()) && footer.getVisibility() == View.VISIBLE);
	}

	@Test
	public void j35_forum_myPostsWritePostWithPhotoDeleteAndGuide() throws Exception {
		loginSeededUser();
		ActivityGroup forum = open(ForumActivity.class, extra("msg_type", "1"));
		((RadioButton) forum.findViewById(R.id.forum_my_post)).setChecked(true);
		Activity mine = tab(forum);
		runTasks();
		ListView list = list(mine, R.id.forum_listview);
		assertTrue(rows(list).contains("每天早上7:30从小区去长风街"));
		assertFalse(rows(list).contains("求拼车"));

		// 在“我的帖子”里发帖（写之前屏幕旋转，界面重建），附照片：帖子进入拼车版
		mine.findViewById(R.id.forum_post_btn).performClick();
		ForumPostActivity post = (ForumPostActivity) openNext(mine);
		// Rebuilding the editor from its own intent stands in for a screen rotation. The rebuilt
		// screen must still post to the right board.
		post = (ForumPostActivity) recreated(post.getIntent());
		post.findViewById(R.id.forum_post_btn).performClick();
		// Posting with an empty box only shows a toast and sends nothing.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(post, R.id.forum_post_edit_box, "周六去晋祠，有同行的吗？");
		post.findViewById(R.id.forum_post_take_photo).performClick();
		// Attaches a picture file from the stub server's files. The next assertion on sent.pic
		// checks that the picture went up with the post.
		pickPhoto(post, "stubs/server/files/forum/fp_703.png");
		post.findViewById(R.id.forum_post_btn).performClick();
		runTasks();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		ForumPost sent = carpoolOnServer("周六去晋祠，有同行的吗？");
		assertFalse(sent.pic.isEmpty());
		backTo(post, mine);
		// The new post lands at position 2 of "my posts", ahead of the older ones, once backTo has
		// resumed the list.
		assertEquals(2, rowWith(list, "周六去晋祠"));
		// 再打开“我的帖子”（从本地库载入）：新帖仍在最前
		ActivityGroup again = open(ForumActivity.class, extra("msg_type", "1"));
		((RadioButton) again.findViewById(R.id.forum_my_post)).setChecked(true);
		ListView reopened = list(tab(again), R.id.forum_listview);
		// A fresh forum screen loads "my posts" from the local store. The new post must still be
		// the first data row there.
		assertEquals(reopened.getHeaderViewsCount(), rowWith(reopened, "周六去晋祠"));

		// 删除自己的帖子
		mine.findViewById(R.id.forum_delete_left_btn).performClick();
		// In delete mode, clicking position 2 selects the top post instead of opening it.
		click(list, 2);
		mine.findViewById(R.id.forum_delete_right_btn).performClick();
		// Deletion needs confirmation in the dialog window before anything is removed.
		lastWindow().findViewById(R.id.property_services_delete_dlg_ok).performClick();
		runTasks();
		assertEquals("删除帖子成功", ShadowToast.getTextOfLatestToast());
		assertFalse(rows(list).contains("周六去晋祠"));
		// The post must be gone from the stub server, not only from the screen.
		assertEquals(null, carpoolOnServer("周六去晋祠，有同行的吗？"));

		// 取消删除：点帖子又是打开它，下拉刷新又可用
		mine.findViewById(R.id.forum_cancel_btn).performClick();
		click(list, 2);
		// After cancel, the same click opens the post again and pull-to-refresh is enabled again.
		assertTrue(openNext(mine) instanceof ForumPostDetailActivity);
		assertTrue(((PullToRefreshListView) mine.findViewById(R.id.forum_listview)).isPullToRefreshEnabled());
		mine.findViewById(R.id.forum_guide).performClick();
		assertTrue(openNext(mine) instanceof ForumGuideActivity);
	}

	private static String commentsOnServer(String postId) {
		StringBuilder b = new StringBuilder();
		// Joins the content of every comment the DAO returns, so callers can test with contains()
		// across all comments.
		List<ForumComment> all = new GetForumCommentDao(VILLAGE, user().userId, postId, null, null, "1", "15").get().result.result;
		for (ForumComment c : all) {
			b.append(c.content);
		}
		return b.toString();
	}

	/** The carpool post with that content as the server lists it, or null. */
	private static ForumPost carpoolOnServer(String content) {
		// Returns the first listed post whose content matches exactly, or null when none does.
		for (ForumPost p : new GetForumPostDao(user().userId, VILLAGE, null, null, "1", "0", "1", "15").get().result.result) {
			if (content.equals(p.content)) {
				return p;
			}
		}
		return null;
	}

	/** Ticks the first choice of every question and fills every blank. */
	private static void answerAll(ViewGroup form) {
		// Only direct children of the form are visited. A RadioGroup gets its first child checked,
		// which assumes that child is a RadioButton.
		for (int i = 0; i < form.getChildCount(); i++) {
			View v = form.getChildAt(i);
			if (v instanceof RadioGroup) {
				((RadioButton) ((RadioGroup) v).getChildAt(0)).setChecked(true);
			} else if (v instanceof CheckBox) {
				((CheckBox) v).setChecked(true);
			} else if (v instanceof EditText) {
				((EditText) v).setText("多办些活动");
			}
		}
	}

	/** Goes back from a finished screen to the one below it: its result, if any, then onResume. */
	private static void backTo(Activity from, Activity to) {
		// The screen being left must already be finishing, or the return step does not apply.
		assertTrue(from.isFinishing());
		// A RESULT_OK result goes to the parent when `to` is embedded in an ActivityGroup,
		// otherwise to `to` itself. Other result codes are not delivered.
		if (shadowOf(from).getResultCode() == Activity.RESULT_OK) {
			shadowOf(to.getParent() != null ? to.getParent() : to).receiveResult(from.getIntent(),
					Activity.RESULT_OK, shadowOf(from).getResultIntent());
		}
		// onResume is called after the result is delivered, so the resumed screen can reload with
		// the new data.
		new Instrumentation().callActivityOnResume(to);
	}
}
