/*
 * Consultation tab: gives the base list type code "4", sets its pending image, and opens the
 * commit screen titled for consultations with OnlineServicesType "4".
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;

public class PropertyServicesConsultActivity extends
		PropertyServicesBaseListActivity {

	/**
	 * "4" matches the msg_type that selects this tab in PropertyServicesActivity.
	 */
	public PropertyServicesConsultActivity() {
		super("4");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	protected void initUI() {
		mPending.setImageResource(R.drawable.property_services_consult);
	}
	
	@Override
	public void onStartCommitActivity(){
		Bundle bundle=new Bundle();
		bundle.putString("title", "我要咨询");
		bundle.putString("OnlineServicesType", "4");
		UIManagementModule.startActivityForResult(this,
				PropertyServicesBaseCommitActivity.class, bundle,
				COMMIT_MSG);
	}

}
