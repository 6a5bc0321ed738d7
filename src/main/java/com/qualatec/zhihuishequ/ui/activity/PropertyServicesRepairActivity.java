/*
 * Repair tab: gives the base list type code "3", sets its pending image, and opens the commit
 * screen titled for repairs with OnlineServicesType "3".
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;

/**
 * 报修维修
 *
 */
public class PropertyServicesRepairActivity extends
		PropertyServicesBaseListActivity {

	/**
	 * "3" matches the msg_type that selects this tab, which is also the default tab.
	 */
	public PropertyServicesRepairActivity() {
		super("3");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	protected void initUI() {
		mPending.setImageResource(R.drawable.property_services_repair);
	}

	@Override
	public void onStartCommitActivity(){
		Bundle bundle=new Bundle();
		bundle.putString("title", "我要报修");
		bundle.putString("OnlineServicesType", "3");
		UIManagementModule.startActivityForResult(this,
				PropertyServicesBaseCommitActivity.class, bundle,
				COMMIT_MSG);
	}
}
