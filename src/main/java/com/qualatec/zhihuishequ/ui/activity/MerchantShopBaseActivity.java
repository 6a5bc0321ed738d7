/*
 * Hosts six merchant-list tabs, each running MerchantListActivity with its own category code and
 * label. A row of radio buttons switches between the tabs in place of tab indicators. onCreate
 * reads the message type and the city and county ids from saved state when the activity is
 * recreated, and from the launching Intent otherwise. It then builds the tabs and wires the
 * buttons. cityId and countyId are public static, so any instance or other class sees the last
 * values set here.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.ui.adapter.SelectCountryExpandableListAdapter;

import java.util.ArrayList;

public class MerchantShopBaseActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private static final String SALE_MALL_FOOD = "FOOD";
	private static final String SALE_MALL_HOTEL = "HOTEL";
	private static final String SALE_MALL_MOVIE = "MOVIE";
	private static final String SALE_MALL_FUN = "FUN";
	private static final String SALE_MALL_LIFE = "LIFE";
	private static final String SALE_MALL_SHOPING = "SHOPING";
	private String TAG = "MerchantSaleBaseActivity";
	private GridView gr_group;
	private View view;
	TextView city_tv;
	private View countyView;
	private PopupWindow popupWindow;
	private PopupWindow popupCountyWindow;
	private SelectCountryExpandableListAdapter mAdapter;
	private ArrayList<City> mCityList = new ArrayList<City>();
	private ArrayList<Country> mCountryList = new ArrayList<Country>();
	TabHost mTabHost;
	/**
	 * Overwritten on every onCreate. getStringExtra yields null when the launcher omits the extra,
	 * and that null is passed on into each tab's Bundle.
	 */
	public static String cityId = "";
	public static String countyId = "";
	TextView county_tv;
	private String cityName = "";
	private String countyName = "";
	public AlertDialog mLoadingDlg;
	private TabHost mTabhost;
	RadioButton mFOOD, mHOTEL, mMOVIE, mFUN, mLIFE, mSHOPING;
	private GridView lv_group;

	private String mType = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_shop);
		// A non-null Bundle means the activity is being recreated, so the values saved by
		// onSaveInstanceState take precedence over the original Intent extras.
		if(savedInstanceState != null) {
			mType = savedInstanceState.getString("msg_type");
			cityId = savedInstanceState.getString("cityId");
			countyId = savedInstanceState.getString("countyId");
			
		}else {
			Intent it = getIntent();
			mType = it.getStringExtra("msg_type");
			cityId = it.getStringExtra("cityId");
			countyId = it.getStringExtra("countyId");
		}
		// Order matters: initNavigationBar checks the food button, whose listener calls
		// mTabHost.setCurrentTabByTag, so mTabHost and its tabs must already exist.
		initTabHost();
		initNavigationBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys mirror those read in onCreate, so a recreated activity rebuilds the same tabs for
		// the same city and county.
		outState.putString("msg_type", mType);
		outState.putString("cityId", cityId);
		outState.putString("countyId", countyId);
	}
	private void initNavigationBar() {
		mFOOD = (RadioButton) findViewById(R.id.sale_mall_food);
		mFOOD.setOnCheckedChangeListener(this);
		mFOOD.getPaint().setFakeBoldText(true);
		// The listener is already attached, so this call runs onCheckedChanged, which gives the
		// food button its selected look and shows the FOOD tab.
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

	/**
	 * Each tab gets a fresh Bundle with a category code, a display label and the current city and
	 * county ids. Indicators are empty because the radio buttons serve as the tab bar. FOOD is
	 * added first and so starts as the current tab. Switching is by tag, so the order of adding
	 * does not decide which button opens which tab.
	 */
	private void initTabHost() {
		mTabHost = getTabHost();
		Bundle bundle = null;

		bundle = new Bundle();
		bundle.putString("msg_type", "17");
		bundle.putString("msg_content", "餐饮美食");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		// The ids are copied into the Intent now, so later assignments to cityId or countyId do
		// not reach tabs already built.
		Intent intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		TabHost.TabSpec spec = mTabHost.newTabSpec(SALE_MALL_FOOD)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		bundle = new Bundle();
		bundle.putString("msg_type", "19");
		bundle.putString("msg_content", "电影");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_MOVIE).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		bundle = new Bundle();
		bundle.putString("msg_type", "18");
		bundle.putString("msg_content", "酒店");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_HOTEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		bundle = new Bundle();
		bundle.putString("msg_type", "20");
		bundle.putString("msg_content", "休闲娱乐");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_FUN).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		bundle = new Bundle();
		bundle.putString("msg_type", "21");
		bundle.putString("msg_content", "生活服务");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_LIFE).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		bundle = new Bundle();
		bundle.putString("msg_type", "22");
		bundle.putString("msg_content", "超市购物");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantListActivity.class)
				.putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_SHOPING).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		RadioButton btn = null;
		String tag = "";
		// Maps the changed button to its field and tab tag. An id not listed here leaves btn null,
		// and the event is ignored.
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
		if (null != btn) {
			// Runs for both check and uncheck: the radio circle is hidden and the padding removed,
			// so each button shows only its text and background.
			btn.setButtonDrawable(android.R.color.transparent);
			btn.setPadding(0, 0, 0, 0);
			// Example: tapping the hotel button arrives with isChecked true, which sets the table
			// background and shows the HOTEL tab. A button losing its check gets background
			// resource 0, which removes its background.
			if (isChecked) {
				btn.setBackgroundResource(R.drawable.table);
				mTabHost.setCurrentTabByTag(tag);
			} else {
				btn.setBackgroundResource(0);
			}
		}
	}

}
