/*
 * Static navigation helpers. The two start methods build an explicit Intent for an activity class,
 * attach the bundle when it is non-null, launch the activity and apply a slide-left transition.
 * sendBroadcast sends an intent that carries only an action. All three catch Exception, so those
 * failures never reach the caller.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualatec.zhihuishequ.R;

/**
 * 该类处理UI界面的跳转，两个页面间数据的传输等操作。
 * 
 */
public class UIManagementModule {

	/**
	 * 直接跳转到act类型的页面，传递给bundle数据；不接收回调数据。
	 * 
	 * @param context
	 *            上下文
	 * @param act
	 *            要打开的activity类型
	 * @param bundle
	 *            传递数据
	 */
	public static void startActivity(Context context, Class act, Bundle bundle) {
		try {
			Intent intent = new Intent(context, act);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			context.startActivity(intent);
			// The cast needs an Activity context. If it fails after a successful launch, only the
			// transition is skipped and the stack trace is printed.
			Activity cActivity = ((Activity) context);
			// overridePendingTransition applies to the transition just started, so it must follow
			// the start call.
			cActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到act类型的页面，传递给bundle数据，并以requestCode等待返回结果。
	 * 
	 * @param context
	 *            上下文
	 * @param act
	 *            要打开的activity类型
	 * @param bundle
	 *            传递数据
	 * @param requestCode
	 *            请求码
	 */
	public static void startActivityForResult(Context context, Class act,
			Bundle bundle, int requestCode) {
		try {
			Intent intent = new Intent(context, act);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			// Here the cast comes before the launch, so a non-Activity context starts nothing and
			// the empty catch hides it. The result returns to that activity's onActivityResult
			// with requestCode.
			Activity cActivity = ((Activity) context);
			cActivity.startActivityForResult(intent, requestCode);
			cActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} catch (Exception e) {
		}
	}
	
	public static void sendBroadcast(Context context, String action) {
		try {
			// Carries only the action, with no extras or target, so any receiver registered for
			// that action gets it.
			Intent intent = new Intent();
			intent.setAction(action);
			context.sendBroadcast(intent);	
		} catch (Exception e) {
		}
	}
	
}
