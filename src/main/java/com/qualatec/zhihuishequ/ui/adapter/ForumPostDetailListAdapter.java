/*
 * Binds forum comments to rows showing nickname, text, time and an avatar read from the local file
 * cache. When the comment has no avatar path or the file is not cached, the row shows the default
 * avatar.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.ForumComment;
import com.qualatec.zhihuishequ.support.file.FileManager;

import java.util.List;

/**
 * 帖子详情下的评论列表：头像、昵称、内容和时间
 */
public class ForumPostDetailListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ForumComment> mCommentList;

	public ForumPostDetailListAdapter(Context context, List<ForumComment> commentList) {
		mContext = context;
		mCommentList = commentList;
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated only when no recycled view is given; every field is rewritten
			// below, so a reused row keeps nothing from its earlier comment.
			convertView = View.inflate(mContext, R.layout.forum_post_detail_list_item, null);
		}
		ForumComment comment = mCommentList.get(position);
		((TextView) convertView.findViewById(R.id.forum_post_detail_list_nickname)).setText(comment.nickName);
		((TextView) convertView.findViewById(R.id.forum_post_detail_list_content)).setText(comment.content);
		((TextView) convertView.findViewById(R.id.forum_post_detail_list_time)).setText(comment.createDate);

		// 头像已由详情界面按文件名（地址最后一段）下载到缓存目录
		ImageView avatar = (ImageView) convertView.findViewById(R.id.forum_post_detail_list_avatar);
		// The cache name is the text after the last slash, e.g. "img/u/12.png" becomes "12.png"; a
		// path with no slash is used whole, since lastIndexOf returns -1.
		String picName = comment.userLog == null ? null : comment.userLog.substring(comment.userLog.lastIndexOf("/") + 1);
		if (picName != null && FileManager.isFileExist(picName)) {
			avatar.setImageURI(Uri.parse(FileManager.getFilePath(picName)));
		} else {
			avatar.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}
}
