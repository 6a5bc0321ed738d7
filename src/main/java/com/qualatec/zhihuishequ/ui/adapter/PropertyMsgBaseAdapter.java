/*
 * Binds property messages to rows that are either collapsed or expanded. The expanded positions
 * live in a set, so recycled rows are redrawn in the right state. itemClick toggles a position
 * and, when it opens one, puts the picture on the clicked row at once; getView rebuilds every row
 * from the set. The set is keyed by position, so after the list changes it follows the row index,
 * not the message.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.support.file.FileManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * 物业消息列表：收起时内容只显示两行，展开后显示全文和图片消息的图片；未读消息显示未读图标
 */
public class PropertyMsgBaseAdapter extends BaseAdapter {

	private Context mContext;
	private List<PropertyMsg> mMsgList;
	/** 展开着的消息序号，与界面的记录一致，行被复用后仍按它显示 */
	private HashSet<Integer> mExpandedSet = new HashSet<Integer>();

	public PropertyMsgBaseAdapter(Context context, List<PropertyMsg> msgList) {
		mContext = context;
		mMsgList = msgList;
	}

	/**
	 * 点击第 index 条消息：切换它的展开状态，展开的图片消息放上图片。行上的其余变化和已读标记由界面完成
	 */
	public void itemClick(View row, int index) {
		// HashSet.remove returns false when the index was not expanded, so one call both collapses
		// an open item and detects a closed one that must be opened.
		if (!mExpandedSet.remove(index)) {
			mExpandedSet.add(index);
			// Only the image is set here. row.getTag() must be this adapter's ViewHolder, which is
			// the case for rows built by getView.
			setPicture((ViewHolder) row.getTag(), mMsgList.get(index));
		}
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
		public TextView mDate;
		public TextView mContent;
		public ImageView mImg;
		public ImageView mIndicator;
		public View mBottomHolder;

		public ViewHolder(View view) {
			mIcon = (ImageView) view.findViewById(R.id.property_msg_icon);
			mDate = (TextView) view.findViewById(R.id.property_msg_date);
			mContent = (TextView) view.findViewById(R.id.property_msg_content);
			mImg = (ImageView) view.findViewById(R.id.property_msg_img);
			mIndicator = (ImageView) view.findViewById(R.id.property_msg_indicator);
			mBottomHolder = view.findViewById(R.id.property_msg_bottom_holder);
		}
	}

	/** 图片消息（sendMode "2"）的 smContent 是图片路径，图片已按文件名下载到缓存目录 */
	private void setPicture(ViewHolder holder, PropertyMsg msg) {
		// Cleared first so that a recycled row or a missing file shows no earlier picture; the
		// file name is the text after the last platform path separator.
		holder.mImg.setImageDrawable(null);
		if ("2".equals(msg.sendMode) && msg.smContent != null) {
			String picName = msg.smContent.substring(msg.smContent.lastIndexOf(File.separator) + 1);
			if (FileManager.isFileExist(picName)) {
				holder.mImg.setImageURI(Uri.parse(FileManager.getFilePath(picName)));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.property_msg_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PropertyMsg msg = mMsgList.get(position);
		holder.mDate.setText(msg.sendTime);
		// 图片消息的文字是主题
		holder.mContent.setText("2".equals(msg.sendMode) ? msg.smTheme : msg.smContent);
		holder.mIcon.setImageResource("0".equals(msg.isRead) ? R.drawable.property_msg_unread_icon
				: R.drawable.property_msg_read_icon);

		if (mExpandedSet.contains(position)) {
			holder.mBottomHolder.setVisibility(View.GONE);
			holder.mIndicator.setVisibility(View.VISIBLE);
			// A 100-line limit lets the full text show. The collapsed branch restores 2 lines with
			// an ellipsis, since a recycled row keeps whatever was set last.
			holder.mContent.setMaxLines(100);
			holder.mContent.setEllipsize(null);
			setPicture(holder, msg);
			holder.mImg.setVisibility("2".equals(msg.sendMode) ? View.VISIBLE : View.GONE);
		} else {
			holder.mBottomHolder.setVisibility(View.VISIBLE);
			holder.mIndicator.setVisibility(View.GONE);
			holder.mContent.setMaxLines(2);
			holder.mContent.setEllipsize(TextUtils.TruncateAt.END);
			holder.mImg.setVisibility(View.GONE);
		}
		return convertView;
	}
}
