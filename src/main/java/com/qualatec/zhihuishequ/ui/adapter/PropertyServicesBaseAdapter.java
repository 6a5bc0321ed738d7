/*
 * Binds service requests to recycled rows showing content, date, an optional reply and an icon
 * chosen from the isRead status, and adds delete checkboxes in edit mode. Checkbox state lives in
 * a map keyed by row position, not in the views, so it survives recycling. setDeleteAllFlag fills
 * the map for the current list size, and setDeleteFlag changes single rows. None of the setters
 * refresh the list; the caller has to do that.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;

import java.util.HashMap;
import java.util.List;

/**
 * 物业服务（投诉、建议、报修、咨询）列表：内容、日期、回复和回复状态图标；编辑状态下每行显示删除勾选框
 */
public class PropertyServicesBaseAdapter extends BaseAdapter {

	private Context mContext;
	private List<PropertyServicesMsg> mMsgList;
	private boolean mIsShowDelete = false;
	/** 删除勾选状态，按列表位置保存 */
	private HashMap<Integer, Boolean> mDeleteFlagMap = new HashMap<Integer, Boolean>();

	public PropertyServicesBaseAdapter(Context context, List<PropertyServicesMsg> msgList) {
		mContext = context;
		mMsgList = msgList;
	}

	public void setShowDeleteFlag(boolean isDelete) {
		mIsShowDelete = isDelete;
	}

	/** 按列表当前的长度重设所有位置 */
	public void setDeleteAllFlag(boolean isDeleteAll) {
		// Clearing first removes entries left past the end of a longer list. Rows added after this
		// call have no entry and show unchecked.
		mDeleteFlagMap.clear();
		for (int i = 0; i < mMsgList.size(); i++) {
			mDeleteFlagMap.put(i, isDeleteAll);
		}
	}

	public void setDeleteFlag(int pos, boolean flag) {
		// The flag belongs to a position, not to a message, so after items are removed or
		// reordered it applies to whatever is now at that index.
		mDeleteFlagMap.put(pos, flag);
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

	public class ViewHolder {
		public ImageView mIcon;
		public TextView mContent;
		public TextView mDate;
		public TextView mReply;
		public View mBottomHolder;
		public CheckBox mCheck;

		public ViewHolder(View view) {
			mIcon = (ImageView) view.findViewById(R.id.property_services_icon);
			mContent = (TextView) view.findViewById(R.id.property_services_content);
			mDate = (TextView) view.findViewById(R.id.property_services_date);
			mReply = (TextView) view.findViewById(R.id.property_services_reply);
			mBottomHolder = view.findViewById(R.id.property_services_bottom_holder);
			mCheck = (CheckBox) view.findViewById(R.id.property_services_checkbox);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.property_services_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PropertyServicesMsg msg = mMsgList.get(position);
		holder.mContent.setText(msg.content);
		holder.mDate.setText(msg.createDate);
		// 没有回复时不显示回复栏
		if (msg.reply == null) {
			// Both branches set visibility because a recycled row may still show the previous
			// message's reply.
			holder.mBottomHolder.setVisibility(View.GONE);
		} else {
			holder.mBottomHolder.setVisibility(View.VISIBLE);
			holder.mReply.setText(msg.reply);
		}
		// 状态："1"–"3" 有回复未读，"4" 回复已读，其他为未回复
		if ("1".equals(msg.isRead) || "2".equals(msg.isRead) || "3".equals(msg.isRead)) {
			holder.mIcon.setImageResource(R.drawable.property_services_reply_unread);
		} else if ("4".equals(msg.isRead)) {
			holder.mIcon.setImageResource(R.drawable.property_services_reply_read);
		} else {
			holder.mIcon.setImageResource(R.drawable.property_services_unreply);
		}

		if (mIsShowDelete) {
			holder.mCheck.setVisibility(View.VISIBLE);
			Boolean isDel = mDeleteFlagMap.get(position);
			// A missing entry counts as unchecked; checking isDel for null first avoids unboxing a
			// null Boolean.
			holder.mCheck.setChecked(isDel != null && isDel);
		} else {
			holder.mCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
}
