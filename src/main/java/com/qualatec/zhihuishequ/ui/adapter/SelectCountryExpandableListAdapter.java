/*
 * Shows cities as groups and their districts as children of an expandable list, reading both
 * directly from the city list it was given. A city whose areaInfo is still null reports no
 * children, so it appears as a group with nothing under it until areaInfo is set and the list is
 * refreshed. Ids are plain positions and are declared unstable.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.City;

import java.util.ArrayList;

/**
 * 选择区县：组为地市，子项为其下的区县。地市的区县在展开时才获取，之前为 null
 */
public class SelectCountryExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<City> mCityList;

	public SelectCountryExpandableListAdapter(Context context, ArrayList<City> cityList) {
		mContext = context;
		mCityList = cityList;
	}

	@Override
	public int getGroupCount() {
		return mCityList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		City city = mCityList.get(groupPosition);
		// Returning 0 for a null areaInfo keeps the list from calling getChild and getChildView
		// for that city, and both read areaInfo without a check.
		return city.areaInfo == null ? 0 : city.areaInfo.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mCityList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mCityList.get(groupPosition).areaInfo.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; for example, the first district of every city has id 0,
		// so an id identifies a row only together with its group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.select_country_list_group_item, null);
		}
		((TextView) convertView.findViewById(R.id.select_country_city)).setText(mCityList.get(groupPosition).districtName);
		((ImageView) convertView.findViewById(R.id.select_country_more)).setImageResource(
				isExpanded ? R.drawable.expandable_open_icon : R.drawable.expandable_close_icon);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.select_country_list_child_item, null);
		}
		((TextView) convertView.findViewById(R.id.select_country_country))
				.setText(mCityList.get(groupPosition).areaInfo.get(childPosition).districtName);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
