/*
 * Serves a wheel picker its rows from a fixed string array, one centered TextView per index, and
 * highlights the single index given as current; the numeric subclass only has to build the array.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * 费用查询日期选择的滚轮适配器：显示给定的文字，当前日期所在的项目以不同颜色显示
 */
public class FeeQueryDateArrayAdapter implements WheelViewAdapter {

	private Context mContext;
	private String[] mItems;
	/** 当前日期（今年、本月）所在的序号 */
	private int mCurrent;

	public FeeQueryDateArrayAdapter(Context context, String[] items, int current) {
		mContext = context;
		mItems = items;
		// A current value outside 0 to length-1 matches no row, so no item is highlighted.
		mCurrent = current;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A recycled view that is not a TextView is dropped and a new one made, so the cast never
		// fails.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		view.setText(mItems[index]);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(20);
		view.setTextColor(index == mCurrent ? Color.BLUE : Color.DKGRAY);
		return view;
	}
}
