/*
 * Shows a list of notices whose rows expand and collapse when tapped. onCreate makes the list's
 * selector and cache hint transparent, sets a custom divider, and installs the adapter with this
 * activity as the click listener. On each tap, onItemClick gets or creates a ViewHolder cached on
 * the row view. It then flips that position's flag in mExpandArray. An expanded row shows its
 * image and indicator, hides its bottom bar and shows the full content; a collapsed row reverses
 * this and shows two ellipsized lines.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.adapter.PropertyMsgUrgentNoticeListAdapter;

public class PropertyMsgUrgentNoticeActivity extends ListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * One expand flag per list position, covering indices 0 to 4; false (collapsed) is the initial
	 * state for every row.
	 */
	private boolean[] mExpandArray = new boolean[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listview = getListView();
		listview.setCacheColorHint(android.R.color.transparent);
		listview.setSelector(android.R.color.transparent);
		listview.setDivider(getResources().getDrawable(R.drawable.divider_line));
		PropertyMsgUrgentNoticeListAdapter adapter = new PropertyMsgUrgentNoticeListAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The holder is stored under a keyed tag, so each row view is looked up once and reused on
		// later taps.
		ViewHolder holder = (ViewHolder)view.getTag(R.string.listview_index_tag);
		if (holder == null) {
			holder = new ViewHolder(view);
			view.setTag(R.string.listview_index_tag, holder);
		}
		// Expanding lifts the line limit to 100 and removes the ellipsis; collapsing restores 2
		// lines cut with "..." at the end.
		if (!mExpandArray[position]) {
			mExpandArray[position] = true;
			holder.mBottomHolder.setVisibility(View.GONE);
			(holder.mImg.findViewById(R.id.property_msg_img)).setVisibility(View.VISIBLE);
			(holder.mIndicator.findViewById(R.id.property_msg_indicator)).setVisibility(View.VISIBLE);
			holder.mContent.setMaxLines(100);
			holder.mContent.setEllipsize(null);
		} else {
			mExpandArray[position] = false;
			holder.mBottomHolder.setVisibility(View.VISIBLE);
			(holder.mImg.findViewById(R.id.property_msg_img)).setVisibility(View.GONE);
			(holder.mIndicator.findViewById(R.id.property_msg_indicator)).setVisibility(View.GONE);
			holder.mContent.setMaxLines(2);
			holder.mContent.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		}
	}
	
	/**
	 * Caches the row's child views so that repeated taps skip the findViewById lookups.
	 */
	class ViewHolder {
		public TextView mTitle;
		public ImageView mIcon;
		public TextView mDate;
		public ImageView mImg;
		public TextView mContent;
		public View mBottomHolder;
		public ImageView mIndicator;
		
		public ViewHolder(View view) {
			mIcon = (ImageView)view.findViewById(R.id.property_msg_icon);
			mDate = (TextView)view.findViewById(R.id.property_msg_date);
			mContent = (TextView)view.findViewById(R.id.property_msg_content);
			mImg = (ImageView)view.findViewById(R.id.property_msg_img);
			mIndicator = (ImageView)view.findViewById(R.id.property_msg_indicator);
			mBottomHolder = view.findViewById(R.id.property_msg_bottom_holder);
		}
	}

}
