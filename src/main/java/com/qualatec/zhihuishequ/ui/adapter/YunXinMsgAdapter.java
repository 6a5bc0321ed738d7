/*
 * Lists news items through the shared title row of GovernMsgBaseAdapter, and grows as pages are
 * appended to the same list the screen reads from.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualatec.zhihuishequ.data.CommonMsg;

import java.util.List;

/**
 * 时讯列表：标题和日期
 */
public class YunXinMsgAdapter extends BaseAdapter {

	private Context mContext;
	private List<CommonMsg> mMsgList;

	public YunXinMsgAdapter(Context context, List<CommonMsg> msgList) {
		mContext = context;
		mMsgList = msgList;
	}

	/** 新取得的一页接在列表末尾（界面按位置从同一列表取消息） */
	public void addEndList(List<CommonMsg> list) {
		// Appends into the list given to the constructor, so that list must be modifiable; the
		// caller still has to refresh the view.
		mMsgList.addAll(list);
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
		CommonMsg msg = mMsgList.get(position);
		// 时间为 yyyyMMddHHmmss，如详情一样显示 yyyy-MM-dd
		String date = msg.time == null ? null
				: msg.time.substring(0, 4) + "-" + msg.time.substring(4, 6) + "-" + msg.time.substring(6, 8);
		return GovernMsgBaseAdapter.titleView(mContext, convertView, msg.title, date);
	}
}
