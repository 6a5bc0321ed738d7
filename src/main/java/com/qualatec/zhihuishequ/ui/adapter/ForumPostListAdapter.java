/*
 * Shows forum posts in a list with an optional delete mode, in which each row displays a checkbox.
 * Checked states live in a map keyed by row position. The map is filled in bulk by
 * setDeleteAllFlag or row by row by setDeleteFlag, and getView reads it whenever delete mode is
 * on. Row content comes from the post at that position, and the avatar is loaded from a cached
 * file when one exists.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.HashMap;
import java.util.List;

public class ForumPostListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ForumPost> mPostList;
    private boolean mIsShowDelete = false;
    private boolean mIsDeleteAll = false;

    /**
     * Keys are row positions, so the entries line up with posts only while the list order stays as
     * it was when they were set.
     */
    private HashMap<Integer, Boolean> mDeleteFlagMap = new HashMap<Integer, Boolean>();

    public ForumPostListAdapter(Context context, List<ForumPost> list) {
        mContext = context;
        mPostList = list;
    }

    /**
     * Only stores the flag; visible rows change the next time the list calls getView for them.
     */
    public void setShowDeleteFlag(boolean isDelete) {
        this.mIsShowDelete = isDelete;
    }

    /**
     * Rebuilds the map with one entry per current post. For example, three posts and true give
     * {0=true, 1=true, 2=true}. The list must be non-null.
     */
    public void setDeleteAllFlag(boolean isDeleteAll) {
        mDeleteFlagMap.clear();

        for (int i = 0; i < mPostList.size(); i++) {
            mDeleteFlagMap.put(i, isDeleteAll);
        }
    }

    public void setDeleteFlag(int pos, boolean flag) {
        mDeleteFlagMap.put(pos, flag);
    }

    /**
     * After removal, getDeleteFlag returns null for that position.
     */
    public void removeDeleteFlag(int pos) {
        mDeleteFlagMap.remove(pos);
    }

    public Boolean getDeleteFlag(int pos) {
        return mDeleteFlagMap.get(pos);
    }

    @Override
    public int getCount() {
        // mPostList must be non-null, since its size is read directly.
        return mPostList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public ImageView mAvatar;
        public TextView mNickName;
        public TextView mPostNum;
        public TextView mContent;
        public TextView mSendTime;
        public TextView mLaud;
        public CheckBox mCheckBox;

        public ViewHolder(View view){
            this.mAvatar = (ImageView) view.findViewById(R.id.forum_list_avatar);
            this.mNickName = (TextView) view.findViewById(R.id.forum_list_nickname);
            this.mPostNum = (TextView) view.findViewById(R.id.forum_list_postnum);
            this.mContent = (TextView) view.findViewById(R.id.forum_list_content);
            this.mSendTime = (TextView) view.findViewById(R.id.forum_list_time);
            this.mLaud = (TextView) view.findViewById(R.id.forum_list_laud);
            this.mCheckBox = (CheckBox)view.findViewById(R.id.forum_list_checkbox);
        }
    }


    private void updateUI(int pos, ViewHolder holder) {
        ForumPost post = mPostList.get(pos);
        // 头像已由列表界面按文件名（地址最后一段）下载到缓存目录
        String picName = post.userLog == null ? null : post.userLog.substring(post.userLog.lastIndexOf("/") + 1);
        // Falls back to the default avatar when there is no avatar field or no cached file; this
        // also replaces a recycled row's old image.
        if (picName != null && FileManager.isFileExist(picName)) {
            holder.mAvatar.setImageURI(Uri.parse(FileManager.getFilePath(picName)));
        } else {
            holder.mAvatar.setImageResource(R.drawable.default_avatar);
        }
        holder.mNickName.setText(post.nickName);
        holder.mPostNum.setText(post.postCount);
        holder.mContent.setText(post.content);
        holder.mSendTime.setText(post.createDate);
        holder.mLaud.setText(post.upNumber);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows reuse their tagged holder. The checkbox and all texts are reset below,
        // since the row may have shown another post.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.forum_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Outside delete mode, the checkbox is removed from the layout entirely.
        if (mIsShowDelete) {
            holder.mCheckBox.setVisibility(View.VISIBLE);

            Boolean isDel = getDeleteFlag(position);
            // With no entry the checkbox shows unchecked, and an error is logged.
            if (isDel != null) {
                holder.mCheckBox.setChecked(isDel);
            } else {
                holder.mCheckBox.setChecked(false);
                AppLogger.e("ForumPostListAdapter getDeleteFlag error, position: " + position + "return null");
            }
        } else {
            holder.mCheckBox.setVisibility(View.GONE);
        }

        updateUI(position, holder);

        return convertView;
    }
}
