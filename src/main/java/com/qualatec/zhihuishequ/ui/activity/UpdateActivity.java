/*
 * Shows the installed versionName. The check button runs UpdateManager's check with showLatest set
 * to true, so the user gets a toast even when no update is found or the check fails.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.common.UpdateManager;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 检查更新：显示当前版本，查询并下载新版本
 */
public class UpdateActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update);
		try {
			// Reads versionName from this package's own info; if the lookup fails, the label keeps
			// its text from the layout.
			String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.update_current_version)).setText(getString(R.string.update_current_version, verName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.update_return).setOnClickListener(this);
		findViewById(R.id.update_check).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_return:
			finish();
			break;
		case R.id.update_check:
			// Passes this Activity as the context, so the update and progress dialogs attach to
			// this screen.
			UpdateManager.getUpdateManager().checkAppUpdate(this, true);
			break;
		}
	}
}
