/*
 * Lists questionnaires by handing each ticket's title and start time to the shared row builder in
 * GovernMsgBaseAdapter, which reuses the recycled row and cuts the time down to its date part.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualatec.zhihuishequ.data.AskTicket;

import java.util.List;

/**
 * 网上问卷列表：问卷标题和开始日期
 */
public class GovernMsgAskTicketAdapter extends BaseAdapter {

	private Context mContext;
	private List<AskTicket> mTicketList;

	public GovernMsgAskTicketAdapter(Context context, List<AskTicket> ticketList) {
		mContext = context;
		mTicketList = ticketList;
	}

	@Override
	public int getCount() {
		return mTicketList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTicketList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AskTicket ticket = mTicketList.get(position);
		// A null start time shows as an empty date rather than failing.
		return GovernMsgBaseAdapter.titleView(mContext, convertView, ticket.qsTitle, ticket.startTime);
	}
}
