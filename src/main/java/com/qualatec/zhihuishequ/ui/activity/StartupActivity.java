/*
 * Shows the startup layout and stores the display metrics in CommonData for use by other screens.
 * It then waits half a second on a background thread before opening MainActivity and finishing.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.CommonData;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 启动期初始化页面Activity
 */
public class StartupActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_startup);

		// 初始化屏幕大小，像素等常量数据
		initCommonData();
		
		
		new StartupTask().execute();
	}
	
	/**
	 * 初始化屏幕大小，像素等常量数据
	 */
	private void initCommonData(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		CommonData.mDisplayMetrics = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(CommonData.mDisplayMetrics);  
	}

	/**
	 * An interrupted sleep is only logged, and the app continues to the main screen.
	 */
	class StartupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 引导页面停留时间.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Log.e("xxxxxxxxxxxx", "!!!!!!!!!!!!!!!!");
			UIManagementModule.startActivity(StartupActivity.this,
					MainActivity.class, null);
			// Finishing here keeps the back button from returning to the startup screen.
			StartupActivity.this.finish();
		}
	}

}
