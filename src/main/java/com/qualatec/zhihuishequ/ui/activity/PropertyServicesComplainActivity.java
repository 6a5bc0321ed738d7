/*
 * Complaint tab: gives the base list type code "1", sets its pending image, and opens the commit
 * screen titled for complaints with OnlineServicesType "1".
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;

/**
 * 个人投诉
 *
 */
public class PropertyServicesComplainActivity extends
		PropertyServicesBaseListActivity {

	/**
	 * "1" matches the msg_type that selects this tab in PropertyServicesActivity.
	 */
	public PropertyServicesComplainActivity() {
		super("1");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	protected void initUI() {
		mPending.setImageResource(R.drawable.property_services_complain);
	}
	
	@Override
	public void onStartCommitActivity(){
		Bundle bundle=new Bundle();
		bundle.putString("title", "我要投诉");
		bundle.putString("OnlineServicesType", "1");
		UIManagementModule.startActivityForResult(this,
				PropertyServicesBaseCommitActivity.class, bundle,
				COMMIT_MSG);
	}

}
