/*
 * Thin static wrappers over the private SharedPreferences file named setting, with String and
 * boolean overloads for writing and reading.
 */
package com.qualatec.zhihuishequ.support.settinghelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SettingUtility 使用的配置读写
 */
public class SettingHelper {
	private static final String SETTING_FILE = "setting";

	private SettingHelper() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
	}

	public static void setEditor(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk when the method returns.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setEditor(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns defaultValue when the key is absent.
	 */
	public static String getSharedPreferences(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static boolean getSharedPreferences(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}
}
