/*
 * Shows the help screen by inflating its layout; init is called afterwards and has an empty body.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class HelpActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_help);
		init();
	}

	private void init() {
	}
}
