package com.qualatec.zhihuishequ.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListAdaptersTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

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
		list.add(0, pic);
		adapter.notifyDataSetChanged();

		assertEquals(2, adapter.getCount());
		assertEquals("小区平面图", text(adapter.getView(0, null, null), R.id.govern_msg_title));
		View row = adapter.getView(1, null, null);
		assertEquals("停水通知", text(row, R.id.govern_msg_title));
		assertEquals("2013-11-21", text(row, R.id.govern_msg_time));

		// 时讯下一页接在界面的列表之后
		List<CommonMsg> news = new ArrayList<CommonMsg>();
		YunXinMsgAdapter yunxin = new YunXinMsgAdapter(mContext, news);
		CommonMsg msg = new CommonMsg();
		msg.title = "新闻";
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
		assertEquals(View.GONE, ((PropertyServicesBaseAdapter.ViewHolder) row0.getTag()).mCheck.getVisibility());

		adapter.setShowDeleteFlag(true);
		adapter.setDeleteAllFlag(true);
		adapter.setDeleteFlag(1, false);
		CheckBox check0 = ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(0, row0, null).getTag()).mCheck;
		assertEquals(View.VISIBLE, check0.getVisibility());
		assertTrue(check0.isChecked());
		// 复用的行按自己的位置显示
		CheckBox check1 = ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(1, row0, null).getTag()).mCheck;
		assertFalse(check1.isChecked());

		adapter.setShowDeleteFlag(false);
		assertEquals(View.GONE, ((PropertyServicesBaseAdapter.ViewHolder) adapter.getView(0, row0, null).getTag()).mCheck.getVisibility());
	}

	/** 选择小区：字母行显示为标题，小区行显示小区名 */
	@Test
	public void villageListShowsLetterHeaders() {
		SelectVillageListAdapter adapter = new SelectVillageListAdapter(mContext,
				new ArrayList<String>(Arrays.asList("A", "安居苑", "C")));
		View header = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, header.findViewById(R.id.first_alpha).getVisibility());
		assertEquals("A", text(header, R.id.first_alpha));
		assertEquals(View.GONE, header.findViewById(R.id.village_name).getVisibility());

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
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals("太原市", text(adapter.getGroupView(0, false, null, null), R.id.select_country_city));

		Country country = new Country();
		country.districtName = "小店区";
		city.areaInfo = new ArrayList<Country>(Arrays.asList(country));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("小店区", text(adapter.getChildView(0, 0, true, null, null), R.id.select_country_country));
	}
}
