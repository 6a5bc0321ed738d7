/*
 * Lists favorite villages by name. In edit mode it shows a checkbox on each village whose type is
 * not "1". Checkbox states live in mDeleteFlagMap, keyed by list position. They start as false for
 * every position and change through the set, remove and set-all methods, and getView reads that
 * map to set each box. Callers switch edit mode with setShowDeleteFlag and must refresh the list
 * themselves, because no method here calls notifyDataSetChanged.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.HashMap;
import java.util.List;

/**
 * 收藏小区 ListView
 */
public class FavoriteVillageListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Village> mVillageList;
    private boolean mIsShowDelete;
    /**
     * Keys are positions, not villages, so they follow the order of mVillageList.
     */
    private HashMap<Integer, Boolean> mDeleteFlagMap = new HashMap<Integer, Boolean>();

    public FavoriteVillageListAdapter(Context context, List<Village> villageList) {
        this.mContext = context;
        this.mVillageList = villageList;
        for(int i = 0; i < mVillageList.size(); i++) {
            mDeleteFlagMap.put(i, false);
        }
    }

    public void setShowDeleteFlag(boolean isDelete) {
        mIsShowDelete = isDelete;
    }

    /**
     * This rebuilds one entry for each current list position, so it also restores keys removed
     * earlier and matches a changed list size.
     */
    public void setDeleteAllFlag(boolean isDeleteAll) {
        mDeleteFlagMap.clear();
        for(int i = 0; i < mVillageList.size(); i++) {
            mDeleteFlagMap.put(i, isDeleteAll);
        }
    }

    public void setDeleteFlag(int position, boolean flag) {
        mDeleteFlagMap.put(position, flag);
    }

    /**
     * Higher keys are not shifted down. getDeleteFlag then returns null for this position until it
     * is set again.
     */
    public void removeDeleteFlag(int position) {
        mDeleteFlagMap.remove(position);
    }

    public Boolean getDeleteFlag(int position) {
        return mDeleteFlagMap.get(position);
    }

    @Override
    public int getCount() {
        return mVillageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mVillageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.favorite_village_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        Village village = mVillageList.get(position);
        holder.mName.setText(village.districtName);     //小区名
        if(mIsShowDelete && !"1".equals(village.type)) {    //编辑状态下, 类型为"1"的小区不显示checkbox
            holder.mCheckBox.setVisibility(View.VISIBLE);   //显示checkbox
            //初始化checkbox的状态
            Boolean isCheck = getDeleteFlag(position);
            if(isCheck != null) {
                holder.mCheckBox.setChecked(isCheck);
            }else {
                AppLogger.e("FavoriteVillageListAdapter getDeleteFlag error, position: " + position + "return null");
            }
        }else {
            holder.mCheckBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView mName;      //收藏的小区名称
        public CheckBox mCheckBox;  //编辑收藏的小区
        public ViewHolder(View view) {
            mName = (TextView) view.findViewById(R.id.favorite_village_name);
            mCheckBox = (CheckBox) view.findViewById(R.id.favorite_village_checkbox);
        }
    }

}
