/*
 * Hosts a two-tab merchant screen, with goods info in the first tab and the merchant introduction
 * in the second, under a header where the user picks a city and then a county from popup grids.
 * City data comes from GetCityTask, which reads the local database and falls back to the network.
 * County data comes from GetCountryTask each time the county header is tapped, and is cached on
 * the matching City and in the database. Each choice is saved in the city_info preferences and the
 * static cityId/countyId fields, then announced by refresh broadcasts. Both tasks share one
 * loading dialog.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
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
import com.qualatec.zhihuishequ.ui.adapter.SelectCountryExpandableListAdapter;

import java.util.ArrayList;

/**
 * Also serves as the checked-change listener for both header radio buttons, which switch the
 * visible tab.
 */
public class MerchantSaleActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

    public static String PAGE_TYPE = "PAGE_TYPE";

	private static final String SALE_MALL_SPXX = "SPXX";//商品信息
	private static final String SALE_MALL_SJXX = "SJXX";//商家介绍
	
	private final String TAG = "MerchantSaleActivity";
	private TabHost mTabhost;
	RadioButton buttonSPXX, buttonSJXX;
	private ArrayList<City> mCityList = new ArrayList<City>();
	private ArrayList<Country> mCountryList = new ArrayList<Country>();
    /**
     * Public and static, so the current selection can be read from outside this instance; set from
     * preferences in init() and overwritten by the popup item clicks.
     */
    public static String cityId = "";
    /**
     * An empty countyId means the whole city, the same value the "全城" entry and the preference
     * default use.
     */
    public static String countyId = "";
    private String cityName = "";
    private String countyName = "";
	private GridView gv_city,gv_county;
	private PopupWindow popupWindow, popupCountyWindow;
	private View cityView,countyView;
	private SelectCountryExpandableListAdapter mAdapter;
	/**
	 * Restored from the saved state or taken from the launching intent under the same "msg_type"
	 * key, then forwarded to the first tab.
	 */
	private String mType = "";//从哪里进入该界面的type
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_merchant);
		
		if (savedInstanceState != null) {
			mType = savedInstanceState.getString("msg_type");
		} else {
			mType = getIntent().getStringExtra("msg_type");
		}
		// Runs before init() builds the views and finishes asynchronously; until then mCityList is
		// the initial empty list, so a city tap shows an empty grid.
		new GetCityTask().execute();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("msg_type", mType);
	}
	
	private void init() {
		findViewById(R.id.merchant_sale_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		city_tv = (TextView) findViewById(R.id.merchant_city);
		county_tv = (TextView) findViewById(R.id.merchant_county);
		
		ImageView city_img = (ImageView) findViewById(R.id.merchant_city_img);
		ImageView county_img = (ImageView) findViewById(R.id.merchant_county_img);
		
		// The defaults apply only when nothing has been saved yet; later runs show the last city
		// and county picked in the popups.
		SharedPreferences cityInfo = getSharedPreferences("city_info", MODE_PRIVATE);
		city_tv.setText(cityInfo.getString("city_name", "太原市"));
		county_tv.setText(cityInfo.getString("county_name", "全城"));
		// cityId and countyId must be set here, before initTabHost(), because that method copies
		// their current values into the first tab's extras.
		cityId = cityInfo.getString("city_id", "101");
		countyId = cityInfo.getString("county_id", "");
		
		city_tv.setOnClickListener(cityOnclick);
		city_img.setOnClickListener(cityOnclick);
		
		county_tv.setOnClickListener(countyOnclick);
		county_img.setOnClickListener(countyOnclick);

		// initTabHost() must run first: initNavigationBar() calls setChecked(true), which fires
		// onCheckedChanged and needs mTabhost.
		initTabHost();
		initNavigationBar();
	}

	// 初始化Tabhost
	private void initTabHost() {
		mTabhost = getTabHost();
		// The first tab's activity gets the entry type and the city/county ids current at
		// creation; later popup choices reach it only through the refresh broadcasts.
		Bundle bundle = new Bundle();
        bundle.putString("msg_type", mType);
        bundle.putString("cityId", cityId);
        bundle.putString("countyId", countyId);
		Intent intent = new Intent()
				.setClass(MerchantSaleActivity.this, MerchantSaleBaseActivity.class)
				.putExtras(bundle);
		TabHost.TabSpec spec = mTabhost.newTabSpec(SALE_MALL_SPXX)
				.setIndicator("").setContent(intent);
		mTabhost.addTab(spec);

		Bundle bundle1 = new Bundle();
		intent = new Intent().setClass(this,
				MerchantShopBaseActivity.class).putExtras(bundle1);
		spec = mTabhost.newTabSpec(SALE_MALL_SJXX)
				.setIndicator("").setContent(intent);
		mTabhost.addTab(spec);

	}
	
	// 初始化Navigation
	private void initNavigationBar() {
		buttonSPXX = (RadioButton) findViewById(R.id.merchant_column_spxx);
		buttonSPXX.setOnCheckedChangeListener(this);
		buttonSPXX.getPaint().setFakeBoldText(true);// 字体粗
		// Checking the goods button selects the goods tab as the starting page through the
		// listener registered just above.
		buttonSPXX.setChecked(true);
		buttonSJXX = (RadioButton) findViewById(R.id.merchant_column_sjxx);
		buttonSJXX.setOnCheckedChangeListener(this);
		buttonSJXX.getPaint().setFakeBoldText(true);// 字体粗
	}
	
    private View.OnClickListener cityOnclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			showWindow(view);
		}
	};
	
	private View.OnClickListener countyOnclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The task runs in the background while the popup opens at once, so the grid first
			// shows the previous county list and updates when onPostExecute notifies the adapter.
			new GetCountryTask().execute(cityId);
			showCountyWindow(v);
		}
	};
	
	private TextView city_tv,county_tv;
	// 创建PopupWindow
	private void showWindow(View parent) {
		
		// The popup and its grid are built once and reused; the item click listener below is
		// reassigned on every show.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			cityView = layoutInflater.inflate(R.layout.group_list, null);
			gv_city = (GridView) cityView.findViewById(R.id.grid_city_main);
			
			// 设置Adapter
			gv_city.setAdapter(cityAdapter);
			
			popupWindow = new PopupWindow(cityView, 300, 350, true);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Offsets the dropdown by half the display width; on a 1080-pixel-wide display xPos is
		// 540.
		int xPos = manager.getDefaultDisplay().getWidth() / 2;
		popupWindow.showAsDropDown(parent,xPos,0);
		
		gv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Picking a city resets the county to the whole city, both on screen and in
				// preferences, so a county from the old city is never kept.
				city_tv.setText(mCityList.get(position).districtName);
				county_tv.setText("全城");
				countyId = "";
				cityName = mCityList.get(position).districtName;
				cityId = mCityList.get(position).districtId;
				SharedPreferences cityInfo = getSharedPreferences("city_info", MODE_PRIVATE);
				
				// Each line opens its own editor and commits synchronously; the stored values are
				// what init() reads on the next launch.
				cityInfo.edit().putString("city_name", cityName).commit();
				cityInfo.edit().putString("city_id", cityId).commit();
				cityInfo.edit().putString("county_name", "全城").commit();
				cityInfo.edit().putString("county_id", "").commit();
				
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				// Runs after the fields and preferences are updated, since the broadcast intents
				// carry no extras.
				commodityRefresh();
			}
		});
	}
	
	// 创建区县PopupWindow
	private void showCountyWindow(View parent) {
		
		if (popupCountyWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			countyView = layoutInflater.inflate(R.layout.group_list, null);
			gv_county = (GridView) countyView.findViewById(R.id.grid_city_main);
			
			// 设置Adapter
			gv_county.setAdapter(countyAdapter);
			
			popupCountyWindow = new PopupWindow(countyView, 300, 350, true);
			popupCountyWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupCountyWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		popupCountyWindow.setFocusable(true);
		popupCountyWindow.setOutsideTouchable(true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupCountyWindow.setBackgroundDrawable(new BitmapDrawable());
		
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// After setWidth(MATCH_PARENT), getWidth() returns that constant, -1, so on a 1080-pixel
		// display xPos is 540 - (-1) = 541.
		int xPos = manager.getDefaultDisplay().getWidth() / 2 - popupCountyWindow.getWidth();
		popupCountyWindow.showAsDropDown(parent,xPos,0);
		
		gv_county.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Position indexes mCountryList directly, where position 0 is the "全城" entry with
				// an empty id.
				county_tv.setText(mCountryList.get(position).districtName);
				countyName = mCountryList.get(position).districtName;
				countyId = mCountryList.get(position).districtId;
				SharedPreferences cityInfo = getSharedPreferences("city_info", MODE_PRIVATE);
				
				cityInfo.edit().putString("county_id", countyId).commit();
				cityInfo.edit().putString("county_name", countyName).commit();
				
				if (popupCountyWindow != null) {
					popupCountyWindow.dismiss();
				}
				commodityRefresh();
			}
		});
	}

	/**
	 * Takes a city id in params[0] and returns that city's counties headed by a "全城" entry, or
	 * null on failure; mException is set only when the request throws ZHSQException.
	 */
	class GetCountryTask extends AsyncTask<String, Void, ArrayList<Country>> {
		
		ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			
			showLoadingDlg();
		}

		@Override
		protected ArrayList<Country> doInBackground(String... params) {
			Country allCity = null;
			// When the city list has not loaded yet, null is returned and onPostExecute shows the
			// generic failure toast.
			if (mCityList == null || mCityList.isEmpty()) {
				
				return null; 
			}
			City city = null;
			// If no entry's districtId matches params[0], the loop leaves city pointing at the
			// last entry of the list; the counties of params[0] are then fetched below.
			for(int i=0; i< mCityList.size(); i++){
				city = mCityList.get(i);
				
				if(params[0].equals(city.districtId)){
					break;
				}
			}
			
			// The network is only queried when the chosen city is not listed or has no cached
			// areaInfo; the result is stored both in the database and on the in-memory City, so later
			// opens skip the request.
			if(city == null || city.areaInfo == null || !params[0].equals(city.districtId)){
                GetCountryDao dao = new GetCountryDao(params[0]);
                GetCountryResult result ;
                try {
					result = dao.get();
				} catch (ZHSQException e) {
					mException = e;
					return null;
				}
				// An error result is logged but leaves mException null, so onPostExecute falls
				// through to the generic toast rather than the exception message.
				if (result == null || result.getError() != null) {
					if (result != null) {
						AppLogger.i(result.getError());
					}
					return null;
				}
				// Stores the fetched counties under the city id so a later GetCityTask load from
				// the database can carry them.
				DatabaseManager.getInstance().updateCity(params[0], result.result.result);
				
				// A second pass attaches the fetched counties to the matching in-memory City so
				// the next tap for this city skips the network.
				for(int i=0; i< mCityList.size(); i++){
					city = mCityList.get(i);
					
					if(city.districtId.equals(params[0])){
						city.areaInfo = result.result.result;
						break;
					}
				}
				if (!city.districtId.equals(params[0])) {
					// 列表中没有这个城市：用刚取到的区县
					city = new City();
					city.areaInfo = result.result.result;
				}
			}
			
			dismissLoadingDlg();
			// The synthetic entry goes first; for a city with three counties the returned list has
			// four items, and position 0 clears the county filter.
			allCity = new Country();
			allCity.districtName = "全城";
			allCity.districtId = "";
			ArrayList<Country> newArray = new ArrayList<Country>();
			newArray.add(0, allCity);
			newArray.addAll(city.areaInfo);
			return newArray;
		}

		@Override
		protected void onPostExecute(ArrayList<Country> result) {
			dismissLoadingDlg();
			
			// An exception takes priority: its message is shown and the current county list is
			// left unchanged.
			if (mException != null) {
				Toast.makeText(MerchantSaleActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (result != null && !result.isEmpty()) {
				mCountryList = result;
				countyAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(MerchantSaleActivity.this, "获取区县信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * getItem and getItemId are placeholders; the click handlers read mCountryList by position
	 * instead of asking the adapter.
	 */
	private BaseAdapter countyAdapter = new BaseAdapter() {

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MerchantSaleActivity.this).inflate(R.layout.act_select_city_item, null);
			}
			TextView tv_item=(TextView)convertView.findViewById(R.id.tv_item);
			tv_item.setText(mCountryList.get(position).districtName);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// Reads the field on each call, so after onPostExecute replaces mCountryList,
			// notifyDataSetChanged makes the grid show the new list.
			return mCountryList.size();
		}
	};
	
	/**
	 * Like countyAdapter, it reads mCityList live, so a city popup opened after GetCityTask
	 * finishes shows the loaded cities.
	 */
	private BaseAdapter cityAdapter = new BaseAdapter() {

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MerchantSaleActivity.this).inflate(R.layout.act_select_city_item, null);
			}
			TextView tv_item=(TextView)convertView.findViewById(R.id.tv_item);
			tv_item.setText(mCityList.get(position).districtName);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return mCityList.size();
		}
	};
	
	/**
	 * Loads cities from the database; only when that is null or empty does it query the network
	 * and save the result for later runs.
	 */
	class GetCityTask extends AsyncTask<String, Void, ArrayList<City>> {
		
		ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			
			showLoadingDlg();
		}

		@Override
		protected ArrayList<City> doInBackground(String... params) {
			ArrayList<City> cityList = DatabaseManager.getInstance().getCity();
			if (cityList == null || cityList.isEmpty()) {
				GetCityDao dao = new GetCityDao();
				GetCityResult result ;
				try {
					result = dao.get();
				} catch (ZHSQException e) {
					mException = e;
					return null;
				}
				// A null or error result sets cityList to null, so onPostExecute shows the failure
				// toast without an exception message.
				if (result != null && result.getError() == null) {
					DatabaseManager.getInstance().addOrUpdateCity(result.result.result);
					cityList = result.result.result;
				}
				
				else {
					cityList = null;
					AppLogger.i("获取地市信息失败");
				}
			} 
			
			return cityList;
		}

		@Override
		protected void onPostExecute(ArrayList<City> result) {
			dismissLoadingDlg();
			
			if (mException != null) {
				Toast.makeText(MerchantSaleActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (result != null && !result.isEmpty()) {
				// Replaces the list the adapter reads; no notify is needed when the popup has not
				// been opened yet, because the grid is built on first show.
				mCityList = result;
			} else {
				Toast.makeText(MerchantSaleActivity.this, "获取地市信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shared by both tasks; setting it to null after dismissal makes a repeated dismissLoadingDlg
	 * call do nothing.
	 */
	public AlertDialog mLoadingDlg;
	public void dismissLoadingDlg() {
		if (mLoadingDlg != null) {
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}
	
	public void showLoadingDlg() {
		// When this activity is embedded in another, the dialog is built on the parent's context;
		// otherwise on this activity.
		Activity context = getParent();
		if (context == null) {
			context = this;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		mLoadingDlg = builder.create();
		mLoadingDlg.setCancelable(true);
		mLoadingDlg.show();
		// Called after show(), because the dialog installs its own layout when first shown and
		// would otherwise replace this view.
		mLoadingDlg.getWindow().setContentView(view);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignores the unchecked events that fire on the other radio button, so each switch changes
		// the tab once.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.merchant_column_spxx:
				mTabhost.setCurrentTabByTag(SALE_MALL_SPXX);
				break;
			case R.id.merchant_column_sjxx:
				mTabhost.setCurrentTabByTag(SALE_MALL_SJXX);
				break;
				
			default:
				break;
			}
			
		}
		
	}

	/**
	 * Sends two separate broadcasts, one per action, so listeners for either action reload with
	 * the selection just saved.
	 */
	private void commodityRefresh(){
		Intent intent = new Intent();
		intent.setAction("action.CommodityRefresh");
		sendBroadcast(intent);
		Intent intent2 = new Intent();
		intent2.setAction("action.MerchantRefresh");
		sendBroadcast(intent2);
	}
}
