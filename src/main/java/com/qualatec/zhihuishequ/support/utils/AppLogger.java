/*
 * Wraps android.util.Log under one tag and prefixes each message with the calling class and
 * method. Every public method makes a single direct call into buildMessage, so the caller's stack
 * frame always sits at the same depth.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.util.Log;

public class AppLogger {

	/**
	 * All messages share this tag, so one logcat filter on it shows the app's output.
	 */
	protected static final String TAG = "zhihuishequ";

	private AppLogger() {
	}

	public static void v(String string) {
		Log.v(TAG, buildMessage(string));
	}

	public static void v(String string, Throwable e) {
		Log.v(TAG, buildMessage(string), e);
	}

	public static void d(String string) {
		Log.d(TAG, buildMessage(string));
	}

	public static void d(String string, Throwable e) {
		Log.d(TAG, buildMessage(string), e);
	}

	public static void i(String string) {
		Log.i(TAG, buildMessage(string));
	}

	public static void i(String string, Throwable e) {
		Log.i(TAG, buildMessage(string), e);
	}

	public static void e(String string) {
		Log.e(TAG, buildMessage(string));
	}

	public static void w(String  string) {
		Log.w(TAG, buildMessage(string));
	}

	public static void w(String  string, Throwable e) {
		Log.w(TAG, buildMessage(string), e);
	}
	
	/**
	 * Logs the throwable with only the caller prefix as its text.
	 */
	public static void w(Throwable e) {
		Log.w(TAG, buildMessage(""), e);
	}

	public static void e(String string, Throwable e) {
		Log.e(TAG, buildMessage(string), e);
	}

	/**
	 * Builds a log message that includes the calling method from the
	 * perspective of the AppLogger.
	 * 
	 * @return a log message containing the calling method name
	 */
	protected static String buildMessage(String string) {
		// Frame 0 is buildMessage, frame 1 is the AppLogger method such as d, and frame 2 is its
		// caller. Calling buildMessage from a deeper helper would name the wrong method. Example:
		// Foo.bar() calling AppLogger.d("x") logs "Foo.bar(): x", with Foo's full class name.
		StackTraceElement caller = new Throwable().fillInStackTrace()
				.getStackTrace()[2];

		return new StringBuilder().append(caller.getClassName()).append(".")
				.append(caller.getMethodName()).append("(): ").append(string)
				.toString();
	}
}
