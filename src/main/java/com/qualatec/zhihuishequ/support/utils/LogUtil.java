/*
 * Static logging helpers that each take a tag and a message string and keep no state.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.util.Log;

public class LogUtil {
	public static void i(String t, String msg){
		Log.e(t, msg);
	}
	
	public static void e(String t, String msg){
	}
	public static void d(String t, String msg){
	}
	
	public static void f(String t, String msg){
	}
}
