/*
 * Adapts a CommonMsg list for a list view and delegates each row's layout to
 * GovernMsgBaseAdapter.titleView, passing a title and a time.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualatec.zhihuishequ.data.CommonMsg;

import java.util.List;

/**
 * 致富理财、科普知识、农情动态的消息列表：标题（求购信息为产品名）和发布日期
 */
public class CommonMsgBaseAdapter extends BaseAdapter {

	private Context mContext;
	private List<CommonMsg> mMsgList;

	public CommonMsgBaseAdapter(Context context, List<CommonMsg> msgList) {
		mContext = context;
		// The list is kept by reference, so changes to it show up after notifyDataSetChanged.
		mMsgList = msgList;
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
		// The position doubles as the id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonMsg msg = mMsgList.get(position);
		// Uses prodName when title is null, so an item that has only a product name still gets a
		// row title.
		return GovernMsgBaseAdapter.titleView(mContext, convertView, msg.title != null ? msg.title : msg.prodName,
				msg.time);
	}
}
