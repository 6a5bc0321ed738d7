/*
 * Lets the user choose a district in two levels and passes it on according to how this screen was
 * opened. GetCityTask reads the top-level regions from the database cache, or from the server when
 * the cache is empty, and fills an ExpandableListView with them. Expanding a group whose areaInfo
 * is still null starts GetCountryTask, which fetches that group's children, writes them to the
 * cache and to the in-memory City, and then re-expands the group. A child click builds a Country
 * and, according to six mode flags taken from the saved state or the launch extras, either returns
 * it at once or opens SelectVillageActivity. onActivityResult passes OK results from that screen
 * back to the caller and closes on any other result.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.GetCityDao;
import com.qualatec.zhihuishequ.dao.GetCountryDao;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.GetCityResult;
import com.qualatec.zhihuishequ.data.GetCountryResult;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.SelectCountryExpandableListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * 选择相关地址信息Activity
 */
public class SelectCountryActivity extends BaseActivity implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener
{
    /** 选择小区请求码 */
    private static final int SELECT_VILLAGE_REQUEST_CODE = 0;
    
    /** Activity的标题 */
    private TextView mTitle;
    
    /** 是否是添加常用小区 */
    private boolean mIsAddFavoriteVillage = false;
    
    /** 是否是添加常用小区 */
    private boolean mIsAddFavVillage = false;
    
    /** 是否是修改小区,更换小区*/
    private boolean mIsChangeVillage = false;

    /** 处理切换内网动作 */
    private boolean mIsChangeCountry = false;
    
    /** 注册选择小区 */
    private boolean mIsRegSelectVillage = false;
    
    /** 标记是否是从主页面进入添加小区 */
    private boolean mIsFromMain = false;
    
    /** 小区列表 */
    private ExpandableListView mCountryListView;
    
    /** 选择相关地址信息适配器 */
    private SelectCountryExpandableListAdapter mAdapter;
    
    /** 地域列表(省，市，县) */
    private ArrayList<City> mCityList;
    
    /** 当前选择的组 */
    private int mGroupPosition = 0;
    
    /**
     * The flags come from the saved state when there is one, otherwise from the launch extras,
     * using the same keys that onSaveInstanceState writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_select_country);
        if (savedInstanceState != null)
        {
            mIsAddFavoriteVillage = savedInstanceState.getBoolean("is_add_favorite_village", false);
            mIsAddFavVillage = savedInstanceState.getBoolean("add_fav_village", false);
            mIsChangeVillage = savedInstanceState.getBoolean("change_village", false);
            mIsChangeCountry = savedInstanceState.getBoolean("change_country_action", false);
            mIsRegSelectVillage = savedInstanceState.getBoolean("register_select_village", false);
            mIsFromMain = savedInstanceState.getBoolean("is_from_main", false);
        }
        else
        {
	        Intent it = getIntent();
	        // With no Intent, onCreate returns early, so neither the task nor init runs.
	        if (it == null) return;
	        Bundle bundle = it.getExtras();
	        if (bundle != null)
	        {
	            mIsAddFavoriteVillage = bundle.getBoolean("is_add_favorite_village", false);
	            mIsAddFavVillage = bundle.getBoolean("add_fav_village", false);
	            mIsChangeVillage = bundle.getBoolean("change_village", false);
	            mIsChangeCountry = bundle.getBoolean("change_country_action", false);
	            mIsRegSelectVillage = bundle.getBoolean("register_select_village", false);
	            mIsFromMain = bundle.getBoolean("is_from_main", false);
	        }
        }
        
        // Starting the task before init() works because onPostExecute runs on the main thread only
        // after onCreate returns, by which time mCountryListView is set.
        new GetCityTask().execute();
        init();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        AppLogger.e("onSaveInstanceState called");
        outState.putBoolean("is_add_favorite_village", mIsAddFavoriteVillage);
        outState.putBoolean("add_fav_village", mIsAddFavVillage);
        outState.putBoolean("change_village", mIsChangeVillage);
        outState.putBoolean("change_country_action", mIsChangeCountry);
        outState.putBoolean("register_select_village", mIsRegSelectVillage);
        outState.putBoolean("is_from_main", mIsFromMain);
        // The flags are written before the super call so they are kept with the rest of the saved
        // state.
        super.onSaveInstanceState(outState);
    }

    /**
     * 初始化控件，设置控件监听器
     */
    private void init()
    {
        mTitle = (TextView)this.findViewById(R.id.select_country_title);
        mCountryListView = (ExpandableListView)this.findViewById(R.id.select_country_list);
        mCountryListView.setOnChildClickListener(this);
        mCountryListView.setOnGroupExpandListener(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The Country name joins the group name and the child name with a space, so group "X" with
     * child "Y" gives "X Y"; the id is the child's alone. This needs mCityList and that group's
     * areaInfo to be loaded already.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
    	Bundle bundle = new Bundle();
        Country country = new Country();
        City city = mCityList.get(groupPosition);
        country.districtName = city.districtName;
        country.districtName += " " + city.areaInfo.get(childPosition).districtName;
        country.districtId = city.areaInfo.get(childPosition).districtId;
        bundle.putSerializable("country", country);
        // The flags are checked in this fixed order, and the first one that is true picks the
        // path, so only one branch runs even if several flags are set.
        if (mIsAddFavoriteVillage)
        {
        	bundle.putBoolean("is_add_favorite_village", true);
            UIManagementModule.startActivityForResult(this, SelectVillageActivity.class, bundle, SELECT_VILLAGE_REQUEST_CODE);
        }
        else if (mIsChangeVillage)
        {
        	bundle.putBoolean("change_village", true);
            // Request code 1 marks the change-village path; onActivityResult handles it the same
            // way as code 0.
            UIManagementModule.startActivityForResult(this, SelectVillageActivity.class, bundle, 1);
        }
        else if (mIsChangeCountry)
        {
        	//切换内网需要的地址（名称和ID），通过此intent返回
        	Bundle b = new Bundle();
        	b.putSerializable("change_country_action", country);
        	Intent it = new Intent();
        	it.putExtras(b);
        	setResult(RESULT_OK, it);
        	finish();
        }
        else if (mIsRegSelectVillage)
        {
        	// These paths start SelectVillageActivity without a result and close this screen, so
        	// nothing comes back here.
        	bundle.putBoolean("register_select_village", mIsRegSelectVillage);
            UIManagementModule.startActivity(this, SelectVillageActivity.class, bundle);
            finish();
        }
        else if (mIsFromMain)
        {
            bundle.putBoolean("is_from_main", mIsFromMain);
            UIManagementModule.startActivity(this, SelectVillageActivity.class, bundle);
            finish();
        }
        else if (mIsAddFavVillage)
        {
            bundle.putBoolean("add_fav_village", mIsAddFavVillage);
            UIManagementModule.startActivity(this, SelectVillageActivity.class, bundle);
            finish();
        }
        else
        {
            UIManagementModule.startActivity(this, SelectVillageActivity.class, bundle);
            finish();
        }

        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 如果不是正常的操作
        if (RESULT_OK != resultCode)
        {
            // 关闭该页面
            finish();
            return;
        }
        
        // Both request codes forward the village screen's data Intent to the caller unchanged.
        if (requestCode == SELECT_VILLAGE_REQUEST_CODE)
        {
        	//如果是需要 返回小区地址数据到发出页面
        	setResult(RESULT_OK , data);
            finish();
        }
        else if ( 1 == requestCode)
        {
         //如果是修改小区返回的
         setResult(RESULT_OK , data);
         finish();
        }
    }

    @Override
    public void onGroupExpand(int groupPosition)
    {
        // The guard skips a position of -1.
        if (-1 != groupPosition)
        {
            City city = mCityList.get(groupPosition);
            // 如果没有该地域的子区域信息，则去获取
            if (null == city.areaInfo)
            {
                String params[] = new String[1];
                params[0] = mCityList.get(groupPosition).districtId;
                // The task receives the district id rather than the position, and it looks the
                // group up by id.
                new GetCountryTask().execute(params);
            }
            
            // GetCountryTask's onPostExecute re-expands this position, so a later expand before
            // the task ends changes which group it selects.
            mGroupPosition = groupPosition;
        }
    }

    /**
     * 获取地域信息异步任务
     */
    class GetCityTask extends AsyncTask<String, Void, ArrayList<City>>
    {
        /**
         * Set in doInBackground and checked first in onPostExecute, so an exception shows its own
         * message instead of the generic failure toast.
         */
        ZHSQException mException;

        @Override
        protected void onPreExecute()
        {
            // 显示进度条
            showLoadingDlg();
        }

        @Override
        protected ArrayList<City> doInBackground(String... params)
        {
        	// 首先从缓存中获取地域信息
            ArrayList<City> cityList = DatabaseManager.getInstance().getCity();
            // 缓存中没有需要的信息，则去服务器端获取
            if(null == cityList || cityList.isEmpty())
            {
            	GetCityDao dao = new GetCityDao();
                GetCityResult result = null;
                try
                {
                    result = dao.get();
                }
                catch (ZHSQException e)
                {
                    mException = e;
                    // Returning null after storing the exception lets onPostExecute report it.
                    return null;
                }
                
                // A missing result or one that carries an error also returns null, which ends in
                // the generic failure toast.
                if (null == result || null != result.getError())
                {
                    AppLogger.i("获取地市信息失败");
                    return null;
                }
                // The server list is written to the cache before it is returned, so the next visit
                // reads it from the database.
                DatabaseManager.getInstance().addOrUpdateCity(result.result.result);
                cityList = result.result.result;
            }
            return cityList;
        }

		@Override
        protected void onPostExecute(ArrayList<City> result)
        {
            // 取消进度条显示
            dismissLoadingDlg();
            if (null != mException)
            {
                Toast.makeText(SelectCountryActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
            }
            else if (null != result && !result.isEmpty())
            {   
                // mCityList is set only on success; on failure it stays null and the list has no
                // groups to click or expand.
                mCityList = result;
                mAdapter = new SelectCountryExpandableListAdapter(SelectCountryActivity.this, result);
                // mCountryListView is set by init, which has already run in onCreate by the time
                // this callback runs.
                mCountryListView.setAdapter(mAdapter);
            }
            else
            {
                Toast.makeText(SelectCountryActivity.this, "获取地市信息失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 获取该地市下所有区的信息异步任务
     */
    class GetCountryTask extends AsyncTask<String, Void, ArrayList<Country>>
    {
        ZHSQException mException;
        
        @Override
        protected void onPreExecute()
        {
            // 显示进度条
            showLoadingDlg();
        }

        @Override
        protected ArrayList<Country> doInBackground(String... params)
        {
        	ArrayList<Country> countryList = null;
            // With no city list there is nothing to update, and null leads to the generic failure
            // toast.
            if (null == mCityList || mCityList.isEmpty())
            {
                return countryList;
            }
            
            City city = null;
            // The loop stops at the city whose districtId matches; if none matches, city is left
            // as the last element.
            for (int i = 0; i < mCityList.size(); i++)
            {
                city = mCityList.get(i);
                if (params[0].equals(city.districtId))
                {
                    break;
                }
            }
            
            // A city that already has areaInfo is returned with no request.
            if ((null == city) || (null == city.areaInfo))
            {
                GetCountryDao dao = new GetCountryDao(params[0]);
                GetCountryResult result = null;
                try
                {
                    result = dao.get();
                }
                catch (ZHSQException e)
                {
                    mException = e;
                    return countryList;
                }
                
                if (null == result || null != result.getError())
                {
                    if (null != result)
                    {
                        AppLogger.i(result.getError());
                    }
                    return countryList;
                }
                // 更新该地市的下级区域信息
                DatabaseManager.getInstance().updateCity(params[0], result.result.result);
                // mCityList is the same list object that GetCityTask passed to the adapter's
                // constructor, so setting areaInfo here changes that object.
                for (int i = 0; i < mCityList.size(); i++)
                {
                    city = mCityList.get(i);
                    if (city.districtId.equals(params[0]))
                    {
                        city.areaInfo = result.result.result;
                        break;
                    }
                }
            }
            
            // The result is the matched city's child list; onPostExecute treats null or empty as a
            // failure.
            return city.areaInfo;
        }

		@Override
        protected void onPostExecute(ArrayList<Country> result)
        {
            // 取消进度条显示
            dismissLoadingDlg();
            if (null != mException)
            {
                Toast.makeText(SelectCountryActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
            }
            else if (null != result && !result.isEmpty())
            {   
                // The adapter is told its data changed before the recorded group is expanded and
                // selected, so the new children are listed.
                mAdapter.notifyDataSetChanged();
                mCountryListView.expandGroup(mGroupPosition);
                mCountryListView.setSelectedGroup(mGroupPosition);
            }
            else
            {
                // This reuses the same failure message as the city load.
                Toast.makeText(SelectCountryActivity.this, "获取地市信息失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
