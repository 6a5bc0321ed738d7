/*
 * Renders adapter rows under Robolectric with a null parent and checks what their views show. The
 * adapters are built on lists the test keeps, so items the test adds to those lists appear once
 * the adapter is notified. Rows are reused by passing an earlier view back as convertView, and
 * state kept per position (delete flags, expanded messages) must follow the position rather than
 * the recycled view. ViewHolders read through getTag give the test access to row widgets.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.support.file.FileManager;

import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Throws if the id is missing from the row or is not a TextView, so a layout change fails the
	 * test loudly.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 行显示界面自己列表中的项目：界面往列表里加的项目，通知后即显示 */
	@Test
	public void rowsShowTheScreensOwnList() {
		List<GovernMsg> list = new ArrayList<GovernMsg>();
		GovernMsgBaseAdapter adapter = new GovernMsgBaseAdapter(mContext, list);
		GovernMsg text = new GovernMsg();
		text.sendMode = "1";
		text.smTitle = "停水通知";
		text.sendTime = "2013-11-21 21:30:21";
		GovernMsg pic = new GovernMsg();
		pic.sendMode = "2";
		pic.smTheme = "小区平面图";
		pic.smContent = "img/a.jpg";
		list.add(text);
		// The picture message is inserted at the front, so position 0 must show it and position 1
		// the text message; the rows follow the list's current order.
		list.add(0, pic);
		adapter.notifyDataSetChanged();

		assertEquals(2, adapter.getCount());
		assertEquals("小区平面图", text(adapter.getView(0, null, null), R.id.govern_msg_title));
		View row = adapter.getView(1, null, null);
		assertEquals("停水通知", text(row, R.id.govern_msg_title));
		// Only the date part of "2013-11-21 21:30:21" is expected in the time view.
		assertEquals("2013-11-21", text(row, R.id.govern_msg_time));

		// 时讯下一页接在界面的列表之后
		List<CommonMsg> news = new ArrayList<CommonMsg>();
		YunXinMsgAdapter yunxin = new YunXinMsgAdapter(mContext, news);
		CommonMsg msg = new CommonMsg();
		msg.title = "新闻";
		// addEndList must append into the same list object the test passed to the constructor,
		// which is why news.size() becomes 1.
		yunxin.addEndList(Arrays.asList(msg));
		assertEquals(1, news.size());
		assertEquals("新闻", text(yunxin.getView(0, null, null), R.id.govern_msg_title));
	}

	/** 编辑状态下每行显示勾选框，全选、单选的状态按位置显示；退出编辑后隐藏 */
	@Test
	public void deleteFlagsShowAndCheckTheBoxes() {
		List<PropertyServicesMsg> list = new ArrayList<PropertyServicesMsg>();
		for (int i = 0; i < 2; i++) {
			PropertyServicesMsg msg = new PropertyServicesMsg();
			msg.content = "报修" + i;
			list.add(msg);
		}
		PropertyServicesBaseAdapter adapter = new PropertyServicesBaseAdapter(mContext, list);
		View row0 = adapter.getView(0, null, null);
		assertEquals("报修0", text(row0, R.id.property_services_content));
		// Outside edit mode the checkbox is hidden.
		assertEquals(View.GONE, ((PropertyServicesBaseAdapter.ViewHolder) row0.getTag()).mCheck.getVisibility());

		adapter.setShowDeleteFlag(true);
		adapter.setDeleteAllFlag(true);
		// Everything is checked first and then position 1 is cleared, so position 0 must show
		// checked and position 1 unchecked.
		adapter.setDeleteFlag(1, false);
		CheckBox check0 = ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(0, row0, null).getTag()).mCheck;
		assertEquals(View.VISIBLE, check0.getVisibility());
		assertTrue(check0.isChecked());
		// 复用的行按自己的位置显示
		CheckBox check1 = ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(1, row0, null).getTag()).mCheck;
		assertFalse(check1.isChecked());

		adapter.setShowDeleteFlag(false);
		assertEquals(View.GONE, ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(0, row0, null).getTag()).mCheck.getVisibility());

		// 帖子列表：行显示帖子；还没有勾选记录的位置显示为未勾选，即使复用的行勾选着
		List<ForumPost> posts = new ArrayList<ForumPost>();
		for (int i = 0; i < 2; i++) {
			ForumPost post = new ForumPost();
			post.nickName = "邻居" + i;
			posts.add(post);
		}
		ForumPostListAdapter forum = new ForumPostListAdapter(mContext, posts);
		forum.setShowDeleteFlag(true);
		// Only position 0 gets a flag, so position 1 has no record at all.
		forum.setDeleteFlag(0, true);
		View postRow = forum.getView(0, null, null);
		assertEquals("邻居0", text(postRow, R.id.forum_list_nickname));
		assertTrue(((ForumPostListAdapter.ViewHolder) postRow.getTag()).mCheckBox.isChecked());
		// The checked row is reused for position 1, which has no record, so its box must be
		// cleared.
		postRow = forum.getView(1, postRow, null);
		assertEquals("邻居1", text(postRow, R.id.forum_list_nickname));
		assertFalse(((ForumPostListAdapter.ViewHolder) postRow.getTag()).mCheckBox.isChecked());
	}

	/** 选择小区：字母行显示为标题，小区行显示小区名 */
	@Test
	public void villageListShowsLetterHeaders() {
		// "A" and "C" are letter entries and "安居苑" is a village entry; the row type decides which
		// of the two text views is visible.
		SelectVillageListAdapter adapter = new SelectVillageListAdapter(mContext,
				new ArrayList<String>(Arrays.asList("A", "安居苑", "C")));
		View header = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, header.findViewById(R.id.first_alpha).getVisibility());
		assertEquals("A", text(header, R.id.first_alpha));
		assertEquals(View.GONE, header.findViewById(R.id.village_name).getVisibility());

		// The header view is reused for a village row, so both visibilities must be switched back.
		View village = adapter.getView(1, header, null);
		assertEquals(View.GONE, village.findViewById(R.id.first_alpha).getVisibility());
		assertEquals("安居苑", text(village, R.id.village_name));
	}

	/** 地市的区县展开时才获取：之前没有子项，取到后显示 */
	@Test
	public void cityShowsDistrictsOnceFetched() {
		City city = new City();
		city.districtName = "太原市";
		SelectCountryExpandableListAdapter adapter = new SelectCountryExpandableListAdapter(mContext,
				new ArrayList<City>(Arrays.asList(city)));
		// areaInfo is not set yet, so there are no children; after it is set the count becomes 1
		// without any notify call, so the count is read from the City each time.
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals("太原市", text(adapter.getGroupView(0, false, null, null), R.id.select_country_city));

		Country country = new Country();
		country.districtName = "小店区";
		city.areaInfo = new ArrayList<Country>(Arrays.asList(country));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("小店区", text(adapter.getChildView(0, 0, true, null, null), R.id.select_country_country));
	}

	private static int iconOf(View row) {
		// Robolectric's drawable shadow records the resource id the drawable was created from,
		// which lets the test compare icons by resource.
		return shadowOf(((PropertyMsgBaseAdapter.ViewHolder) row.getTag()).mIcon.getDrawable()).getCreatedFromResId();
	}

	/** 物业消息：点击后展开（行被复用后仍展开），图片消息放上已下载的图片；已读后换图标 */
	@Test
	public void propertyMsgExpandsWithItsPicture() throws Exception {
		// Storage is marked mounted so that FileManager.getFilePath can be used. notice.jpg is
		// written there, matching the last segment of smContent "upload/notice.jpg".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileOutputStream out = new FileOutputStream(FileManager.getFilePath("notice.jpg"));
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		List<PropertyMsg> list = new ArrayList<PropertyMsg>();
		PropertyMsg msg = new PropertyMsg();
		msg.sendMode = "2";
		msg.smTheme = "停车场示意图";
		msg.smContent = "upload/notice.jpg";
		msg.isRead = "0";
		list.add(msg);
		// The empty second message lets the same row be rendered for position 1 and then back at
		// position 0.
		list.add(new PropertyMsg());
		PropertyMsgBaseAdapter adapter = new PropertyMsgBaseAdapter(mContext, list);

		View row = adapter.getView(0, null, null);
		PropertyMsgBaseAdapter.ViewHolder holder = (PropertyMsgBaseAdapter.ViewHolder) row.getTag();
		assertEquals("停车场示意图", holder.mContent.getText().toString());
		assertEquals(View.VISIBLE, holder.mBottomHolder.getVisibility());
		// A collapsed picture message shows the bottom holder, keeps its content to 2 lines and,
		// with isRead "0", shows the unread icon.
		assertEquals(2, holder.mContent.getMaxLines());
		assertEquals(R.drawable.property_msg_unread_icon, iconOf(row));

		// The first click expands position 0 and puts the downloaded picture into mImg.
		adapter.itemClick(row, 0);
		assertNotNull(holder.mImg.getDrawable());
		msg.isRead = "1";	// 界面标记已读
		// Rendering position 1 into the row and then position 0 again checks that the expansion is
		// kept per position, and that the icon follows the changed isRead.
		adapter.getView(1, row, null);
		row = adapter.getView(0, row, null);
		assertEquals(View.GONE, holder.mBottomHolder.getVisibility());
		assertEquals(View.VISIBLE, holder.mImg.getVisibility());
		assertNotNull(holder.mImg.getDrawable());
		assertEquals(R.drawable.property_msg_read_icon, iconOf(row));

		// A second click collapses the message again: the bottom holder returns and the image is
		// hidden.
		adapter.itemClick(row, 0);
		adapter.getView(0, row, null);
		assertEquals(View.VISIBLE, holder.mBottomHolder.getVisibility());
		assertEquals(View.GONE, holder.mImg.getVisibility());
	}
}
