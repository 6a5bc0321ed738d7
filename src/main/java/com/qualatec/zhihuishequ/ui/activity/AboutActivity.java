/*
 * Shows the app's version name on a screen, read from the package manager once the layout is set.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class AboutActivity extends BaseActivity {
	
	private TextView mVersion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		init();
	}
	
	private void init() {
		mVersion = (TextView)findViewById(R.id.about_version);
		try {
			// Reads this app's own package info; if the lookup throws, the stack trace is printed
			// and the text view keeps its layout text.
			String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			mVersion.setText("智能社区" + verName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
	}
}
