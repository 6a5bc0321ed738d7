/*
 * Shows the static service introduction layout; there is no logic beyond setting the content view.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 服务介绍
 *
 */
public class PropertyServicesGuideActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_services_guide);
	}
}
