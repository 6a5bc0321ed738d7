/*
 * Keeps one process-wide handle to the private share_data_local preferences and writes string
 * values to it.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地共享数据（SharedPreferences 文件 share_data_local）
 */
public class ShareDataLocal {
	private static final String SHARE_FILE = "share_data_local";

	private static ShareDataLocal sInstance;

	private SharedPreferences mPreferences;

	/**
	 * Uses the application context, so the singleton never holds on to an Activity.
	 */
	private ShareDataLocal(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(SHARE_FILE,
				Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context builds the instance; contexts passed by later callers are
	 * ignored.
	 */
	public static synchronized ShareDataLocal getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ShareDataLocal(context);
		}
		return sInstance;
	}

	public void setStringValue(String key, String value) {
		// commit writes synchronously before the method returns.
		mPreferences.edit().putString(key, value).commit();
	}
}
