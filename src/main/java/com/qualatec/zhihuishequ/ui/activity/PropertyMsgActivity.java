/*
 * Hosts message tabs, each a PropertyMsgBaseActivity told its kind (1 to 3) through an int stored
 * under the key from R.string.property_msg_type; a row of radio buttons switches between them by
 * tag. The "VillageType" extra decides the layout: "1" adds the bill-reminder tab and button,
 * other values hide that button, and "2" also changes the title and two button backgrounds. The
 * "msg_type" extra values "5", "6" and "7" choose the button checked at start. Tabs must exist
 * before any button is checked, because checking one calls onCheckedChanged, which switches tabs
 * by tag.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;

/**
 * 物业消息
 */
public class PropertyMsgActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * These tags are used both when the tabs are added and when a button selects a tab.
	 */
	private static final String URGENT_NOTICE_LABEL = "URGENT_NOTICE";
	private static final String BILL_REMINDER_LABEL = "BILL_REMINDER";
	private static final String PROPERTY_CONCERN_LABEL = "PROPERTY_CONCERN";

	private TabHost mTabHost;

	private String mType;
	private String villageType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_msg);

		Intent it = getIntent();
		// mType may be null; villageType is compared with equals below, so the "VillageType" extra
		// must be present.
		mType = it.getStringExtra("msg_type");
		villageType = it.getStringExtra("VillageType");

		TextView title = (TextView) findViewById(R.id.brower_title);
		// Only village type "2" replaces the title text; all other types keep the layout's title.
		if(villageType.equals("2")){
			title.setText("村社消息");
		}

		findViewById(R.id.property_msg_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// initTabHost must run first, since initNavigationBar checks buttons and that switches
		// tabs by tag.
		initTabHost();
		initNavigationBar();
	}

	/**
	 * 初始化导航栏
	 */
	private void initNavigationBar() {
		// 紧急通知
		RadioButton button = (RadioButton) findViewById(R.id.property_msg_urgent_notice);
		if(villageType.equals("2")){
			button.setBackgroundResource(R.drawable.ic_tab_property_msg_notice_selector);
		}
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		// The urgent-notice button is checked by default; mType "6" or "7" then checks another
		// button further down.
		button.setChecked(true);
		if (mType != null && "5".equals(mType)) {
			button.setChecked(true);
		}

		// The bill-reminder button is wired only for village type "1", the same case in which
		// initTabHost adds its tab; otherwise it is hidden.
		if (villageType.equals("1")) {
			// 费用提醒
			button = (RadioButton) findViewById(R.id.property_msg_bill_reminder);
			button.setOnCheckedChangeListener(this);
			button.getPaint().setFakeBoldText(true);
			if (mType != null && "6".equals(mType)) {
				button.setChecked(true);
			}
		}else{
			button = (RadioButton) findViewById(R.id.property_msg_bill_reminder);
			button.setVisibility(View.GONE);
		}
		// 物业关怀
		button = (RadioButton) findViewById(R.id.property_msg_property_concern);
		if(villageType.equals("2")){
			button.setBackgroundResource(R.drawable.ic_tab_property_msg_property_csgh_selector);
		}
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		if (mType != null && "7".equals(mType)) {
			button.setChecked(true);
		}
	}

	/**
	 * 初始化TabHost
	 */
	private void initTabHost() {
		Resources res = this.getResources();
		mTabHost = this.getTabHost();

		Intent intent;
		TabHost.TabSpec spec;

		// Tab1: 紧急通知
		Bundle bundle1 = new Bundle();
		// Every tab opens the same activity and differs only in this int, so the kind of list
		// shown is set entirely by these bundles.
		bundle1.putInt(res.getString(R.string.property_msg_type), 1);
		bundle1.putString("VillageType", villageType);
		intent = new Intent().setClass(this, PropertyMsgBaseActivity.class)
				.putExtras(bundle1);
		spec = mTabHost.newTabSpec(URGENT_NOTICE_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		if (villageType.equals("1")) {
			// Tab2: 费用提醒
			Bundle bundle2 = new Bundle();
			bundle2.putInt(res.getString(R.string.property_msg_type), 2);
			intent = new Intent().setClass(this, PropertyMsgBaseActivity.class)
					.putExtras(bundle2);
			spec = mTabHost.newTabSpec(BILL_REMINDER_LABEL).setIndicator("")
					.setContent(intent);
			mTabHost.addTab(spec);
		}
		
		// Tab3: 物业关怀
		Bundle bundle3 = new Bundle();
		bundle3.putInt(res.getString(R.string.property_msg_type), 3);
		bundle3.putString("VillageType", villageType);
		intent = new Intent().setClass(this, PropertyMsgBaseActivity.class)
				.putExtras(bundle3);
		spec = mTabHost.newTabSpec(PROPERTY_CONCERN_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	/**
	 * 单选按钮改变时使用该方法切换选项卡
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the button being unchecked also fires with isChecked
		// false and is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			// 紧急通知
			case R.id.property_msg_urgent_notice:
				mTabHost.setCurrentTabByTag(URGENT_NOTICE_LABEL);
				break;
			// 费用提醒
			case R.id.property_msg_bill_reminder:
				mTabHost.setCurrentTabByTag(BILL_REMINDER_LABEL);
				break;
			// 物业关怀
			case R.id.property_msg_property_concern:
				mTabHost.setCurrentTabByTag(PROPERTY_CONCERN_LABEL);
				break;
			default:
				break;
			}
		}
	}
}
