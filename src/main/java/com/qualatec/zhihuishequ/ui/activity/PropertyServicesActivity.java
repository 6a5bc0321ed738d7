/*
 * Hosts four embedded activities (repair, complaint, consult, proposal) as tabs and switches
 * between them from a row of radio buttons. onCreate reads the "msg_type" extra, builds the tabs
 * and then wires the buttons. That order matters because checking a button fires onCheckedChanged,
 * which calls mTabHost, so the tabs must exist first. The type codes "3", "1", "4" and "2" select
 * repair, complaint, consult and proposal, the same codes each tab activity passes to its base
 * class.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;

/**
 * 物业办事大厅
 *
 */
public class PropertyServicesActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Tab tags; onCheckedChanged selects tabs by these same strings, so a renamed tag must change
	 * in both places.
	 */
	private static final String REPAIR_LABEL = "REPAIR";
	private static final String COMPLAIN_LABEL = "COMPLAIN";
	private static final String CONSULT_LABEL = "CONSULT";
	private static final String PROPOSE_LABEL = "PROPOSE";

	private TabHost mTabHost;

	private String mType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_services);
		// This is null when the extra is absent; every check below tests for null before
		// comparing.
		mType = getIntent().getStringExtra("msg_type");
		initTabHost();
		initNavigationBar();
	}

	private void initNavigationBar() {
		RadioButton button = (RadioButton) findViewById(R.id.property_services_repair);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		{
			// Repair is checked unconditionally, making it the default tab. A later button whose
			// code matches mType is then checked too, which fires the listener again; for example,
			// "4" ends on the CONSULT tab.
			button.setChecked(true);
			if (mType != null && "3".equals(mType)) {
				button.setChecked(true);
			}
		}
		button = (RadioButton) findViewById(R.id.property_services_complain);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		{
			if (mType != null && "1".equals(mType)) {
				button.setChecked(true);
			}
		}
		button = (RadioButton) findViewById(R.id.property_services_consult);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		{
			if (mType != null && "4".equals(mType)) {
				button.setChecked(true);
			}
		}
		button = (RadioButton) findViewById(R.id.property_services_propose);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		{
			if (mType != null && "2".equals(mType)) {
				button.setChecked(true);
			}
		}
	}

	/**
	 * Every indicator is an empty string. Visible switching is done only through the radio buttons
	 * and onCheckedChanged.
	 */
	private void initTabHost() {
		mTabHost = getTabHost();

		Intent intent = new Intent().setClass(this,
				PropertyServicesRepairActivity.class);
		TabHost.TabSpec spec = mTabHost.newTabSpec(REPAIR_LABEL)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this,
				PropertyServicesComplainActivity.class);
		spec = mTabHost.newTabSpec(COMPLAIN_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this,
				PropertyServicesConsultActivity.class);
		spec = mTabHost.newTabSpec(CONSULT_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this,
				PropertyServicesProposeActivity.class);
		spec = mTabHost.newTabSpec(PROPOSE_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checked events act; unchecked events are ignored, so a change switches the tab
		// once.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.property_services_repair:
				mTabHost.setCurrentTabByTag(REPAIR_LABEL);
				break;
			case R.id.property_services_complain:
				mTabHost.setCurrentTabByTag(COMPLAIN_LABEL);
				break;
			case R.id.property_services_consult:
				mTabHost.setCurrentTabByTag(CONSULT_LABEL);
				break;
			case R.id.property_services_propose:
				mTabHost.setCurrentTabByTag(PROPOSE_LABEL);
				break;
			default:
				break;
			}
		}
	}
}
