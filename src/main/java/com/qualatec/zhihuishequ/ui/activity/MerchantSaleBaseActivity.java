/*
 * Shows seven sale-list tabs, each one a MerchantCommoditySaleListActivity, and switches between
 * them from a row of radio buttons instead of the TabHost's own indicators. cityId, countyId and
 * mType are read from the saved state or the launching Intent, then written back in
 * onSaveInstanceState. initTabHost must run before initNavigationBar, because checking the first
 * button can call onCheckedChanged, which selects a tab on mTabHost. onCheckedChanged maps each
 * button id to a tab tag and sets that button's background.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;

public class MerchantSaleBaseActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	String TAG = "MerchantSaleBaseActivity";
	private static final String SALE_MALL_RCYP = "RCYP";
	private static final String SALE_MALL_FOOD = "FOOD";
	private static final String SALE_MALL_SMDQ = "SMDQ";
	private static final String SALE_MALL_SHOPING = "SHOPING";
	private static final String SALE_MALL_YDJS = "YDJS";
	private static final String SALE_MALL_LIFE = "LIFE";
	private static final String SALE_MALL_LYCX = "LYCX";
	private String mType;
	private String page;
	private String cityId = "";
	private String countyId = "";
	
	public static MerchantSaleBaseActivity instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_merchant_base);
		if (savedInstanceState != null) {
			// Saved state takes precedence over the Intent, so a recreated activity keeps the same
			// filters. A missing key or extra leaves the field null, and that null then reaches
			// every tab's extras.
			mType = savedInstanceState.getString("msg_type");
			cityId =  savedInstanceState.getString("cityId");
			countyId = savedInstanceState.getString("countyId");
		} else {
			Intent it = getIntent();
			mType = it.getStringExtra("msg_type");
			cityId = it.getStringExtra("cityId");
			countyId = it.getStringExtra("countyId");
		}
		// Points the static field at the most recently created instance. Nothing in this class
		// clears it.
		instance = this; 
		 initTabHost();
		 initNavigationBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("msg_type", mType);
		outState.putString("cityId", cityId);
		outState.putString("countyId", countyId);
	}

	TabHost mTabHost;
	RadioButton mRCYP;
	RadioButton mFood;
	RadioButton mSMDQ;
	RadioButton mSHOPING;
	RadioButton mYDJS;
	RadioButton mLife;
	RadioButton mLYCX;

	// Each tab hosts a sale list filtered by its own msg_type for the current city and county.
	private void initTabHost() {
		mTabHost = getTabHost();
		Bundle bundle = new Bundle();
		// The child's msg_type is a fixed value from "1" to "7" for each tab. It does not depend
		// on mType, which is only saved and restored.
		bundle.putString("msg_type", "1");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		Intent intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		// The indicator is blank because the radio buttons act as the visible labels. The tag
		// string is what onCheckedChanged uses to select this tab.
		TabHost.TabSpec spec = mTabHost.newTabSpec(SALE_MALL_RCYP).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		// The remaining tabs repeat this pattern with only msg_type and tag changing. The addTab
		// order sets the tab indexes, so RCYP is 0 and LYCX is 6.
		bundle = new Bundle();
		bundle.putString("msg_type", "2");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_FOOD).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		 bundle = new Bundle();
		bundle.putString("msg_type", "3");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_SMDQ).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		
		
		 bundle = new Bundle();
		bundle.putString("msg_type", "4");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_SHOPING).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		
		
		bundle = new Bundle();
		bundle.putString("msg_type", "5");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_YDJS).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		
		 bundle = new Bundle();
		bundle.putString("msg_type", "6");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_LIFE).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
		
		
		
		 bundle = new Bundle();
		bundle.putString("msg_type", "7");
		bundle.putString("cityId", cityId);
		bundle.putString("countyId", countyId);
		intent = new Intent().setClass(this, MerchantCommoditySaleListActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(SALE_MALL_LYCX).setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
	}

	private void initNavigationBar() {

		mRCYP = (RadioButton) findViewById(R.id.sale_mall_RCYP);
		mRCYP.setOnCheckedChangeListener(this);
		mRCYP.getPaint().setFakeBoldText(true);
		// The listener is attached before this call, so if the button was not already checked,
		// onCheckedChanged runs and selects the RCYP tab with the highlight background.
		mRCYP.setChecked(true);

		// Only RCYP is checked at start, so the wiring order of the other buttons has no effect.
		mSMDQ = (RadioButton) findViewById(R.id.sale_mall_SMDQ);
		mSMDQ.setOnCheckedChangeListener(this);
		mSMDQ.getPaint().setFakeBoldText(true);
		
		mFood = (RadioButton) findViewById(R.id.sale_mall_food);
		mFood.setOnCheckedChangeListener(this);
		mFood.getPaint().setFakeBoldText(true);
		
		mSHOPING = (RadioButton) findViewById(R.id.sale_mall_shoping);
		mSHOPING.setOnCheckedChangeListener(this);
		mSHOPING.getPaint().setFakeBoldText(true);

		mLife = (RadioButton) findViewById(R.id.sale_mall_life);
		mLife.setOnCheckedChangeListener(this);
		mLife.getPaint().setFakeBoldText(true);
		
		mYDJS = (RadioButton) findViewById(R.id.sale_mall_YDJS);
		mYDJS.setOnCheckedChangeListener(this);
		mYDJS.getPaint().setFakeBoldText(true);

		mLYCX = (RadioButton) findViewById(R.id.sale_mall_LYCX);
		mLYCX.setOnCheckedChangeListener(this);
		mLYCX.getPaint().setFakeBoldText(true);

	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = "";
		RadioButton btn = null;
		// An id not listed here leaves btn null, and the method then does nothing.
		switch (buttonView.getId()) {
		case R.id.sale_mall_RCYP:
			btn = mRCYP;
			tag = SALE_MALL_RCYP;
			break;
		case R.id.sale_mall_food:
			btn = mFood;
			tag = SALE_MALL_FOOD;
			break;
		case R.id.sale_mall_SMDQ:
			btn = mSMDQ;
			tag = SALE_MALL_SMDQ;
			break;
		case R.id.sale_mall_shoping:
			btn = mSHOPING;
			tag = SALE_MALL_SHOPING;
			break;
		case R.id.sale_mall_YDJS:
			btn = mYDJS;
			tag = SALE_MALL_YDJS;
			break;
		case R.id.sale_mall_life:
			btn = mLife;
			tag = SALE_MALL_LIFE;
			break;
		case R.id.sale_mall_LYCX:
			btn = mLYCX;
			tag = SALE_MALL_LYCX;
			break;
         default:break;
		}

		if (btn != null) {
			// The default radio drawable and padding are cleared on every change, whether checked
			// or unchecked.
			btn.setButtonDrawable(android.R.color.transparent);
			btn.setPadding(0, 0, 0, 0);
			if (isChecked) {
				btn.setBackgroundResource(R.drawable.table);
				// For example, checking the food button gives the tag "FOOD", which selects the
				// second tab added, the list started with msg_type "2".
				mTabHost.setCurrentTabByTag(tag);
			} else {
				// A resource id of 0 removes the background, so only a checked button keeps the
				// highlight.
				btn.setBackgroundResource(0);
			}
		}
	}
	
   
    
}
