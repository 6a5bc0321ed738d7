/*
 * Proposal tab: gives the base list type code "2", sets its pending image, and opens the commit
 * screen titled for proposals with OnlineServicesType "2".
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;

/**
 * 个人建议
 *
 */
public class PropertyServicesProposeActivity extends
		PropertyServicesBaseListActivity {

	/**
	 * "2" matches the msg_type that selects this tab in PropertyServicesActivity.
	 */
	public PropertyServicesProposeActivity() {
		super("2");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	protected void initUI() {
		mPending.setImageResource(R.drawable.property_services_propose);
	}
	
	@Override
	public void onStartCommitActivity(){
		Bundle bundle=new Bundle();
		bundle.putString("title", "我要建议");
		bundle.putString("OnlineServicesType", "2");
		UIManagementModule.startActivityForResult(this,
				PropertyServicesBaseCommitActivity.class, bundle,
				COMMIT_MSG);
	}

}
