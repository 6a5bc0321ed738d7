/*
 * Shows six sale-mall columns as tabs, each a SaleMallBaseActivity that differs only by its
 * msg_type extra, from 1 to 6. A bar of radio buttons picks the tab. initTabHost runs before
 * initNavigationBar because checking the first button calls onCheckedChanged at once, and that
 * needs mTabHost to switch tabs by tag. onCheckedChanged both restyles the buttons and switches
 * the tab.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;

public class SaleMallActivity extends TabActivity implements
		OnCheckedChangeListener {
	/**
	 * Each constant serves as a TabSpec tag and as the value onCheckedChanged passes to
	 * setCurrentTabByTag, so the two must stay the same.
	 */
	private static final String SALE_MALL_YLBJ = "YLBJ";
	private static final String SALE_MALL_JZFW = "JZFW";
	private static final String SALE_MALL_CYMS = "CYMS";
	private static final String SALE_MALL_RYBH = "RYBH";
	private static final String SALE_MALL_ZXZH = "ZXZH";
	private static final String SALE_MALL_PXJY = "PXJY";

	TabHost mTabHost;

	RadioButton mYlbj;
	RadioButton mJzfw;
	RadioButton mCyms;
	RadioButton mRybh;
	RadioButton mZxzh;
	RadioButton mPxjy;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_sale_mall);

		init();
	}

	private void init() {
		// The return button only closes the activity.
		findViewById(R.id.sale_mall_return).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		initTabHost();
		initNavigationBar();
	}

	private void initNavigationBar() {
		mYlbj = (RadioButton) findViewById(R.id.sale_mall_ylbj);
		mYlbj.setOnCheckedChangeListener(this);
		mYlbj.getPaint().setFakeBoldText(true);
		// Checking this button once its listener is attached highlights it and shows its tab at
		// startup. The other buttons keep their default drawable until their checked state first
		// changes.
		mYlbj.setChecked(true);

		mJzfw = (RadioButton) findViewById(R.id.sale_mall_jzfw);
		mJzfw.setOnCheckedChangeListener(this);
		mJzfw.getPaint().setFakeBoldText(true);

		mCyms = (RadioButton) findViewById(R.id.sale_mall_cyms);
		mCyms.setOnCheckedChangeListener(this);
		mCyms.getPaint().setFakeBoldText(true);

		mRybh = (RadioButton) findViewById(R.id.sale_mall_rybh);
		mRybh.setOnCheckedChangeListener(this);
		mRybh.getPaint().setFakeBoldText(true);

		mZxzh = (RadioButton) findViewById(R.id.sale_mall_zxzh);
		mZxzh.setOnCheckedChangeListener(this);
		mZxzh.getPaint().setFakeBoldText(true);

		mPxjy = (RadioButton) findViewById(R.id.sale_mall_pxjy);
		mPxjy.setOnCheckedChangeListener(this);
		mPxjy.getPaint().setFakeBoldText(true);
	}

	private void initTabHost() {
		mTabHost = getTabHost();

		// Tabs are added in msg_type order from 1 to 6. Switching goes by tag, so the order only
		// fixes the tab index.
		Bundle ylbjBundle = new Bundle();
		ylbjBundle.putInt("msg_type", 1);
		Intent intent = new Intent().setClass(this,
				SaleMallBaseActivity.class).putExtras(ylbjBundle);
		TabHost.TabSpec spec = mTabHost.newTabSpec(SALE_MALL_YLBJ)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle jzfwBundle = new Bundle();
		jzfwBundle.putInt("msg_type", 2);
		intent = new Intent().setClass(this, SaleMallBaseActivity.class)
				.putExtras(jzfwBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_JZFW)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle cymsBundle = new Bundle();
		cymsBundle.putInt("msg_type", 3);
		intent = new Intent().setClass(this, SaleMallBaseActivity.class)
				.putExtras(cymsBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_CYMS)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle rybhBundle = new Bundle();
		rybhBundle.putInt("msg_type", 4);
		intent = new Intent().setClass(this, SaleMallBaseActivity.class)
				.putExtras(rybhBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_RYBH)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle zxzhBundle = new Bundle();
		zxzhBundle.putInt("msg_type", 5);
		intent = new Intent().setClass(this, SaleMallBaseActivity.class)
				.putExtras(zxzhBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_ZXZH)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle pxjyBundle = new Bundle();
		pxjyBundle.putInt("msg_type", 6);
		intent = new Intent().setClass(this, SaleMallBaseActivity.class)
				.putExtras(pxjyBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_PXJY)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = "";
		RadioButton btn = null;

		switch (buttonView.getId()) {
		case R.id.sale_mall_ylbj:
			btn = mYlbj;
			tag = SALE_MALL_YLBJ;
			break;
		case R.id.sale_mall_jzfw:
			btn = mJzfw;
			tag = SALE_MALL_JZFW;
			break;
		case R.id.sale_mall_cyms:
			btn = mCyms;
			tag = SALE_MALL_CYMS;
			break;
		case R.id.sale_mall_rybh:
			btn = mRybh;
			tag = SALE_MALL_RYBH;
			break;
		case R.id.sale_mall_zxzh:
			btn = mZxzh;
			tag = SALE_MALL_ZXZH;
			break;
		case R.id.sale_mall_pxjy:
			btn = mPxjy;
			tag = SALE_MALL_PXJY;
			break;
		}

		if (btn != null) {
			btn.setButtonDrawable(android.R.color.transparent);
			btn.setPadding(0, 0, 0, 0);

			if (isChecked) {
				btn.setBackgroundResource(R.drawable.govern_msg_zwtz_selected_bg);
				mTabHost.setCurrentTabByTag(tag);
			} else {
				btn.setBackgroundResource(0);
			}
		}
	}

}
