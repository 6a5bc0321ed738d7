/*
 * Shows a tabbed merchant browser, with one tab for each of six categories, and lets the user pick
 * a city and a county from drop-down grids. GetCityTask loads the city list once at start, from
 * the database or else the network, and keeps it in mCityList. GetCountryTask runs each time the
 * county label is tapped: it caches counties on the matching City and feeds countyAdapter. Picks
 * are saved to the "city_info" preferences and the static ids, which init reads back to label the
 * bar and to pass as extras to every tab. Both tasks share one loading dialog.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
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
 * 商区商场窗口
 */
@SuppressWarnings("deprecation")
public class MerchantShopActivity extends TabActivity implements
		OnCheckedChangeListener {
	/**
	 * Filled by initTabHost; onCheckedChanged switches its current tab by the tag string of the
	 * checked button.
	 */
	TabHost mTabHost;
	RadioButton mFOOD;
	RadioButton mHOTEL;
	RadioButton mMOVIE;
	RadioButton mFUN;
	RadioButton mLIFE;
	RadioButton mSHOPING;

	/**
	 * Tab tags: each button in onCheckedChanged maps to one of these, and initTabHost registers a
	 * tab under the same string.
	 */
	private static final String SALE_MALL_FOOD = "FOOD";
	private static final String SALE_MALL_HOTEL = "HOTEL";
	private static final String SALE_MALL_MOVIE = "MOVIE";
	private static final String SALE_MALL_FUN = "FUN";
	private static final String SALE_MALL_LIFE = "LIFE";
	private static final String SALE_MALL_SHOPING = "SHOPING";

	TextView city_tv;
	TextView county_tv;
	/**
	 * Static, so the chosen ids outlive this instance and other classes can read them; init
	 * reloads both from preferences, and the grid click handlers overwrite them.
	 */
	public static String cityId = "";
	public static String countyId = "";

	/**
	 * Replaced wholesale by GetCityTask.onPostExecute; cityAdapter reads it live through getCount
	 * and getView, so a list that arrives after start still shows when the popup opens.
	 */
	private ArrayList<City> mCityList = new ArrayList<City>();
	/**
	 * Always starts with a "全城" entry whose id is empty, put there by GetCountryTask, so grid
	 * position 0 means the whole city.
	 */
	private ArrayList<Country> mCountryList = new ArrayList<Country>();

	private PopupWindow popupWindow;
	private PopupWindow popupCountyWindow;
	private View cityView;
	private View countyView;
	private GridView gv_city;
	private GridView gv_county;
	private String cityName = "";
	private String countyName = "";

	private SelectCountryExpandableListAdapter mAdapter;

	/**
	 * One dialog shared by both tasks; dismissLoadingDlg clears the reference so extra dismiss
	 * calls do nothing.
	 */
	public AlertDialog mLoadingDlg;
	private String mType = "";
	private final String TAG = "MerchantShopActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_shop);

		// On recreation the saved type wins over the launching intent, so a rotated screen keeps
		// the value written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mType = savedInstanceState.getString("msg_type");
		} else {
			mType = getIntent().getStringExtra("msg_type");
		}

		// Started before init, so the city list fills in the background while the tabs are built
		// from the saved preferences.
		new GetCityTask().execute();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("msg_type", mType);
	}

	private void init() {
		city_tv = ((TextView) findViewById(R.id.merchant_city));
		county_tv = ((TextView) findViewById(R.id.merchant_county));
		ImageView city_img = (ImageView) findViewById(R.id.merchant_city_img);
		ImageView county_img = (ImageView) findViewById(R.id.merchant_county_img);

		// The defaults apply before the user has ever picked a city: both labels then read "太原市"
		// and the county id is empty.
		SharedPreferences cityInfo = getSharedPreferences("city_info", MODE_PRIVATE);
		city_tv.setText(cityInfo.getString("city_name", "太原市"));
		county_tv.setText(cityInfo.getString("county_name", "太原市"));
		cityId = cityInfo.getString("city_id", "101");
		countyId = cityInfo.getString("county_id", "");

		// The label and its arrow image share a listener, so tapping either opens the same popup.
		city_tv.setOnClickListener(cityOnclick);
		city_img.setOnClickListener(cityOnclick);
		county_tv.setOnClickListener(countyOnclick);
		county_img.setOnClickListener(countyOnclick);

		// Tabs must exist before initNavigationBar, because checking the food button there fires
		// onCheckedChanged, which calls setCurrentTabByTag.
		initTabHost();
		initNavigationBar();
	}

	private void initNavigationBar() {
		mFOOD = (RadioButton) findViewById(R.id.sale_mall_food);
		// The listener is set before setChecked, so the first check runs onCheckedChanged and
		// styles the food button as selected.
		mFOOD.setOnCheckedChangeListener(this);
		mFOOD.getPaint().setFakeBoldText(true);
		mFOOD.setChecked(true);

		mHOTEL = (RadioButton) findViewById(R.id.sale_mall_hotel);
		mHOTEL.setOnCheckedChangeListener(this);
		mHOTEL.getPaint().setFakeBoldText(true);

		mMOVIE = (RadioButton) findViewById(R.id.sale_mall_movie);
		mMOVIE.setOnCheckedChangeListener(this);
		mMOVIE.getPaint().setFakeBoldText(true);

		mFUN = (RadioButton) findViewById(R.id.sale_mall_fun);
		mFUN.setOnCheckedChangeListener(this);
		mFUN.getPaint().setFakeBoldText(true);

		mLIFE = (RadioButton) findViewById(R.id.sale_mall_life);
		mLIFE.setOnCheckedChangeListener(this);
		mLIFE.getPaint().setFakeBoldText(true);

		mSHOPING = (RadioButton) findViewById(R.id.sale_mall_shoping);
		mSHOPING.setOnCheckedChangeListener(this);
		mSHOPING.getPaint().setFakeBoldText(true);
	}

	private void initTabHost() {
		// Every tab gets the cityId and countyId current at this moment as extras, so a new pick
		// reaches the tabs only when init runs again.
		mTabHost = getTabHost();

		Bundle bundle = new Bundle();
		bundle.putString("msg_type", "17");
		bundle.putString("msg_content", "餐饮美食");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		// All six tabs launch the same activity and differ only in the type and label in their
		// bundle.
		Intent intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle);
		TabSpec spec = mTabHost.newTabSpec(SALE_MALL_FOOD).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		Bundle bundle1 = new Bundle();
		bundle1.putString("msg_type", "19");
		bundle1.putString("msg_content", "电影");
		bundle1.putString("cityId", cityId);
		bundle1.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle1);
		// Tabs are added in a different order from the buttons; this is harmless because selection
		// goes by tag, not by index.
		spec = mTabHost.newTabSpec(SALE_MALL_MOVIE).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle bundle2 = new Bundle();
		bundle2.putString("msg_type", "18");
		bundle2.putString("msg_content", "酒店");
		bundle2.putString("cityId", cityId);
		bundle2.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle2);
		spec = mTabHost.newTabSpec(SALE_MALL_HOTEL).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		Bundle bundle3 = new Bundle();
		bundle3.putString("msg_type", "20");
		bundle3.putString("msg_content", "休闲娱乐");
		bundle3.putString("cityId", cityId);
		bundle3.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle3);
		spec = mTabHost.newTabSpec(SALE_MALL_FUN).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		
		Bundle bundle4 = new Bundle();
		bundle4.putString("msg_type", "21");
		bundle4.putString("msg_content", "生活服务");
		bundle4.putString("cityId", cityId);
		bundle4.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle4);
		spec = mTabHost.newTabSpec(SALE_MALL_LIFE).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		
		Bundle bundle5 = new Bundle();
		bundle5.putString("msg_type", "22");
		bundle5.putString("msg_content", "超市购物");
		bundle5.putString("cityId", cityId);
		bundle5.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantShopBaseActivity.class).putExtras(bundle5);
		spec = mTabHost.newTabSpec(SALE_MALL_SHOPING).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
	}

	/**
	 * Runs for both the button that became checked and the one that became unchecked, so one call
	 * draws the highlight and the other clears it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = "";
		RadioButton btn = null;
		switch (buttonView.getId()) {
		case R.id.sale_mall_food:
			btn = mFOOD;
			tag = SALE_MALL_FOOD;
			break;
		case R.id.sale_mall_shoping:
			btn = mSHOPING;
			tag = SALE_MALL_SHOPING;
			break;
		case R.id.sale_mall_life:
			btn = mLIFE;
			tag = SALE_MALL_LIFE;
			break;
		case R.id.sale_mall_hotel:
			btn = mHOTEL;
			tag = SALE_MALL_HOTEL;
			break;
		case R.id.sale_mall_movie:
			btn = mMOVIE;
			tag = SALE_MALL_MOVIE;
			break;
		case R.id.sale_mall_fun:
			btn = mFUN;
			tag = SALE_MALL_FUN;
			break;
		}
		// An id not in the switch leaves btn null, and the event is ignored.
		if (btn != null) {
			// The radio circle is hidden and padding removed on every change, so the button shows
			// only its background.
			btn.setButtonDrawable(android.R.color.transparent);
			btn.setPadding(0, 0, 0, 0);
			if (isChecked) {
				btn.setBackgroundResource(R.drawable.table);
				mTabHost.setCurrentTabByTag(tag);
			} else {
				// Resource id 0 removes the background, taking the highlight off the button that
				// was just unchecked.
				btn.setBackgroundResource(0);
			}
		}
	}

	private OnClickListener cityOnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showWindow(v);
		}
	};

	private OnClickListener countyOnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The task runs before the popup opens, so the grid may first show the previous list
			// until onPostExecute replaces mCountryList and notifies the adapter.
			String[] params = { cityId };
			new GetCountryTask().execute(params);
			showCountyWindow(v);
		}
	};
	/******************** 地市方法***************************/
	/** 展现城市列表 */
	private void showWindow(View parent) {
		// The popup and its grid are built once and reused; later calls only show them again.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cityView = layoutInflater.inflate(R.layout.group_list, null);
			gv_city = (GridView) cityView.findViewById(R.id.grid_city_main);
			gv_city.setAdapter(cityAdapter);
			popupWindow = new PopupWindow(cityView, 300, 350, true);
			popupWindow.setWidth(LayoutParams.FILL_PARENT);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup dismiss it, together with
		// setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The drop-down is shifted right by half the screen width; on a 1080-pixel display the
		// offset is 540.
		int xPos = manager.getDefaultDisplay().getWidth() / 2;
		popupWindow.showAsDropDown(parent, xPos, 0);

		gv_city.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				city_tv.setText(mCityList.get(position).districtName);
				// A new city resets the county to the whole-city entry, with an empty id, in both
				// the label and the preferences.
				county_tv.setText("全城");
				countyId = "";
				cityName = mCityList.get(position).districtName;
				cityId = mCityList.get(position).districtId;

				SharedPreferences settings = getSharedPreferences("city_info", MODE_PRIVATE);
				// Each key is written by its own edit and commit, so the four values reach storage
				// one at a time.
				settings.edit().putString("city_name", cityName).commit();
				settings.edit().putString("city_id", cityId).commit();
				settings.edit().putString("county_name", "全城").commit();
				settings.edit().putString("county_id", "").commit();

				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				// init rereads the preferences just saved, relabels the bar and rebuilds the tabs
				// with the new ids as extras.
				init();
				onResume();
			}
		});
	}

	private BaseAdapter cityAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			// Only the position is used by the click handler, which reads mCityList directly, so
			// the item and id are never needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused; only the text is rebound for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(MerchantShopActivity.this).inflate(R.layout.act_select_city_item, null);
			}

			TextView tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			tv_item.setText(mCityList.get(position).districtName);
			return convertView;
		}
	};
/******************** 区县方法***************************/
	/** 展现区县列表 */
	private void showCountyWindow(View parent) {
		if (popupCountyWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			countyView = layoutInflater.inflate(R.layout.group_list, null);
			gv_county = (GridView) countyView.findViewById(R.id.grid_city_main);
			gv_county.setAdapter(countyAdapter);
			popupCountyWindow = new PopupWindow(countyView, 300, 350, true);
			popupCountyWindow.setWidth(LayoutParams.FILL_PARENT);
			popupCountyWindow.setHeight(LayoutParams.WRAP_CONTENT);
		}
		popupCountyWindow.setFocusable(true);
		popupCountyWindow.setOutsideTouchable(true);
		popupCountyWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getWidth returns the FILL_PARENT value -1 set above, so on a 1080-pixel display the
		// offset is 540 + 1 = 541.
		int xPos = manager.getDefaultDisplay().getWidth() / 2
				- popupCountyWindow.getWidth();
		popupCountyWindow.showAsDropDown(parent, xPos, 0);

		gv_county.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Picking a county changes only the label, the preferences and the static id; the
				// tabs are not rebuilt here.
				county_tv.setText(mCountryList.get(position).districtName);
				countyName = mCountryList.get(position).districtName;
				countyId = mCountryList.get(position).districtId;

				SharedPreferences settings = getSharedPreferences("city_info", MODE_PRIVATE);
				settings.edit().putString("county_id", countyId).commit();
				settings.edit().putString("county_name", countyName).commit();

				if (popupCountyWindow != null) {
					popupCountyWindow.dismiss();
				}
			}
		});
	}

	private BaseAdapter countyAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// The count includes the leading "全城" entry, so a city with three counties shows four
			// cells.
			return mCountryList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MerchantShopActivity.this).inflate(R.layout.act_select_city_item, null);
			}

			TextView tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			tv_item.setText(mCountryList.get(position).districtName);
			return convertView;
		}
	};

	public void dismissLoadingDlg() {
		if (mLoadingDlg != null) {
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}

	public void showLoadingDlg() {
		// When this screen is hosted inside a parent activity the dialog is built on the parent,
		// otherwise on itself.
		Activity context = getParent();
		if (context == null)
			context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.loading_dialog, null);
		mLoadingDlg = builder.create();
		mLoadingDlg.setCancelable(true);
		mLoadingDlg.show();
		// The custom layout is set after show, so it replaces the content the dialog installs when
		// shown.
		mLoadingDlg.getWindow().setContentView(view);
	}

	/**
	 * 获取城市列表
	 * 
	 */
	class GetCityTask extends AsyncTask<String, Void, ArrayList<City>> {
		/**
		 * Set only by a failed network fetch; onPostExecute checks it first and shows its message
		 * instead of the result.
		 */
		ZHSQException mException;

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected ArrayList<City> doInBackground(String... params) {
			// The database is the cache: the network is asked only when it holds no cities.
			ArrayList<City> list = DatabaseManager.getInstance().getCity();
			if (list == null || list.isEmpty()) {
				GetCityDao dao = new GetCityDao();
				try {
					GetCityResult result = dao.get();
					if (result != null && result.getError() == null) {
						// 地市信息更新到数据库
						DatabaseManager.getInstance().addOrUpdateCity(result.result.result);
						list = result.result.result;
					} else {
						AppLogger.i("获取地市信息失败");
						// A null list makes onPostExecute show the generic failure toast.
						list = null;
					}
				} catch (ZHSQException e) {
					mException = e;
					return null;
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<City> result) {
			dismissLoadingDlg();
			if (mException != null) {
				Toast.makeText(MerchantShopActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (result != null && !result.isEmpty()) {
				// An empty or failed result leaves the earlier list untouched.
				mCityList = result;
			} else
				Toast.makeText(MerchantShopActivity.this, "获取地市信息失败",	Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取区县列表
	 * 
	 */
	class GetCountryTask extends AsyncTask<String, Void, ArrayList<Country>> {
		ZHSQException mException;

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected ArrayList<Country> doInBackground(String... params) {
			ArrayList<Country> listCountry = null;
			// An empty city list, for example before GetCityTask has finished, returns null and
			// ends in the failure toast.
			if (mCityList != null && !mCityList.isEmpty()) {
				City city = null;

				int i = 0;
				for (i = 0; i < mCityList.size(); i++) {
					city = mCityList.get(i);
					// The matching city is looked up by districtId against the id passed in. With no
					// match, city is the last entry and the counties of the id are fetched below.
					if (params[0].equals(city.districtId)) {
						break;
					}
				}

				if (city != null) {
					// A null areaInfo (or no listed city) means the counties have not been loaded yet.
					// They are fetched once and then stored both in the database and on the in-memory
					// City, so later calls skip the network.
					if (city.areaInfo == null || !params[0].equals(city.districtId)) {
						// Fetched by the id passed in, not by the loop's city, so an id missing
						// from mCityList still gets its counties.
						GetCountryDao dao = new GetCountryDao(params[0]);
						try {
							GetCountryResult result = dao.get();
							if (result != null && result.getError() == null) {
								// 区县信息更新到数据库
								DatabaseManager.getInstance().updateCity(params[0], result.result.result);
								// 同步更新到内存中的城市列表
								for (i = 0; i < mCityList.size(); i++) {
									city = mCityList.get(i);
									// Puts the counties on the in-memory City, so the next tap on
									// the same city finds areaInfo set and skips the network.
									if (city.districtId.equals(params[0])) {
										city.areaInfo = result.result.result;
										break;
									}
								}
								if (!city.districtId.equals(params[0])) {
									// 列表中没有这个城市：用刚取到的区县
									city = new City();
									city.areaInfo = result.result.result;
								}
							} else {
								if (result != null) {
									AppLogger.i(result.getError());
								}
								// A failed result returns null with no exception, so onPostExecute
								// shows the generic county failure toast.
								return listCountry;
							}
						} catch (ZHSQException e) {
							mException = e;
							return listCountry;
						}
					}
					// 全城条目
					dismissLoadingDlg(); // 去掉菊花
					// The whole-city entry goes in front of the counties with an empty id,
					// matching the reset done when a city is picked.
					Country allCity = new Country();
					allCity.districtName = "全城";
					allCity.districtId = "";
					listCountry = new ArrayList<Country>();
					listCountry.add(0, allCity);
					// The counties come from city.areaInfo, whether cached, fetched just now or
					// held on the temporary City.
					listCountry.addAll(city.areaInfo);
				}
			}
			return listCountry;
		}

		@Override
		protected void onPostExecute(ArrayList<Country> result) {
			dismissLoadingDlg();
			if (mException != null) {
				Toast.makeText(MerchantShopActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (result != null && !result.isEmpty()) {
				mCountryList = result;
				// The grid may already be on screen, so the adapter is told to redraw with the new
				// list.
				countyAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(MerchantShopActivity.this, "获取区县信息失败", Toast.LENGTH_SHORT).show();
		}
	}
}
