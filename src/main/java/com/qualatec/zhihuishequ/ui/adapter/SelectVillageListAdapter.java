/*
 * Renders a flat string list in which header entries and village names share one row layout; each
 * row shows either its letter view or its name view, as chosen by isAlpha.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;

import java.util.ArrayList;

/**
 * 选择小区列表：字母标题（"A"、"B" …）与其下的小区名排在同一列表中
 */
public class SelectVillageListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mVillageArray;

	public SelectVillageListAdapter(Context context, ArrayList<String> villageArray) {
		mContext = context;
		mVillageArray = villageArray;
	}

	/** 单个 # 或大写字母为标题行 */
	private static boolean isAlpha(String s) {
		// A village named by a single capital letter is also drawn as a header. An empty string
		// fails the length check and shows as a name, and a null entry throws.
		return s.length() == 1 && ("#".equals(s) || (s.charAt(0) >= 'A' && s.charAt(0) <= 'Z'));
	}

	@Override
	public int getCount() {
		return mVillageArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mVillageArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.alphabet_listview_item, null);
		}
		TextView alpha = (TextView) convertView.findViewById(R.id.first_alpha);
		TextView name = (TextView) convertView.findViewById(R.id.village_name);
		String s = mVillageArray.get(position);
		if (isAlpha(s)) {
			alpha.setText(s);
			// Both views get their visibility set every time because a recycled row may last have
			// been the other kind.
			alpha.setVisibility(View.VISIBLE);
			name.setVisibility(View.GONE);
		} else {
			name.setText(s);
			name.setVisibility(View.VISIBLE);
			alpha.setVisibility(View.GONE);
		}
		return convertView;
	}
}
