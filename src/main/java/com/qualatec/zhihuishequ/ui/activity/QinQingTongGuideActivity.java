/*
 * Shows the guide layout with two buttons: one opens registerQinQingTong without extras, and the
 * other closes this screen.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class QinQingTongGuideActivity extends BaseActivity {
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qinqingtong_guide);
		
		
		findViewById(R.id.register_qinqingtong).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null bundle is passed, so the registration screen starts with no extras.
				UIManagementModule.startActivity(QinQingTongGuideActivity.this, registerQinQingTong.class,null);
			}
		});
		
		findViewById(R.id.browser_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QinQingTongGuideActivity.this.finish();
			}
		});
	}
	
}
