/*
 * Shows one sale-mall column as two SaleMallListActivity tabs, switched by two radio buttons. The
 * msg_type from the parent tab is kept in mType across recreation, and both list tabs receive the
 * same value.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;

public class SaleMallBaseActivity extends TabActivity implements
		OnCheckedChangeListener {
	private static final String SALE_MALL_SPXX = "SPXX";
	private static final String SALE_MALL_SJXX = "SJXX";

	private int mType;

	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_sale_mall_column);

		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt("msg_type");
		} else {
			// Without the extra, -1 is stored and passed on unchanged to both list tabs.
			mType = getIntent().getIntExtra("msg_type", -1);
		}

		initNavigationBar();
		initTabHost();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("msg_type", mType);
		super.onSaveInstanceState(outState);
	}

	private void initNavigationBar() {
		RadioButton spxxButton = (RadioButton) findViewById(R.id.sale_mall_column_spxx);
		spxxButton.setOnCheckedChangeListener(this);
		spxxButton.getPaint().setFakeBoldText(true);
		spxxButton.setChecked(true);

		RadioButton sjxxButton = (RadioButton) findViewById(R.id.sale_mall_column_sjxx);
		sjxxButton.setOnCheckedChangeListener(this);
		sjxxButton.getPaint().setFakeBoldText(true);
	}

	private void initTabHost() {
		mTabHost = getTabHost();

		// Both tabs get identical extras, and only their tags differ.
		Bundle spxxBundle = new Bundle();
		spxxBundle.putInt("msg_type", mType);
		Intent intent = new Intent().setClass(this,
				SaleMallListActivity.class).putExtras(spxxBundle);
		TabHost.TabSpec spec = mTabHost.newTabSpec(SALE_MALL_SPXX)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		Bundle sjxxBundle = new Bundle();
		sjxxBundle.putInt("msg_type", mType);
		intent = new Intent().setClass(this, SaleMallListActivity.class)
				.putExtras(sjxxBundle);
		spec = mTabHost.newTabSpec(SALE_MALL_SJXX).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button that has just been checked acts; unchecking is ignored, and the buttons
		// are not restyled as they are in SaleMallActivity.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.sale_mall_column_spxx:
				mTabHost.setCurrentTabByTag(SALE_MALL_SPXX);
				break;
			case R.id.sale_mall_column_sjxx:
				mTabHost.setCurrentTabByTag(SALE_MALL_SJXX);
				break;
			}
		}
	}
}
