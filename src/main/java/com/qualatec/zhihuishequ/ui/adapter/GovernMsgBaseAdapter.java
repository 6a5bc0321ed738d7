/*
 * Lists government messages and also holds the static row helpers that the questionnaire and news
 * adapters share: titleView fills a two-text row layout, and dateOf trims a timestamp to its date.
 * getView shows the theme for sendMode "2" and the title for every other mode, null included.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GovernMsg;

import java.util.List;

/**
 * 政务信息列表：文字通知（sendMode "1"）显示标题，图片通知（"2"）显示主题，另有发送日期
 */
public class GovernMsgBaseAdapter extends BaseAdapter {

	private Context mContext;
	private List<GovernMsg> mMsgList;

	public GovernMsgBaseAdapter(Context context, List<GovernMsg> msgList) {
		mContext = context;
		mMsgList = msgList;
	}

	/** 只取日期：第一个空格之前的部分 */
	static String dateOf(String time) {
		if (time == null) {
			return "";
		}
		int index = time.indexOf(" ");
		// Only the text before the first space is kept, so a time part after the date is dropped;
		// with no space the whole string is returned.
		return -1 == index ? time : time.substring(0, index);
	}

	/** 列表项：标题和日期 */
	static View titleView(Context context, View convertView, String title, String time) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.govern_msg_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.govern_msg_title)).setText(title);
		((TextView) convertView.findViewById(R.id.govern_msg_time)).setText(dateOf(time));
		return convertView;
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GovernMsg msg = mMsgList.get(position);
		return titleView(mContext, convertView, "2".equals(msg.sendMode) ? msg.smTheme : msg.smTitle, msg.sendTime);
	}
}
