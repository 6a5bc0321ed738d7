/*
 * Builds the message list once, from the local database, when the adapter is constructed, so the
 * rows stay the same until a new adapter is made.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;

/**
 * 紧急通知列表：当前用户在当前小区最新的紧急通知（物业消息类型 1），最多 5 条
 */
public class PropertyMsgUrgentNoticeListAdapter extends PropertyMsgBaseAdapter {
	private static final int MAX_ROWS = 5;

	public PropertyMsgUrgentNoticeListAdapter(Context context) {
		super(context, loadUrgentNotices());
	}

	private static List<PropertyMsg> loadUrgentNotices() {
		GlobalContext globalContext = GlobalContext.getInstance();
		User user = globalContext.getCurrentUser();
		Village village = globalContext.getCurrentVillage();
		// With no signed-in user or no chosen village, the list is empty and the database is not
		// queried.
		if (user == null || village == null)
			return new ArrayList<PropertyMsg>();
		// The user id, district id, type "1", 1 and MAX_ROWS are passed unchanged to the database
		// query.
		return DatabaseManager.getInstance().getPropertyMsg(user.userId, village.districtId, "1", 1, MAX_ROWS);
	}
}
