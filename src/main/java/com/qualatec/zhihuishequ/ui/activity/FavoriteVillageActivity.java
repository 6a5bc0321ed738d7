/*
 * Shows the user's followed villages in a list and lets them add or delete entries. Adding opens
 * SelectCountryActivity for a result. The returned village is checked for duplicates by
 * districtId, sent to the server by AddFavoriteVillageTask, and then applied locally by
 * processAddOk. Delete mode swaps the toolbar buttons and shows a select-all bar. Item clicks and
 * the select-all box collect districtIds in mDelVillageId, which DeleteFavoriteVillageTask sends
 * to the server. processDeleteOk then removes those IDs from the database, from GlobalContext and
 * from mFavVillageList, the list handed to the adapter.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddFavoriteVillageDao;
import com.qualatec.zhihuishequ.dao.DeleteFavoriteVillageDao;
import com.qualatec.zhihuishequ.data.AddFavoriteVillageResult;
import com.qualatec.zhihuishequ.data.DeleteFavoriteVillageResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.FavoriteVillageListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The activity is its own listener for the toolbar and popup-dialog buttons, the select-all
 * checkbox and the list rows, so every user action is dispatched through the three callbacks
 * below.
 */
public class FavoriteVillageActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    /** 添加小区的请求码*/
    private static final int ADD_FAVORITE_VILLAGE_REQUEST_CODE = 0;

    /** 要删除的小区ID列表*/
    private HashSet<String> mDelVillageId = new HashSet<String>();

    /** 我关注的小区列表 */
    private List<Village> mFavVillageList;

    /** 展示我关注的小区列表 */
    private ListView mListView;
    private ImageView mAdd;
    private ImageView mCancel;
    private ImageView mDeleteLeft;
    private ImageView mDeleteRight;
    private GlobalContext mGlobalContext;
    private RelativeLayout mSelectAll;
    private CheckBox mSelectCheckBox;
    private FavoriteVillageListAdapter mAdapter;
    private PopupWindow mDlg;
    /**
     * Holds the village chosen in onActivityResult until processAddOk appends it, after the add
     * task has succeeded.
     */
    private Village mAddVillage;

    public FavoriteVillageActivity() {
        // The GlobalContext singleton is captured at construction, before onCreate, and is used
        // for the current user, the current village and the favorites list.
        mGlobalContext = GlobalContext.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_favorite_village);
        init();
    }

    private void init() {
        // The list is fetched once here; every later add or remove in this activity works on this
        // same reference.
        mFavVillageList = mGlobalContext.getFavoriteVillage();

        mAdd = (ImageView) findViewById(R.id.favorite_village_add);
        mCancel = (ImageView) findViewById(R.id.favorite_village_cancel);
        mDeleteLeft = (ImageView) findViewById(R.id.favorite_village_delete_left);
        mDeleteRight = (ImageView) findViewById(R.id.favorite_village_delete_right);
        mAdd.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mDeleteLeft.setOnClickListener(this);
        mDeleteRight.setOnClickListener(this);

        //全选
        mSelectAll = (RelativeLayout) findViewById(R.id.favorite_village_select);
        // The select-all bar stays hidden until delete mode is entered from the left delete
        // button.
        mSelectAll.setVisibility(View.GONE);
        mSelectCheckBox = (CheckBox) findViewById(R.id.favorite_village_select_checkbox);
        mSelectCheckBox.setOnCheckedChangeListener(this);

        //获取小区列表
        mListView = (ListView) findViewById(R.id.favorite_village_listview);
        mListView.setOnItemClickListener(this);
        // The adapter is built from mFavVillageList, so notifyDataSetChanged after changing that
        // list refreshes the rows.
        mAdapter = new FavoriteVillageListAdapter(this, mFavVillageList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * 更新待删除的小区
     * @param flag  true 加入待删除列表，false 移出待删除列表
     * @param pos 小区位置
     */
    private void updateDelVillage(boolean flag, int pos) {
        Village village;

        // Both branches look the village up by row position. Because the set is a HashSet, adding
        // an ID twice keeps one copy, and removing an absent ID does nothing.
        if (flag) {
            village = mFavVillageList.get(pos);
            mDelVillageId.add(village.districtId);
        } else {
            village = mFavVillageList.get(pos);
            mDelVillageId.remove(village.districtId);
        }
    }

    /**
     * 取消或者全选的时候使用，true 全选
     * @param isDelAll
     */
    private void updateDelVillage(boolean isDelAll) {
        // Select-all skips villages whose type is "1", so they never enter the set this way. A
        // single row click can still add them, because the per-position overload has no type
        // check.
        if (isDelAll) {
            for (int i = 0; i < mFavVillageList.size(); i++) {
                Village village = mFavVillageList.get(i);
                if (!"1".equals(village.type)) {
                    mDelVillageId.add(village.districtId);
                }
            }
        } else {
            // Unchecking select-all clears the whole set, including IDs that were picked one row
            // at a time.
            mDelVillageId.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_village_add:
                User user = GlobalContext.getInstance().getCurrentUser();
                // Users whose status is "5" get a hint toast instead of the add flow. A null user
                // falls through to the add flow.
                if (user != null && user.status.equals("5")) {
                    Toast.makeText(this, getString(R.string.msg_hint), Toast.LENGTH_LONG).show();
                } else {
                    addFavoriteVillage();
                }
                break;

            case R.id.favorite_village_delete_left:
                User user1 = GlobalContext.getInstance().getCurrentUser();
                if (user1 != null && user1.status.equals("5")) {
                    Toast.makeText(this, getString(R.string.msg_hint), Toast.LENGTH_LONG).show();
                } else {
                    mDeleteLeft.setVisibility(View.GONE);
                    mCancel.setVisibility(View.VISIBLE);
                    mAdd.setVisibility(View.GONE);
                    mDeleteRight.setVisibility(View.VISIBLE);

                    mSelectAll.setVisibility(View.VISIBLE);
                    // setChecked only fires onCheckedChanged when the state actually changes. If
                    // the box was left checked, this call clears mDelVillageId through
                    // updateDelVillage(false).
                    mSelectCheckBox.setChecked(false);
                    mAdapter.setShowDeleteFlag(true);
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.favorite_village_cancel:
                // Cancel only restores the toolbar and hides the delete UI. IDs already in
                // mDelVillageId stay there until select-all is unchecked or a delete succeeds.
                mDeleteLeft.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.GONE);
                mAdd.setVisibility(View.VISIBLE);
                mDeleteRight.setVisibility(View.GONE);

                mSelectAll.setVisibility(View.GONE);
                mAdapter.setShowDeleteFlag(false);
                break;

            case R.id.favorite_village_delete_right:
                deleteFavoriteVillage();
                break;

            // The OK and cancel buttons of the popup built in showDeleteDlg are routed here. OK
            // runs the same delete path as the toolbar delete button.
            case R.id.property_services_delete_dlg_cancel:
                mDlg.dismiss();
                break;
            case R.id.property_services_delete_dlg_ok:
                deleteFavoriteVillage();
                break;
        }
    }

    private void addFavoriteVillage() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_add_favorite_village", true);
        // The chosen village comes back in onActivityResult under
        // ADD_FAVORITE_VILLAGE_REQUEST_CODE.
        UIManagementModule.startActivityForResult(this, SelectCountryActivity.class, bundle,
                ADD_FAVORITE_VILLAGE_REQUEST_CODE);
    }

    private void deleteFavoriteVillage() {
        // There are two guards before any network call. The first is an empty set. The second is
        // the current village: with current districtId "A" and pending {"A","B"}, the method
        // returns and neither A nor B is deleted.
        if (mDelVillageId.isEmpty()) {
            Toast.makeText(this, "待删除的小区不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        Village village = mGlobalContext.getCurrentVillage();
        if (village != null) {
            for (String n : mDelVillageId) {
                if (village.districtId.equals(n)) {
                    Toast.makeText(this, "不能删除当前选中的小区", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // The task reads mDelVillageId on its background thread, and processDeleteOk reads it
        // again afterwards.
        new DeleteFavoriteVillageTask().execute();
    }

    private void showDeleteDlg() {
        RelativeLayout v = (RelativeLayout) View.inflate(this, R.layout.property_services_delete_dlg, null);
        v.findViewById(R.id.property_services_delete_dlg_ok).setOnClickListener(this);
        v.findViewById(R.id.property_services_delete_dlg_cancel).setOnClickListener(this);

        mDlg = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mDlg.showAtLocation((View) findViewById(R.id.property_services_list_main), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox drives both the adapter's row display and the contents of the ID set.
        mAdapter.setDeleteAllFlag(isChecked);
        mAdapter.notifyDataSetChanged();
        updateDelVillage(isChecked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to this request code is handled. The village is rejected if any
        // followed village has the same districtId.
        if (requestCode == ADD_FAVORITE_VILLAGE_REQUEST_CODE
                && Activity.RESULT_OK == resultCode) {
            mAddVillage = (Village) data.getExtras().getSerializable("village");
            for (int i = 0; i < mFavVillageList.size(); i++) {
                Village village = mFavVillageList.get(i);
                if (village.districtId.equals(mAddVillage.districtId)) {
                    Toast.makeText(this, "该小区已存在，请勿重复添加", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The task is only started here, so the log line below runs before the server has
            // answered.
            new AddFavoriteVillageTask().execute(mAddVillage.districtId);

            AppLogger.i("添加小区成功:" + mAddVillage.districtName);
        }
    }

    private void processDeleteOk() {
        User user = mGlobalContext.getCurrentUser();
        // Each ID is removed from three places in turn: the database under the current user, the
        // GlobalContext copy, and the list backing the adapter.
        for (String delVillage : mDelVillageId) {
            //更新数据库
            DatabaseManager.getInstance().deleteFavoriteVillage(user.userId, delVillage);
            //更新内存GlobalContext中数据
            if (!mGlobalContext.deleteFavoriteVillage(delVillage)) {
                // A failed GlobalContext removal is only logged; the database and the displayed
                // list are still updated.
                AppLogger.e("删除我关注的小区失败");
            }
            //更新显示列表
            for (int i = 0; i < mFavVillageList.size(); i++) {
                Village fav = mFavVillageList.get(i);
                if (delVillage.equals(fav.districtId)) {
                    mFavVillageList.remove(i);
                }
            }
        }

        // After success the pending set and the adapter's select-all flag are reset. The toolbar
        // stays in delete mode.
        mDelVillageId.clear();
        mAdapter.setDeleteAllFlag(false);
        mAdapter.notifyDataSetChanged();
        Toast.makeText(this, "删除小区成功", Toast.LENGTH_SHORT).show();
    }

    private void processAddOk() {
        User user = mGlobalContext.getCurrentUser();
        // The new village is appended to the displayed list before it is written to the database
        // for the current user.
        mFavVillageList.add(mAddVillage);

        //更新数据库
        DatabaseManager.getInstance().addOrUpdateFavoriteVillage(user.userId, mAddVillage);
        //更新显示
        mAdapter.setDeleteAllFlag(false);
        mAdapter.notifyDataSetChanged();
        //只有一个关注的小区时，将其设为当前小区
        List<Village> list = mGlobalContext.getFavoriteVillage();
        // When GlobalContext holds exactly one favorite, for example after the first follow, that
        // village becomes the current village.
        if (list != null && list.size() == 1) {
            mGlobalContext.setCurrentVillage(list.get(0));
        }

        Toast.makeText(this, "添加小区成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 关注的小区列表项 被点击时的处理方法
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }

        // This relies on the adapter storing a ViewHolder as each row's tag. The toggled checkbox
        // state is mirrored into both the adapter and mDelVillageId.
        FavoriteVillageListAdapter.ViewHolder holder = (FavoriteVillageListAdapter.ViewHolder) view.getTag();
        holder.mCheckBox.toggle();
        mAdapter.setDeleteFlag(position, holder.mCheckBox.isChecked());
        updateDelVillage(holder.mCheckBox.isChecked(), position);
    }

    /**
     * The loading dialog wraps the request. doInBackground builds the DAO from the current user's
     * ID, the districtId passed to execute and the literal "1". onPostExecute runs on the UI
     * thread.
     */
    class AddFavoriteVillageTask extends AsyncTask<String, Void, AddFavoriteVillageResult> {

        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected AddFavoriteVillageResult doInBackground(String... params) {
            User user = mGlobalContext.getCurrentUser();
            AddFavoriteVillageDao dao = new AddFavoriteVillageDao(user.userId, params[0], "1");
            return dao.add();
        }

        @Override
        protected void onPostExecute(AddFavoriteVillageResult result) {
            dismissLoadingDlg();

            // A non-null error is shown with a failure prefix. Otherwise processAddOk applies the
            // addition locally.
            if (null != result.getError()) {
                Toast.makeText(FavoriteVillageActivity.this, "添加小区失败：" + result.getError(), Toast.LENGTH_SHORT).show();
            } else {
                processAddOk();
            }
        }
    }

    class DeleteFavoriteVillageTask extends AsyncTask<Void, Void, DeleteFavoriteVillageResult> {

        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected DeleteFavoriteVillageResult doInBackground(Void... params) {
            User user = mGlobalContext.getCurrentUser();
            // The set is copied into an ArrayList because the DAO takes a list of districtIds.
            ArrayList<String> list = new ArrayList<String>();
            for (String s : mDelVillageId) {
                list.add(s);
            }

            DeleteFavoriteVillageDao dao = new DeleteFavoriteVillageDao(user.userId, list);
            return dao.delete();
        }

        @Override
        protected void onPostExecute(DeleteFavoriteVillageResult result) {
            dismissLoadingDlg();

            // Success requires a non-null result with no error. A null result shows the default
            // failure text; otherwise the server's error text is shown.
            if (result != null && null == result.getError()) {
                processDeleteOk();
            } else {
                String error = "删除小区失败";
                if (result != null) {  error = result.getError(); }
                Toast.makeText(FavoriteVillageActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
