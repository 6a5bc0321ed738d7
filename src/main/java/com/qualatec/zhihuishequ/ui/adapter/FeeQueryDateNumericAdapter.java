/*
 * Shows the numbers minValue to maxValue on the wheel; current is an item index, not one of those
 * numbers.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;

/**
 * 费用查询年份的滚轮适配器：从 minValue 到 maxValue 的数字
 */
public class FeeQueryDateNumericAdapter extends FeeQueryDateArrayAdapter {

	public FeeQueryDateNumericAdapter(Context context, int minValue, int maxValue, int current) {
		super(context, numbers(minValue, maxValue), current);
	}

	private static String[] numbers(int minValue, int maxValue) {
		// Inclusive range: 2010 to 2015 gives 6 items.
		String[] items = new String[maxValue - minValue + 1];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.valueOf(minValue + i);
		}
		return items;
	}
}
